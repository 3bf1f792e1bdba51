/*
 * Shows a still Earth poster and, when motion is allowed, plays a looping muted video over it
 * inside a square stage centred in the view. Host resume and pause, window attach, detach and
 * visibility, and texture availability all lead to either startIfAllowed or releasePlayer, so a
 * player exists only while every condition holds. The player and its Surface are shared state that
 * startIfAllowed creates and releasePlayer tears down before restoring the poster. Playback never
 * starts until the host calls onHostResume, because hostResumed starts false.
 */
package ru.daldevo.vpn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

public final class NerloEarthBackdrop extends FrameLayout
    implements TextureView.SurfaceTextureListener {
  private static final float EARTH_ALPHA = 0.66f;
  private final ImageView poster;
  private final TextureView video;
  private final FrameLayout stage;
  private MediaPlayer player;
  private Surface surface;
  private boolean hostResumed;

  public NerloEarthBackdrop(Context context) {
    super(context);
    setClickable(false);
    setFocusable(false);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {Color.rgb(8, 9, 30), Color.rgb(31, 22, 66),
            Color.rgb(7, 11, 34)}));

    stage = new FrameLayout(context);
    stage.setClickable(false);
    stage.setFocusable(false);
    // The stage starts one pixel tall; the layout listener below turns it into a square whose edge
    // is the smaller side, so a 1080x2340 view gives a 1080x1080 stage.
    addView(stage, new LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.CENTER));

    poster = new ImageView(context);
    poster.setImageResource(R.drawable.nerlo_earth_poster);
    poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
    poster.setAlpha(EARTH_ALPHA);
    poster.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    stage.addView(poster, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    video = new TextureView(context);
    // Keep the first motion frame hidden behind the poster until MediaPlayer
    // has actually rendered video rather than merely started the decoder.
    video.setAlpha(0f);
    video.setOpaque(false);
    video.setSurfaceTextureListener(this);
    video.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    stage.addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft,
                              oldTop, oldRight, oldBottom) -> {
      int edge = Math.min(right - left, bottom - top);
      LayoutParams params = (LayoutParams) stage.getLayoutParams();
      // Updating only on a real size change avoids requesting another layout from every layout
      // pass.
      if (edge > 0 && (params.width != edge || params.height != edge)) {
        params.width = edge;
        params.height = edge;
        stage.setLayoutParams(params);
      }
    });
  }

  public void onHostResume() {
    hostResumed = true;
    startIfAllowed();
  }

  public void onHostPause() {
    hostResumed = false;
    releasePlayer();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    startIfAllowed();
  }

  @Override
  protected void onDetachedFromWindow() {
    releasePlayer();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (visibility == VISIBLE) {
      startIfAllowed();
    } else {
      releasePlayer();
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
    startIfAllowed();
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture texture,
                                          int width, int height) {}

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
    releasePlayer();
    // Returning true lets the TextureView release its SurfaceTexture, which is safe here because
    // the player and Surface drawing into it were just freed.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

  private void startIfAllowed() {
    // A non-null player is already preparing or playing; without an available texture,
    // onSurfaceTextureAvailable retries later.
    if (player != null || !motionAllowed() || !video.isAvailable()) {
      return;
    }
    final MediaPlayer created = new MediaPlayer();
    try {
      Uri uri = Uri.parse("android.resource://" + getContext().getPackageName()
          + "/" + R.raw.nerlo_earth_motion);
      created.setDataSource(getContext(), uri);
      surface = new Surface(video.getSurfaceTexture());
      created.setSurface(surface);
      created.setLooping(true);
      created.setVolume(0f, 0f);
      // The identity check ignores callbacks from a player that was released or replaced, and
      // motionAllowed is checked again because preparation is asynchronous and conditions may have
      // changed meanwhile.
      created.setOnPreparedListener(player -> {
        if (this.player == player && motionAllowed()) {
          player.start();
        } else if (this.player == player) {
          releasePlayer();
        }
      });
      created.setOnInfoListener((player, what, extra) -> {
        if (this.player == player
            && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
          // The swap waits for the first rendered frame, so the video never shows before it has a
          // picture.
          poster.setAlpha(0f);
          video.setAlpha(EARTH_ALPHA);
        }
        return false;
      });
      created.setOnErrorListener((player, what, extra) -> {
        if (this.player == player) {
          releasePlayer();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to report
        // completion.
        return true;
      });
      // Assigning before prepareAsync lets a failure there be cleaned up by releasePlayer; an
      // earlier failure leaves player unset, so the catch frees the new player and any Surface
      // itself.
      player = created;
      created.prepareAsync();
    } catch (Exception ignored) {
      if (player == created) {
        releasePlayer();
      } else {
        created.release();
        if (surface != null) {
          surface.release();
          surface = null;
        }
      }
    }
  }

  private boolean motionAllowed() {
    // Motion also needs a resumed host, an attached and visible window, a shown view and a real
    // device rather than an editor preview.
    if (!hostResumed || !isAttachedToWindow() || getWindowVisibility() != VISIBLE
        || !isShown() || isInEditMode()) {
      return false;
    }
    PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    if (power != null && power.isPowerSaveMode()) {
      return false;
    }
    try {
      // A zero animator or transition scale is treated as a request for no motion; an unset value
      // reads as 1 and keeps motion on.
      if (Settings.Global.getFloat(getContext().getContentResolver(),
          Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f) {
        return false;
      }
      if (Settings.Global.getFloat(getContext().getContentResolver(),
          Settings.Global.TRANSITION_ANIMATION_SCALE, 1f) == 0f) {
        return false;
      }
    } catch (SecurityException ignored) {
      // Unreadable animation settings leave motion enabled.
    }
    return true;
  }

  /**
   * Clearing player first makes late callbacks from the old player fail their identity check, and
   * swallowing release errors still lets the Surface and alphas reset.
   */
  private void releasePlayer() {
    MediaPlayer old = player;
    player = null;
    if (old != null) {
      old.setOnPreparedListener(null);
      old.setOnInfoListener(null);
      old.setOnErrorListener(null);
      try {
        old.release();
      } catch (RuntimeException ignored) {}
    }
    if (surface != null) {
      surface.release();
      surface = null;
    }
    // Hiding the video again means the next start shows the poster until rendering begins.
    video.setAlpha(0f);
    poster.setAlpha(EARTH_ALPHA);
  }
}
