/*
 * Stand-in server: the community's calls (/api/community/calls). Invitations, relay settings, and
 * the offer/answer/candidate signals relayed between the two users of a call until one leaves.
 * Part of the stand-in, not the real service.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallsApi implements StandInServer.Area {
    private static final class Call {
        final String id = UUID.randomUUID().toString();
        final String caller, callee, kind;
        final Set<String> participants = new LinkedHashSet<>();
        final List<JSONObject> signals = new ArrayList<>();
        boolean ended;

        Call(String caller, String callee, String kind) {
            this.caller = caller;
            this.callee = callee;
            this.kind = kind;
            participants.add(caller);
        }

        boolean party(String user) {
            return caller.equals(user) || callee.equals(user);
        }
    }

    private static final Map<String, Call> CALLS = new LinkedHashMap<>();
    private static final byte[] RELAY_SECRET = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    @Override
    public boolean handle(Request request) throws Exception {
        if (!request.host.equals("service.example") || !request.path.equals("/api/community/calls")) return false;
        ServerState.User account = request.user();
        if (!ServerState.communityEnabled(account)) throw new Request.Failure(403, "FORBIDDEN", "Недостаточно прав");
        String user = account.id;
        if (request.method.equals("GET")) {
            if (request.query.containsKey("ice")) request.ok(relays(user));
            else if (request.query.containsKey("id")) request.ok(poll(call(request.query.get("id"), user), user,
                    Long.parseLong(request.query.getOrDefault("after", "0"))));
            else request.ok(new JSONObject().put("incoming", incoming(user)));
            return true;
        }
        JSONObject body = request.json();
        String action = body.optString("action");
        if (action.equals("start")) {
            String peer = body.optString("peer");
            String kind = body.optString("kind");
            if (!ServerState.users.containsKey(peer) || peer.equals(user) || !kind.matches("audio|video")) {
                throw new Request.Failure(400, "BAD_REQUEST", "Выберите собеседника");
            }
            for (Call other : CALLS.values()) {
                if (!other.ended && (other.party(user) || other.party(peer))) throw new Request.Failure(409, "BUSY", "Собеседник занят");
            }
            Call call = new Call(user, peer, kind);
            CALLS.put(call.id, call);
            request.ok(new JSONObject().put("id", call.id));
            return true;
        }
        Call call = call(body.optString("id"), user);
        if (action.equals("accept")) {
            if (!call.callee.equals(user)) throw new Request.Failure(403, "FORBIDDEN", "Недостаточно прав");
            call.participants.add(user);
        } else if (action.equals("leave")) {
            call.ended = true;
        } else if (action.equals("signal")) {
            String to = body.optString("to");
            if (!call.participants.contains(user) || !call.party(to) || to.equals(user)) {
                throw new Request.Failure(403, "FORBIDDEN", "Participant not connected");
            }
            if (!body.optString("type").matches("offer|answer|ice")) throw new Request.Failure(400, "BAD_REQUEST", "Недопустимый сигнал");
            call.signals.add(new JSONObject().put("sequence", call.signals.size() + 1).put("from", user).put("to", to)
                    .put("type", body.optString("type")).put("payload", body.optString("payload")));
        } else {
            throw new Request.Failure(400, "BAD_REQUEST", "Недопустимое действие");
        }
        request.ok(new JSONObject().put("id", call.id));
        return true;
    }

    /** The user's live call by id: 404 when it is not theirs, 410 once it has ended. */
    private static Call call(String id, String user) throws Request.Failure {
        Call call = CALLS.get(id);
        if (call == null || !call.party(user)) throw new Request.Failure(404, "NOT_FOUND", "Call not available");
        if (call.ended) throw new Request.Failure(410, "GONE", "Call not available");
        return call;
    }

    private static JSONArray incoming(String user) throws Exception {
        JSONArray incoming = new JSONArray();
        for (Call call : CALLS.values()) {
            if (!call.ended && call.callee.equals(user) && !call.participants.contains(user)) {
                incoming.put(new JSONObject().put("id", call.id).put("caller", call.caller)
                        .put("name", ServerState.users.get(call.caller).displayName).put("kind", call.kind));
            }
        }
        return incoming;
    }

    private static JSONObject poll(Call call, String user, long after) throws Exception {
        JSONArray signals = new JSONArray();
        for (JSONObject signal : call.signals) {
            if (signal.getLong("sequence") > after && signal.getString("to").equals(user)) signals.put(signal);
        }
        return new JSONObject().put("participants", new JSONArray(call.participants)).put("signals", signals)
                .put("sequence", call.signals.size());
    }

    /** Time-limited relay credentials (the TURN REST scheme: expiry:user, HMAC-SHA1 of it). */
    private static JSONObject relays(String user) throws Exception {
        String username = (System.currentTimeMillis() / 1000 + 3600) + ":" + user;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(RELAY_SECRET, "HmacSHA1"));
        String credential = Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("iceServers", new JSONArray()
                .put(new JSONObject().put("urls", "stun:relay.example:3478"))
                .put(new JSONObject().put("urls", new JSONArray().put("turn:relay.example:3478?transport=udp")
                        .put("turn:relay.example:3478?transport=tcp").put("turns:relay.example:5349?transport=tcp"))
                        .put("username", username).put("credential", credential)));
    }
}
