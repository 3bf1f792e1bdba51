package ru.daldevo.vpn;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** A stroked microphone on a 24×24 grid scaled to the bounds, like `ChatCallIconDrawable`. */
final class ChatMicrophoneDrawable extends Drawable {
    private final Paint paint;

    ChatMicrophoneDrawable(int color) {
        paint = ChatCallIconDrawable.strokePaint(color);
    }

    @Override public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        canvas.drawRoundRect(new RectF(9, 2, 15, 15), 3, 3, paint);
        Path path = new Path();
        path.moveTo(5, 11);
        path.cubicTo(5, 20, 19, 20, 19, 11);
        path.moveTo(12, 18);
        path.lineTo(12, 22);
        path.moveTo(8, 22);
        path.lineTo(16, 22);
        canvas.drawPath(path, paint);
        canvas.restoreToCount(save);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
