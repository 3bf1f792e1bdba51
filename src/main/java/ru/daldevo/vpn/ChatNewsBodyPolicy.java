package ru.daldevo.vpn;

/**
 * A news video whose text is only a link to the service's own site or an app link: inside the
 * app that link leads nowhere new, so the text is hidden.
 */
final class ChatNewsBodyPolicy {
    private ChatNewsBodyPolicy() {}

    static boolean hideRedundantConnectLink(String body, String attachmentMime) {
        return body != null && attachmentMime != null && attachmentMime.startsWith("video/")
                && body.trim().matches("(?i)(https://vpn\\.example(/\\S*)?|gansvpn://\\S+)");
    }
}
