/*
 * Stand-in server: the VPN profile (POST /api/mobile/v1/profile, also in its prefetch mode) computed
 * for the signed-in user's subscription and this device, and the pages of the probe hosts
 * (www.google.com, cp.cloudflare.com, www.apple.com). The endpoints are public IPv4 literals that
 * nothing dials: the stand-in Xray core connects to the requested hosts itself. Not the real service.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileApi implements StandInServer.Area {
    /** id, country code, city, endpoint. */
    private static final String[][] LOCATIONS = {
            {"de-fra", "DE", "Frankfurt", "45.86.200.17"},
            {"nl-ams", "NL", "Amsterdam", "45.86.201.23"},
            {"fi-hel", "FI", "Helsinki", "45.86.202.31"}};

    @Override
    public boolean handle(Request request) throws Exception {
        if (request.host.equals("www.google.com") || request.host.equals("cp.cloudflare.com")) {
            if (!request.path.equals("/generate_204")) return false;
            request.send(204, null, new byte[0]);
            return true;
        }
        if (request.host.equals("www.apple.com")) {
            if (!request.path.equals("/library/test/success.html")) return false;
            request.send(200, "text/html", "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>"
                    .getBytes(StandardCharsets.US_ASCII));
            return true;
        }
        if (!request.is("POST", "service.example", "/api/mobile/v1/profile")) return false;
        ServerState.User user = request.user();
        JSONObject body = request.json();
        JSONObject device = body.optJSONObject("device");
        String deviceId = device == null ? "" : device.optString("id");
        ServerState.Subscription subscription = ServerState.owned(user, body.optString("subscriptionId"));
        if (!subscription.active()) throw new Request.Failure(410, "SUBSCRIPTION_EXPIRED", "Срок подписки истёк");
        if (!subscription.devices.contains(deviceId)) {
            throw new Request.Failure(403, "DEVICE_MISMATCH", "Подписка привязана к другому устройству");
        }
        long now = System.currentTimeMillis();
        String userUuid = UUID.nameUUIDFromBytes((subscription.id + "/" + deviceId)
                .getBytes(StandardCharsets.UTF_8)).toString();
        JSONArray candidates = new JSONArray();
        for (String[] location : LOCATIONS) {
            JSONObject outbound = new JSONObject().put("protocol", "vless")
                    .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                            .put("address", location[3]).put("port", 443)
                            .put("users", new JSONArray().put(new JSONObject().put("id", userUuid)
                                    .put("encryption", "none").put("flow", "xtls-rprx-vision"))))))
                    .put("streamSettings", new JSONObject().put("network", "tcp").put("security", "tls")
                            .put("tlsSettings", new JSONObject().put("serverName", location[0] + ".vpn.example")
                                    .put("fingerprint", "chrome")));
            candidates.put(new JSONObject().put("id", location[0] + "-1").put("revision", "1")
                    .put("protocol", "vless").put("locationId", location[0])
                    .put("countryCode", location[1]).put("locationName", location[2])
                    .put("profile", new JSONObject().put("format", "xray-outbound-v1").put("outbound", outbound)));
        }
        request.ok(new JSONObject().put("schemaVersion", 1).put("serverTimeMs", now)
                .put("probeSetVersion", "gans-probe-v1")
                .put("access", new JSONObject().put("subscriptionId", subscription.id)
                        .put("revision", "r" + Long.toString(subscription.endsAt, 36))
                        .put("expiresAtMs", Math.min(now + 240_000L, subscription.endsAt))
                        .put("termExpiresAtMs", subscription.endsAt)
                        .put("offlineUntilMs", subscription.endsAt))
                .put("candidates", candidates));
        return true;
    }
}
