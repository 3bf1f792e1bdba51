/*
 * Drives MainActivity under Robolectric through the sign-in screen, the account tab's subscription
 * moves and device removal, and sign-out, against StandInServer started once for the class. It
 * also checks the device identity payload. The static helpers find views by their visible text or
 * content description and are imported by other test classes. tap idles the main looper after each
 * click. waitFor keeps advancing the looper clock so that work finished in the background and
 * posted to the main thread is applied before the condition is checked again.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.host.VpnHost;
import standin.server.StandInServer;

/** The start, sign-in, the account tab and sign-out, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void phone() {
        // Runs before every test, so each one starts from the Robolectric application as VpnHost
        // prepares it.
        VpnHost.install(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startShowsSignInAndRefusesAWrongKey() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(activity).contains("Войти"));
        // The error text and the still-null localIdentity together show that this key is refused
        // without signing anyone in.
        type(activity, "TWC-1234");
        tap(activity, "Войти");
        assertTrue(screen(activity).contains("Нужен ключ GANS или ссылка «Открыть в GANS VPN»"));
        assertNull(((NerloApplication) activity.getApplication()).localIdentity);
    }

    @Test
    public void signInListsTheAccountMovesASubscriptionAndSignsOut() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NerloApplication app = (NerloApplication) activity.getApplication();
        type(activity, "twc-c0c0c0c0c0c0c0c0c0c0c0c1");
        tap(activity, "Войти");
        // Sign-in completes asynchronously, so poll until the application holds an identity; this
        // key belongs to u-vera.
        waitFor(() -> app.localIdentity != null);
        assertEquals("u-vera", app.localIdentity.userId);
        tap(activity, "Аккаунт");
        // The home subscription took this phone at sign-in; the phone one is bound elsewhere.
        waitFor(() -> screen(activity).contains("Активна · на другом устройстве"));
        assertTrue(screen(activity).contains("Активна · на этом телефоне"));
        // The move counts as done once no subscription on screen is marked as bound to another
        // device.
        tap(activity, "Перенести на этот телефон");
        waitFor(() -> !screen(activity).contains("на другом устройстве"));
        tap(activity, "Удалить устройство vera-tablet");
        waitFor(() -> !screen(activity).contains("vera-tablet"));

        // tap has already idled the looper, so the cleared identity and the sign-in screen are
        // checked at once; ending the API session finishes later, hence the waitFor.
        tap(activity, "Выйти");
        assertNull(app.localIdentity);
        assertTrue(screen(activity).contains("Войти"));
        waitFor(() -> !app.api.hasSession());
    }

    @Test
    public void aFullSubscriptionMovesInPlaceOfTheDeviceTheUserPicks() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(activity, "TWC-D0D0D0D0D0D0D0D0D0D0D0D1");
        tap(activity, "Войти");
        // The account tab appears only after the asynchronous sign-in has finished, so tapping it
        // any earlier would fail to find it.
        waitFor(() -> find(activity.getWindow().getDecorView(), "Аккаунт") != null);
        tap(activity, "Аккаунт");
        // Both places are taken, so the server refuses a plain move and the phone asks which device gives way.
        waitFor(() -> screen(activity).contains("Перенести на этот телефон"));
        tap(activity, "Перенести на этот телефон");
        // The update offer may show too; the chooser is the dialog with a list.
        Supplier<ListView> chooser = () -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog)
                .map(d -> ((AlertDialog) d).getListView()).filter(list -> list != null).findFirst().orElse(null);
        waitFor(() -> chooser.get() != null);
        // The chooser lists gleb-tablet first; clicking position 0 makes that device give way, so
        // afterwards it is gone while gleb-laptop stays listed.
        assertEquals("gleb-tablet", chooser.get().getAdapter().getItem(0));
        chooser.get().performItemClick(null, 0, 0);
        waitFor(() -> screen(activity).contains("Активна · на этом телефоне"));
        assertFalse(screen(activity).contains("gleb-tablet"));
        assertTrue(screen(activity).contains("Удалить устройство gleb-laptop"));
    }

    /**
     * Unlike BooleanSupplier, this lets a condition make API calls that throw checked exceptions.
     */
    interface Check { boolean holds() throws Exception; }

    /** Runs the main looper with its clock in step with real time until the condition holds. */
    static void waitFor(Check condition) throws Exception {
        // Allows 20 seconds of real time. Each round sleeps 20 ms and then advances the paused
        // looper clock by the same 20 ms, so delayed main-thread messages fall due at the pace
        // real background work completes. A condition that already holds returns without any
        // idling.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static String screen(android.app.Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    /** Every text under the view, one a line. */
    static String screen(View view) {
        // Depth-first and in child order, so assertions on runs such as "title\nvalue" depend on
        // the layout order. EditText is a TextView, so typed text is included too.
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static void tap(android.app.Activity activity, String label) {
        tap(activity.getWindow().getDecorView(), label);
    }

    /** Clicks a clickable view showing the label, else the clickable parent of one that shows it. */
    static void tap(View root, String label) {
        // A view that is itself clickable is preferred. If there is none, the first view showing
        // the label is taken and the loop below climbs to a clickable ancestor; if it reaches the
        // root, performClick must still return true.
        View view = find(root, label, true);
        if (view == null) view = find(root, label, false);
        assertNotNull("no view shows " + label, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        // Runs whatever the click posted to the main thread before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View root, String label) {
        return find(root, label, false);
    }

    /** The first view described by the label or showing it as text; a tab's label may carry the update mark. */
    private static View find(View view, String label, boolean clickable) {
        // String.valueOf turns a missing description into "null", which matches only the label
        // "null". EditText is excluded so typed text never counts as a label. Removing " •" lets a
        // tab labelled "Аккаунт •" match "Аккаунт".
        boolean shows = label.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && !(view instanceof EditText)
                && label.equals(((TextView) view).getText().toString().replace(" •", ""));
        // When a clickable view is required, a non-clickable match is skipped but its children are
        // still searched.
        if (shows && (!clickable || view.isClickable())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label, clickable);
            if (found != null) return found;
        }
        return null;
    }

    static EditText field(View view) {
        // Returns the first EditText found depth-first; type needs the screen to hold one.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void type(android.app.Activity activity, String value) {
        field(activity.getWindow().getDecorView()).setText(value);
    }

    @Test
    public void deviceIdentityIsStableAndNamesTheNetworkKind() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NerloApplication app = (NerloApplication) activity.getApplication();
        // Two calls give the same id, which shows the identity persists rather than being made
        // afresh each time.
        org.json.JSONObject first = DeviceIdentity.payload(app, app.physicalNetwork());
        org.json.JSONObject second = DeviceIdentity.payload(app, app.physicalNetwork());
        // The id must be 1 to 128 characters of letters, digits, underscore or hyphen.
        assertTrue(first.getString("id").matches("[A-Za-z0-9_-]{1,128}"));
        assertEquals(first.getString("id"), second.getString("id"));
        assertTrue(first.getString("network").matches("wifi|mobile"));
        // The server would refuse any other network kind.
        assertThrows("a device without a known network must be refused", java.io.IOException.class,
                () -> DeviceIdentity.payload(app, null));
    }
}
