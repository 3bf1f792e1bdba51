/*
 * Exercises StoreController on a bare LinearLayout page against StandInServer, whose orders are
 * never paid, and the pure StorePolicy rules. open signs in with a key, renders the store and
 * waits for its refresh notice. The tests then tap labels, confirm through the latest AlertDialog
 * and poll the page text with MainActivityTest's helpers. Errors reported through the Callbacks
 * are collected in errors, and the controller is closed after each test.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.daldevo.vpn.ChatControllerTest.signedIn;
import static ru.daldevo.vpn.MainActivityTest.screen;
import static ru.daldevo.vpn.MainActivityTest.tap;
import static ru.daldevo.vpn.MainActivityTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StandInServer;

/** The store through StoreController against the stand-in server, whose orders stay unpaid. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private Activity activity;
    private LinearLayout page;
    private StoreController store;
    /**
     * Each message the controller reports through onError, in order.
     */
    private final List<String> errors = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @After
    public void close() {
        // Guarded because a test may fail before open has created the controller.
        if (store != null) store.close();
    }

    @Test
    public void theCatalogueListsPlansAndRenewals() throws Exception {
        open("TWC-A0A0A0A0A0A0A0A0A0A0A0A1");
        // The combined strings also check order: the subscription count heading comes directly
        // before the yearly plan.
        assertTrue(screen(activity).contains("Ваши подписки · 2\nGANS VPN на год"));
        assertTrue(screen(activity).contains("Продлить эту подписку"));
        assertTrue(screen(activity).contains("GANS VPN\n199 ₽ / месяц"));
    }

    @Test
    public void anOrderShowsItsAmountQrAndLinkAndStaysUnpaid() throws Exception {
        open("TWC-B0B0B0B0B0B0B0B0B0B0B0B1");
        tap(activity, "Выбрать");
        confirm();
        waitFor(() -> screen(activity).contains("Ожидает оплаты\n199 ₽ · 1 мес."));
        // The message, then the order's card: status, amount, number, QR image.
        assertTrue(((ViewGroup) page.getChildAt(1)).getChildAt(3) instanceof ImageView);
        tap(activity, "Открыть оплату в банке / браузере");
        // The payment link asks for confirmation first; accepting it must start an activity whose
        // data is the order link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://pay.example/order/"));
        // Checking payment refreshes the data, but the order stays pending and the screen says it
        // will keep checking automatically.
        tap(activity, "Проверить оплату");
        waitFor(() -> screen(activity).contains("Данные магазина обновлены"));
        assertTrue(screen(activity).contains("Ожидает оплаты"));
        assertTrue(screen(activity).contains("Проверяем подтверждение сервера автоматически"));
    }

    @Test
    public void theOfferChosenAgainKeepsItsDeviceCountAndPrice() throws Exception {
        open("TWC-B0B0B0B0B0B0B0B0B0B0B0B1");
        tap(activity, "Выбрать");
        tap(activity, "Устройства: 1");
        // Picks the second entry of the device-count list, so the offer becomes two devices.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        tap(activity, "Назад в магазин");
        tap(activity, "Выбрать");
        // After going back and choosing again, the offer still has two devices and the 329 ₽
        // price.
        assertTrue(screen(activity).contains("Устройства: 2\nСрок: 1 мес.\nОплата: СБП / QR-код\nК оплате: 329 ₽"));
    }

    @Test
    public void aWrongAmountShowsTheServersMessage() throws Exception {
        open("TWC-C0C0C0C0C0C0C0C0C0C0C0C1");
        tap(activity, "Выбрать");
        // The price changes on the server after the store was loaded.
        Path changed = Files.createTempFile("commerce", ".json");
        // A copy of the seed with the amount changed from 199 to 249 is pointed to by the
        // standin.commerce property. The property is cleared in finally so later tests see the
        // seed prices again.
        Files.writeString(changed, Files.readString(Path.of("stubs/server/commerce-seed.json"))
                .replace("\"amount\": 199", "\"amount\": 249"));
        System.setProperty("standin.commerce", changed.toString());
        try {
            confirm();
            // The order is sent at the price loaded earlier; the server's message is both shown on
            // the page and passed to onError.
            waitFor(() -> screen(activity).contains("Цена изменилась: теперь 249 ₽"));
            assertTrue(errors.get(0).startsWith("Цена изменилась"));
        } finally {
            System.clearProperty("standin.commerce");
        }
    }

    @Test
    public void theManualChannelShowsTransferDetails() throws Exception {
        open("TWC-A0A0A0A0A0A0A0A0A0A0A0A1");
        tap(activity, "Продлить эту подписку");
        tap(activity, "Оплата: СБП / QR-код");
        // The third entry of the payment list is the manual channel, which shows bank transfer
        // details instead of a QR code.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        confirm();
        waitFor(() -> screen(activity).contains("Перевод по реквизитам\nООО «Стенд»"));
        assertTrue(screen(activity).contains("329 ₽ · 1 мес."));
    }

    @Test
    public void pollsOnlyAPendingOrderOnScreenWithinItsWindowAndLink() {
        long now = 1_000_000_000L;
        // Only this case polls: true first flag, pending status, an order 60 s old, count 2. Each
        // case below changes one input from a baseline of now, age 0 and count 0: false flag, paid
        // status, a third argument after the fourth, count 3, or an age of 15 minutes. So a count
        // of 2 is still allowed but 3 is not.
        assertTrue(StorePolicy.shouldPoll(true, "pending", 0, now - 60_000, now, 2));
        assertFalse(StorePolicy.shouldPoll(false, "pending", 0, now, now, 0));
        assertFalse(StorePolicy.shouldPoll(true, "paid", 0, now, now, 0));
        assertFalse(StorePolicy.shouldPoll(true, "pending", now, now - 1, now, 0));
        assertFalse(StorePolicy.shouldPoll(true, "pending", 0, now, now, 3));
        assertFalse(StorePolicy.shouldPoll(true, "pending", 0, now - 15 * 60_000L, now, 0));
    }

    @Test
    public void onlyPlainHttpsPaymentLinksPass() {
        // A plain https link with a query passes unchanged. Null, plain http, user info, an empty
        // host, a space, and javascript: or intent: schemes all give "".
        assertEquals("https://pay.example/order/1?a=2", StorePolicy.safePaymentUrl("https://pay.example/order/1?a=2"));
        for (String bad : new String[] {null, "http://pay.example/", "https://user@pay.example/", "https:///order",
                "https://pay.example/a b", "javascript:alert(1)", "intent://pay#Intent;end"}) {
            assertEquals("", StorePolicy.safePaymentUrl(bad));
        }
    }

    private void open(String key) throws Exception {
        // The client is signed in before the controller exists; the page is a bare vertical
        // LinearLayout so child positions in the order card are predictable.
        NerloApiClient api = signedIn(key);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(page);
        store = new StoreController(activity, api, new StoreController.Callbacks() {
            @Override public void onAccountChanged() { }
            @Override public void onError(String message) { errors.add(message); }
        });
        store.render(page);
        // The first render loads the store asynchronously, and the refresh notice shows it is
        // done.
        waitFor(() -> screen(activity).contains("Данные магазина обновлены"));
    }

    /** Taps "Перейти к оплате" and confirms the purchase. */
    private void confirm() {
        tap(activity, "Перейти к оплате");
        // The purchase confirmation dialog must be accepted before an order is created.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
