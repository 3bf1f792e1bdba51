/*
 * Builds NerloEarthBackdrop in a plain activity and resumes it as its host would. It then checks
 * that the poster image inside its first child is the packaged 96-pixel bitmap shown at 0.66
 * alpha, and pauses the backdrop again.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The backdrop's poster comes from the packaged resource APK. */
@RunWith(RobolectricTestRunner.class)
public class NerloEarthBackdropTest {
    @Test
    public void showsThePosterFromTheResourceApk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NerloEarthBackdrop backdrop = new NerloEarthBackdrop(activity);
        activity.setContentView(backdrop);
        backdrop.onHostResume();
        // Relies on the layout: the poster is the first child of the backdrop's first child.
        ImageView poster = (ImageView) ((ViewGroup) backdrop.getChildAt(0)).getChildAt(0);
        // The shipped placeholder res/drawable/nerlo_earth_poster.png is 96×96.
        assertEquals(96, ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth());
        // The delta of 0 requires exactly 0.66f.
        assertEquals(0.66f, poster.getAlpha(), 0f);
        backdrop.onHostPause();
    }
}
