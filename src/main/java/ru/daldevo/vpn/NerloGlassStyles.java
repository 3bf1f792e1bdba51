/*
 * Holds the shared text colours and builds rounded, outlined GradientDrawable backgrounds for
 * cards and buttons. Sizes are given in dp and converted to pixels for the view's display.
 */
package ru.daldevo.vpn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/** Translucent rounded backgrounds for cards and buttons. */
public final class NerloGlassStyles {
    public static final int TEXT = Color.rgb(250, 247, 255);
    public static final int MUTED_TEXT = Color.rgb(214, 210, 235);
    public static final int ACCENT = Color.rgb(116, 231, 196);

    private NerloGlassStyles() {}

    /**
     * Cards get a 22 dp corner radius. Buttons get 16 dp, and both get a 1 dp stroke.
     */
    public static GradientDrawable card(Context context) {
        return shape(context, 22, 0xc0191838, 0x807b77bd);
    }

    public static GradientDrawable quietButton(Context context) {
        return shape(context, 16, 0xa0262456, 0x9ca9a3e1);
    }

    public static GradientDrawable primaryButton(Context context) {
        return shape(context, 16, 0xc82c3d75, 0xb578e7c4);
    }

    public static void applyCard(View view) {
        view.setBackground(card(view.getContext()));
    }

    /**
     * The text colour is set together with the background so that either variant stays readable on
     * its fill. Each call builds a new drawable, so views never share one instance.
     */
    public static void applyButton(TextView view, boolean primary) {
        view.setTextColor(TEXT);
        view.setBackground(primary ? primaryButton(view.getContext()) : quietButton(view.getContext()));
    }

    /**
     * Colours are ARGB ints, and their top byte gives the fill and stroke their translucency.
     */
    private static GradientDrawable shape(Context context, int radiusDp, int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context, radiusDp));
        shape.setStroke(dp(context, 1), stroke);
        return shape;
    }

    /**
     * Converts dp to whole pixels, so on a 2.0 density screen 22 dp becomes 44 px and 1 dp becomes
     * 2 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }
}
