package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        VpnHost.install(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startShowsSignInAndRefusesAWrongKey() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(activity).contains("Войти"));
        type(activity, "TWC-1234");
        tap(activity, "Войти");
        assertTrue(screen(activity).contains("Нужен ключ GANS или ссылка «Открыть в GANS VPN»"));
        assertNull(((NerloApplication) activity.getApplication()).localIdentity);
    }

    @Test
    public void signInListsTheAccountMovesASubscriptionAndSignsOut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NerloApplication app = (NerloApplication) activity.getApplication();
        type(activity, "twc-c0c0c0c0c0c0c0c0c0c0c0c1");
        tap(activity, "Войти");
        waitFor(() -> app.localIdentity != null);
        assertEquals("u-vera", app.localIdentity.userId);
        tap(activity, "Аккаунт");
        // The home subscription took this phone at sign-in; the phone one is bound elsewhere.
        waitFor(() -> screen(activity).contains("Активна · на другом устройстве"));
        assertTrue(screen(activity).contains("Активна · на этом телефоне"));
        tap(activity, "Перенести на этот телефон");
        waitFor(() -> !screen(activity).contains("на другом устройстве"));
        tap(activity, "Удалить устройство vera-tablet");
        waitFor(() -> !screen(activity).contains("vera-tablet"));

        tap(activity, "Выйти");
        assertNull(app.localIdentity);
        assertTrue(screen(activity).contains("Войти"));
        waitFor(() -> !app.api.hasSession());
    }

    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String screen(android.app.Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void tap(android.app.Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(android.app.Activity activity, String value) {
        EditText field = (EditText) findField(activity.getWindow().getDecorView());
        field.setText(value);
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static View find(View view, String text) {
        // A tab's label may carry the update mark.
        if (view instanceof TextView && !(view instanceof EditText)
                && text.equals(((TextView) view).getText().toString().replace(" •", ""))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findField(View view) {
        if (view instanceof EditText) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findField(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void deviceIdentityIsStableAndNamesTheNetworkKind() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NerloApplication app = (NerloApplication) activity.getApplication();
        org.json.JSONObject first = DeviceIdentity.payload(app, app.physicalNetwork());
        org.json.JSONObject second = DeviceIdentity.payload(app, app.physicalNetwork());
        assertTrue(first.getString("id").matches("[A-Za-z0-9_-]{1,128}"));
        assertEquals(first.getString("id"), second.getString("id"));
        assertTrue(first.getString("network").matches("wifi|mobile"));
        try {
            DeviceIdentity.payload(app, null);
            assertFalse("a device without a known network must be refused", true);
        } catch (java.io.IOException expected) {
            // The server would refuse any other network kind.
        }
    }
}
