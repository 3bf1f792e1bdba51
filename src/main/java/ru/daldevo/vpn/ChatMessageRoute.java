package ru.daldevo.vpn;

/** Where a message notification leads: "news", "direct" (with a valid peer id) or nowhere. */
final class ChatMessageRoute {
    private ChatMessageRoute() {}

    static String kind(String kind, String peerId) {
        if ("news".equals(kind)) return "news";
        return "direct".equals(kind) && peerId != null && peerId.matches("[A-Za-z0-9_-]{1,128}")
                ? "direct" : "";
    }
}
