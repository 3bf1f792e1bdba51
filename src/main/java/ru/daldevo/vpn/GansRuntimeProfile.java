/*
 * Checks JSON connection profiles that carry an outbounds array, and builds copies whose inbounds
 * are replaced by one supplied local inbound. validateFull bounds the size, requires a protocol on
 * every outbound, and then needs primaryOutbound to find a non-utility outbound. runtimeCopy runs
 * that validation before copying.
 */
package ru.daldevo.vpn;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validates full connection profiles and builds runtime copies with a local inbound. */
final class GansRuntimeProfile {
  static boolean isFull(JSONObject value) {
    return value != null && value.optJSONArray("outbounds") != null;
  }

  static void validateFull(JSONObject root) throws Exception {
    var outbounds = root.optJSONArray("outbounds");
    // Limits are 1 to 256 outbounds and a serialized length of at most 2 * 1024 * 1024 characters.
    if (outbounds == null || outbounds.length() == 0 || outbounds.length() > 256
        || root.toString().length() > 2 * 1024 * 1024) {
      throw new IOException("Некорректный полный профиль подключения");
    }
    for (int i = 0; i < outbounds.length(); i++) {
      var outbound = outbounds.optJSONObject(i);
      if (outbound == null || outbound.optString("protocol", "").isEmpty()) {
        throw new IOException("В профиле отсутствует протокол подключения");
      }
    }
    // Called only for its exception, so a profile whose outbounds are all freedom, blackhole or
    // dns fails here.
    primaryOutbound(root);
  }

  static JSONObject primaryOutbound(JSONObject root) throws Exception {
    var outbounds = root.getJSONArray("outbounds");
    JSONObject fallback = null;
    for (int i = 0; i < outbounds.length(); i++) {
      var item = outbounds.getJSONObject(i);
      var protocol = item.optString("protocol", "");
      if (protocol.equals("freedom") || protocol.equals("blackhole") || protocol.equals("dns")) {
        continue;
      }
      // An outbound tagged proxy wins; otherwise the first non-utility outbound is returned, so
      // [freedom, vless, trojan tagged proxy] gives the trojan entry.
      if ("proxy".equals(item.optString("tag"))) return item;
      if (fallback == null) fallback = item;
    }
    if (fallback == null) throw new IOException("В профиле нет VPN-подключения");
    return fallback;
  }

  static String localInboundTag(JSONObject root, String fallback) {
    var inbounds = root.optJSONArray("inbounds");
    var first = inbounds == null ? null : inbounds.optJSONObject(0);
    // Only the first inbound is read, and a missing array, a non-object first element or an empty
    // tag all give fallback.
    var tag = first == null ? "" : first.optString("tag", "");
    return tag.isEmpty() ? fallback : tag;
  }

  static JSONObject runtimeCopy(JSONObject source, JSONObject localInbound) throws Exception {
    validateFull(source);
    // The string round trip makes a deep copy, so replacing inbounds leaves source unchanged.
    var copy = new JSONObject(source.toString());
    copy.put("inbounds", new JSONArray().put(localInbound));
    return copy;
  }
}
