package ru.daldevo.vpn;

import java.util.Locale;

/** Audio attachments play inline in the message; everything else opens in the viewer. */
final class ChatInlineVoicePolicy {
    private ChatInlineVoicePolicy() {}

    static boolean isAudio(String mime) {
        return mime != null && mime.trim().toLowerCase(Locale.ROOT).startsWith("audio/");
    }
}
