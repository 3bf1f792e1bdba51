/*
 * Runs the background chat monitor on the app's session and checks that a direct message arriving
 * after its first poll raises notification 39221. Tapping that notification opens the sender's
 * dialog. First BORIS signs in on MainActivity and is granted the permission the app asked for.
 * Then ANNA sends one message, and the monitor is started as the VPN service would start it. After
 * the first message is acknowledged as delivered, a second message follows. The looper's clock is
 * then advanced so that the monitor polls again.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.daldevo.vpn.ChatControllerTest.ANNA;
import static ru.daldevo.vpn.ChatControllerTest.BORIS;
import static ru.daldevo.vpn.ChatControllerTest.dialog;
import static ru.daldevo.vpn.ChatControllerTest.send;
import static ru.daldevo.vpn.ChatControllerTest.signedIn;
import static ru.daldevo.vpn.MainActivityTest.tap;
import static ru.daldevo.vpn.MainActivityTest.type;
import static ru.daldevo.vpn.MainActivityTest.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.VpnHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundChatMonitorTest {
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Test
    public void aNewDirectMessageNotifiesAndItsTapOpensThatDialog() throws Exception {
        NerloApplication app = (NerloApplication) RuntimeEnvironment.getApplication();
        // VpnHost.install prepares the application before MainActivity starts.
        VpnHost.install(app);
        // Once Boris signs in, the app asks for the notification permission and he allows it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(activity, BORIS);
        tap(activity, "Войти");
        // The test waits until the activity has asked for a permission, then grants exactly the
        // permissions that request named.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        shadowOf(app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        app.communityEnabled = true;
        // Both flags are set before the monitor starts, so they are in place for its very first
        // poll.
        BackgroundChatMonitor.setForegroundChat(false);
        NerloApiClient anna = signedIn(ANNA);
        send(anna, "u-boris", "Первое");
        // As NerloVpnService builds it, on the app's session.
        BackgroundChatMonitor monitor = new BackgroundChatMonitor(app, app.api);
        monitor.start();
        // The first poll only counts what is unread; it acknowledges delivery after handing its answer over.
        waitFor(() -> delivered(anna, "Первое"));
        // Runs whatever the first poll posted to the main thread before the second message exists.
        shadowOf(Looper.getMainLooper()).idle();

        send(anna, "u-boris", "Второе");
        // Advances the main looper's clock by ten seconds, so tasks scheduled with a delay up to
        // that run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(39221) != null);
        Notification shown = shadowOf(notifications).getNotification(39221);
        // The PendingIntent's saved intent carries the route in two extras: the message kind, and
        // the peer who sent the message.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("direct", tap.getStringExtra("nerlo_chat_message_kind"));
        assertEquals("u-anna", tap.getStringExtra("nerlo_chat_message_peer_id"));
        // Stops the monitor started above, so it does not keep polling into later tests.
        monitor.destroy();
    }

    private static boolean delivered(NerloApiClient api, String text) throws Exception {
        // Reads the dialog as ANNA sees it. delivered_at above zero means BORIS's side has
        // acknowledged that message.
        JSONArray messages = dialog(api, "u-boris");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getString("message").equals(text) && message.getLong("delivered_at") > 0) return true;
        }
        return false;
    }
}
