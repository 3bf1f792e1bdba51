/*
 * Tests an audio call between this phone's NativeCallController, signed in as u-anna, and u-boris.
 * Boris's side is played with direct postCommunityCall and getCommunityCall requests from a second
 * NerloApiClient. Each test drives the signalling by hand (invite, accept or start, offer and
 * answer, leave) and waits on NativeCallEngine's snapshot or on the call record the server keeps.
 * Robolectric only records started services, so startService builds NativeCallService from the
 * recorded intent. Polling, tapping and signed-in clients come from MainActivityTest and
 * ChatControllerTest.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.daldevo.vpn.ChatControllerTest.ANNA;
import static ru.daldevo.vpn.ChatControllerTest.BORIS;
import static ru.daldevo.vpn.ChatControllerTest.signedIn;
import static ru.daldevo.vpn.MainActivityTest.screen;
import static ru.daldevo.vpn.MainActivityTest.tap;
import static ru.daldevo.vpn.MainActivityTest.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

/** Calls between Anna (this phone, through the controller and engine) and Boris (played over the stand-in server's API). */
@RunWith(RobolectricTestRunner.class)
public class NativeCallControllerTest {
    /**
     * A fixed, minimal audio session description that Boris sends as the payload of his answer or
     * offer.
     */
    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\n";
    private Activity activity;
    private NerloApiClient anna, boris;
    private NativeCallController controller;

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void signIn() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // RECORD_AUDIO is granted to the application before any call begins.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        anna = signedIn(ANNA);
        boris = signedIn(BORIS);
        // The controller acts for u-anna through Anna's client; it is closed after each test.
        controller = new NativeCallController(activity, anna, "u-anna", () -> {});
    }

    @After
    public void close() {
        controller.close();
    }

    @Test
    public void outgoingCallConnectsAndHangUpEndsItOnTheServer() throws Exception {
        controller.start("u-boris", "Борис", false);
        startService();
        String[] id = new String[1];
        // The one-element array lets the lambda keep the invite id it found while polling.
        waitFor(() -> (id[0] = invite(boris)) != null);
        boris.postCommunityCall(new JSONObject().put("action", "accept").put("id", id[0]));
        // After Boris accepts, Anna's side posts an offer, which shows up among the call's
        // signals.
        waitFor(() -> signal(boris, id[0], "offer") != null);
        boris.postCommunityCall(new JSONObject().put("action", "signal").put("id", id[0]).put("to", "u-anna")
                .put("type", "answer").put("payload", new JSONObject().put("type", "answer").put("sdp", SDP).toString()));
        waitFor(() -> NativeCallEngine.active().snapshot().connected);
        assertTrue(screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Соединение установлено"));

        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Завершить звонок");
        // The hang-up is confirmed on the server when signal returns null, which happens either
        // because the offer is no longer listed or because the call now answers with 410.
        waitFor(() -> !NativeCallEngine.hasActiveCall() && signal(boris, id[0], "offer") == null);
    }

    @Test
    public void incomingCallIsAcceptedAndEndsWhenThePeerLeaves() throws Exception {
        String id = boris.postCommunityCall(new JSONObject().put("action", "start").put("peer", "u-anna").put("kind", "audio")).getString("id");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ответить на аудиозвонок");
        // Answering asks for the call service; wait until that intent is recorded before starting
        // it.
        waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        startService();
        // Two participants means Anna has joined Boris's call.
        waitFor(() -> participants(id).length() == 2);
        boris.postCommunityCall(new JSONObject().put("action", "signal").put("id", id).put("to", "u-anna")
                .put("type", "offer").put("payload", new JSONObject().put("type", "offer").put("sdp", SDP).toString()));
        // Anna's answer and ICE candidates must reach Boris, and the engine must report connected.
        waitFor(() -> NativeCallEngine.active().snapshot().connected && signal(boris, id, "ice") != null);
        assertNotNull(signal(boris, id, "answer"));

        // The engine is kept in a local so its snapshot can still be read after the peer leaves.
        NativeCallEngine engine = NativeCallEngine.active();
        boris.postCommunityCall(new JSONObject().put("action", "leave").put("id", id));
        waitFor(() -> !engine.snapshot().active);
        assertEquals("Собеседник завершил звонок или не ответил", engine.snapshot().status);
    }

    /** The service as Android starts it after startForegroundService. */
    private void startService() {
        // getNextStartedService removes the intent it returns from Robolectric's record, so each
        // call sees the next one.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(NativeCallService.class, started).create().startCommand(0, 1);
    }

    private static String invite(NerloApiClient api) throws Exception {
        JSONArray incoming = api.getIncomingCommunityCalls().getJSONArray("incoming");
        // Only the first incoming invite is read; null while there is none.
        return incoming.length() == 0 ? null : incoming.getJSONObject(0).getString("id");
    }

    private JSONArray participants(String id) throws Exception {
        return boris.getCommunityCall(id, 0).getJSONArray("participants");
    }

    /** Boris's signal of that type from Anna, or null; null too once the call is gone from the server. */
    private static JSONObject signal(NerloApiClient api, String id, String type) throws Exception {
        try {
            // Scans the signals in order and returns the first of the requested type.
            JSONArray signals = api.getCommunityCall(id, 0).getJSONArray("signals");
            for (int i = 0; i < signals.length(); i++) {
                if (signals.getJSONObject(i).getString("type").equals(type)) return signals.getJSONObject(i);
            }
            return null;
        } catch (CallHttpException gone) {
            // 410 means the call no longer exists; any other HTTP status fails the test.
            assertEquals(410, gone.status);
            return null;
        }
    }
}
