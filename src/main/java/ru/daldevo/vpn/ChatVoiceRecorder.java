package ru.daldevo.vpn;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Records a voice message (AAC in MP4) into a private cache file from the moment it is created.
 * `elapsed` counts recorded time only, without pauses; the recorder itself stops at five minutes.
 */
final class ChatVoiceRecorder {
    interface Listener {
        void onLimit();
        void onFailure();
    }

    private final MediaRecorder recorder;
    private final File file;
    private long startedAt;
    private long recorded;
    private boolean paused, released;

    ChatVoiceRecorder(Activity activity, Listener listener) throws IOException {
        file = File.createTempFile("gans-voice-", ".m4a", activity.getCacheDir());
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(64_000);
            recorder.setAudioSamplingRate(44_100);
            recorder.setMaxDuration(300_000);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setOnInfoListener((media, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) listener.onLimit();
            });
            recorder.setOnErrorListener((media, what, extra) -> listener.onFailure());
            recorder.prepare();
            recorder.start();
            startedAt = SystemClock.elapsedRealtime();
        } catch (IOException | RuntimeException error) {
            cancel();
            throw new IOException("Не удалось включить микрофон", error);
        }
    }

    long elapsed() {
        return recorded + (paused || released ? 0 : SystemClock.elapsedRealtime() - startedAt);
    }

    boolean paused() { return paused; }

    void togglePause() throws IOException {
        if (released) return;
        try {
            if (paused) {
                recorder.resume();
                startedAt = SystemClock.elapsedRealtime();
            } else {
                recorder.pause();
                recorded += SystemClock.elapsedRealtime() - startedAt;
            }
            paused = !paused;
        } catch (RuntimeException error) {
            throw new IOException("Не удалось приостановить запись", error);
        }
    }

    /** Stops and returns the recording; the cache file is deleted either way. */
    ChatMediaData finish() throws IOException {
        recorded = elapsed();
        try {
            recorder.stop();
            ChatMediaData voice = new ChatMediaData(Files.readAllBytes(file.toPath()), "audio/mp4",
                    "Голосовое сообщение.m4a");
            try { voice.validate(); } catch (IOException error) { voice.erase(); throw error; }
            return voice;
        } catch (RuntimeException error) {
            throw new IOException("Запись слишком короткая", error);
        } finally {
            cancel();
        }
    }

    void cancel() {
        if (!released) {
            released = true;
            try { recorder.stop(); } catch (RuntimeException ignored) {}
            recorder.release();
        }
        file.delete();
    }
}
