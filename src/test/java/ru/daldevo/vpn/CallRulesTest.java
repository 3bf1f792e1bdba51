/*
 * Pins the rules calls rely on, one test per policy. A failure either ends a call or is confirmed
 * by a poll, depending on the HTTP status and then the message. A call that started but never
 * connected expires 35 s after its start. An incoming call tap must repeat the invite exactly.
 * Relay settings are accepted only for known endpoints within length and count limits. Each test
 * calls a static check directly, with no server or Android runtime.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules calls rest on: when an error ends a call, the connection deadline, invite taps, relay settings. */
public class CallRulesTest {
    @Test
    public void terminationFollowsStatusFirstThenTheServerMessage() {
        // Status 410 ends the call from a poll whatever its message says.
        assertTrue(CallTerminationPolicy.pollEnded(new CallHttpException(410, "Звонок недоступен или завершён")));
        // A retryable status keeps the call even when the message reads as an end.
        assertFalse(CallTerminationPolicy.signalEnded(new CallHttpException(503, "No answer")));
        // The telling message sits on the inner cause, so the check is expected to look through
        // getCause.
        assertTrue(CallTerminationPolicy.signalEnded(new IOException("wrapped", new IOException("Participant not connected"))));
        assertTrue(CallTerminationPolicy.needsPollConfirmation(new CallHttpException(400, "Недопустимый сигнал")));
        // Both are 400s, and only the message tells them apart. An invalid-signal text needs a
        // poll to confirm, while an unavailable-call text does not.
        assertFalse(CallTerminationPolicy.needsPollConfirmation(new CallHttpException(400, "Call not available")));
    }

    @Test
    public void connectionDeadlineNeedsAStartedUnconnectedCallPastThirtyFiveSeconds() {
        // Started at 1 000 ms and not connected (0): at 36 000 ms, 35 000 ms have passed and the
        // call has expired. At 35 999 ms it has not, so the limit is inclusive at exactly 35 s.
        assertTrue(CallConnectionDeadline.expired(1_000, 0, 36_000));
        assertFalse(CallConnectionDeadline.expired(1_000, 0, 35_999));
        // A connection time of 5 000 ms means the call connected, so no deadline applies.
        assertFalse(CallConnectionDeadline.expired(1_000, 5_000, 36_000));
        // A start of -1 means the call never started, and the current time before the start is
        // treated as not expired.
        assertFalse(CallConnectionDeadline.expired(-1, 0, 36_000));
        assertFalse(CallConnectionDeadline.expired(40_000, 0, 1_000));
    }

    @Test
    public void inviteTapMatchesOnlyTheSameWellFormedInviteCallerAndKind() {
        assertTrue(IncomingCallTapPolicy.matches("call-1", "u-boris", false, "call-1", "u-boris", false));
        // Everything matches except the kind flag, and that alone refuses the tap.
        assertFalse(IncomingCallTapPolicy.matches("call-1", "u-boris", true, "call-1", "u-boris", false));
        // Identical ids are still refused when they contain a space, so both ids must be well
        // formed as well as equal.
        assertFalse(IncomingCallTapPolicy.matches("call 1", "u-boris", false, "call 1", "u-boris", false));
        assertFalse(IncomingCallTapPolicy.matches("call-1", "u-boris", false, null, "u-boris", false));
    }

    @Test
    public void relaySettingsAcceptOnlyTheKnownEndpoints() throws Exception {
        JSONObject turn = new JSONObject().put("urls", new JSONArray().put("turn:relay.example:3478?transport=udp")
                .put("turns:relay.example:5349?transport=tcp")).put("username", "u").put("credential", "c");
        // One STUN entry, one TURN entry with two URLs and credentials, and one entry with an
        // empty urls array give two servers. The empty entry is dropped, yet a list holding only
        // such an entry is refused below.
        JSONArray servers = new JSONArray().put(new JSONObject().put("urls", "stun:relay.example:3478")).put(turn)
                .put(new JSONObject().put("urls", new JSONArray()));
        assertEquals(2, NativeCallEngine.configuration(new JSONObject().put("iceServers", servers)).iceServers.size());

        // One entry pointing to another host refuses the whole reply, even though the other entry
        // is valid.
        refused(new JSONArray().put(new JSONObject().put("urls", "stun:relay.example:3478"))
                .put(new JSONObject().put("urls", "turn:evil.example:3478?transport=udp")));
        // A copy of the valid TURN entry with a 513-character credential is refused.
        refused(new JSONArray().put(new JSONObject(turn.toString()).put("credential", "x".repeat(513))));
        refused(new JSONArray().put(new JSONObject().put("urls", new JSONArray())));
        JSONArray eleven = new JSONArray();
        // Eleven copies of a valid STUN entry are refused, so the number of entries is capped.
        for (int i = 0; i < 11; i++) eleven.put(new JSONObject().put("urls", "stun:relay.example:3478"));
        refused(eleven);
    }

    /** The whole reply is refused. */
    private static void refused(JSONArray servers) {
        // The expected failure is IOException from configuration, so a bad reply is handled like a
        // failed fetch.
        assertThrows("accepted " + servers, IOException.class,
                () -> NativeCallEngine.configuration(new JSONObject().put("iceServers", servers)));
    }
}
