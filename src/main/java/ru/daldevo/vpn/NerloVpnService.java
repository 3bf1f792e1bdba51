/*
 * Runs the device VPN session: it establishes a TUN interface, chooses a non-VPN network to carry
 * traffic, and feeds events into a ConnectionPolicy whose Updates carry commands that this service
 * then executes. Candidates are first started in a separately bound probe process over Messenger
 * and checked with HTTPS probes through the returned proxy. The chosen candidate is then started
 * on the TUN descriptor by NativeXrayRuntime on one native thread, and is verified and
 * health-checked through the service's own VPN network. Worker results are posted back to the main
 * looper and dropped unless the OperationFence token they captured is still current. The session
 * wish, selection and denials persist in the "vpn-lifecycle" preferences so restarts can rebuild
 * it, while a lease worker keeps renewing the subscription profile.
 */
package ru.daldevo.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.daldevo.vpn.core.ConnectionPolicy;
import ru.daldevo.vpn.core.HttpsProbe;

public final class NerloVpnService extends VpnService {
  /**
   * Actions accepted besides the system's VpnService.SERVICE_INTERFACE; STOP is also what the
   * notification's disconnect button sends.
   */
  static final String START = "ru.daldevo.vpn.CONNECT";
  static final String STOP = "ru.daldevo.vpn.DISCONNECT";
  static final String SWITCH = "ru.daldevo.vpn.SWITCH";
  static final String AUTO_RESTORE = "ru.daldevo.vpn.AUTO_RESTORE";

  /**
   * Worker threads post their results here before touching policy, profile or flags, and the
   * network callback and tick run on it too.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread keeps native starts and stops in submission order, so a stop queued by cleanup
   * runs after any activation queued before it.
   */
  private final ExecutorService nativeWorker = Executors.newSingleThreadExecutor();
  /**
   * Two threads for HTTPS evidence runs; a newer run cancels the older run's Cancellation, but the
   * older task may still be finishing while the new one starts.
   */
  private final ExecutorService probeWorker = Executors.newFixedThreadPool(2);
  /**
   * A single thread, and renewIfDue also refuses to submit while renewing is set, so at most one
   * renewal is in flight.
   */
  private final ExecutorService leaseWorker = Executors.newSingleThreadExecutor();
  /**
   * Asynchronous steps capture the token from begin() and act on their result only while
   * current(token) still holds; cancelPending calls cancel() to void them all.
   */
  private final OperationFence fence = new OperationFence();
  private final ConnectionPolicy policy = new ConnectionPolicy("gans-probe-v1");

  private NerloApplication app;
  private ConnectivityManager connectivity;
  private BackgroundChatMonitor chatMonitor;
  /**
   * Non-null means the interface is established; ensureTun reuses it, and cleanup closes it.
   */
  private ParcelFileDescriptor tun;
  /**
   * Network picked by choosePhysical; probes, activation and renewals use it, and renewIfDue does
   * nothing while it is null.
   */
  private Network physical;
  /**
   * First DNS server of physical as host:53, with IPv6 hosts in brackets, or empty when none is
   * known.
   */
  private String physicalDns = "";
  /**
   * IPv4 address given to the TUN; ownVpn looks for a VPN network carrying exactly this address.
   */
  private String tunAddress = "";
  private HttpsProbe.Cancellation cancellation;
  /**
   * Messenger to the bound probe process; null until onServiceConnected, and again after a
   * disconnect or cleanup.
   */
  private Messenger probeProcess;
  private boolean bound;
  private boolean monitoring;
  private boolean foregroundStarted;
  /**
   * True while the service means to keep a session up; callbacks, posted results and the tick
   * return early once it is false.
   */
  private boolean wanted;
  private boolean renewing;
  /**
   * Persisted under the "denied" key by rememberConnection, so wasDenied can still see it after a
   * restart.
   */
  private boolean accessDenied;
  private long operationToken;
  /**
   * Counts changes of the physical network or its DNS. Zero means no network has been chosen yet,
   * and a renewal started under an older epoch is redone.
   */
  private long networkEpoch;
  /**
   * Time on the now() clock at which renewIfDue may start the next renewal.
   */
  private long nextRenew;
  private NativeProfileBundle profile;
  /**
   * Probe command waiting for the probe process; replies and disconnects are matched against it
   * and it is cleared once resolved.
   */
  private ConnectionPolicy.Command pendingProbe;
  private ConnectionPolicy.SelectionMode selectionMode = ConnectionPolicy.SelectionMode.AUTO;
  private String selectedLocationId = "";
  private String restoreSubscription = "";
  private String activeUserId = "";
  /**
   * anchorServer and anchorElapsed are one server time and the elapsed-realtime reading taken with
   * it; now() extends the pair.
   */
  private long anchorServer;
  private long anchorElapsed;
  /**
   * Backoff for deferred setup: 30 s at first, doubled after each scheduled retry up to 5 minutes
   * (30, 60, 120, 240, 300, 300 s), and reset to 30 s once a setup succeeds.
   */
  private long setupRetryDelay = 30_000L;
  private boolean destroyed;

  /**
   * Posted by deferSetupRecovery. It rebuilds from preferences rather than from a bundle because
   * the failed setup's cleanup cleared profile.
   */
  private final Runnable setupRetry = () -> {
    if (!destroyed && wanted) restoreAfterProcessRestart();
  };

  /**
   * Server time estimate that moves with the monotonic clock. Example: anchored at server
   * 1,000,000 with elapsed 5,000, a later elapsed reading of 8,000 gives 1,003,000. The policy,
   * all deadlines and the renewal schedule use this clock.
   */
  private long now() {
    return anchorServer + SystemClock.elapsedRealtime() - anchorElapsed;
  }

  /**
   * False when signed out or when the signed-in user is not the one who started the session; the
   * tick then ends the session.
   */
  private boolean sameAccount() {
    return app.localIdentity != null && activeUserId.equals(app.localIdentity.userId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    app = (NerloApplication) getApplication();
    connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    chatMonitor = new BackgroundChatMonitor(this, app.api);
  }

  /**
   * Dispatches on the action, and the order matters: STOP and SWITCH come first; system always-on
   * and AUTO_RESTORE rebuild from preferences; a null intent is a sticky restart and restores only
   * when nothing runs here; only START takes a pending bundle. START either updates a running
   * session in place or builds a new one: foreground, chat monitor, TUN, probe binding, network
   * callback, then selection, access, connect and the 1 s tick. Any setup exception goes to
   * deferSetupRecovery.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // getAction can itself return null; every equals check below is made on the constant, so null
    // is tolerated.
    String action = intent == null ? "" : intent.getAction();
    boolean systemAlwaysOn = VpnService.SERVICE_INTERFACE.equals(action);
    boolean alwaysOn = systemAlwaysOn;
    // On API 29+ isAlwaysOn replaces the action-based guess; if that query throws, the guess from
    // the action is kept.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        alwaysOn = isAlwaysOn();
      } catch (RuntimeException error) {
        VpnDiagnostics.reason(error);
      }
    }
    // The engine learns the always-on state on every start, including STOP.
    app.engine.systemAlwaysOn(alwaysOn);
    if (STOP.equals(action)) {
      stopExplicitly();
      return START_NOT_STICKY;
    }
    if (SWITCH.equals(action)) {
      // Ignored when no session is wanted; the return value tells the system whether to recreate
      // the service.
      if (wanted) apply(policy.changeServer(now()));
      return wanted ? START_STICKY : START_NOT_STICKY;
    }
    if (systemAlwaysOn || AUTO_RESTORE.equals(action)) {
      // A restore or always-on start never replaces a session that is already running.
      if (wanted) return START_STICKY;
      if (app.localIdentity == null || !VpnAutoConnect.enabled(this, app.localIdentity.userId)) {
        app.engine.failed(systemAlwaysOn
            ? "Откройте GANS VPN и включите автоподключение для выбранной подписки"
            : "Автоподключение выключено");
        stopSelf();
        return START_NOT_STICKY;
      }
      // rememberConnection writes this subscription together with the stored mode and location,
      // and restoreAfterProcessRestart reads the same keys back, so the auto-connect choice is
      // what gets restored.
      restoreSubscription = VpnAutoConnect.selection(this, app.localIdentity.userId);
      if (!AutoConnectPolicy.validSelection(restoreSubscription)) {
        stopSelf();
        return START_NOT_STICKY;
      }
      SharedPreferences preferences =
          getSharedPreferences("vpn-lifecycle", MODE_PRIVATE);
      selectionMode = "MANUAL".equals(preferences.getString("mode", "AUTO"))
          ? ConnectionPolicy.SelectionMode.MANUAL : ConnectionPolicy.SelectionMode.AUTO;
      selectedLocationId = preferences.getString("location", "");
      rememberConnection();
      return restoreAfterProcessRestart();
    }
    if (intent == null) {
      // Sticky restart: rebuild only if this process holds no session.
      if (!wanted) return restoreAfterProcessRestart();
      return START_STICKY;
    }
    if (!START.equals(action)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // takePending hands over the bundle; without one, START still restores a persisted session
    // instead of failing.
    NativeProfileBundle pending = app.engine.takePending();
    if (pending == null) {
      SharedPreferences stored = getSharedPreferences("vpn-lifecycle", MODE_PRIVATE);
      if (stored.getBoolean("wanted", false)) {
        if (!wanted) return restoreAfterProcessRestart();
        return START_STICKY;
      }
      app.engine.failed("Сначала выберите свою подписку для подключения");
      stopSelf();
      return START_NOT_STICKY;
    }
    // A non-null intent from prepare means consent is missing or revoked, so auto-connect and the
    // persisted session are dropped.
    if (VpnService.prepare(this) != null) {
      VpnAutoConnect.disable(this);
      forgetConnection();
      app.engine.failed("Сначала подтвердите разрешение VPN в Android");
      stopSelf();
      return START_NOT_STICKY;
    }
    // A running session may only be updated by the account that started it; a different or absent
    // account ends it.
    if (app.localIdentity == null || (wanted && !sameAccount())) {
      app.engine.failed("Войдите в аккаунт для VPN-подключения");
      stopExplicitly();
      return START_NOT_STICKY;
    }
    // Explicit starts take mode and location from the engine, while restores read them from
    // preferences.
    selectionMode = app.engine.connectionMode();
    selectedLocationId = app.engine.selectedLocationId();
    final NativeProfileBundle combined;
    try {
      // Offline profiles are dropped for subscriptions recorded as denied; an online profile
      // always passes and clears that subscription's denial record.
      java.util.List<NativeProfileBundle> revalidated = new java.util.ArrayList<>();
      for (NativeProfileBundle item : pending.authorizedProfiles) {
        if (!wasDenied(item.subscriptionId) || !item.offline) {
          if (!item.offline) recordDenial(item.subscriptionId, false);
          revalidated.add(item);
        }
      }
      combined = NativeProfileBundle.combineAuthorized(
          revalidated, app.engine.selectedSubscription());
    } catch (Exception error) {
      // If combining fails, a running session is left untouched and a new one is refused.
      if (!wanted) {
        app.engine.failed("Нужна новая проверка доступа к локациям");
        stopSelf();
      }
      return wanted ? START_STICKY : START_NOT_STICKY;
    }
    if (wanted) {
      // A session missing its TUN, probe binding or network monitoring is torn down (keeping a
      // shown notification) and rebuilt below; a complete one only takes the new profile,
      // selection and access.
      if (tun == null || !bound || !monitoring) {
        cleanup(foregroundStarted);
      } else {
        profile = combined;
        anchorServer = combined.serverTimeMs;
        anchorElapsed = combined.receivedElapsedMs;
        restoreSubscription = app.engine.selectedSubscription();
        accessDenied = false;
        rememberConnection();
        nextRenew = renewAt(combined);
        app.engine.profileChanged(combined);
        apply(policy.setSelection(selectionMode, selectedLocationId, now()));
        apply(policy.setAccess(combined.access, now()));
        return START_STICKY;
      }
    }
    // The clock is anchored to the bundle's server time before any policy call below reads now().
    activeUserId = app.localIdentity.userId;
    profile = combined;
    anchorServer = combined.serverTimeMs;
    anchorElapsed = combined.receivedElapsedMs;
    restoreSubscription = app.engine.selectedSubscription();
    accessDenied = false;
    rememberConnection();
    wanted = true;
    try {
      // foregroundStarted records that notification 51 is up, so deferSetupRecovery can keep it
      // during retries.
      startForeground(51, notification("Проверяем VPN"));
      foregroundStarted = true;
      chatMonitor.start();
      ensureTun();
      Intent probe = new Intent(this, ProbeProcessService.class);
      bound = bindService(probe, probeConnection, BIND_AUTO_CREATE);
      // A failed bind is handled like any other setup failure.
      if (!bound) throw new IOException("Не удалось запустить проверку ядра");
      // Callbacks come only for internet-capable non-VPN networks, though choosePhysical scans
      // every network itself.
      NetworkRequest request = new NetworkRequest.Builder()
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
      connectivity.registerNetworkCallback(request, networkCallback, main);
      monitoring = true;
      app.engine.profileChanged(profile);
      // Selection and access are set before refreshPhysical and connect, so the first network
      // event and the connect command already see the new profile.
      apply(policy.setSelection(selectionMode, selectedLocationId, now()));
      apply(policy.setAccess(profile.access, now()));
      refreshPhysical();
      apply(policy.connect(now()));
      nextRenew = renewAt(profile);
      main.post(tick);
      setupRetryDelay = 30_000L;
    } catch (Exception error) {
      return deferSetupRecovery(error);
    }
    return START_STICKY;
  }

  /**
   * commit() writes synchronously, so the state is stored before the process can be killed.
   */
  private void rememberConnection() {
    getSharedPreferences("vpn-lifecycle", MODE_PRIVATE).edit()
        .putString("subscription", restoreSubscription)
        .putString("mode", selectionMode.name())
        .putString("location", selectedLocationId)
        .putBoolean("wanted", true)
        .putBoolean("denied", accessDenied).commit();
  }

  /**
   * Denied means listed in deniedSubscriptions, or the stored denied flag is set and the stored
   * subscription is this one.
   */
  private boolean wasDenied(String subscription) {
    SharedPreferences preferences = getSharedPreferences("vpn-lifecycle", MODE_PRIVATE);
    return preferences.getStringSet("deniedSubscriptions", java.util.Collections.emptySet())
        .contains(subscription)
        || preferences.getBoolean("denied", false)
            && subscription.equals(preferences.getString("subscription", ""));
  }

  /**
   * The set from getStringSet is copied into a new HashSet before add or remove, because the
   * returned instance must not be edited.
   */
  private void recordDenial(String subscription, boolean denied) {
    SharedPreferences preferences = getSharedPreferences("vpn-lifecycle", MODE_PRIVATE);
    java.util.Set<String> values = new java.util.HashSet<>(
        preferences.getStringSet("deniedSubscriptions", java.util.Collections.emptySet()));
    if (denied) values.add(subscription);
    else values.remove(subscription);
    preferences.edit().putStringSet("deniedSubscriptions", values).commit();
  }

  /**
   * Clears the session keys but keeps deniedSubscriptions, so denials survive a disconnect.
   */
  private void forgetConnection() {
    getSharedPreferences("vpn-lifecycle", MODE_PRIVATE).edit().remove("subscription")
        .remove("wanted").remove("denied").remove("mode").remove("location").commit();
    restoreSubscription = "";
  }


  /**
   * Rebuilds a session from preferences alone: no profile is set here, so the policy gets
   * selection and connect but no access until the immediate renewal returns. The clock is anchored
   * to device time until a renewed bundle supplies server time.
   */
  private int restoreAfterProcessRestart() {
    SharedPreferences stored = getSharedPreferences("vpn-lifecycle", MODE_PRIVATE);
    restoreSubscription = stored.getString("subscription", "");
    selectionMode = "MANUAL".equals(stored.getString("mode", "AUTO"))
        ? ConnectionPolicy.SelectionMode.MANUAL : ConnectionPolicy.SelectionMode.AUTO;
    selectedLocationId = stored.getString("location", "");
    if (selectionMode == ConnectionPolicy.SelectionMode.MANUAL
        && !selectedLocationId.matches("location-[a-f0-9]{64}")) {
      app.engine.failed("Снова выберите локацию для ручного подключения");
      stopSelf();
      return START_NOT_STICKY;
    }
    app.engine.restoreSelection(selectionMode, selectedLocationId);
    if (!stored.getBoolean("wanted", false)
        || !restoreSubscription.matches("[a-zA-Z0-9_-]{1,128}") || app.localIdentity == null) {
      app.engine.failed("Для восстановления VPN откройте аккаунт GANS VPN");
      stopSelf();
      return START_NOT_STICKY;
    }
    if (VpnService.prepare(this) != null) {
      VpnAutoConnect.disable(this);
      forgetConnection();
      app.engine.failed("Разрешение VPN отозвано. Разрешите подключение в Android");
      stopSelf();
      return START_NOT_STICKY;
    }
    activeUserId = app.localIdentity.userId;
    // Restores the persisted denial state for this subscription, which rememberConnection writes
    // back later.
    accessDenied = wasDenied(restoreSubscription);
    anchorServer = System.currentTimeMillis();
    anchorElapsed = SystemClock.elapsedRealtime();
    wanted = true;
    app.engine.resuming(restoreSubscription);
    try {
      startForeground(51, notification("Восстанавливаем VPN после перезапуска"));
      foregroundStarted = true;
      chatMonitor.start();
      ensureTun();
      bound = bindService(new Intent(this, ProbeProcessService.class),
          probeConnection, BIND_AUTO_CREATE);
      if (!bound) throw new IOException("Не удалось восстановить службу проверки");
      NetworkRequest request = new NetworkRequest.Builder()
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
      connectivity.registerNetworkCallback(request, networkCallback, main);
      monitoring = true;
      apply(policy.setSelection(selectionMode, selectedLocationId, now()));
      refreshPhysical();
      apply(policy.connect(now()));
      // Making renewal due now fetches a profile at once, provided refreshPhysical found a
      // network.
      nextRenew = now();
      renewIfDue();
      main.post(tick);
      setupRetryDelay = 30_000L;
    } catch (Exception error) {
      return deferSetupRecovery(error);
    }
    return START_STICKY;
  }

  /**
   * A lost VPN consent ends everything. Otherwise access is withdrawn while wanted is still true,
   * so the published state and notification show it, and resources are released. With the
   * notification already up, the service stays sticky and schedules setupRetry; without it, it
   * fails and stops.
   */
  private int deferSetupRecovery(Exception error) {
    VpnDiagnostics.emit(VpnDiagnostics.Code.SERVICE_SETUP_FAILED);
    VpnDiagnostics.reason(error);
    if (VpnService.prepare(this) != null) {
      VpnAutoConnect.disable(this);
      forgetConnection();
      cleanup();
      app.engine.failed("Для восстановления снова разрешите VPN в Android");
      stopSelf();
      return START_NOT_STICKY;
    }
    boolean keepForeground = foregroundStarted;
    apply(policy.setAccess(null, now()));
    cleanup(keepForeground);
    if (keepForeground) {
      // cleanup cleared wanted; setting it again lets setupRetry run and makes restore starts see
      // a session in progress.
      wanted = true;
      app.engine.resuming(restoreSubscription);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
          .notify(51, notification("Ожидаем восстановления VPN"));
      VpnDiagnostics.emit(VpnDiagnostics.Code.SETUP_RETRY_SCHEDULED);
      main.postDelayed(setupRetry, setupRetryDelay);
      // Example: a first failure waits 30 s and the next one 60 s; from the fifth on every wait is
      // 5 minutes.
      setupRetryDelay = Math.min(5L * 60_000L, setupRetryDelay * 2L);
      return START_STICKY;
    }
    app.engine.failed("Android отложил восстановление. Откройте GANS VPN или настройте "
        + "«Всегда включённый VPN»");
    stopSelf();
    return START_NOT_STICKY;
  }

  private void ensureTun() throws Exception {
    if (tun != null) return;
    int third = 1 + new SecureRandom().nextInt(253);
    tunAddress = "10.253." + third + ".2";
    String ipv6Address = "fd42:6e65:726c::2";
    Builder builder = new Builder().setSession("GANS VPN").setMtu(1500)
        .addAddress(tunAddress, 32)
        .addAddress(ipv6Address, 128)
        .addRoute("0.0.0.0", 0)
        .addRoute("::", 0)
        .addDnsServer("1.1.1.1")
        .addDnsServer("2606:4700:4700::1111")
        .setConfigureIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);
    VpnBypassSettings.applyToBuilder(this, builder);
    tun = builder.establish();
    if (tun == null) throw new IOException("Android не предоставил VPN-интерфейс");
    VpnDiagnostics.emit(VpnDiagnostics.Code.TUN_CREATED);
  }

  /**
   * Every network event reruns refreshPhysical on the main handler; events that leave the chosen
   * network and DNS unchanged stop there.
   */
  private final ConnectivityManager.NetworkCallback networkCallback =
      new ConnectivityManager.NetworkCallback() {
    @Override public void onAvailable(Network network) { refreshPhysical(); }
    @Override public void onLost(Network network) { refreshPhysical(); }
    @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) { refreshPhysical(); }
    @Override public void onLinkPropertiesChanged(Network n, LinkProperties p) { refreshPhysical(); }
  };

  /**
   * Scores each network that has capabilities with PhysicalNetworkPolicy, given whether it is
   * non-VPN with internet, validated, active, the current choice and Wi-Fi. Only a strictly higher
   * score replaces the best, so ties keep the earlier network, and null comes back when nothing
   * scores above -1.
   */
  static Network choosePhysical(ConnectivityManager connectivity, Network preferred) {
    Network active = connectivity.getActiveNetwork();
    Network best = null;
    int score = -1;
    for (Network candidate : connectivity.getAllNetworks()) {
      NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate);
      if (capabilities == null) continue;
      boolean isPhysical = isPhysical(connectivity, candidate);
      boolean validated = capabilities.hasCapability(
          NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      int value = PhysicalNetworkPolicy.score(
          isPhysical,
          validated,
          candidate.equals(active),
          candidate.equals(preferred),
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
      if (value > score) {
        score = value;
        best = candidate;
      }
    }
    return best;
  }

  /**
   * A null network, or one whose capabilities are no longer available, counts as not physical.
   */
  private static boolean isPhysical(ConnectivityManager connectivity, Network network) {
    NetworkCapabilities capabilities =
        network == null ? null : connectivity.getNetworkCapabilities(network);
    return capabilities != null
        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  private String dnsFor(Network network) {
    LinkProperties properties = network == null ? null : connectivity.getLinkProperties(network);
    if (properties == null || properties.getDnsServers().isEmpty()) return "";
    String address = properties.getDnsServers().get(0).getHostAddress();
    return (address.indexOf(':') >= 0 ? "[" + address + "]" : address) + ":53";
  }

  /**
   * The first choice (epoch 0) only records the network. Every later change also withdraws access
   * and makes renewal due at once, so a profile is fetched again over the new network. The policy
   * learns the new epoch and whether the network is usable (present with DNS) before that renewal
   * starts.
   */
  private void refreshPhysical() {
    if (!wanted || destroyed) return;
    Network next = choosePhysical(connectivity, physical);
    String dns = dnsFor(next);
    if (Objects.equals(next, physical) && dns.equals(physicalDns)) return;
    boolean changed = networkEpoch > 0;
    physical = next;
    physicalDns = dns;
    networkEpoch++;
    // Tells Android which network carries the VPN traffic, or that none does.
    setUnderlyingNetworks(next == null ? new Network[0] : new Network[] { next });
    if (changed) {
      apply(policy.setAccess(null, now()));
      nextRenew = now();
    }
    apply(policy.networkChanged(next != null && !dns.isEmpty(), networkEpoch, now()));
    if (changed) renewIfDue();
  }

  /**
   * Matches the TUN address among VPN-transport networks; on API 30+ networks owned by another UID
   * are skipped. Null when no TUN is open or nothing matches.
   */
  private Network ownVpn() {
    if (tun == null) return null;
    for (Network network : connectivity.getAllNetworks()) {
      NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
      LinkProperties properties = connectivity.getLinkProperties(network);
      if (capabilities == null || properties == null
          || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          && capabilities.getOwnerUid() != android.os.Process.myUid()) continue;
      for (android.net.LinkAddress address : properties.getLinkAddresses()) {
        if (tunAddress.equals(address.getAddress().getHostAddress())) return network;
      }
    }
    return null;
  }

  /**
   * Socket source for HTTPS probes through the tunnel. The socket is registered with the
   * cancellation before any blocking step and bound to ownVpn, DNS gets at most 4.5 s on that
   * network, and connect and read use what remains. Example: a 6,000 ms timeout with 1,200 ms
   * spent resolving leaves 4,800 ms. Any failure closes the socket before rethrowing.
   */
  private HttpsProbe.SocketRoute vpnRoute() {
    return (host, port, timeout, cancellationState) -> {
      Network network = ownVpn();
      if (network == null) throw new IOException("VPN route unavailable");
      Socket socket = new Socket();
      cancellationState.register(socket);
      try {
        network.bindSocket(socket);
        long deadline = SystemClock.elapsedRealtime() + timeout;
        InetAddress[] addresses = BoundedNetworkDns.resolve(
            network, host, Math.min(timeout, 4_500),
            cancellationState::isCancelled);
        int remaining = (int) (deadline - SystemClock.elapsedRealtime());
        if (cancellationState.isCancelled() || remaining <= 0)
          throw new IOException("VPN DNS deadline");
        socket.connect(new InetSocketAddress(addresses[0], port), remaining);
        socket.setSoTimeout(remaining);
        return socket;
      } catch (Exception error) {
        try { socket.close(); } catch (IOException ignored) { }
        throw error;
      }
    };
  }

  /**
   * Runs each second while a session is wanted: an account change ends the session, otherwise the
   * policy advances its timers and renewal is checked. It stops rescheduling itself once wanted is
   * false, and cleanup also removes it.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!wanted || destroyed) return;
      if (!sameAccount()) {
        stopExplicitly();
        return;
      }
      apply(policy.tick(now()));
      renewIfDue();
      main.postDelayed(this, 1_000L);
    }
  };

  /**
   * Sink for every policy update: publish the snapshot, repost notification 51 only when the
   * engine title text changes, then run the commands in order. PROBE_CANDIDATE supersedes pending
   * work and waits for onServiceConnected if the probe process is not bound yet; the tunnel checks
   * run evidence over the own VPN.
   */
  private void apply(ConnectionPolicy.Update update) {
    if (destroyed) return;
    // This deadline check only emits a diagnostic and changes nothing.
    if (pendingProbe != null && now() >= pendingProbe.deadlineMs) {
      VpnDiagnostics.emit(VpnDiagnostics.Code.CANDIDATE_TIMEOUT);
    }
    if (update.cancelPrevious) cancelPending();
    app.engine.publish(update.snapshot);
    String title = app.engine.title();
    // After stopExplicitly clears wanted, the disconnect update does not repost the notification
    // that cleanup removes.
    if (wanted && !title.equals(notifiedStatus)) {
      notifiedStatus = title;
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
          .notify(51, notification(title));
    }
    for (ConnectionPolicy.Command command : update.commands) {
      switch (command.kind) {
        case PROBE_CANDIDATE:
          VpnDiagnostics.emit(VpnDiagnostics.Code.CANDIDATE_BEGIN);
          cancelPending();
          pendingProbe = command;
          operationToken = fence.begin();
          if (probeProcess != null) sendProbe(command);
          break;
        case ACTIVATE_TUNNEL:
          activate(command);
          break;
        case VERIFY_TUNNEL:
        case CHECK_ACTIVE_TUNNEL:
          runEvidence(command, vpnRoute(), false);
          break;
        case CLOSE_TUNNEL:
          // Queued on the native thread so it follows any activation already queued.
          nativeWorker.execute(NativeXrayRuntime::stop);
          break;
      }
    }
  }

  /**
   * Last title posted to notification 51; the empty start value makes the first update post.
   */
  private String notifiedStatus = "";

  /**
   * Sends a probe request to the probe process, replying to replies. Stale commands (no longer
   * pendingProbe) and missing network or profile return without sending. The deadline moves from
   * the now() clock to elapsed realtime: deadlineMs 10,000 past now() with elapsedRealtime 50,000
   * sends 60,000, and a passed deadline sends the current elapsed time. A send failure reports the
   * candidate as failed.
   */
  private void sendProbe(ConnectionPolicy.Command command) {
    if (!wanted || command != pendingProbe || physical == null || profile == null) return;
    try {
      // START asks the probe process to start a core for this candidate
      Message message = Message.obtain(null, ProbeProcessService.START);
      Bundle request = new Bundle();
      request.putLong("sequence", command.sequence);
      request.putParcelable("network", physical);
      request.putString("dns", physicalDns);
      request.putString("outbound", profile.outbounds.get(command.candidate.id));
      request.putLong("deadlineElapsed", SystemClock.elapsedRealtime()
          + Math.max(0L, command.deadlineMs - now()));
      message.setData(request);
      message.replyTo = replies;
      probeProcess.send(message);
    } catch (Exception error) {
      VpnDiagnostics.emit(VpnDiagnostics.Code.PROBE_IPC_FAILED);
      VpnDiagnostics.reason(error);
      pendingProbe = null;
      apply(policy.onProbe(command, null, now()));
    }
  }

  /**
   * Starts the core on the TUN descriptor on the native thread. Network, DNS, outbound and
   * descriptor are captured here because the fields may change before the task runs. The start
   * needs a current token, a descriptor and an unexpired deadline, and the lambda given to
   * startTun turns true once the token is superseded or the deadline passes.
   */
  private void activate(ConnectionPolicy.Command command) {
    VpnDiagnostics.emit(VpnDiagnostics.Code.TUN_ACTIVATE_BEGIN);
    cancelPending();
    long token = operationToken = fence.begin();
    Network network = physical;
    String dns = physicalDns;
    String outbound = profile.outbounds.get(command.candidate.id);
    int fd = tun == null ? -1 : tun.getFd();
    nativeWorker.execute(() -> {
      boolean ok = false;
      try {
        if (fence.current(token) && fd >= 0 && now() < command.deadlineMs) {
          NativeXrayRuntime.startTun(this, network, dns, outbound, fd,
              () -> !fence.current(token) || now() >= command.deadlineMs);
          ok = true;
        }
      } catch (Throwable error) {
        VpnDiagnostics.emit(VpnDiagnostics.Code.TUN_ACTIVATE_FAILED);
        VpnDiagnostics.reason(error);
        NativeXrayRuntime.stop();
      }
      boolean started = ok;
      // A superseded run stops the core and reports nothing; otherwise the outcome, including a
      // skipped start as false, goes to the policy after rechecking on the main thread.
      if (!fence.current(token)) {
        NativeXrayRuntime.stop();
        return;
      }
      if (started) VpnDiagnostics.emit(VpnDiagnostics.Code.TUN_ACTIVATE_OK);
      main.post(() -> {
        if (wanted && fence.current(token)) apply(policy.onActivated(command, started, now()));
      });
    });
  }

  /**
   * Runs an HTTPS probe on probeWorker against the candidate's targets through the given route,
   * with a budget of at most 6 s and never past the deadline: 2,500 ms left gives 2,500. Errors
   * and a passed deadline yield null evidence. candidatePhase sends the result to onProbe and
   * stops the probe core; otherwise VERIFY_TUNNEL goes to onTunnelVerified and CHECK_ACTIVE_TUNNEL
   * to onHealth.
   */
  private void runEvidence(
      ConnectionPolicy.Command command,
      HttpsProbe.SocketRoute route,
      boolean candidatePhase) {
    VpnDiagnostics.emit(candidatePhase
        ? VpnDiagnostics.Code.CANDIDATE_HTTPS_BEGIN
        : VpnDiagnostics.Code.TUN_HTTPS_BEGIN);
    if (cancellation != null) cancellation.cancel();
    // Captured now because profile may be replaced or cleared before the worker runs.
    NativeProfileBundle bundle = profile;
    long token = operationToken = fence.begin();
    HttpsProbe.Cancellation attempt =
        cancellation = new HttpsProbe.Cancellation();
    probeWorker.execute(() -> {
      if (!fence.current(token) || attempt.isCancelled()) return;
      ConnectionPolicy.Evidence result = null;
      try {
        long remaining = command.deadlineMs - now();
        if (bundle != null && remaining > 0) {
        result = new HttpsProbe(route,
            bundle.targetsForCandidate(command.candidate.id),
            VpnDiagnostics::probeEvent)
            .run(attempt, Math.min(6_000L, remaining));
        }
      } catch (Exception error) {
        VpnDiagnostics.reason(error);
      }
      ConnectionPolicy.Evidence evidence = result;
      if (evidence == null || !evidence.complete) {
        VpnDiagnostics.emit(VpnDiagnostics.Code.EVIDENCE_INCOMPLETE);
      }
      // Diagnostics sort successful origins into zero, one, or two and more.
      int successOrigins = evidence == null ? 0 : evidence.successfulOrigins();
      VpnDiagnostics.emit(successOrigins == 0
          ? VpnDiagnostics.Code.QUORUM_ZERO
          : successOrigins == 1
              ? VpnDiagnostics.Code.QUORUM_ONE
              : VpnDiagnostics.Code.QUORUM_TWO_OR_MORE);
      main.post(() -> {
        // Dropped if a newer operation took the token or the session ended meanwhile.
        if (!wanted || !fence.current(token)) return;
        if (candidatePhase) stopProbeProcess();
        cancellation = null;
        if (candidatePhase) apply(policy.onProbe(command, evidence, now()));
        else {
          if (command.kind == ConnectionPolicy.Kind.VERIFY_TUNNEL) {
            apply(policy.onTunnelVerified(command, evidence, now()));
          } else {
            apply(policy.onHealth(command, evidence, now()));
          }
        }
      });
    });
  }

  /**
   * Voids every outstanding token, so in-flight activation, evidence and probe results are
   * discarded, and asks any probe core to stop.
   */
  private void cancelPending() {
    fence.cancel();
    pendingProbe = null;
    if (cancellation != null) cancellation.cancel();
    cancellation = null;
    stopProbeProcess();
  }

  /**
   * A failed send is ignored and probeProcess is left as it is.
   */
  private void stopProbeProcess() {
    if (probeProcess != null) {
      // STOP tells the probe process to stop its core
      try { probeProcess.send(Message.obtain(null, ProbeProcessService.STOP)); }
      catch (Exception ignored) { }
    }
  }

  /**
   * These wrappers name the ProfileFailurePolicy checks that renewIfDue uses to choose between
   * cache fallback, recorded denial and rethrow.
   */
  private static boolean temporaryProfileFailure(Exception error) {
    return ProfileFailurePolicy.allowsCachedProfile(error);
  }

  private static boolean authenticationExpired(Exception error) {
    return ProfileFailurePolicy.isAuthenticationExpired(error);
  }

  private static boolean explicitProfileDenial(Exception error) {
    return ProfileFailurePolicy.isExplicitDenial(error);
  }

  /**
   * Renewal time for the subscription serving traffic: 30 s on for an offline profile or a target
   * missing from the bundle, else one minute before access expires but at least 1 s ahead.
   * Example: now 100,000 with expiry 400,000 gives 340,000; with expiry 130,000 it gives 101,000.
   */
  private long renewAt(NativeProfileBundle bundle) {
    String id = renewalTarget();
    for (NativeProfileBundle authorized : bundle.authorizedProfiles) {
      if (id.equals(authorized.subscriptionId)) {
        if (authorized.offline) return now() + 30_000;
        return Math.max(now() + 1_000, authorized.access.expiresAtMs - 60_000);
      }
    }
    return now() + 30_000;
  }


  /**
   * Subscription of the location behind the active candidate, or the restore subscription when
   * there is no profile or the candidate maps to no location.
   */
  private String renewalTarget() {
    NativeProfileBundle.Location assigned = profile == null
        ? null : profile.locationForCandidate(policy.snapshot().activeCandidateId);
    return assigned == null ? restoreSubscription : assigned.subscriptionId;
  }

  /**
   * Target of the last started renewal; a different target makes renewal due at once.
   */
  private String lastRenewalTarget = "";

  /**
   * Starts at most one background renewal once due with a physical network, and pushes the next
   * attempt 30 s out in case this one never reports. The worker gathers cached authorized
   * profiles, fetches a fresh profile for the target, or falls back to the cache, drops denied
   * entries and combines the rest with the restore subscription as selection; the main thread then
   * applies the result.
   */
  private void renewIfDue() {
    String id = renewalTarget();
    if (!id.equals(lastRenewalTarget)) nextRenew = now();
    if (renewing || restoreSubscription.isEmpty() || now() < nextRenew || physical == null) return;
    renewing = true;
    lastRenewalTarget = id;
    nextRenew = now() + 30_000;
    // Snapshot the request is based on; the posted result is discarded if profile was replaced and
    // redone if the network epoch moved.
    NativeProfileBundle expected = profile;
    Network network = physical;
    long expectedEpoch = networkEpoch;
    String subscription = restoreSubscription;
    EncryptedAccountIdentityVault.Identity accountIdentity = app.localIdentity;
    String accountUserId = accountIdentity == null ? "" : accountIdentity.userId;
    boolean locallyDenied = wasDenied(id);
    ConnectionPolicy.State state = policy.snapshot().state;
    // Only a connected or limited session sends the request over its own VPN; otherwise it goes
    // over the physical network.
    Network ownVpnNetwork = state == ConnectionPolicy.State.CONNECTED
        || state == ConnectionPolicy.State.LIMITED ? ownVpn() : null;
    leaseWorker.execute(() -> {
      java.util.List<NativeProfileBundle> selections = new java.util.ArrayList<>();
      if (accountIdentity != null) {
        try {
          // Identity is compared by reference, so a sign-out or account switch during the task
          // stops use of cached profiles.
          if (app.localIdentity == accountIdentity && isPhysical(connectivity, network)) {
            selections.addAll(app.authorizedCachedProfiles(network));
          }
        } catch (Exception ignored) { }
      }
      NativeProfileBundle renewed = null;
      boolean renewedIsCache = false;
      boolean explicitDenial = false;
      try {
        // Checked again on the worker because the network may have been lost since the request was
        // taken.
        if (!isPhysical(connectivity, network)) {
          throw new IOException("Исходная сеть изменилась");
        }
        // Without a session only the cache is used, and never for a subscription recorded as
        // denied.
        if (!app.api.hasSession()) {
          if (accountIdentity != null && !locallyDenied) {
            renewed = app.cachedProfile(id, network);
            renewedIsCache = renewed != null;
          }
        } else {
          JSONObject deviceIdentity = DeviceIdentity.payload(this, network);
          JSONObject payload;
          try {
            payload = app.api.getProfile(id, deviceIdentity, ownVpnNetwork != null ? ownVpnNetwork : network);
          } catch (Exception vpnRouteFailure) {
            // A retry over the physical network happens only when the first try used the own VPN,
            // a session still exists and the failure is temporary; anything else reaches the outer
            // handler.
            if (ownVpnNetwork == null || !app.api.hasSession()
                || !temporaryProfileFailure(vpnRouteFailure)) throw vpnRouteFailure;
            payload = app.api.getProfile(id, deviceIdentity, network);
          }
          NativeProfileBundle fresh = new NativeProfileBundle(payload);
          // A reply naming another subscription counts as a failure and goes through the fallback
          // rules below.
          if (!id.equals(fresh.subscriptionId)) {
            throw new IOException("Сервер вернул другую подписку");
          }
          // a failure while saving keeps the fresh profile
          renewed = fresh;
          // Saving needs a known user and a still-physical network; the lambda handed to
          // saveRenewed checks that the same identity and a session remain.
          if (!accountUserId.isEmpty() && app.profileSync != null
              && isPhysical(connectivity, network)) {
            app.profileSync.saveRenewed(
                accountUserId, id, deviceIdentity.getString("network"),
                deviceIdentity.getString("id"), payload,
                () -> app.localIdentity == accountIdentity && app.api.hasSession());
          }
        }
      } catch (Exception renewalFailure) {
        // An explicit denial is stored through profileSync with the device identity for this
        // network; failures while storing it are ignored.
        explicitDenial = explicitProfileDenial(renewalFailure);
        if (explicitDenial && accountIdentity != null && app.profileSync != null) {
          try {
            JSONObject payload = DeviceIdentity.payload(this, network);
            app.profileSync.recordDenied(accountUserId, id,
                payload.getString("network"), payload.getString("id"),
                renewalFailure, () -> app.localIdentity == accountIdentity);
          } catch (Exception ignored) { }
        }
        // The cache is used only without explicit or local denial, after a temporary or
        // expired-authentication failure, on a still-physical network and for the same signed-in
        // identity.
        if (!explicitDenial && !locallyDenied
            && (temporaryProfileFailure(renewalFailure)
                || authenticationExpired(renewalFailure))
            && isPhysical(connectivity, network)
            && app.localIdentity == accountIdentity) {
          try {
            renewed = app.cachedProfile(id, network);
            renewedIsCache = renewed != null;
          } catch (Exception ignored) { }
        }
      }
      if (renewed != null) selections.add(renewed);
      java.util.List<NativeProfileBundle> revalidated = new java.util.ArrayList<>();
      // The explicitly denied subscription is dropped entirely; offline profiles are dropped for
      // any recorded denial and for the target if it was denied before the task began.
      for (NativeProfileBundle item : selections) {
        if (explicitDenial && id.equals(item.subscriptionId)) continue;
        if (item.offline && (wasDenied(item.subscriptionId)
            || locallyDenied && id.equals(item.subscriptionId))) continue;
        revalidated.add(item);
      }
      NativeProfileBundle combined = null;
      try {
        // If combining fails, combined stays null and the main thread clears the profile.
        combined = NativeProfileBundle.combineAuthorized(revalidated, subscription);
      } catch (Exception ignored) { }
      NativeProfileBundle result = combined;
      boolean denied = explicitDenial;
      // Only a fresh server profile without denial clears a recorded denial.
      boolean renewedFresh = renewed != null && !renewedIsCache && !denied;
      main.post(() -> {
        // Cleared first so every exit path below allows the next renewal.
        renewing = false;
        // A result for a profile that has since been replaced, such as by a START with a new
        // bundle, is discarded.
        if (!wanted || profile != expected) return;
        // The network changed during the fetch, so renewal runs again at once over the new one.
        if (expectedEpoch != networkEpoch) {
          nextRenew = now();
          renewIfDue();
          return;
        }
        // Physical network lost: renewal becomes due again once a network is found.
        if (!isPhysical(connectivity, network)) {
          nextRenew = now();
          return;
        }
        // The account changed during the fetch: profile and access are dropped and renewal waits
        // 30 s.
        if (app.localIdentity != accountIdentity) {
          profile = null;
          apply(policy.setAccess(null, now()));
          nextRenew = now() + 30_000;
          return;
        }
        // accessDenied changes only for the restore subscription, but the denial is always
        // recorded for the target.
        if (denied) {
          if (id.equals(restoreSubscription)) {
            accessDenied = true;
          }
          recordDenial(id, true);
          rememberConnection();
        }
        if (result != null) {
          if (renewedFresh) {
            if (id.equals(restoreSubscription)) {
              accessDenied = false;
            }
            recordDenial(id, false);
            rememberConnection();
          }
          // The renewed bundle re-anchors the server clock, then renewal is rescheduled from its
          // access expiry.
          anchorServer = result.serverTimeMs;
          anchorElapsed = result.receivedElapsedMs;
          profile = result;
          app.engine.profileChanged(result);
          nextRenew = renewAt(result);
          apply(policy.setAccess(result.access, now()));
        } else {
          // Nothing usable: access is withdrawn and renewal is tried again in 30 s.
          profile = null;
          app.engine.profileChanged(null);
          apply(policy.setAccess(null, now()));
          nextRenew = now() + 30_000;
        }
      });
    });
  }

  /**
   * Re-creates the low-importance channel on each call, which does not duplicate it, and builds
   * the ongoing notification with an open action and a disconnect action that sends STOP here.
   */
  private Notification notification(String text) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel channel =
        new NotificationChannel("vpn", "VPN-подключение", NotificationManager.IMPORTANCE_LOW);
    manager.createNotificationChannel(channel);
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stop = PendingIntent.getService(this, 1,
        new Intent(this, NerloVpnService.class).setAction(STOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, "vpn")
        .setSmallIcon(R.drawable.ic_shield)
        .setContentTitle("GANS VPN")
        .setContentText(text)
        .setOngoing(true)
        .setContentIntent(open)
        .addAction(new Notification.Action.Builder(null, "Отключить", stop).build())
        .build();
  }

  /**
   * Ends the session with no automatic restore: auto-connect is disabled and the session keys
   * forgotten, but denial records are kept. wanted is cleared before apply, so the disconnect
   * update posts no notification.
   */
  private void stopExplicitly() {
    if (destroyed) return;
    VpnAutoConnect.disable(this);
    forgetConnection();
    wanted = false;
    apply(policy.disconnect());
    app.engine.stopped();
    cleanup();
    stopSelf();
  }

  private void cleanup() {
    cleanup(false);
  }

  /**
   * Releases resources in order: chat monitor, wanted flag, pending work and probe core, tick and
   * retry callbacks, network callback, probe binding, a queued native stop, then the TUN.
   * keepForeground leaves notification 51 up for a pending retry.
   */
  private void cleanup(boolean keepForeground) {
    if (chatMonitor != null) chatMonitor.stop();
    wanted = false;
    cancelPending();
    main.removeCallbacks(tick);
    main.removeCallbacks(setupRetry);
    if (monitoring) {
      try { connectivity.unregisterNetworkCallback(networkCallback); }
      catch (Exception ignored) { }
      monitoring = false;
    }
    if (bound) {
      try { unbindService(probeConnection); }
      catch (Exception ignored) { }
      bound = false;
    }
    probeProcess = null;
    // Queued rather than run directly so it follows any activation still waiting on the native
    // thread.
    nativeWorker.execute(NativeXrayRuntime::stop);
    if (tun != null) {
      try { tun.close(); } catch (IOException ignored) { }
      tun = null;
    }
    profile = null;
    if (!keepForeground) {
      stopForeground(STOP_FOREGROUND_REMOVE);
      foregroundStarted = false;
    }
  }

  /**
   * Android revoked this VPN; handled as an explicit stop so nothing is restored automatically.
   */
  @Override public void onRevoke() {
    VpnDiagnostics.emit(VpnDiagnostics.Code.VPN_PERMISSION_REVOKED);
    stopExplicitly();
  }

  /**
   * cleanup runs before destroyed is set; afterwards apply, refreshPhysical, the tick and
   * stopExplicitly all return at once. nativeWorker gets a plain shutdown so the queued native
   * stop still runs, while the other pools are interrupted.
   */
  @Override public void onDestroy() {
    VpnDiagnostics.emit(VpnDiagnostics.Code.SERVICE_DESTROYED);
    if (!destroyed) {
      cleanup();
      destroyed = true;
      if (chatMonitor != null) chatMonitor.destroy();
      app.engine.stopped();
      nativeWorker.shutdown();
      probeWorker.shutdownNow();
      leaseWorker.shutdownNow();
    }
    super.onDestroy();
  }

  /**
   * On connect, a probe issued before the binding finished is sent now. On disconnect the pending
   * probe is reported as failed with null evidence; bound stays true, so cleanup still unbinds.
   */
  private final android.content.ServiceConnection probeConnection =
      new android.content.ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
      VpnDiagnostics.emit(VpnDiagnostics.Code.PROBE_PROCESS_CONNECTED);
      probeProcess = new Messenger(binder);
      if (pendingProbe != null) sendProbe(pendingProbe);
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      VpnDiagnostics.emit(VpnDiagnostics.Code.PROBE_PROCESS_DISCONNECTED);
      probeProcess = null;
      ConnectionPolicy.Command command = pendingProbe;
      pendingProbe = null;
      if (command != null) apply(policy.onProbe(command, null, now()));
    }
  };

  /**
   * Handled on the main looper. A reply is ignored unless its sequence matches the current
   * pendingProbe, which drops late answers for superseded candidates.
   */
  private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), message -> {
    ConnectionPolicy.Command command = pendingProbe;
    if (command == null || message.getData().getLong("sequence") != command.sequence) return true;
    // Cleared before dispatch, so a repeated reply with the same sequence is ignored.
    pendingProbe = null;
    // READY means the probe core is up and reachable through the returned SOCKS5 proxy
    if (message.what != ProbeProcessService.READY) {
      VpnDiagnostics.emit(VpnDiagnostics.Code.PROBE_CORE_FAILED);
      apply(policy.onProbe(command, null, now()));
      return true;
    }
    VpnDiagnostics.emit(VpnDiagnostics.Code.PROBE_CORE_READY);
    Bundle result = message.getData();
    try {
      // Port, user and password from the reply form the proxy route, and candidate-phase evidence
      // runs through it.
      runEvidence(command, HttpsProbe.socks5(
          result.getInt("port"), result.getString("user"),
          result.getString("password")), true);
    } catch (Exception error) {
      VpnDiagnostics.emit(VpnDiagnostics.Code.PROBE_IPC_FAILED);
      VpnDiagnostics.reason(error);
      stopProbeProcess();
      apply(policy.onProbe(command, null, now()));
    }
    return true;
  }));
}
