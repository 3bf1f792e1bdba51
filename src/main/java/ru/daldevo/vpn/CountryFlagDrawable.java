package ru.daldevo.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** A location's flag emoji drawn as text; a plain circle when the country is unknown. */
final class CountryFlagDrawable extends Drawable {
    private final String flag;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CountryFlagDrawable(String flag) {
        this.flag = flag;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    static Drawable forCode(Context context, String countryCode) {
        if (LocationCountryMetadata.countryCode(countryCode).isEmpty()) {
            GradientDrawable neutral = new GradientDrawable();
            neutral.setShape(GradientDrawable.OVAL);
            neutral.setColor(0xFF25213A);
            neutral.setStroke(1, 0xFF504467);
            return neutral;
        }
        return new CountryFlagDrawable(LocationCountryMetadata.flag(countryCode));
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setTextSize(bounds.height() * 0.8f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Centres the glyph box vertically: the baseline sits half the ascent-plus-descent below
        // the middle.
        canvas.drawText(flag, bounds.exactCenterX(),
                bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
