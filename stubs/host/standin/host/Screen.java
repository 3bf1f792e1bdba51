// Stand-in for the phone's display and video decoder: Robolectric never gives a TextureView its
// SurfaceTexture nor tells a SurfaceView's holder that its surface exists, and its VideoView only
// records calls. The launcher (Phone) calls show() on every tick, reads the screen through views()
// and registers ShadowPlayingVideoView and ShadowLoopingPlayer.
package standin.host;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

final class Screen {
    /** An MP4 handler box of a video track. */
    private static final Pattern VIDEO_TRACK = Pattern.compile("hdlr.{8}vide", Pattern.DOTALL);
    /** The SurfaceViews whose surface exists, with the size it was last given. */
    private static final Map<SurfaceView, Long> surfaces = new WeakHashMap<>();

    private Screen() {}

    /** Media plays for 2 s; a source with a video track reports its first frame drawn 1 ms after it starts. */
    static void install(Context context) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            if (hasVideo(context, Uri.parse(ReflectionHelpers.getField(source, "dataSource")))) {
                info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
            return info;
        });
    }

    private static boolean hasVideo(Context context, Uri uri) {
        try (InputStream in = ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())
                ? context.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()))
                : new FileInputStream(uri.getPath())) {
            return VIDEO_TRACK.matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)).find();
        } catch (Exception notAFile) {
            return false;
        }
    }

    /**
     * Gives shown surfaces of these windows to their views, and takes them from views no longer shown.
     * The views are listed before any TextureView listener runs, so a listener that changes the views
     * is seen on the next call.
     */
    static void show(List<View> windows) {
        Map<SurfaceView, Long> shown = new LinkedHashMap<>();
        for (View window : windows) {
            for (View view : views(window)) surface(view, shown);
        }
        for (SurfaceView view : new ArrayList<>(surfaces.keySet())) {
            if (shown.containsKey(view)) continue;
            surfaces.remove(view);
            for (SurfaceHolder.Callback callback : callbacks(view)) callback.surfaceDestroyed(view.getHolder());
        }
        shown.forEach((view, size) -> {
            Long old = surfaces.put(view, size);
            if (size.equals(old)) return;
            for (SurfaceHolder.Callback callback : callbacks(view)) {
                if (old == null) callback.surfaceCreated(view.getHolder());
                callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        });
    }

    private static void surface(View view, Map<SurfaceView, Long> shown) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
        if (view instanceof SurfaceView) shown.put((SurfaceView) view, (long) view.getWidth() << 32 | view.getHeight());
        if (view instanceof TextureView && !((TextureView) view).isAvailable()) {
            TextureView texture = (TextureView) view;
            SurfaceTexture surface = new SurfaceTexture(false);
            surface.setDefaultBufferSize(view.getWidth(), view.getHeight());
            texture.setSurfaceTexture(surface);
            TextureView.SurfaceTextureListener listener = texture.getSurfaceTextureListener();
            if (listener != null) listener.onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        }
    }

    /** The shown views of a window in drawing order; the launcher (Phone) reads the screen through it too. */
    static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        if (!view.isShown()) return views;
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) views.addAll(views(group.getChildAt(i)));
        }
        return views;
    }

    private static List<SurfaceHolder.Callback> callbacks(SurfaceView view) {
        ShadowSurfaceView shadow = Shadow.extract(view);
        return new ArrayList<>(shadow.getFakeSurfaceHolder().getCallbacks());
    }

    /**
     * Robolectric's player posts the next playback event twice when a looping source starts over, so
     * the events of a looping player double on every loop; here each event is pending once at most.
     */
    @Implements(MediaPlayer.class)
    public static class ShadowLoopingPlayer extends ShadowMediaPlayer {
        @Override
        public void postEventDelayed(MediaEvent event, long delay) {
            getHandler().removeMessages(MEDIA_EVENT, event);
            super.postEventDelayed(event, delay);
        }
    }

    /** VideoView runs its own code over a MediaPlayer; its SurfaceView parts stay Robolectric's. */
    @Implements(VideoView.class)
    public static class ShadowPlayingVideoView extends ShadowSurfaceView {}
}
