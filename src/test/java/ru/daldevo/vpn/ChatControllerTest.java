/*
 * Drives ChatController on throw-away Robolectric activities against the test server with real
 * accounts. ANNA is the administrator, BORIS a regular user, and a third key is an account that
 * has not joined. Each test signs in fresh API clients and builds a controller with open or
 * create. It acts through the same labels and dialog items a user would touch. Results are checked
 * either on the screen or through a second account's API calls. The chat field holds the latest
 * controller, which @After destroys. A test that builds two controllers destroys the first itself.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.daldevo.vpn.MainActivityTest.field;
import static ru.daldevo.vpn.MainActivityTest.find;
import static ru.daldevo.vpn.MainActivityTest.screen;
import static ru.daldevo.vpn.MainActivityTest.tap;
import static ru.daldevo.vpn.MainActivityTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StandInServer;

/** News and chat through ChatController, Anna (administrator) and Boris on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatControllerTest {
    /**
     * Subscription keys that signedIn activates. They also serve as the sender and recipient
     * accounts in the other chat tests.
     */
    static final String ANNA = "TWC-A0A0A0A0A0A0A0A0A0A0A0A1", BORIS = "TWC-B0B0B0B0B0B0B0B0B0B0B0B1";
    /**
     * Only the last controller built is kept here. create overwrites it, so an earlier one has to
     * be destroyed by its test.
     */
    private ChatController chat;

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @After
    public void close() {
        if (chat != null) chat.destroy();
    }

    @Test
    public void aMessageWrittenInTheDialogReachesThePeer() throws Exception {
        NerloApiClient boris = signedIn(BORIS);
        // Opens the controller directly on the direct dialog with u-boris, the same way a
        // notification tap does.
        open(signedIn(ANNA), "u-anna", true).openMessageFromNotification("direct", "u-boris");
        waitFor(() -> field(chat.view()) != null);
        // The send button starts disabled while the message field is empty.
        assertFalse(find(chat.view(), "Отправить сообщение").isEnabled());
        field(chat.view()).setText("Привет, Борис!");
        tap(chat.view(), "Отправить сообщение");
        // Success is measured on the recipient's side, through BORIS's own copy of the dialog.
        waitFor(() -> dialog(boris, "u-anna").toString().contains("Привет, Борис!"));
    }

    @Test
    public void newsListsTheSeededPostsWithTheVideo() throws Exception {
        open(signedIn(BORIS), "u-boris", false).openNews();
        waitFor(() -> screen(chat.view()).contains("Добро пожаловать в новости GANS VPN!"));
        // The video is found by its content description, not by visible text.
        assertNotNull(find(chat.view(), "Видеоролик новости GANS VPN"));
    }

    @Test
    public void theAdministratorsComposerShowsOnTheFirstOpenAfterTheNewsCacheWarmed() throws Exception {
        // As the main screen holds it: created on the VPN tab, so neither resumed nor refreshed.
        create(signedIn(ANNA), "u-anna", true);
        // It warms the news cache 2.2 s after start, then hands the list to the main thread.
        NewsCache cache = new NewsCache(chat.view().getContext(), "u-anna");
        waitFor(() -> cache.read() != null);
        // The sleep gives the background hand-off time to post to the main thread, and idle then
        // runs that post.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The news tab opens the screen, then resumes the controller.
        chat.openNews();
        chat.resume();
        waitFor(() -> field(chat.view()) != null);
        // The administrator's composer is recognised by its hint.
        assertEquals("Напишите новость…", field(chat.view()).getHint().toString());
    }

    @Test
    public void aPublishedPostIsListedAtOnce() throws Exception {
        open(signedIn(ANNA), "u-anna", true).openNews();
        waitFor(() -> field(chat.view()) != null);
        field(chat.view()).setText("Серверы обновлены");
        tap(chat.view(), "Отправить сообщение");
        waitFor(() -> screen(chat.view()).contains("Серверы обновлены"));
    }

    @Test
    public void aPostTheAdministratorDeletesIsGoneFromHerNewsAtOnce() throws Exception {
        NerloApiClient anna = signedIn(ANNA);
        // Posted through the API before the screen opens, so the post is already in the first list
        // loaded.
        anna.postCommunity(new JSONObject().put("action", "send").put("message", "Удаляемая новость"));
        open(anna, "u-anna", true).openNews();
        waitFor(() -> screen(chat.view()).contains("Удаляемая новость"));
        // The action button sits in the same bubble as the text, so the search starts from the
        // text's parent.
        View bubble = (View) find(chat.view(), "Удаляемая новость").getParent();
        tap(bubble, "Действия с сообщением");
        // Item 0 of the action dialog on a news post deletes it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> !screen(chat.view()).contains("Удаляемая новость"));
    }

    @Test
    public void deleteForEveryoneThenClearForMe() throws Exception {
        NerloApiClient anna = signedIn(ANNA), boris = signedIn(BORIS);
        for (String text : new String[]{"Удалите меня", "Останусь у Бориса"}) send(anna, "u-boris", text);
        open(anna, "u-anna", true).openMessageFromNotification("direct", "u-boris");
        waitFor(() -> screen(chat.view()).contains("Останусь у Бориса"));
        View bubble = (View) find(chat.view(), "Удалите меня").getParent();
        tap(bubble, "Действия с сообщением");
        // Item 2 in the dialog's action list deletes the message for both sides. Checking BORIS's
        // copy confirms that.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> !screen(chat.view()).contains("Удалите меня"));
        assertFalse(dialog(boris, "u-anna").toString().contains("Удалите меня"));

        tap(chat.view(), "Меню чата");
        // In the dialog's chat menu, item 1 clears the history, and the positive button confirms
        // it. Only ANNA's side empties, while BORIS keeps the message.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog(anna, "u-boris").toString().equals("[]"));
        assertTrue(dialog(boris, "u-anna").toString().contains("Останусь у Бориса"));
    }

    @Test
    public void aFriendRequestIsSentAndAccepted() throws Exception {
        NerloApiClient anna = signedIn(ANNA), boris = signedIn(BORIS);
        open(boris, "u-boris", false).openMessageFromNotification("direct", "u-anna");
        waitFor(() -> find(chat.view(), "Добавить администратора в контакты для звонка") != null);
        tap(chat.view(), "Добавить администратора в контакты для звонка");
        // Waits until the request is pending on the administrator's side before the first
        // controller is closed.
        waitFor(() -> anna.getCommunity("friend_requests", "", "", 0).toString().contains("pending"));
        // Destroyed by hand, because open below replaces the chat field, and @After would
        // otherwise miss this controller.
        chat.destroy();

        // Takes the id of the first request in the list, which is the one just sent.
        String id = anna.getCommunity("friend_requests", "", "", 0).getJSONArray("requests").getJSONObject(0).getString("id");
        open(anna, "u-anna", true).openRequestFromNotification("friend_requests", id);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Принять");
        // After the request is accepted, BORIS's view of the dialog reports canCall as true.
        waitFor(() -> boris.getCommunity("direct", "u-anna", "", 0).getJSONObject("peer").getBoolean("canCall"));
    }

    @Test
    public void theDialogsListShowsOnceAnotherDeviceJoinsTheChat() throws Exception {
        open(signedIn("TWC-C0C0C0C0C0C0C0C0C0C0C0C1"), "u-vera", false);
        // An account that has not joined first sees the invitation to join the chat.
        waitFor(() -> screen(chat.view()).contains("Присоединиться к чату"));
        // The join is made from a separate client with the same key, so the open screen has to
        // pick up the change by itself.
        signedIn("TWC-C0C0C0C0C0C0C0C0C0C0C0C1").postCommunity(new JSONObject().put("action", "join"));
        waitFor(() -> screen(chat.view()).contains("+ Добавить контакт"));
        assertFalse(screen(chat.view()).contains("Присоединиться к чату"));
    }

    @Test
    public void privacySettingsAreSaved() throws Exception {
        NerloApiClient boris = signedIn(BORIS);
        open(boris, "u-boris", false);
        waitFor(() -> screen(chat.view()).contains("+ Добавить контакт"));
        tap(chat.view(), "Меню чата");
        // On the dialogs list, item 1 of the chat menu opens the privacy settings. That is the
        // same index that clears history inside a dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Сохранить") != null);
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) find(privacy.getWindow().getDecorView(), "Показывать меня в поиске контактов")).setChecked(false);
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The saved setting is read back from the server rather than from the screen.
        waitFor(() -> !boris.getCommunity("privacy", "", "", 0).getBoolean("discoverable"));
    }

    /** The controller on a screen of its own, resumed as an open tab. */
    private ChatController open(NerloApiClient api, String userId, boolean administrator) {
        // Resuming makes the controller act as the open tab, unlike create alone.
        create(api, userId, administrator).resume();
        return chat;
    }

    /** The controller on a screen of its own, neither resumed nor refreshed. */
    private ChatController create(NerloApiClient api, String userId, boolean administrator) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The last argument is a no-op callback, because no test here relies on it.
        chat = new ChatController(activity, api, userId, administrator, () -> {});
        // Setting the view as content attaches it to a window, so lookups and taps reach it.
        activity.setContentView(chat.view());
        return chat;
    }

    static NerloApiClient signedIn(String key) throws Exception {
        NerloApiClient api = new NerloApiClient();
        // Each call activates the key again with the same device id and returns a new client
        // holding its own session.
        api.auth(new JSONObject().put("action", "activate_subscription").put("key", key)
                .put("device", new JSONObject().put("id", "chat-test-phone").put("network", "wifi")));
        return api;
    }

    static void send(NerloApiClient api, String recipientId, String text) throws Exception {
        // Without a recipientId the same action is a news post, as in the deletion test.
        api.postCommunity(new JSONObject().put("action", "send").put("recipientId", recipientId).put("message", text));
    }

    /** The messages of the direct dialog with that peer, as the signed-in user reads them. */
    static JSONArray dialog(NerloApiClient api, String peer) throws Exception {
        // The other side's copy of the messages, read from the perspective of the client passed
        // in.
        return api.getCommunity("direct", peer, "", 0).getJSONArray("messages");
    }
}
