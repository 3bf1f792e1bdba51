/*
 * Builds dark, rounded modal sheets for an Android activity. There are three kinds: a list chooser
 * that hands the picked row's key to a listener, a confirmation with a primary and a cancel
 * button, and a notice with a single button. Every sheet is put together by the private Sheet
 * helper. It stacks views vertically inside a scroll view and adds footer buttons that dismiss the
 * dialog before running their task. Its show method then sizes the window and fades it in. Row
 * icons are stroked by BadgeDrawable on a 32-unit grid, except location rows, which show a country
 * flag.
 */
package ru.daldevo.vpn;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Responsive, screen-reader-friendly chooser and message sheets. */
final class VpnSelectionDialog {
    /**
     * Opaque ARGB colors. WHITE is used for titles and primary button text, MUTED for subtitles
     * and secondary text, PURPLE for section headings and selected marks, and RED only for ALERT
     * leading icons.
     */
    private static final int WHITE = 0xFFF9F6FF;
    private static final int MUTED = 0xFFCDC5E2;
    private static final int PURPLE = 0xFFC3A3FF;
    private static final int RED = 0xFFFF9AA6;

    private VpnSelectionDialog() {}

    /**
     * Receives the key of the tapped row, called after dismiss has been requested.
     */
    interface Listener { void select(String value); }

    /**
     * Chooses the shape BadgeDrawable strokes. For a row's leading icon, LOCATION shows a flag
     * instead, and CHEVRON is the trailing mark of rows that are not selected.
     */
    enum Badge { CHECK, ALERT, AUTO, MANUAL, LOCATION, ADD, CHEVRON }

    /**
     * One chooser entry. section, title and subtitle must be non-null because isEmpty and string
     * concatenation read them. countryCode is only read for LOCATION rows.
     */
    static final class Row {
        final String key, section, title, subtitle, countryCode;
        final Badge badge;
        final boolean selected;
        Row(String key, String section, String title, String subtitle, Badge badge, boolean selected) {
            // Rows built without a country code get an empty one, which only matters when the
            // badge is LOCATION.
            this(key, section, title, subtitle, badge, selected, "");
        }
        Row(String key, String section, String title, String subtitle, Badge badge, boolean selected, String countryCode) {
            this.key = key; this.section = section; this.title = title; this.subtitle = subtitle; this.badge = badge; this.selected = selected; this.countryCode = countryCode;
        }
    }

    /**
     * Same chooser with no callback for closing without a pick.
     */
    static Dialog show(Activity act, String title, String subtitle, List<Row> rows, Listener listener) {
        return show(act, title, subtitle, rows, listener, null);
    }

    static Dialog show(Activity act, String title, String subtitle, List<Row> rows, Listener listener, Runnable onDismiss) {
        Sheet sheet = new Sheet(act, title, subtitle);
        // onDismiss only fires when the sheet closes without a row being picked
        final boolean[] selectedChoice = {false};
        if (onDismiss != null) sheet.dialog.setOnDismissListener(d -> { if (!selectedChoice[0]) onDismiss.run(); });
        String currentSection = "";
        for (Row r : rows) {
            // A heading appears only when a non-empty section differs from the last heading.
            // Sections "A","A","B" give headings before rows one and three. "A","","A" gives one
            // heading, because the empty section leaves currentSection unchanged. Rows of a
            // section must be adjacent or the heading repeats.
            if (!r.section.isEmpty() && !r.section.equals(currentSection)) {
                TextView sec = sheet.text(r.section, 12, PURPLE, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) sec.setAccessibilityHeading(true);
                sheet.add(sec, 18);
                currentSection = r.section;
            }

            LinearLayout row = new LinearLayout(act);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(sheet.dp(14), sheet.dp(14), sheet.dp(12), sheet.dp(14));
            row.setMinimumHeight(sheet.dp(76));
            // Selected rows get a lighter fill and a PURPLE border. The ripple is layered over
            // this background for touch feedback.
            GradientDrawable bg = rounded(sheet.dp(17), r.selected ? 0xFF3E3061 : 0xFF29263F, r.selected ? PURPLE : 0xFF504467);
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x35C3A3FF), bg, null));

            ImageView icon = new ImageView(act);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Decorative icons are hidden from screen readers because the row's content
            // description carries the text.
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (r.badge == Badge.LOCATION) icon.setImageDrawable(CountryFlagDrawable.forCode(act, r.countryCode));
            else icon.setImageDrawable(new BadgeDrawable(r.badge, r.badge == Badge.ALERT ? RED : PURPLE));
            row.addView(icon, new LinearLayout.LayoutParams(sheet.dp(34), sheet.dp(34)));

            LinearLayout texts = new LinearLayout(act);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the text column fill the space between the fixed 34dp
            // icon and the 18dp trailing mark.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tp.leftMargin = sheet.dp(13);
            texts.addView(sheet.text(r.title, 17, WHITE, true));
            if (!r.subtitle.isEmpty()) {
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                sp.topMargin = sheet.dp(5);
                texts.addView(sheet.text(r.subtitle, 13, MUTED, false), sp);
            }
            row.addView(texts, tp);

            ImageView tail = new ImageView(act);
            tail.setImageDrawable(new BadgeDrawable(r.selected ? Badge.CHECK : Badge.CHEVRON, r.selected ? PURPLE : MUTED));
            tail.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(tail, new LinearLayout.LayoutParams(sheet.dp(18), sheet.dp(22)));

            row.setClickable(true); row.setFocusable(true); row.setSelected(r.selected);
            // A selected row titled "Auto" with an empty subtitle is announced as "Auto. .
            // Выбрано". An unselected one is announced as "Auto. ".
            row.setContentDescription(r.title + ". " + r.subtitle + (r.selected ? ". Выбрано" : ""));
            // The flag is set before dismiss, so the dismiss listener sees a pick and skips
            // onDismiss. Only then does the listener receive the key.
            row.setOnClickListener(v -> { selectedChoice[0] = true; sheet.dialog.dismiss(); listener.select(r.key); });
            sheet.add(row, 9);
        }
        // The no-op task leaves the flag false, so closing here, as well as a back press or an
        // outside tap, still triggers onDismiss.
        sheet.action("Закрыть", false, () -> {});
        sheet.show();
        return sheet.dialog;
    }

    /**
     * ok runs only from the primary button. Cancel, back and an outside tap close the sheet
     * without calling it.
     */
    static Dialog message(Activity act, String title, String text, String primary, Runnable ok) {
        Sheet sheet = new Sheet(act, title, text);
        sheet.action(primary, true, ok);
        sheet.action("Отмена", false, () -> {});
        sheet.show();
        return sheet.dialog;
    }

    static Dialog notice(Activity act, String title, String text, Runnable closed) {
        Sheet sheet = new Sheet(act, title, text);
        // Tapping outside is disabled, so the sheet closes through its button or back. closed runs
        // only from the button.
        sheet.dialog.setCanceledOnTouchOutside(false);
        sheet.action("Понятно", true, closed);
        sheet.show();
        return sheet.dialog;
    }

    /**
     * Holds the dialog and its vertical body. Callers build it, add views and actions in display
     * order, then call show once.
     */
    private static final class Sheet {
        final Activity activity; final Dialog dialog; final LinearLayout body;
        Sheet(Activity act, String title, String detail) {
            this.activity = act; dialog = new Dialog(act);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            body = new LinearLayout(act); body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(20), dp(24), dp(20), dp(18));
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {0xFF17182F, 0xFF2B2244});
            bg.setCornerRadius(dp(25)); bg.setStroke(dp(1), 0xFF77618F);
            body.setBackground(bg);
            TextView heading = text(title, 25, WHITE, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
            body.addView(heading);
            // An empty detail adds nothing below the heading.
            if (!detail.isEmpty()) add(text(detail, 14, MUTED, false), 9);
            // The scroll view wraps the body, so a long row list scrolls inside the dialog instead
            // of overflowing the screen.
            ScrollView scroll = new ScrollView(act); scroll.setFillViewport(false); scroll.addView(body);
            scroll.setClipToPadding(false);
            dialog.setContentView(scroll);
            dialog.setCanceledOnTouchOutside(true);
        }
        /**
         * Converts density-independent units to pixels with rounding. For example, 20 at density
         * 2.75 gives 55 px.
         */
        int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
        TextView text(String value, int size, int color, boolean bold) {
            TextView tv = new TextView(activity); tv.setText(value); tv.setTextSize(size); tv.setTextColor(color);
            tv.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
            tv.setIncludeFontPadding(false);
            // Adds 2dp of extra space between lines while keeping the normal line height
            // multiplier.
            tv.setLineSpacing(dp(2), 1f);
            return tv;
        }
        /**
         * Appends a full-width view with a top gap given in dp, so order of calls is order on
         * screen.
         */
        void add(View view, int top) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.topMargin = dp(top); body.addView(view, p);
        }
        void action(String label, boolean primary, Runnable task) {
            TextView button = text(label, 16, primary ? WHITE : MUTED, true);
            button.setGravity(Gravity.CENTER); button.setMinimumHeight(dp(50)); button.setPadding(dp(12), dp(12), dp(12), dp(12));
            button.setClickable(true); button.setFocusable(true);
            GradientDrawable background = rounded(dp(15), primary ? 0xFF7051A5 : 0xFF25213A, primary ? 0xFFAD89E5 : 0xFF504467);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x35FFFFFF), background, null));
            // The dialog is dismissed before the task runs, whichever button is tapped.
            button.setOnClickListener(v -> { dialog.dismiss(); task.run(); });
            add(button, 14);
        }
        void show() {
            // Showing a dialog for a finishing or destroyed activity fails, so the sheet stays
            // hidden and the returned dialog is never shown.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            dialog.show();
            Window window = dialog.getWindow();
            if (window == null) return;
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is the screen minus 16dp per side, capped at 460dp. With 1080 px at density
            // 2.75 that is min(992, 1265) = 992 px. A 2000 px screen at density 2 gets min(1936,
            // 920) = 920 px.
            params.width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(32), dp(460));
            // -2 equals WRAP_CONTENT, so the height follows the content.
            params.height = -2; params.gravity = Gravity.CENTER; params.dimAmount = 0.68f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
            // System window animations are switched off in favor of a short fade and slide of the
            // body. When animators are disabled, the body keeps full alpha and no offset, so it
            // appears at once.
            window.setWindowAnimations(0);
            if (ValueAnimator.areAnimatorsEnabled()) {
                body.setAlpha(0f); body.setTranslationY(dp(6));
                body.animate().alpha(1f).translationY(0f).setDuration(160).start();
            }
        }
    }

    private static GradientDrawable rounded(int radius, int fill, int stroke) {
        // The stroke width is one raw pixel, not converted to dp.
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(radius); d.setStroke(1, stroke); return d;
    }

    /**
     * Draws outline icons with a single stroked paint whose color is fixed at construction.
     */
    private static final class BadgeDrawable extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final Badge badge;
        BadgeDrawable(Badge badge, int color) { this.badge = badge; p.setColor(color); p.setStrokeWidth(1.8f); p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); }
        @Override public void draw(Canvas c) {
            int saved = c.save(); c.translate(getBounds().left, getBounds().top);
            // Translation and scale map a 32 by 32 design grid onto the bounds. A 34dp icon at
            // density 3 is 102 px, giving a scale of 3.1875, and the 1.8 stroke width scales with
            // it.
            c.scale(getBounds().width() / 32f, getBounds().height() / 32f); Path path = new Path();
            switch (badge) {
                case CHECK: c.drawCircle(16, 16, 12, p); path.moveTo(9.5f,16); path.lineTo(14,20.5f); path.lineTo(23,11.5f); c.drawPath(path,p); break;
                case ALERT: c.drawCircle(16,16,12,p); c.drawLine(16,9,16,17,p); c.drawCircle(16,22,.6f,p); break;
                case AUTO: path.moveTo(18,3); path.lineTo(7,18); path.lineTo(15,18); path.lineTo(13,29); path.lineTo(25,13); path.lineTo(17,13); path.close(); c.drawPath(path,p); break;
                // Three slider lines sit at y 8, 16 and 24, with knobs at x 11, 21 and 11. Each
                // line stops 3 units from its knob, matching the knob radius.
                case MANUAL: for (int i=0;i<3;i++){int y=8+i*8,x=i==1?21:11;c.drawLine(5,y,x-3,y,p);c.drawLine(x+3,y,27,y,p);c.drawCircle(x,y,3,p);} break;
                case LOCATION: c.drawCircle(16,16,12,p); c.drawOval(11,4,21,28,p); c.drawLine(4,16,28,16,p); break;
                case ADD: c.drawCircle(16,16,12,p); c.drawLine(10,16,22,16,p); c.drawLine(16,10,16,22,p); break;
                // Covers CHEVRON and any badge without its own case, drawing a right-pointing
                // arrow.
                default: path.moveTo(12,8); path.lineTo(20,16); path.lineTo(12,24); c.drawPath(path,p); break;
            }
            c.restoreToCount(saved);
        }
        @Override public void setAlpha(int alpha) { p.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); invalidateSelf(); }
        /**
         * Only strokes are drawn on a transparent area, so the drawable reports itself as
         * translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
