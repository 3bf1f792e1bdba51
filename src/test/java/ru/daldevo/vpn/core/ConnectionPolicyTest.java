/*
 * Drives ConnectionPolicy as a state machine with explicit millisecond timestamps. Each call
 * returns an Update whose snapshot holds the state and whose commands a caller would run. Each
 * reply passes back the command it answers, which lets the policy ignore stale replies. connect()
 * grants access with candidates de then nl, reports a network and connects at time 0. The tests
 * then feed probe and tunnel results built by evidence().
 */
package ru.daldevo.vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConnectionPolicyTest {
    private static final String SET = "gans-probe-v1";
    /**
     * JUnit builds a new test instance per method, so each test starts from a fresh policy.
     */
    private final ConnectionPolicy policy = new ConnectionPolicy(SET);

    /** Three checked targets of which the first successes passed. */
    private static ConnectionPolicy.Evidence evidence(int successes) {
        String[] origins = {"https://www.google.com", "https://cp.cloudflare.com", "https://www.apple.com"};
        List<ConnectionPolicy.TargetResult> results = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            boolean ok = i < successes;
            // Passing targets report status 204 against an expected 204 with both following flags
            // true. Failing ones report 0 with those flags false.
            results.add(new ConnectionPolicy.TargetResult(origins[i], ok ? 204 : 0, 204, ok, ok, true, false));
        }
        // The evidence names SET, the same probe set the policy was built with.
        return new ConnectionPolicy.Evidence(true, SET, results);
    }

    private static ConnectionPolicy.Command last(ConnectionPolicy.Update update) {
        return update.commands.get(update.commands.size() - 1);
    }

    private ConnectionPolicy.Update connect(long expiresAtMs) {
        policy.setAccess(new ConnectionPolicy.Access("r1", expiresAtMs, List.of(
                new ConnectionPolicy.Candidate("de", "1", "s1", "de", expiresAtMs),
                new ConnectionPolicy.Candidate("nl", "1", "s1", "nl", expiresAtMs))), 0);
        policy.networkChanged(true, 1, 0);
        return policy.connect(0);
    }

    @Test
    public void probeActivateAndVerifyConnect() {
        ConnectionPolicy.Update update = connect(100_000);
        assertEquals(ConnectionPolicy.State.PROBING, update.snapshot.state);
        // Two of three passing targets are enough for the probe of de to lead to activation.
        update = policy.onProbe(last(update), evidence(2), 1);
        assertEquals(ConnectionPolicy.Kind.ACTIVATE_TUNNEL, last(update).kind);
        update = policy.onActivated(last(update), true, 2);
        assertEquals(ConnectionPolicy.Kind.VERIFY_TUNNEL, last(update).kind);
        update = policy.onTunnelVerified(last(update), evidence(2), 3);
        assertEquals(ConnectionPolicy.State.CONNECTED, update.snapshot.state);
        // de is the first candidate, so the first successful probe keeps it.
        assertEquals("de", update.snapshot.activeCandidateId);
    }

    @Test
    public void failedProbesMoveOnIgnoreLateRepliesAndBackOff() {
        ConnectionPolicy.Command first = last(connect(100_000));
        // Zero successes on de move the probe on to nl, the next candidate.
        ConnectionPolicy.Command second = last(policy.onProbe(first, evidence(0), 1));
        assertEquals("nl", second.candidate.id);
        // A reply to the first, superseded probe yields no commands even with all three targets
        // passing.
        assertTrue(policy.onProbe(first, evidence(3), 2).commands.isEmpty());
        // With both candidates failed, the policy backs off and closes the tunnel.
        ConnectionPolicy.Update update = policy.onProbe(second, evidence(0), 3);
        assertEquals(ConnectionPolicy.State.BACKOFF, update.snapshot.state);
        assertEquals(ConnectionPolicy.Kind.CLOSE_TUNNEL, last(update).kind);
    }

    @Test
    public void expiredAccessClosesTheTunnel() {
        connect(10_000);
        // A tick at exactly expiresAtMs (10,000) already counts as expired, so the boundary itself
        // is outside the access period.
        ConnectionPolicy.Update update = policy.tick(10_000);
        assertEquals(ConnectionPolicy.State.ACCESS_REQUIRED, update.snapshot.state);
        assertEquals(ConnectionPolicy.Reason.ACCESS_EXPIRED, update.snapshot.reason);
        assertEquals(ConnectionPolicy.Kind.CLOSE_TUNNEL, last(update).kind);
    }
}
