package ru.daldevo.vpn;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Play buttons for voice messages. One message plays at a time: it is downloaded through the
 * transport on a worker of its own, copied to a private cache file and played with MediaPlayer.
 */
final class ChatInlineVoicePlayer {
    private static final String PLAY = "▶ Голосовое сообщение";
    private final Activity activity;
    private final ChatController.Transport transport;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Button current;
    private MediaPlayer player;
    private File file;
    /** Bumped by every start and stop, so a download for an older tap is dropped. */
    private long generation;
    private boolean closed;

    ChatInlineVoicePlayer(Activity activity, ChatController.Transport transport) {
        this.activity = activity;
        this.transport = transport;
    }

    View view(String attachmentId) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(PLAY);
        button.setTextColor(Color.rgb(14, 98, 106));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription("Воспроизвести голосовое сообщение");
        button.setOnClickListener(view -> {
            boolean playing = button == current;
            stop();
            if (!playing) play(button, attachmentId);
        });
        return button;
    }

    private void play(Button button, String attachmentId) {
        if (closed) return;
        long started = ++generation;
        current = button;
        button.setText("Загружаем…");
        worker.execute(() -> {
            File loaded = null;
            try {
                ChatMediaData media = transport.downloadCommunityMedia(attachmentId);
                try {
                    loaded = File.createTempFile("gans-voice-play-", ".audio", activity.getCacheDir());
                    Files.write(loaded.toPath(), media.bytes);
                } finally { media.erase(); }
            } catch (Exception error) {
                if (loaded != null) loaded.delete();
                loaded = null;
            }
            File result = loaded;
            main.post(() -> {
                if (closed || started != generation) {
                    if (result != null) result.delete();
                    return;
                }
                if (result == null) {
                    button.setText("Не удалось загрузить. Повторить");
                    current = null;
                    return;
                }
                file = result;
                try {
                    player = new MediaPlayer();
                    player.setDataSource(result.getAbsolutePath());
                    player.setOnCompletionListener(done -> stop());
                    player.prepare();
                    player.start();
                    button.setText("■ Остановить");
                } catch (Exception error) {
                    stop();
                    button.setText("Не удалось воспроизвести");
                }
            });
        });
    }

    void stop() {
        generation++;
        if (player != null) {
            player.release();
            player = null;
        }
        if (file != null) { file.delete(); file = null; }
        if (current != null) current.setText(PLAY);
        current = null;
    }

    void close() {
        closed = true;
        stop();
        worker.shutdownNow();
    }
}
