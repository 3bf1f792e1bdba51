/*
 * Builds the store's and catalogue's views in code. Each method creates one widget on the held
 * Activity, styles it with the palette and appends it to the parent it is given, full width and
 * with a top margin in dp. card returns its new child so that callers can nest texts, buttons and
 * a QR image inside it. money and date only format values for those texts and touch no view. Every
 * size goes through dp, which scales by the screen density read on each call.
 */
package ru.daldevo.vpn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Cards, texts and buttons of the store and the app catalogue, in the chat screens' palette. */
final class StoreViews {
    /**
     * Colours shared with the callers. In the code shown, TEAL fills primary buttons and colours
     * the labels of secondary ones.
     */
    static final int INK = Color.rgb(8, 20, 45);
    static final int MUTED = Color.rgb(104, 118, 138);
    static final int TEAL = Color.rgb(14, 98, 106);
    static final int ERROR = Color.rgb(160, 48, 44);

    /**
     * The only state here. It is the context for every new widget, and its display metrics drive
     * every dp conversion.
     */
    private final Activity activity;

    StoreViews(Activity activity) {
        this.activity = activity;
    }

    /**
     * sizeSp goes to TextView.setTextSize(float), which reads the value as sp, so the text scales
     * with the user's font setting. bold only switches the typeface. Otherwise the default
     * typeface stays.
     */
    void text(LinearLayout parent, String text, int sizeSp, int color, boolean bold, int topMarginDp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        parent.addView(view, params(topMarginDp));
    }

    /**
     * Primary buttons get white text on teal. Secondary ones get teal text on a pale fill. Both
     * have 16 dp rounded corners and keep the label's case, because all-caps is turned off.
     */
    void button(LinearLayout parent, String label, boolean primary, boolean enabled, Runnable onClick, int topMarginDp) {
        Button view = new Button(activity);
        view.setAllCaps(false);
        view.setText(label);
        view.setTextSize(15);
        view.setTextColor(primary ? Color.WHITE : TEAL);
        view.setBackground(round(primary ? TEAL : Color.rgb(226, 248, 239), 16));
        // Without a listener a disabled button does nothing even when clicked in code.
        if (enabled) view.setOnClickListener(v -> onClick.run());
        view.setEnabled(enabled);
        // A disabled button is drawn at half opacity as well as being disabled, so it still shows
        // on the card but reads as inactive.
        view.setAlpha(enabled ? 1f : 0.5f);
        parent.addView(view, params(topMarginDp));
    }

    /**
     * The card itself is returned rather than the parent, so callers add their rows inside its 16
     * dp padding. Consecutive cards sit 12 dp apart.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(round(Color.rgb(245, 248, 250), 18));
        parent.addView(card, params(12));
        return card;
    }

    /** Accepts a PNG or JPEG as base64, bare or as a data: URI. */
    void qr(LinearLayout parent, String qrImage) {
        // A null or empty image adds nothing, so a card without a QR code simply has no image.
        if (qrImage == null || qrImage.isEmpty()) return;
        Bitmap bitmap;
        try {
            // When there is no comma, indexOf returns -1 and substring(0) keeps the whole string
            // as bare base64. For "data:image/png;base64,AAAA" only "AAAA" is decoded. Malformed
            // base64 makes Base64.decode throw IllegalArgumentException, which is caught below.
            byte[] bytes = Base64.decode(qrImage.substring(qrImage.indexOf(',') + 1), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException bad) {
            return;
        }
        // decodeByteArray returns null when the bytes are not an image it can read. Such input is
        // dropped silently, like bad base64.
        if (bitmap == null) return;
        ImageView view = new ImageView(activity);
        view.setImageBitmap(bitmap);
        view.setBackgroundColor(Color.WHITE);
        view.setPadding(dp(8), dp(8), dp(8), dp(8));
        // The QR code is shown as a fixed 220 dp square on a white, 8 dp padded background,
        // centred horizontally instead of stretched to full width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(220), dp(220));
        params.topMargin = dp(14);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        parent.addView(view, params);
    }

    static String money(long amount) {
        // The amount is printed as the plain number with no grouping, so 1500 becomes "1500 ₽".
        return amount + " ₽";
    }

    static String date(long epochMs) {
        // Zero or a negative time means there is no date and prints a dash. A fresh formatter is
        // built on each call, and it uses the device's default time zone.
        return epochMs <= 0 ? "—" : new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(epochMs));
    }

    private LinearLayout.LayoutParams params(int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMarginDp);
        return params;
    }

    private GradientDrawable round(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. At density 2.75, 16 dp gives 44 px, and 8 dp gives 22 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
