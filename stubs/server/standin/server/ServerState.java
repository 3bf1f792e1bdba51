/*
 * Stand-in server: the service's accounts, subscriptions with their bound devices, and sessions,
 * loaded from seed.json (path: system property standin.seed). Every area reads it here and runs
 * under this class's lock. Part of the stand-in, not the real service.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServerState {
    static final long DAY_MS = 24L * 60L * 60L * 1000L;
    static final long SESSION_SECONDS = 30L * 24L * 60L * 60L;
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        final String id;
        final String displayName;
        final String email;
        final boolean administrator;

        User(JSONObject seed) {
            id = seed.optString("id");
            displayName = seed.optString("displayName");
            email = seed.optString("email");
            administrator = seed.optBoolean("administrator");
        }
    }

    static final class Subscription {
        final String id;
        final String userId;
        final String displayName;
        final String key;
        final String token;
        final int deviceLimit;
        long endsAt;
        /** Ids of the devices this subscription is bound to, at most deviceLimit. */
        final List<String> devices = new ArrayList<>();

        Subscription(JSONObject seed, long now) {
            id = seed.optString("id");
            userId = seed.optString("user");
            displayName = seed.optString("displayName");
            key = seed.optString("key");
            token = seed.optString("token");
            deviceLimit = seed.optInt("devices", 1);
            endsAt = now + Math.round(seed.optDouble("days") * DAY_MS);
            JSONArray bound = seed.optJSONArray("boundDevices");
            for (int i = 0; bound != null && i < bound.length(); i++) devices.add(bound.optString(i));
        }

        boolean active() {
            return endsAt > System.currentTimeMillis();
        }

        String status() {
            return active() ? "active" : "expired";
        }

        String link() {
            return "https://vpn.example/gans-sub/" + id + "/" + token;
        }
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    /** Session token -> user id. */
    private static final Map<String, String> sessions = new HashMap<>();

    private ServerState() {
    }

    /** seed.json; the other areas' seed files stand beside it. */
    static Path seedFile() {
        return Path.of(System.getProperty("standin.seed", "stubs/server/seed.json"));
    }

    /** The user's subscription with this id; another user's is refused as if it did not exist. */
    static Subscription owned(User user, String id) throws Request.Failure {
        Subscription subscription = subscriptions.get(id);
        if (subscription == null || !subscription.userId.equals(user.id)) {
            throw new Request.Failure(403, "SUBSCRIPTION_NOT_FOUND", "Подписка не найдена");
        }
        return subscription;
    }

    static synchronized void load() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile()), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            User user = new User(list.getJSONObject(i));
            users.put(user.id, user);
        }
        list = seed.getJSONArray("subscriptions");
        for (int i = 0; i < list.length(); i++) {
            Subscription subscription = new Subscription(list.getJSONObject(i), now);
            subscriptions.put(subscription.id, subscription);
        }
    }

    static User sessionUser(String token) {
        String id = sessions.get(token);
        return id == null ? null : users.get(id);
    }

    static String openSession(User user) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, user.id);
        return token;
    }

    static void closeSession(String token) {
        sessions.remove(token);
    }

    static List<Subscription> subscriptionsOf(User user) {
        List<Subscription> own = new ArrayList<>();
        for (Subscription subscription : subscriptions.values()) {
            if (subscription.userId.equals(user.id)) own.add(subscription);
        }
        return own;
    }

    /** The community (news and chat) is open to administrators and users with an active subscription. */
    static boolean communityEnabled(User user) {
        for (Subscription subscription : subscriptionsOf(user)) {
            if (subscription.active()) return true;
        }
        return user.administrator;
    }

    /** The subscription a key (TWC-… or TWC…) or its https://vpn.example/gans-sub/… link names. */
    static Subscription byKey(String value) {
        String hex = value.toUpperCase(Locale.ROOT).replaceFirst("^TWC-?", "");
        for (Subscription subscription : subscriptions.values()) {
            if (subscription.key.replaceFirst("^TWC-?", "").equals(hex)
                    || subscription.link().equals(value)) return subscription;
        }
        return null;
    }
}
