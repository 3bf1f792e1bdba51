/*
 * Draws a stroked phone handset or video-camera icon whose shape is fixed in a 24×24 unit grid and
 * scaled to whatever bounds the drawable gets. The constructor picks the shape once and builds the
 * single stroke paint that draw(), setAlpha() and setColorFilter() all share.
 */
package ru.daldevo.vpn;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class ChatCallIconDrawable extends Drawable {
    private final boolean video;
    private final Paint paint;
    ChatCallIconDrawable(boolean video, int color) {
        this.video = video;
        paint = strokePaint(color);
    }

    /** The round 1.8-unit stroke of the chat's 24×24 icons. */
    static Paint strokePaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }
    @Override public void draw(Canvas canvas) {
        // The save count is restored at the end, so the translate and scale below never leak into
        // later drawing on the same canvas.
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Each axis is scaled separately, so 48×48 bounds make one unit 2 px and the 1.8 stroke
        // about 3.6 px, while non-square bounds stretch the icon.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);

        Path path;
        if (video) {
            canvas.drawRoundRect(new RectF(2, 5, 16, 19), 2, 2, paint);
            // The wedge path is left open; its two ends sit on x=16, the rectangle's right edge,
            // so the body's side closes the triangle.
            path = new Path();
            path.moveTo(16, 9);
            path.lineTo(22, 5);
            path.lineTo(22, 19);
            path.lineTo(16, 15);
        } else {
            path = new Path();
            path.moveTo(5, 2); path.lineTo(9, 2); path.lineTo(11, 7); path.lineTo(8, 10);
            path.cubicTo(9, 13, 11, 15, 14, 16); path.lineTo(17, 13); path.lineTo(22, 15); path.lineTo(22, 19);
            path.cubicTo(22, 23, 17, 23, 11, 19);
            path.cubicTo(5, 15, 1, 8, 2, 4); path.quadTo(3, 2, 5, 2);
        }
        canvas.drawPath(path, paint);
        canvas.restoreToCount(save);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * Only thin strokes are painted and the rest of the bounds stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
