/*
 * Shows one News video in a fixed-height stage, with a transparent tap layer and a status label on
 * top. The host calls onVisible and onHidden as the view scrolls in and out of view (visiblePixels
 * helps decide when), and calls close once it is done with the view. onVisible plays a copy from
 * NewsCache if one exists. Otherwise it downloads on the worker, passes the file to
 * NewsCache.retainVideo and posts the result back to the main thread. A generation counter and a
 * cancellable VideoTransfer let onHidden abandon a download in flight, so that a stale result is
 * discarded instead of played.
 */
package ru.daldevo.vpn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.concurrent.ExecutorService;

/** Inline News video: loads when visible, plays muted in a loop, and toggles sound on tap. */
final class NewsInlineVideo {
    interface Downloader {
        File download(String attachmentId, File cacheDirectory,
                NerloApiClient.VideoTransfer transfer) throws Exception;
    }

    private final Activity activity;
    private final ExecutorService worker;
    private final Downloader downloader;
    private final NewsCache cache;
    private final String attachmentId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinearLayout container;
    private final VideoView video;
    private final TextView status;
    private final View tap;
    /**
     * Posted 900 ms after a tap to hide the sound label again.
     */
    private Runnable hideSoundState;
    /**
     * The handle of the download in flight. It is cleared when that download reports back or when
     * onHidden cancels it.
     */
    private NerloApiClient.VideoTransfer transfer;
    private volatile boolean visible;
    private volatile boolean disposed;
    /**
     * True from the start of a download until its result is handled on the main thread, and it
     * blocks a second download.
     */
    private boolean loading;
    /**
     * While set, onVisible will not retry. Only a tap clears it.
     */
    private boolean failed;
    private boolean muted = true;
    /** The long-press hint that setManageAction adds to the tap target's description. */
    private String manageHint = "";
    /**
     * Bumped by every download start and every onHidden, so a result whose captured value differs
     * is stale.
     */
    private volatile int generation;
    /**
     * The file handed to the VideoView. It is either a managed cache file or, for an oversized
     * clip, a temporary file.
     */
    private File cachedVideo;
    /**
     * Set only once playback is prepared while visible. The tap handler uses null to mean "not
     * ready".
     */
    private MediaPlayer player;

    NewsInlineVideo(Activity activity, ExecutorService worker, Downloader downloader,
            NewsCache cache, String attachmentId) {
        this.activity = activity;
        this.worker = worker;
        this.downloader = downloader;
        this.cache = cache;
        this.attachmentId = attachmentId;
        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.rgb(11, 24, 49));
        FrameLayout stage = new FrameLayout(activity);
        stage.setBackgroundColor(Color.rgb(11, 24, 49));
        // FillVideoView and the cropping scaling mode together make the clip fill the stage
        // instead of being letterboxed.
        video = new FillVideoView(activity);
        video.setContentDescription("Видеоролик новости GANS VPN");
        stage.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        status = new TextView(activity);
        status.setTextColor(Color.WHITE);
        status.setTextSize(13);
        status.setGravity(Gravity.CENTER);
        status.setVisibility(View.GONE);
        tap = new View(activity);
        tap.setContentDescription("Коснитесь видео, чтобы включить звук");
        tap.setOnClickListener(view -> {
            // Taps are ignored while a download runs.
            if (disposed || loading)
                return;
            if (failed) {
                failed = false;
                onVisible();
                return;
            }
            // Before playback is prepared, a tap starts loading, for example after the offline
            // message was shown.
            if (player == null) {
                onVisible();
                return;
            }
            muted = !muted;
            player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
            tap.setContentDescription((muted
                    ? "Коснитесь видео, чтобы включить звук"
                    : "Коснитесь видео, чтобы выключить звук") + manageHint);
            status.setText(muted ? "Звук выключен" : "Звук включён");
            status.setVisibility(View.VISIBLE);
            // Any pending hide is removed first, so the label stays up 900 ms from the latest tap.
            main.removeCallbacks(hideSoundState);
            main.postDelayed(hideSoundState, 900);
        });
        stage.addView(tap, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        status.setPadding(dp(10), dp(8), dp(10), dp(8));
        stage.addView(status, labelParams);
        // The stage height is the screen height in dp minus 140, clamped to between 320 and 760
        // dp. An 800 dp screen gives 660 dp, and a 400 dp screen gives 260, which is raised to
        // 320.
        int screenHeightDp = Math.round(activity.getResources().getDisplayMetrics().heightPixels
                / activity.getResources().getDisplayMetrics().density);
        container.addView(stage, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(Math.max(320, Math.min(760, screenHeightDp - 140)))));
        hideSoundState = () -> {
            // The label is only hidden once a player exists, so loading and error text stays
            // visible.
            if (!disposed && player != null) status.setVisibility(View.GONE);
        };
        video.setOnPreparedListener(media -> {
            // A clip prepared after being hidden or closed is neither stored nor started.
            if (!visible || disposed)
                return;
            player = media;
            try {
                media.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            } catch (RuntimeException ignored) {
            }
            media.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
            media.setLooping(true);
            status.setVisibility(View.GONE);
            video.start();
        });
        // Returning true marks the error as handled by this listener.
        video.setOnErrorListener((media, what, extra) -> {
            if (disposed || !visible)
                return true;
            player = null;
            failed = true;
            // The cached copy is evicted so that a retry downloads the clip again, and any
            // temporary file is deleted.
            cache.evictVideo(attachmentId);
            discardTemporary(cachedVideo);
            cachedVideo = null;
            status.setVisibility(View.VISIBLE);
            status.setText("Не удалось воспроизвести видео. Коснитесь экрана, чтобы повторить.");
            return true;
        });
    }

    View view() {
        return container;
    }

    void setManageAction(Runnable manage) {
        tap.setOnLongClickListener(manage == null ? null : view -> {
            manage.run();
            return true;
        });
        if (manage != null) {
            // The hint is kept so that later resets of the description keep it too.
            manageHint = ". Долгое нажатие — действия с новостью";
            tap.setContentDescription(tap.getContentDescription() + manageHint);
        }
    }

    /**
     * Returns the visible height in pixels, or 0 when less than the required amount shows. For
     * example, with a 1800 px viewport, a 1500 px container and density 3: max(360, 1200) = 1200,
     * then min(750, 1200) = 750, so at least 750 px must be visible.
     */
    int visiblePixels(Rect viewport) {
        Rect intersection = new Rect();
        // The viewport must be in the same window coordinates as getGlobalVisibleRect. intersect
        // narrows the intersection rect in place.
        if (!container.getGlobalVisibleRect(intersection) || !intersection.intersect(viewport))
            return 0;
        int required = Math.min(container.getHeight() / 2, Math.max(dp(120), viewport.height() * 2 / 3));
        return intersection.height() >= required ? intersection.height() : 0;
    }

    void onVisible() {
        if (disposed)
            return;
        visible = true;
        // When a download is running, a file is already set or a failure is pending, the call only
        // marks the view as visible.
        if (loading || cachedVideo != null || failed)
            return;
        File managed = cache.videoFile(attachmentId);
        if (managed != null) {
            cachedVideo = managed;
            status.setVisibility(View.GONE);
            video.setVideoPath(managed.getAbsolutePath());
            return;
        }
        // Being offline does not set failed, so the next onVisible call checks the network again.
        if (!hasNetwork()) {
            status.setVisibility(View.VISIBLE);
            status.setText("Нет соединения. Видео не загружается.");
            return;
        }
        loading = true;
        status.setVisibility(View.VISIBLE);
        status.setText("Загружаем видео…");
        // The generation and transfer are captured so the result can be matched to this request.
        final int currentGeneration = ++generation;
        final NerloApiClient.VideoTransfer currentTransfer = transfer = new NerloApiClient.VideoTransfer();
        File cacheDirectory = activity.getCacheDir();
        worker.execute(() -> {
            File file = null;
            Exception failure = null;
            try {
                // Download into the cache directory, then move the complete file into the managed cache.
                file = downloader.download(attachmentId, cacheDirectory, currentTransfer);
                // retainVideo can return the source itself when the clip is over the cache budget.
                // That file stays temporary and is deleted by discardTemporary.
                file = cache.retainVideo(attachmentId, file);
            } catch (Exception error) {
                failure = error;
            }
            final File result = file;
            final Exception error = failure;
            main.post(() -> {
                // The field is only cleared if no newer transfer has replaced it.
                if (transfer == currentTransfer)
                    transfer = null;
                // A stale result is discarded. If the view was hidden and shown again during the
                // download, onVisible returned early because loading was still set, so it is
                // called again here to start fresh.
                if (disposed || !visible || currentGeneration != generation) {
                    loading = false;
                    discardTemporary(result);
                    if (visible && !disposed)
                        onVisible();
                    return;
                }
                loading = false;
                if (error != null) {
                    discardTemporary(result);
                    failed = true;
                    status.setText("Не удалось загрузить видео. Коснитесь экрана, чтобы повторить.");
                    return;
                }
                cachedVideo = result;
                status.setText("Подготавливаем видео…");
                video.setVideoPath(result.getAbsolutePath());
            });
        });
    }

    /**
     * Returns early when there is nothing to undo.
     */
    void onHidden() {
        if (!visible && !loading && cachedVideo == null)
            return;
        visible = false;
        // Bumping the generation makes any download still running report back as stale.
        generation++;
        main.removeCallbacks(hideSoundState);
        if (transfer != null) {
            transfer.cancel();
            transfer = null;
        }
        player = null;
        video.stopPlayback();
        // A managed cache file stays on disk, while a temporary one is deleted.
        discardTemporary(cachedVideo);
        cachedVideo = null;
        muted = true;
        tap.setContentDescription("Коснитесь видео, чтобы включить звук" + manageHint);
        status.setVisibility(View.GONE);
    }

    /**
     * disposed is set first, so onHidden's cleanup cannot be followed by another load.
     */
    void close() {
        disposed = true;
        onHidden();
    }

    private void discardTemporary(File file) {
        if (file != null && !cache.isManagedVideo(file))
            file.delete();
    }

    /**
     * Requires an active network with the INTERNET capability. Whether that network actually works
     * is not checked.
     */
    private boolean hasNetwork() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Rounds density × value, so 120 dp at density 3 is 360 px.
     */
    private int dp(int value) {
        return Math.round(activity.getResources().getDisplayMetrics().density * value);
    }

    /** Takes the exact size of its parent instead of the clip's aspect ratio. */
    private static final class FillVideoView extends VideoView {
        FillVideoView(Context context) {
            super(context);
        }

        /**
         * The exact size is taken only when both dimensions are EXACTLY. Any other spec falls back
         * to VideoView's aspect-based sizing.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                    && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                setMeasuredDimension(
                        MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
