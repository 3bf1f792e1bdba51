/*
 * Stand-in for the service's mobile account API on service.example: sign-in with a subscription
 * key or link, sign-out, the paged account, moving a subscription to a device and removing a
 * device from it. Answers are computed from ServerState. Not the real service.
 */
package standin.server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountApi implements StandInServer.Area {
    private static final int PAGE = 100;

    @Override
    public boolean handle(Request request) throws Exception {
        if (!request.host.equals("service.example")) return false;
        switch (request.path) {
            case "/api/mobile/v1/auth/activate": activate(post(request)); return true;
            case "/api/mobile/v1/logout": logout(post(request)); return true;
            case "/api/mobile/v1/account": account(request); return true;
            case "/api/mobile/v1/transfer": transfer(post(request)); return true;
            case "/api/mobile/v1/devices/remove": remove(post(request)); return true;
            default: return false;
        }
    }

    private static Request post(Request request) throws Request.Failure {
        if (!request.method.equals("POST")) throw new Request.Failure(405, "METHOD_NOT_ALLOWED", "Недопустимый метод запроса");
        return request;
    }

    private static void activate(Request request) throws Exception {
        JSONObject body = request.json();
        String device = device(body);
        String key = body.optString("key");
        ServerState.Subscription subscription = key.matches("(?i)TWC-?[A-F0-9]{24}"
                + "|https://vpn\\.example/gans-sub/[A-Za-z0-9_-]{1,128}/[A-Za-z0-9_-]{43}")
                ? ServerState.byKey(key) : null;
        if (subscription == null) {
            throw new Request.Failure(403, "INVALID_KEY", "Ключ или ссылка не найдены. Проверьте их и попробуйте снова");
        }
        if (subscription.active() && !subscription.devices.contains(device)
                && subscription.devices.size() < subscription.deviceLimit) {
            subscription.devices.add(device);
        }
        ServerState.User user = ServerState.users.get(subscription.userId);
        ServerState.closeSession(request.session);
        request.cookie(ServerState.openSession(user), ServerState.SESSION_SECONDS);
        request.ok(new JSONObject().put("ok", true).put("user", user(user))
                .put("subscriptionId", subscription.id));
    }

    private static void logout(Request request) throws Exception {
        ServerState.closeSession(request.session);
        request.cookie("", 0);
        request.ok(new JSONObject().put("ok", true));
    }

    private static void account(Request request) throws Exception {
        if (!request.method.equals("GET")) post(request);
        ServerState.User user = request.user();
        JSONObject body = request.json();
        String device = request.method.equals("GET") ? "" : device(body);
        int offset = body.optInt("offset", 0);
        if (offset < 0 || offset % PAGE != 0) throw new Request.Failure(400, "BAD_REQUEST", "Недопустимая страница подписок");
        List<ServerState.Subscription> own = ServerState.subscriptionsOf(user);
        JSONArray rows = new JSONArray();
        for (int i = offset; i < Math.min(own.size(), offset + PAGE); i++) rows.put(row(own.get(i), device));
        request.ok(new JSONObject().put("schemaVersion", 1).put("pageOffset", offset)
                .put("user", user(user)).put("subscriptions", rows).put("hasMore", offset + PAGE < own.size()));
    }

    /** Binds this device, into a free place, in place of replaceDeviceId, or of the only device. */
    private static void transfer(Request request) throws Exception {
        ServerState.User user = request.user();
        JSONObject body = request.json();
        String device = device(body);
        ServerState.Subscription subscription = ServerState.owned(user, body.optString("subscriptionId"));
        if (!subscription.active()) {
            throw new Request.Failure(410, "SUBSCRIPTION_EXPIRED", "Срок подписки истёк");
        }
        String replace = body.optString("replaceDeviceId");
        if (!subscription.devices.contains(device)) {
            if (!replace.isEmpty()) {
                unbind(subscription, replace);
            } else if (subscription.devices.size() >= subscription.deviceLimit) {
                if (subscription.deviceLimit > 1) {
                    throw new Request.Failure(409, "DEVICE_LIMIT", "Все места подписки заняты. Выберите устройство, которое заменить");
                }
                subscription.devices.clear();
            }
            subscription.devices.add(device);
        }
        request.ok(new JSONObject().put("ok", true).put("subscription", row(subscription, device)));
    }

    private static void remove(Request request) throws Exception {
        ServerState.User user = request.user();
        JSONObject body = request.json();
        String device = device(body);
        ServerState.Subscription subscription = ServerState.owned(user, body.optString("subscriptionId"));
        unbind(subscription, body.optString("replaceDeviceId"));
        request.ok(new JSONObject().put("ok", true).put("subscription", row(subscription, device)));
    }

    private static void unbind(ServerState.Subscription subscription, String device) throws Request.Failure {
        if (!subscription.devices.remove(device)) {
            throw new Request.Failure(409, "DEVICE_NOT_FOUND", "Это устройство уже отвязано от подписки");
        }
    }

    /** The device id from the app's {id, network} payload. */
    private static String device(JSONObject body) throws Request.Failure {
        JSONObject device = body.optJSONObject("device");
        if (device == null || !device.optString("id").matches("[A-Za-z0-9_-]{1,128}")
                || !device.optString("network").matches("wifi|mobile")) {
            throw new Request.Failure(400, "DEVICE_REQUIRED", "Не удалось определить это устройство");
        }
        return device.optString("id");
    }

    static JSONObject user(ServerState.User user) throws Exception {
        return new JSONObject().put("id", user.id).put("displayName", user.displayName)
                .put("email", user.email).put("administrator", user.administrator)
                .put("communityEnabled", ServerState.communityEnabled(user));
    }

    /** deviceBindingStatus: current (bound to this device), other (only to others) or none. */
    static JSONObject row(ServerState.Subscription subscription, String device) throws Exception {
        JSONArray devices = new JSONArray();
        for (String id : subscription.devices) {
            devices.put(new JSONObject().put("id", id).put("current", id.equals(device)));
        }
        return new JSONObject().put("id", subscription.id).put("displayName", subscription.displayName)
                .put("status", subscription.status()).put("endsAt", subscription.endsAt)
                .put("deviceLimit", subscription.deviceLimit).put("devices", devices)
                .put("deviceBindingStatus", subscription.devices.contains(device) ? "current"
                        : subscription.devices.isEmpty() ? "none" : "other");
    }
}
