package ru.daldevo.vpn;

import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.daldevo.vpn.core.ConnectionPolicy;
import ru.daldevo.vpn.core.HttpsProbe;

final class NativeProfileBundle {
  private static final String PROBE_TARGETS_VERSION = "gans-probe-v1";
  final ConnectionPolicy.Access access;
  final Map<String, String> outbounds;
  final List<Location> locations;
  final String subscriptionId;
  final boolean offline;
  final long serverTimeMs;
  final long offlineUntilMs;
  final List<HttpsProbe.ProbeTarget> probeTargets;
  private final Map<String, List<HttpsProbe.ProbeTarget>> candidateTargets;
  final String probeSetVersion;
  final List<NativeProfileBundle> authorizedProfiles;
  final long receivedElapsedMs;

  private final Map<String, Location> candidateLocations;
  static final class Location {
    final String id;
    final String label;
    final String flag;
    final String subscriptionId;
    final String countryCode;
    final String displayName;

    Location(String id, String label, String flag, String subscriptionId) {
      this(id, label, flag, subscriptionId, "");
    }

    Location(String id, String label, String flag, String subscriptionId,
             String countryCode) {
      this(id, label, flag, subscriptionId, countryCode, "");
    }

    Location(String id, String label, String flag, String subscriptionId,
             String countryCode, String displayName) {
      this.id = id;
      this.label = label;
      this.flag = flag;
      this.subscriptionId = subscriptionId;
      this.countryCode = LocationCountryMetadata.countryCode(countryCode);
      this.displayName = LocationCountryMetadata.detailName(
          displayName, countryCode);
    }
  }

  NativeProfileBundle(JSONObject payload) throws Exception {
    this(payload, false);
  }

  NativeProfileBundle(JSONObject payload, boolean offline) throws Exception {
    this.offline = offline;
    this.receivedElapsedMs = SystemClock.elapsedRealtime();
    if (payload.optInt("schemaVersion") != 1) {
      throw new IOException("Неподдерживаемый формат профиля");
    }
    JSONObject accessPayload = payload.getJSONObject("access");
    subscriptionId = identifier(accessPayload.getString("subscriptionId"));
    probeSetVersion = payload.getString("probeSetVersion");
    if (!PROBE_TARGETS_VERSION.equals(probeSetVersion)) {
      throw new IOException("Неподдерживаемая проверка подключения");
    }
    if (payload.has("probeTargets") || payload.has("probeTargetsVersion")) {
      if (payload.optInt("probeTargetsVersion") != 1
          || !payload.has("probeTargets")) {
        throw new IOException("Неподдерживаемый список проверок подключения");
      }
      JSONArray array = payload.getJSONArray("probeTargets");
      if (array.length() < 2 || array.length() > 8) {
        throw new IOException("Некорректный список проверок подключения");
      }
      List<HttpsProbe.ProbeTarget> targets = new ArrayList<>();
      try {
        for (int index = 0; index < array.length(); index++) {
          JSONObject item = array.getJSONObject(index);
          targets.add(new HttpsProbe.ProbeTarget(item.getString("url"),
              item.getInt("expectedStatus"), item.getString("expectedBody")));
        }
        probeTargets = HttpsProbe.validatedProfileTargets(targets);
      } catch (IllegalArgumentException e) {
        throw new IOException("Некорректный список проверок подключения");
      }
    } else {
      probeTargets = null;
    }
    long signedAtMs = payload.getLong("serverTimeMs");
    long expiresAtMs = accessPayload.getLong("expiresAtMs");
    boolean hasOfflineUntil = accessPayload.has("offlineUntilMs");
    offlineUntilMs = hasOfflineUntil
        ? accessPayload.getLong("offlineUntilMs") : 0L;
    long termExpiresAtMs = accessPayload.optLong("termExpiresAtMs", 0L);
    if (signedAtMs <= 0 || signedAtMs > Long.MAX_VALUE - 300_000L
        || expiresAtMs <= signedAtMs
        || expiresAtMs - signedAtMs > 300_000L
        || (hasOfflineUntil && (offlineUntilMs < expiresAtMs
        || offlineUntilMs != termExpiresAtMs))
        || (offline && !hasOfflineUntil)) {
      throw new IOException("Срок доступа к подключению не подтверждён");
    }
    if (offline) {
      long now = System.currentTimeMillis();
      if (now < signedAtMs - 60_000L || now >= offlineUntilMs) {
        throw new IOException("Автономный срок подписки истёк");
      }
      serverTimeMs = now;
    } else {
      serverTimeMs = signedAtMs;
    }

    JSONArray candidates = payload.getJSONArray("candidates");
    if (candidates.length() == 0 || candidates.length() > 2_000) {
      throw new IOException("Нет подходящего списка подключений");
    }
    List<ConnectionPolicy.Candidate> resultCandidates = new ArrayList<>();
    Map<String, String> resultOutbounds = new LinkedHashMap<>();
    Map<String, Location> resultCandidateLocations = new LinkedHashMap<>();
    Map<String, Location> resultLocations = new LinkedHashMap<>();
    Map<String, List<HttpsProbe.ProbeTarget>> resultTargets = new LinkedHashMap<>();
    for (int index = 0; index < candidates.length(); index++) {
      JSONObject item = candidates.getJSONObject(index);
      JSONObject profile = item.getJSONObject("profile");
      String sourceId = identifier(item.getString("id"));
      String id = candidateKey(subscriptionId, sourceId);
      String revision = identifier(item.getString("revision"));
      String profileFormat = profile.getString("format");
      boolean fullConfig = "xray-config-v1".equals(profileFormat);
      if (!fullConfig && !"xray-outbound-v1".equals(profileFormat)) {
        throw new IOException("Неподдерживаемый формат подключения");
      }
      JSONObject outbound = profile.getJSONObject(
          fullConfig ? "config" : "outbound");
      if (fullConfig) {
        outbound = GansRuntimeProfile.primaryOutbound(outbound);
      }
      if (!item.getString("protocol").equals(
          outbound.getString("protocol"))) {
        throw new IOException("Протокол подключения не совпадает");
      }
      if (fullConfig) {
        GansRuntimeProfile.validateFull(profile.getJSONObject("config"));
      } else {
        NativeXrayRuntime.validateOutbound(outbound);
      }
      String normalizedProfile =
          profile.getJSONObject(fullConfig ? "config" : "outbound")
              .toString();
      if (normalizedProfile.length() > 262_144
          || resultOutbounds.put(id, normalizedProfile) != null) {
        throw new IOException("Некорректный список подключений");
      }
      String sourceLocationId = identifier(item.optString("locationId", sourceId));
      String locationId = locationKey(subscriptionId, sourceLocationId);
      String geoCode = LocationCountryMetadata.countryCode(
          item.optString("countryCode", ""));
      String geoName = item.optString("displayName", item.optString(
          "locationName", item.optString("name", "")));
      String geoText = item.optString("locationName",
          item.optString("displayName", ""));
      Location location = new Location(locationId,
          LocationCountryMetadata.displayName(geoName, geoCode, index + 1),
          LocationCountryMetadata.flag(geoCode), subscriptionId,
          geoCode, geoText);
      resultCandidateLocations.put(id, location);
      resultLocations.put(locationId, location);
      resultTargets.put(id, probeTargets);
      resultCandidates.add(new ConnectionPolicy.Candidate(
          id, revision, subscriptionId, locationId,
          offline ? offlineUntilMs : expiresAtMs));
    }
    outbounds = Collections.unmodifiableMap(resultOutbounds);
    candidateLocations = Collections.unmodifiableMap(resultCandidateLocations);
    candidateTargets = Collections.unmodifiableMap(resultTargets);
    locations = Collections.unmodifiableList(new ArrayList<>(
        resultLocations.values()));
    access = new ConnectionPolicy.Access(identifier(
        accessPayload.getString("revision")),
        offline ? offlineUntilMs : expiresAtMs, resultCandidates);
    authorizedProfiles = Collections.singletonList(this);
  }

  static NativeProfileBundle combineAuthorized(
      List<NativeProfileBundle> profiles) throws IOException {
    return new NativeProfileBundle(profiles, "");
  }

  static NativeProfileBundle combineAuthorized(
      List<NativeProfileBundle> profiles,
      String preferredSubscriptionId) throws IOException {
    return new NativeProfileBundle(profiles, preferredSubscriptionId == null
        ? "" : preferredSubscriptionId);
  }

  private NativeProfileBundle(
      List<NativeProfileBundle> profiles,
      String preferredSubscriptionId) throws IOException {
    // Each source's current server time is estimated from its server time
    // plus the elapsed clock since it was received.
    long referenceTime = SystemClock.elapsedRealtime();
    LinkedHashMap<String, NativeProfileBundle> bySubscription =
        new LinkedHashMap<>();
    long newestServerTime = 0L;
    // Per subscription, a live profile replaces an offline one; otherwise the
    // most recently received profile wins.
    for (NativeProfileBundle profile : profiles) {
      if (profile == null) {
        continue;
      }
      for (NativeProfileBundle source : profile.authorizedProfiles) {
        long elapsed = Math.max(0L, referenceTime - source.receivedElapsedMs);
        long expectedNow = source.serverTimeMs + elapsed;
        if (source.access.expiresAtMs <= expectedNow) {
          continue;
        }
        newestServerTime = Math.max(newestServerTime, expectedNow);
        NativeProfileBundle existing = bySubscription.get(source.subscriptionId);
        boolean replace = existing == null
            || (existing.offline && !source.offline)
            || (existing.offline == source.offline
            && source.receivedElapsedMs >= existing.receivedElapsedMs);
        if (replace) {
          bySubscription.put(source.subscriptionId, source);
        }
      }
    }
    if (bySubscription.isEmpty()) {
      throw new IOException("Нет действующих разрешённых локаций на этом телефоне");
    }
    List<NativeProfileBundle> ordered = new ArrayList<>(
        bySubscription.values());
    ordered.sort((left, right) ->
        (left.subscriptionId.equals(preferredSubscriptionId)
            == right.subscriptionId.equals(preferredSubscriptionId))
            ? left.subscriptionId.compareTo(right.subscriptionId)
            : left.subscriptionId.equals(preferredSubscriptionId) ? -1 : 1);

    List<ConnectionPolicy.Candidate> candidates = new ArrayList<>();
    Map<String, String> outbounds = new LinkedHashMap<>();
    Map<String, Location> candidateLocations = new LinkedHashMap<>();
    Map<String, Location> locations = new LinkedHashMap<>();
    Map<String, List<HttpsProbe.ProbeTarget>> candidateTargets = new LinkedHashMap<>();
    StringBuilder fingerprint = new StringBuilder();
    long accessExpiry = 0;
    long profileOfflineUntil = 0;
    boolean allOffline = true;
    for (NativeProfileBundle profile : ordered) {
      for (ConnectionPolicy.Candidate candidate : profile.access.candidates) {
        if (candidate.expiresAtMs <= newestServerTime) {
          continue;
        }
        candidates.add(candidate);
        outbounds.put(candidate.id, profile.outbounds.get(candidate.id));
        Location location = profile.candidateLocations.get(candidate.id);
        candidateLocations.put(candidate.id, location);
        locations.put(location.id, location);
        candidateTargets.put(candidate.id,
            profile.candidateTargets.get(candidate.id));
        accessExpiry = Math.max(accessExpiry, candidate.expiresAtMs);
      }
      fingerprint.append(profile.subscriptionId).append(':')
          .append(profile.access.revision).append(';');
      profileOfflineUntil = Math.max(profileOfflineUntil,
          profile.offlineUntilMs);
      allOffline &= profile.offline;
    }
    if (candidates.isEmpty()) {
      throw new IOException("Срок разрешённых подключений истёк");
    }
    subscriptionId = ordered.get(0).subscriptionId;
    offline = allOffline;
    this.offlineUntilMs = profileOfflineUntil;
    serverTimeMs = newestServerTime;
    receivedElapsedMs = referenceTime;
    this.outbounds = Collections.unmodifiableMap(outbounds);
    this.candidateLocations = Collections.unmodifiableMap(candidateLocations);
    this.candidateTargets = Collections.unmodifiableMap(candidateTargets);
    this.locations = Collections.unmodifiableList(new ArrayList<>(
        locations.values()));
    probeTargets = null;
    probeSetVersion = PROBE_TARGETS_VERSION;
    authorizedProfiles = Collections.unmodifiableList(ordered);
    access = new ConnectionPolicy.Access(
        "collection-" + digest(fingerprint.toString()), accessExpiry,
        candidates);
  }

  Location locationForCandidate(String candidateId) {
    return candidateLocations.get(candidateId);
  }

  List<HttpsProbe.ProbeTarget> targetsForCandidate(String candidateId) {
    return candidateTargets.get(candidateId);
  }

  static String locationKey(String subscriptionId, String locationId) {
    return "location-" + digest(subscriptionId + "\u0000" + locationId);
  }

  private static String candidateKey(String subscriptionId, String candidateId) {
    return "candidate-" + digest(subscriptionId + "\u0000" + candidateId);
  }

  private static String digest(String value) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder();
      for (byte b : bytes) {
        builder.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
      }
      return builder.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String identifier(String value) throws IOException {
    if (value.isEmpty() || value.length() > 256
        || value.matches(".*[\\p{Cntrl}].*")) {
      throw new IOException("Некорректный идентификатор профиля");
    }
    return value;
  }
}
