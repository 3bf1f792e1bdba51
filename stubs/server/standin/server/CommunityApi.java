/*
 * Stand-in server: the community on service.example (/api/community, /media, /avatar). Members,
 * news from community-seed.json and those the administrator publishes, direct messages with their
 * delivery and read marks, contacts and their requests, privacy, attachments and avatars, all
 * between the seeded users. Part of the stand-in, not the real service.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CommunityApi implements StandInServer.Area {
    private static final class Message {
        final String id, sender, recipient, text, attachment;
        final long created;
        long delivered, read;
        final Set<String> hiddenFor = new HashSet<>();

        /** recipient "" is a news post. */
        Message(String id, String sender, String recipient, String text, String attachment, long created) {
            this.id = id;
            this.sender = sender;
            this.recipient = recipient;
            this.text = text;
            this.attachment = attachment;
            this.created = created;
        }

        boolean between(String one, String other) {
            return sender.equals(one) && recipient.equals(other) || sender.equals(other) && recipient.equals(one);
        }
    }

    private record Media(String owner, String mime, String name, byte[] bytes) {}

    /** A contact ("friend_requests") or administrator call ("call_requests") request. */
    private static final class Contact {
        final String id = UUID.randomUUID().toString(), from, to, mode;
        String state = "pending";

        Contact(String from, String to, String mode) {
            this.from = from;
            this.to = to;
            this.mode = mode;
        }
    }

    private Set<String> members;
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Media> media = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final List<Contact> contacts = new ArrayList<>();
    /** discoverable, showAvatar, shareEmailWithFriends per user. */
    private final Map<String, boolean[]> privacy = new HashMap<>();
    private final Map<String, Long> newsReadAt = new HashMap<>();

    @Override
    public boolean handle(Request request) throws Exception {
        if (!request.host.equals("service.example") || !request.path.startsWith("/api/community")
                || request.path.equals("/api/community/calls")) return false;
        if (members == null) load();
        ServerState.User user = request.user();
        boolean enabled = ServerState.communityEnabled(user);
        boolean member = enabled && members.contains(user.id);
        boolean get = request.method.equals("GET");
        JSONObject body = get || !request.path.equals("/api/community") ? new JSONObject() : request.json();
        String mode = get ? request.query.getOrDefault("mode", "") : body.optString("action");
        if (get && request.path.equals("/api/community") && mode.equals("access")) {
            request.ok(new JSONObject().put("allowed", member).put("canJoin", enabled && !member)
                    .put("canPublish", member && user.administrator).put("message", member ? ""
                            : enabled ? "Присоединитесь к чату GANS VPN, чтобы читать новости и писать участникам"
                            : "Чат доступен с активной подпиской GANS VPN"));
            return true;
        }
        if (!get && request.path.equals("/api/community") && mode.equals("join") && enabled) {
            members.add(user.id);
            request.ok(new JSONObject().put("ok", true));
            return true;
        }
        if (!member) throw new Request.Failure(403, "FORBIDDEN", "Недостаточно прав");
        switch (request.path) {
            case "/api/community": if (get) read(request, user, mode); else act(request, user, mode, body); return true;
            case "/api/community/media": if (get) download(request, user); else upload(request, user); return true;
            case "/api/community/avatar": avatar(request, user); return true;
            default: return false;
        }
    }

    private void load() throws Exception {
        Path file = ServerState.seedFile().resolveSibling("community-seed.json");
        JSONObject seed = new JSONObject(Files.readString(file));
        members = new HashSet<>();
        JSONArray list = seed.getJSONArray("members");
        for (int i = 0; i < list.length(); i++) members.add(list.getString(i));
        JSONObject faces = seed.getJSONObject("avatars");
        for (String id : ids(faces.names())) avatars.put(id, Files.readAllBytes(file.resolveSibling(faces.getString(id))));
        list = seed.getJSONArray("media");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            media.put(item.getString("id"), new Media("", item.getString("mime"), item.getString("name"),
                    Files.readAllBytes(file.resolveSibling(item.getString("file")))));
        }
        long now = System.currentTimeMillis();
        list = seed.getJSONArray("news");
        for (int i = 0; i < list.length(); i++) {
            JSONObject post = list.getJSONObject(i);
            messages.add(new Message(post.getString("id"), post.getString("sender"), "", post.getString("message"),
                    post.optString("attachment"), now - post.getLong("hoursAgo") * 3_600_000L));
        }
    }

    private void read(Request request, ServerState.User user, String mode) throws Exception {
        JSONObject answer = new JSONObject();
        switch (mode) {
            case "global": answer.put("messages", list(user, "")); break;
            case "direct": {
                ServerState.User peer = peer(user, request.query.get("peer"));
                long now = System.currentTimeMillis();
                for (Message message : messages) {
                    if (message.sender.equals(peer.id) && message.recipient.equals(user.id) && message.read == 0) {
                        message.read = now;
                        if (message.delivered == 0) message.delivered = now;
                    }
                }
                String status = friendStatus(user, peer);
                answer.put("messages", list(user, peer.id)).put("peer", new JSONObject().put("id", peer.id)
                        .put("name", peer.displayName).put("role", peer.administrator ? "admin" : "member")
                        .put("friendStatus", status).put("canMessage", canMessage(user, peer, status))
                        .put("canCall", status.equals("accepted") || user.administrator));
                break;
            }
            case "directs": {
                JSONArray peers = new JSONArray();
                for (ServerState.User other : ServerState.users.values()) {
                    if (other.id.equals(user.id)) continue;
                    int unread = 0;
                    boolean shown = friendStatus(user, other).equals("accepted");
                    for (Message message : messages) {
                        if (!message.between(user.id, other.id) || message.hiddenFor.contains(user.id)) continue;
                        shown = true;
                        if (message.recipient.equals(user.id) && message.read == 0) unread++;
                    }
                    if (shown) peers.put(new JSONObject().put("id", other.id).put("name", other.displayName).put("unread", unread));
                }
                answer.put("peers", peers);
                break;
            }
            case "people": {
                String query = request.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                int page = Integer.parseInt(request.query.getOrDefault("page", "0"));
                List<JSONObject> found = new ArrayList<>();
                for (ServerState.User other : ServerState.users.values()) {
                    String status = friendStatus(user, other);
                    if (other.id.equals(user.id) || !members.contains(other.id)
                            || !other.displayName.toLowerCase(Locale.ROOT).contains(query)
                            || !settings(other.id)[0] && !user.administrator && !status.equals("accepted")) continue;
                    found.add(new JSONObject().put("id", other.id).put("name", other.displayName)
                            .put("friendStatus", status).put("canMessage", canMessage(user, other, status)));
                }
                answer.put("people", new JSONArray(found.subList(Math.min(found.size(), page * 20),
                        Math.min(found.size(), page * 20 + 20)))).put("hasMore", found.size() > page * 20 + 20);
                break;
            }
            case "unread": {
                int channel = 0, direct = 0;
                Message latest = null;
                JSONArray delivery = new JSONArray();
                for (Message message : messages) {
                    if (message.sender.equals(user.id) || message.hiddenFor.contains(user.id)) continue;
                    boolean unread;
                    if (message.recipient.isEmpty()) {
                        unread = message.created > newsReadAt.getOrDefault(user.id, 0L);
                        if (unread) channel++;
                    } else if (message.recipient.equals(user.id)) {
                        if (message.delivered == 0) delivery.put(message.id);
                        unread = message.read == 0;
                        if (unread) direct++;
                    } else continue;
                    if (unread && (latest == null || message.created >= latest.created)) latest = message;
                }
                answer.put("channel", channel).put("direct", direct).put("deliveryIds", delivery);
                if (latest != null) answer.put("latestUnread", new JSONObject().put("id", latest.id)
                        .put("kind", latest.recipient.isEmpty() ? "news" : "direct").put("peerId", latest.sender));
                break;
            }
            case "privacy": {
                boolean[] own = settings(user.id);
                answer.put("discoverable", own[0]).put("showAvatar", own[1]).put("shareEmailWithFriends", own[2]);
                break;
            }
            case "friend_requests": case "call_requests": {
                JSONArray requests = new JSONArray();
                for (Contact contact : contacts) {
                    if (!contact.mode.equals(mode) || !contact.from.equals(user.id) && !contact.to.equals(user.id)) continue;
                    boolean outgoing = contact.from.equals(user.id);
                    ServerState.User other = ServerState.users.get(outgoing ? contact.to : contact.from);
                    requests.put(new JSONObject().put("id", contact.id).put("state", contact.state)
                            .put("direction", outgoing ? "outgoing" : "incoming")
                            .put("peer", new JSONObject().put("id", other.id).put("name", other.displayName)));
                }
                answer.put("requests", requests);
                break;
            }
            default: throw new Request.Failure(400, "BAD_REQUEST", "Недопустимый раздел чата");
        }
        request.ok(answer);
    }

    private void act(Request request, ServerState.User user, String action, JSONObject body) throws Exception {
        long now = System.currentTimeMillis();
        switch (action) {
            case "send": {
                String text = body.optString("message").trim();
                String attachment = body.optString("attachmentId");
                Media file = media.get(attachment);
                if (!attachment.isEmpty() && (file == null || !file.owner.equals(user.id))) {
                    throw new Request.Failure(400, "BAD_REQUEST", "Вложение не найдено");
                }
                if (text.isEmpty() && attachment.isEmpty()) throw new Request.Failure(400, "BAD_REQUEST", "Напишите сообщение");
                if (text.length() > 3000) throw new Request.Failure(400, "BAD_REQUEST", "Сообщение слишком длинное");
                String recipient = "";
                if (body.has("recipientId")) {
                    ServerState.User peer = peer(user, body.optString("recipientId"));
                    if (!canMessage(user, peer, friendStatus(user, peer))) {
                        throw new Request.Failure(403, "FORBIDDEN", "Сначала добавьте друг друга в контакты");
                    }
                    recipient = peer.id;
                } else if (!user.administrator) {
                    throw new Request.Failure(403, "FORBIDDEN", "Публиковать новости может только администратор");
                }
                messages.add(new Message(UUID.randomUUID().toString(), user.id, recipient, text, attachment, now));
                break;
            }
            case "read_channel": {
                Message post = byId(body.optString("messageId"));
                if (post != null && post.recipient.isEmpty()) newsReadAt.merge(user.id, post.created, Math::max);
                break;
            }
            case "ack_delivery": {
                List<String> wanted = ids(body.optJSONArray("messageIds"));
                for (Message message : messages) {
                    if (message.recipient.equals(user.id) && message.delivered == 0
                            && wanted.contains(message.id)) message.delivered = now;
                }
                break;
            }
            case "privacy":
                privacy.put(user.id, new boolean[]{body.optBoolean("discoverable", true),
                        body.optBoolean("showAvatar", true), body.optBoolean("shareEmailWithFriends")});
                break;
            case "add_contact": {
                ServerState.User peer = peer(user, body.optString("recipientId"));
                String status = friendStatus(user, peer);
                if (status.equals("incoming")) pending(peer.id, user.id).state = "accepted";
                else if (!status.equals("accepted") && !status.equals("outgoing")) {
                    contacts.add(new Contact(user.id, peer.id, "friend_requests"));
                }
                break;
            }
            case "respond_friend_request": case "respond_admin_call": {
                String decision = body.optString("decision");
                Contact found = null;
                for (Contact contact : contacts) {
                    if (contact.id.equals(body.optString("requestId")) && contact.to.equals(user.id)
                            && contact.state.equals("pending")) found = contact;
                }
                if (found == null || !found.mode.equals(action.equals("respond_admin_call") ? "call_requests" : "friend_requests")
                        || !decision.matches("accept|approve|decline")) {
                    throw new Request.Failure(404, "NOT_FOUND", "Заявка не найдена");
                }
                found.state = decision.equals("accept") ? "accepted" : decision.equals("approve") ? "approved" : "declined";
                break;
            }
            case "delete_own_message": case "admin_delete_message": {
                boolean own = action.equals("delete_own_message");
                Message target = byId(body.optString("messageId"));
                if (target == null || (own ? !target.sender.equals(user.id) || target.recipient.isEmpty()
                        : !user.administrator || !target.recipient.isEmpty())) {
                    throw new Request.Failure(403, "FORBIDDEN", "Это сообщение нельзя удалить");
                }
                messages.remove(target);
                break;
            }
            case "delete_for_me": {
                List<String> wanted = ids(body.optJSONArray("messageIds"));
                for (Message message : messages) {
                    if (wanted.contains(message.id) && !message.recipient.isEmpty()
                            && (message.sender.equals(user.id) || message.recipient.equals(user.id))) {
                        message.hiddenFor.add(user.id);
                    }
                }
                break;
            }
            case "clear_for_me": {
                ServerState.User peer = peer(user, body.optString("recipientId"));
                for (Message message : messages) if (message.between(user.id, peer.id)) message.hiddenFor.add(user.id);
                break;
            }
            default: throw new Request.Failure(400, "BAD_REQUEST", "Недопустимое действие чата");
        }
        request.ok(new JSONObject().put("ok", true));
    }

    /** One file in a multipart/form-data body, 10 MiB for images and 20 MiB for audio and video. */
    private void upload(Request request, ServerState.User user) throws Exception {
        String type = String.valueOf(request.headers.getFirst("Content-Type"));
        String text = new String(request.body, StandardCharsets.ISO_8859_1);
        int head = text.indexOf("\r\n\r\n");
        int end = text.indexOf("\r\n--" + type.replaceFirst(".*boundary=", ""), head);
        if (!type.startsWith("multipart/form-data") || head < 0 || end < 0) {
            throw new Request.Failure(400, "BAD_REQUEST", "Недопустимая загрузка");
        }
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(0, head));
        Matcher mime = Pattern.compile("(?i)content-type: *([^\\s;]+)").matcher(text.substring(0, head));
        String kind = mime.find() ? mime.group(1).toLowerCase(Locale.ROOT) : "";
        if (!List.of("image/jpeg", "image/png", "video/mp4", "audio/mpeg", "audio/mp4", "audio/ogg").contains(kind)) {
            throw new Request.Failure(415, "UNSUPPORTED", "Этот формат не поддерживается");
        }
        if (end - head - 4 > (kind.startsWith("image/") ? 10 : 20) * 1024 * 1024) {
            throw new Request.Failure(413, "TOO_LARGE", "Фото — до 10 МБ, аудио и видео — до 20 МБ");
        }
        String id = UUID.randomUUID().toString();
        media.put(id, new Media(user.id, kind, name.find() ? name.group(1) : "Вложение",
                Arrays.copyOfRange(request.body, head + 4, end)));
        request.ok(new JSONObject().put("attachment", new JSONObject().put("id", id).put("mime", kind)));
    }

    /** The uploader's own files, and those in a message the user can see. */
    private void download(Request request, ServerState.User user) throws Exception {
        String id = request.query.getOrDefault("id", "");
        Media file = media.get(id);
        boolean visible = file != null && file.owner.equals(user.id);
        for (Message message : messages) {
            visible |= message.attachment.equals(id) && !message.hiddenFor.contains(user.id) && (message.recipient.isEmpty()
                    || message.sender.equals(user.id) || message.recipient.equals(user.id));
        }
        if (file == null || !visible) throw new Request.Failure(404, "NOT_FOUND", "Вложение не найдено");
        request.send(200, file.mime, file.bytes);
    }

    private void avatar(Request request, ServerState.User user) throws Exception {
        String id = request.query.getOrDefault("id", "");
        byte[] image = avatars.get(id);
        if (image == null || !id.equals(user.id) && !settings(id)[1]) throw new Request.Failure(404, "NOT_FOUND", "Аватарки нет");
        request.send(200, "image/png", image);
    }

    private JSONArray list(ServerState.User user, String peer) throws Exception {
        JSONArray shown = new JSONArray();
        for (Message message : messages) {
            if (message.hiddenFor.contains(user.id) || (peer.isEmpty() ? !message.recipient.isEmpty()
                    : !message.between(user.id, peer))) continue;
            JSONObject item = new JSONObject().put("id", message.id).put("sender_id", message.sender)
                    .put("sender_name", ServerState.users.get(message.sender).displayName)
                    .put("message", message.text).put("created_at", message.created);
            Media file = media.get(message.attachment);
            if (file != null) item.put("attachment_id", message.attachment).put("attachment_mime", file.mime)
                    .put("attachment_name", file.name);
            if (!peer.isEmpty()) item.put("delivered_at", message.delivered).put("read_at", message.read);
            shown.put(item);
        }
        return shown;
    }

    private ServerState.User peer(ServerState.User user, String id) throws Request.Failure {
        ServerState.User peer = ServerState.users.get(id);
        if (peer == null || peer.id.equals(user.id) || !members.contains(peer.id)) {
            throw new Request.Failure(404, "NOT_FOUND", "Участник не найден");
        }
        return peer;
    }

    /** accepted, outgoing, incoming; else not_required when one of them is an administrator, or none. */
    private String friendStatus(ServerState.User user, ServerState.User peer) {
        for (Contact contact : contacts) {
            boolean ours = contact.from.equals(user.id) && contact.to.equals(peer.id);
            if (!contact.mode.equals("friend_requests") || !ours && !(contact.from.equals(peer.id) && contact.to.equals(user.id))) continue;
            if (contact.state.equals("accepted")) return "accepted";
            if (contact.state.equals("pending")) return ours ? "outgoing" : "incoming";
        }
        return user.administrator || peer.administrator ? "not_required" : "none";
    }

    /** Contacts write to each other; anyone may write to or from an administrator. */
    private static boolean canMessage(ServerState.User user, ServerState.User peer, String status) {
        return status.equals("accepted") || user.administrator || peer.administrator;
    }

    private Contact pending(String from, String to) {
        for (Contact contact : contacts) {
            if (contact.from.equals(from) && contact.to.equals(to) && contact.state.equals("pending")) return contact;
        }
        return null;
    }

    private boolean[] settings(String id) {
        return privacy.getOrDefault(id, new boolean[]{true, true, false});
    }

    private Message byId(String id) {
        for (Message message : messages) if (message.id.equals(id)) return message;
        return null;
    }

    private static List<String> ids(JSONArray array) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) ids.add(array.optString(i));
        return ids;
    }
}
