/*
 * Plays chat sounds: a looping ringtone for incoming or outgoing calls, held in ring, and one-shot
 * notification sounds that release themselves when done. Each sound first checks the audio state.
 * Incoming and notification sounds need normal ringer mode, no Do Not Disturb filter and a nonzero
 * stream volume. Outgoing ringback only needs voice-call volume. At most one ringtone plays at a
 * time, and stop() releases it.
 */
package ru.daldevo.vpn;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

final class NativeChatSounds {
    private final Context context;
    private MediaPlayer ring;
    /**
     * Resource id of the looping ringtone now playing, 0 when none.
     */
    private int ringingResource;

    /**
     * Keeps the application context, so no Activity is held by this object.
     */
    NativeChatSounds(Context context) { this.context = context.getApplicationContext(); }

    private boolean audible(boolean outgoing, int streamType) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Example: phone on vibrate gives false for an incoming ring, while an outgoing ring with
        // voice-call volume 3 gives true.
        if (!outgoing && (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL || notifications.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL)) return false;
        return audio.getStreamVolume(streamType) > 0;
    }

    void ring(boolean outgoing) {
        int resource = outgoing ? R.raw.chat_outgoing : R.raw.chat_incoming;
        // Asking again for the sound already looping is a no-op, so it does not restart. Switching
        // between incoming and outgoing stops the old one first.
        if (ring != null && resource == ringingResource) return;
        stop();
        if (!audible(outgoing, outgoing ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING)) return;
        try {
            // MediaPlayer.create returns null when it cannot prepare the resource. Session id 0
            // asks for a newly generated audio session.
            ring = MediaPlayer.create(context, resource, new AudioAttributes.Builder().setUsage(outgoing ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(), 0);
            if (ring != null) {
                ringingResource = resource;
                ring.setLooping(true);
                ring.start();
            }
        } catch (RuntimeException ignored) { stop(); }
    }

    void play(int resource) {
        // Notification sounds are skipped entirely while a call is active.
        if (!audible(false, AudioManager.STREAM_NOTIFICATION) || NativeCallEngine.hasActiveCall()) return;
        MediaPlayer player = null;
        try {
            player = MediaPlayer.create(context, resource, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(), 0);
            if (player != null) {
                // No reference is kept, so the player releases itself when it completes or fails.
                player.setOnCompletionListener(MediaPlayer::release);
                player.setOnErrorListener((failedPlayer, what, extra) -> {
                    failedPlayer.release();
                    return true;
                });
                player.start();
            }
        } catch (RuntimeException ignored) {
            // If setup throws after creation, the player is released here instead.
            if (player != null) player.release();
        }
    }

    void stop() {
        if (ring != null) {
            // stop() can throw if the player is not in a stoppable state; release still runs
            // afterwards.
            try { ring.stop(); } catch (RuntimeException ignored) {}
            ring.release();
            ring = null;
        }
        ringingResource = 0;
    }
}
