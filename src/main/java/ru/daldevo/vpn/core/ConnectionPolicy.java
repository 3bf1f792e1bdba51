/*
 * Decides which tunnel candidate to connect through, as a single synchronized state machine driven
 * by caller events and a clock value passed into each call. Each public event method changes the
 * state and returns an Update holding a Snapshot for display and Commands for the caller to run:
 * probe, activate, verify, health-check or close. The caller reports a result through the matching
 * on* callback. That result counts only if it answers the one pending command and its generation,
 * network epoch and access revision still match, so any restart makes older results void. A search
 * walks a ranked, budgeted queue of candidates and keeps one-origin results as fallbacks. In
 * switch or upgrade it restores the previous tunnel when nothing better passes. tick must be
 * called regularly to expire deadlines and to start health checks, backoff retries and upgrades.
 */
package ru.daldevo.vpn.core;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ConnectionPolicy {
    /**
     * LIMITED means a usable tunnel that reached exactly one distinct origin. BACKOFF waits until
     * retryAt before searching again.
     */
    public enum State {IDLE, ACCESS_REQUIRED, WAITING_NETWORK, PROBING, APPLYING, VERIFYING_TUNNEL, CONNECTED, LIMITED, BACKOFF}
    public enum Reason {NONE, USER_STOPPED, ACCESS_EXPIRED, NO_ACCESS, NO_NETWORK, SEARCHING, VERIFYING, WORKING, NO_ALTERNATIVE, NO_WORKING_CANDIDATE, RESTORING, CONNECTION_LOST, SEARCH_LIMIT_REACHED, LIMITED_ACCESS, SELECTED_ROUTE_UNAVAILABLE}
    public enum Kind {PROBE_CANDIDATE, ACTIVATE_TUNNEL, VERIFY_TUNNEL, CHECK_ACTIVE_TUNNEL, CLOSE_TUNNEL}
    public enum AccessQuality {UNKNOWN, NONE, LIMITED, VERIFIED}
    public enum SelectionMode {AUTO, MANUAL}
    /**
     * CONNECT and RECOVER drop the current tunnel and search from scratch. SWITCH and UPGRADE keep
     * it running as `previous` so it can be restored.
     */
    private enum Mode {CONNECT, SWITCH, RECOVER, UPGRADE}

    /**
     * All durations are milliseconds on the caller's clock. The probe timeout also bounds health
     * checks.
     */
    private static final long PROBE_TIMEOUT = 8_000L;
    private static final long VERIFY_TIMEOUT = 8_000L;
    private static final long APPLY_TIMEOUT = 15_000L;
    /**
     * The scan budget caps the probing phase only; TOTAL_SEARCH_BUDGET also caps activations and
     * fallback use, except while restoring.
     */
    private static final long CONNECT_SCAN_BUDGET = 40_000L;
    private static final long SWITCH_SCAN_BUDGET = 24_000L;
    private static final long TOTAL_SEARCH_BUDGET = 90_000L;
    private static final int MAX_SCAN_ATTEMPTS = 8;
    private static final int MAX_ACTIVATIONS = 3;
    /**
     * A healthy tunnel is rechecked every 45 s. After one failed check the retry comes 5 s later.
     */
    private static final long HEALTH_INTERVAL = 45_000L;
    private static final long UPGRADE_INTERVAL = 30_000L;

    private final String probeSetVersion;
    private State state = State.IDLE;
    private Reason reason = Reason.NONE;
    private SelectionMode selectionMode = SelectionMode.AUTO;
    private String selectedLocationId = "";
    private boolean wanted;
    private boolean networkAvailable;
    /**
     * generation grows on every restart, disconnect and access loss, so it tags each search.
     * sequence is unique per command. retryDelay doubles after each backoff.
     */
    private long epoch, generation, sequence, retryAt, healthAt, retryDelay = 30_000L;
    private int healthFailures;
    private Access access;
    private Mode mode = Mode.CONNECT;
    /**
     * active is the tunnel in use, previous is the tunnel to fall back to during SWITCH or
     * UPGRADE, and checking is the candidate the pending command concerns.
     */
    private Candidate active, previous, checking;
    private Evidence activeEvidence, previousEvidence;
    /**
     * cursor indexes the next queue entry to probe. It is set to queue.size() to end scanning
     * early.
     */
    private List<Candidate> queue = Collections.emptyList();
    private int cursor, activations;
    /**
     * disturbed becomes true once this search has activated some candidate, so `previous` must
     * then be re-applied instead of just re-verified. restoring marks that `previous` is being
     * brought back.
     */
    private boolean disturbed, restoring;
    /**
     * Candidates that showed one successful origin, kept to try after the queue runs out.
     */
    private final List<Usable> fallbacks = new ArrayList<>();
    /**
     * The only command whose result is accepted. Set by issue and cleared on each result or
     * restart.
     */
    private Command pending;
    /**
     * Recent evidence per candidate id. It is used for ranking and for retry cooldowns.
     */
    private final Map<String, Score> scores = new HashMap<>();

    private long overallDeadline, switchDeadline;
    private int scanAttempts;
    private boolean switchLimited;
    private long upgradeAt;
    /**
     * Id of the first unscanned candidate when a budget stopped a search. The next search rotates
     * its queue to start there.
     */
    private String switchResumeId;
    /**
     * The last time passed to ranking or scoring. It lets rankedCandidateIds rank without a time
     * argument.
     */
    private long scoreClock;

    public ConnectionPolicy(String probeSetVersion) { this.probeSetVersion = required(probeSetVersion); }

    /**
     * MANUAL needs a non-blank location id, while AUTO stores an empty one. An unchanged selection
     * does nothing. Otherwise old scores are dropped, because they were earned under the other
     * selection, and the connection restarts.
     */
    public synchronized Update setSelection(SelectionMode requestedMode, String requestedLocationId, long now) {
        Objects.requireNonNull(requestedMode);
        String requestedLocation = requestedMode == SelectionMode.MANUAL ? required(requestedLocationId) : "";
        if (selectionMode == requestedMode && selectedLocationId.equals(requestedLocation)) return update(false);
        selectionMode = requestedMode; selectedLocationId = requestedLocation; scores.clear(); switchResumeId = null;
        return invalidateAndRestart(now);
    }

    public synchronized Snapshot snapshot() {
        // searchingBetter is true only while an upgrade search has a command outstanding.
        return new Snapshot(state, reason, generation, retryAt, active == null ? null : active.id, active == null ? null : activeEvidence, probeSetVersion, mode == Mode.UPGRADE && pending != null);
    }

    public synchronized Update setAccess(Access nextAccess, long now) {
        // When the current access is still valid and the new one keeps the revision and the same
        // candidates in the same order, only the object is swapped, for example to extend the
        // expiry. Any other change clears scores and restarts.
        if (hasAccess(now) && nextAccess != null && nextAccess.expiresAtMs > now && access.revision.equals(nextAccess.revision) && sameCandidates(access.candidates, nextAccess.candidates)) { access = nextAccess; return update(false); }
        access = nextAccess; scores.clear(); switchResumeId = null; return invalidateAndRestart(now);
    }

    public synchronized Update networkChanged(boolean available, long nextEpoch, long now) {
        // A repeated report with the same availability and epoch does not restart, but it still
        // surfaces a loss of access while connecting is wanted.
        if (networkAvailable == available && epoch == nextEpoch) return wanted && !hasAccess(now) ? accessRequired(now) : update(false);
        networkAvailable = available; epoch = nextEpoch; scores.clear(); switchResumeId = null;
        if (wanted && !hasAccess(now)) return accessRequired(now);
        // A new network resets the backoff so the first retry waits only 30 s again.
        retryDelay = 30_000L;
        return invalidateAndRestart(now);
    }

    public synchronized Update connect(long now) {
        if (wanted && !hasAccess(now)) return accessRequired(now);
        // Already connecting or connected: ignored. From IDLE, BACKOFF or WAITING_NETWORK a fresh
        // CONNECT search starts.
        if (wanted && (state == State.CONNECTED || state == State.LIMITED || state == State.PROBING || state == State.APPLYING || state == State.VERIFYING_TUNNEL)) return update(false);
        wanted = true; retryDelay = 30_000L; return start(Mode.CONNECT, now, true);
    }

    public synchronized Update disconnect() {
        // Bumping generation makes every in-flight result fail accept.
        wanted = false; generation++; pending = null; active = previous = checking = null; previousEvidence = activeEvidence = null; fallbacks.clear(); upgradeAt = 0L; queue = Collections.emptyList(); healthAt = retryAt = 0L; switchResumeId = null; switchLimited = false;
        state = State.IDLE; reason = Reason.USER_STOPPED; return update(true, closeCommand());
    }

    public synchronized Update changeServer(long now) {
        if (wanted && !hasAccess(now)) return accessRequired(now);
        // A switch is only offered from a working tunnel.
        if ((state != State.CONNECTED && state != State.LIMITED) || active == null || !wanted) return update(false);
        if (!hasAccess(now)) return accessRequired(now);
        // If the active tunnel's candidate was withdrawn or changed, a recovery replaces it
        // instead of a switch.
        if (!eligible(active, now)) return start(Mode.RECOVER, now, true);
        boolean hasAlternative = false;
        // AUTO wants another location; MANUAL, whose eligible candidates share the selected location, another candidate.
        for (Candidate candidate : access.candidates) if (eligible(candidate, now) && (selectionMode == SelectionMode.AUTO ? !sameLocation(candidate, active) : !candidate.id.equals(active.id))) { hasAlternative = true; break; }
        // With no alternative the state is left as it is and only the reason changes.
        if (!hasAlternative) { reason = Reason.NO_ALTERNATIVE; return update(false); }
        // stopCurrent is false, so the current tunnel keeps running while alternatives are probed.
        return start(Mode.SWITCH, now, false);
    }

    public synchronized Update onProbe(Command command, Evidence evidence, long now) {
        if (!accept(command, Kind.PROBE_CANDIDATE)) return update(false); if (!hasAccess(now)) return accessRequired(now);
        if (!eligible(checking, now)) return start(Mode.RECOVER, now, true);
        // A result arriving at or after its deadline is treated as having no evidence. The caller
        // is told to cancel the late work.
        boolean expired = now >= command.deadlineMs; if (expired) evidence = null;
        pending = null; record(checking, evidence, now);
        AccessQuality quality = quality(evidence);
        // An unknown or failed probe moves on to the next candidate.
        if (quality == AccessQuality.UNKNOWN || quality == AccessQuality.NONE) return withCancellation(advance(now), expired);
        int successes = evidence.successfulOrigins();
        // An upgrade needs strictly more origins than the tunnel it replaces, and a switch needs
        // at least as many. For example, with a previous tunnel at 1 origin, an upgrade candidate
        // at 1 is skipped and one at 2 is activated.
        if (mode == Mode.UPGRADE && successes <= successes(previousEvidence)) return advance(now);
        if (mode == Mode.SWITCH && successes < successes(previousEvidence)) return advance(now);
        // A one-origin candidate is deferred as a fallback. A verified one is activated at once.
        if (quality == AccessQuality.LIMITED) { fallbacks.add(new Usable(checking, evidence)); return advance(now); }
        return activate(checking, now);
    }

    public synchronized Update onActivated(Command command, boolean applied, long now) {
        if (!accept(command, Kind.ACTIVATE_TUNNEL)) return update(false); if (!hasAccess(now)) return accessRequired(now);
        if (!eligible(checking, now)) return start(Mode.RECOVER, now, true);
        boolean timedOut = now >= command.deadlineMs; if (timedOut) applied = false;
        pending = null;
        // A failed or late activation is scored like an unknown probe (score 0, 5 s cooldown) and
        // handled by failedActivation.
        if (!applied) { record(checking, null, now); return withCancellation(failedActivation(now), timedOut); }
        // Activation alone is not trusted: the tunnel must pass a verification probe.
        state = State.VERIFYING_TUNNEL; reason = Reason.VERIFYING; return issue(Kind.VERIFY_TUNNEL, checking, VERIFY_TIMEOUT, now);
    }

    public synchronized Update onTunnelVerified(Command command, Evidence evidence, long now) {
        if (!accept(command, Kind.VERIFY_TUNNEL)) return update(false); if (!hasAccess(now)) return accessRequired(now);
        if (!eligible(checking, now)) return start(Mode.RECOVER, now, true);
        boolean timedOut = now >= command.deadlineMs; if (timedOut) evidence = null;
        pending = null; record(checking, evidence, now);
        AccessQuality quality = quality(evidence);
        boolean accepted = quality == AccessQuality.LIMITED || quality == AccessQuality.VERIFIED;
        // The comparisons with the previous tunnel are skipped while restoring, so the old tunnel
        // is taken back at any usable quality.
        if (accepted && !restoring && mode == Mode.UPGRADE && successes(evidence) <= successes(previousEvidence)) accepted = false;
        if (accepted && !restoring && mode == Mode.SWITCH && successes(evidence) < successes(previousEvidence)) accepted = false;
        if (!accepted) return withCancellation(failedActivation(now), timedOut);
        // On acceptance the checked candidate becomes active and all switch bookkeeping is
        // cleared.
        active = checking; previous = checking = null; activeEvidence = evidence; previousEvidence = null; fallbacks.clear();
        state = quality == AccessQuality.LIMITED ? State.LIMITED : State.CONNECTED;
        // A restored tunnel reports why the switch produced no change: the budget ran out
        // (SEARCH_LIMIT_REACHED) or nothing better passed (NO_ALTERNATIVE).
        reason = state == State.LIMITED ? Reason.LIMITED_ACCESS : restoring ? (switchLimited ? Reason.SEARCH_LIMIT_REACHED : Reason.NO_ALTERNATIVE) : Reason.WORKING;
        // An upgrade search is scheduled only for a limited tunnel.
        restoring = false; healthFailures = 0; retryDelay = 30_000L; retryAt = 0L; healthAt = plus(now, HEALTH_INTERVAL); upgradeAt = state == State.LIMITED ? plus(now, UPGRADE_INTERVAL) : 0L; mode = Mode.CONNECT;
        return update(false);
    }

    public synchronized Update onHealth(Command command, Evidence evidence, long now) {
        if (!accept(command, Kind.CHECK_ACTIVE_TUNNEL)) return update(false); if (!hasAccess(now)) return accessRequired(now);
        if (!eligible(active, now)) return start(Mode.RECOVER, now, true);
        boolean timedOut = now >= command.deadlineMs; if (timedOut) evidence = null; pending = null;
        AccessQuality quality = quality(evidence);
        if (quality == AccessQuality.LIMITED || quality == AccessQuality.VERIFIED) {
            record(active, evidence, now);
            activeEvidence = evidence;
            state = quality == AccessQuality.LIMITED ? State.LIMITED : State.CONNECTED;
            reason = state == State.LIMITED ? Reason.LIMITED_ACCESS : Reason.WORKING;
            // An existing upgrade time is kept so repeated limited checks do not keep postponing
            // the upgrade.
            if (state == State.LIMITED && upgradeAt == 0L) upgradeAt = plus(now, UPGRADE_INTERVAL);
            if (state == State.CONNECTED) upgradeAt = 0L;
            healthFailures = 0; healthAt = plus(now, HEALTH_INTERVAL);
        } else {
            // One failed check only schedules a quick recheck. The second consecutive failure
            // starts a recovery.
            if (++healthFailures < 2) { healthAt = plus(now, 5_000L); return update(timedOut); }
            reason = Reason.CONNECTION_LOST; record(active, evidence, now); return start(Mode.RECOVER, now, true);
        }
        return update(timedOut);
    }

    public synchronized Update tick(long now) {
        // Nothing runs while not wanted or while waiting for new access.
        if (!wanted) return update(false); if (state == State.ACCESS_REQUIRED) return update(false);
        if (!hasAccess(now)) return accessRequired(now);
        if ((active != null && !eligible(active, now)) || (checking != null && !eligible(checking, now))) return start(Mode.RECOVER, now, true);
        // An overdue command is completed as if it had produced no result. Because pending is
        // passed in, accept admits it.
        if (pending != null && now >= pending.deadlineMs) switch (pending.kind) {
            case PROBE_CANDIDATE: return onProbe(pending, null, now);
            case ACTIVATE_TUNNEL: return onActivated(pending, false, now);
            case VERIFY_TUNNEL: return onTunnelVerified(pending, null, now);
            case CHECK_ACTIVE_TUNNEL: return onHealth(pending, null, now);
            default: break;
        }
        if (state == State.BACKOFF && now >= retryAt) return start(Mode.RECOVER, now, true);
        if ((state == State.CONNECTED || state == State.LIMITED) && pending == null && now >= healthAt) return issue(Kind.CHECK_ACTIVE_TUNNEL, active, PROBE_TIMEOUT, now);
        // Upgrading needs at least one eligible candidate besides the active one.
        if (state == State.LIMITED && pending == null && now >= upgradeAt && rankedCandidates(now).size() > 1) return start(Mode.UPGRADE, now, false);
        return update(false);
    }

    /**
     * The ranking uses the time of the last ranking or result, not the current time.
     */
    public synchronized List<String> rankedCandidateIds() { List<String> ids = new ArrayList<>(); for (Candidate candidate : rankedCandidates(scoreClock)) ids.add(candidate.id); return Collections.unmodifiableList(ids); }

    private Update invalidateAndRestart(long now) {
        // When connecting is wanted, any invalidation becomes a recovery search. Otherwise the
        // policy resets to IDLE and closes any tunnel.
        if (wanted) return start(Mode.RECOVER, now, true);
        generation++; pending = null; active = previous = null; previousEvidence = activeEvidence = null; fallbacks.clear(); upgradeAt = 0L; state = State.IDLE; reason = Reason.NONE; healthAt = retryAt = 0L; return update(true, closeCommand());
    }

    private Update start(Mode nextMode, long now, boolean stopCurrent) {
        // Only SWITCH and UPGRADE keep the current tunnel as previous, together with its evidence
        // for the success comparisons.
        generation++; pending = null; retryAt = 0L; mode = nextMode; previous = nextMode == Mode.SWITCH || nextMode == Mode.UPGRADE ? active : null; previousEvidence = previous == null ? null : activeEvidence;
        if (stopCurrent) { active = null; activeEvidence = null; } disturbed = restoring = false; cursor = 0; checking = null; activations = 0; scanAttempts = 0; fallbacks.clear(); overallDeadline = plus(now, TOTAL_SEARCH_BUDGET); switchLimited = false;
        // switchDeadline bounds probing: 24 s for SWITCH and UPGRADE, 40 s otherwise.
        // overallDeadline bounds the whole search at 90 s.
        switchDeadline = plus(now, nextMode == Mode.SWITCH || nextMode == Mode.UPGRADE ? SWITCH_SCAN_BUDGET : CONNECT_SCAN_BUDGET);
        // The budgets and reset state are set before these early returns, so the next search
        // starts clean.
        if (!hasAccess(now)) return accessRequired(now);
        if (!networkAvailable) { state = State.WAITING_NETWORK; reason = Reason.NO_NETWORK; return update(true, closeCommand()); }
        List<Candidate> ranked = rankedCandidates(now);
        queue = new ArrayList<>();
        if ((nextMode == Mode.SWITCH || nextMode == Mode.UPGRADE) && previous != null) {
            // The previous tunnel's position in the ranking is found. It stays 0 when the previous
            // candidate is no longer ranked.
            int previousIndex = 0; for (int i = 0; i < ranked.size(); i++) if (ranked.get(i).id.equals(previous.id)) previousIndex = i;
            // Candidates are taken after the previous one, wrapping round and excluding it. For
            // example, ranked [A,B,C,D] with previous B gives C, D, A. An AUTO switch also drops
            // candidates at the previous tunnel's location, and candidates still in cooldown are
            // left out.
            for (int offset = 1; offset < ranked.size(); offset++) { Candidate candidate = ranked.get((previousIndex + offset) % ranked.size()); if (nextMode != Mode.SWITCH || selectionMode != SelectionMode.AUTO || !sameLocation(candidate, previous)) if (ready(candidate, now)) queue.add(candidate); }
            // Resume the queue where the previous limited search stopped.
            if (switchResumeId != null) { int start = 0; for (int i = 0; i < queue.size(); i++) if (queue.get(i).id.equals(switchResumeId)) start = i; Collections.rotate(queue, -start); }
            switchResumeId = null;
        } else { for (Candidate candidate : ranked) if (ready(candidate, now)) queue.add(candidate); if (switchResumeId != null) { int start = 0; for (int i = 0; i < queue.size(); i++) if (queue.get(i).id.equals(switchResumeId)) start = i; Collections.rotate(queue, -start); } switchResumeId = null; }
        // The close command comes before the first probe so the old tunnel is torn down first.
        Update update = advance(now); List<Command> commands = new ArrayList<>(); if (stopCurrent) commands.add(closeCommand()); commands.addAll(update.commands);
        // cancelPrevious is true because the generation changed and older work is void.
        return new Update(snapshot(), commands, true);
    }

    private Update advance(long now) {
        // Losing the candidate to fall back to turns a switch or upgrade into a recovery.
        if ((mode == Mode.SWITCH || mode == Mode.UPGRADE) && previous != null && !eligible(previous, now)) return start(Mode.RECOVER, now, true);
        // Search budget exhausted: remember the next candidate and stop scanning.
        if (cursor < queue.size() && (now >= switchDeadline || now >= overallDeadline || scanAttempts >= MAX_SCAN_ATTEMPTS || activations >= MAX_ACTIVATIONS)) { switchLimited = true; switchResumeId = queue.get(cursor).id; cursor = queue.size(); }
        // Only a limited number of activations are allowed per search, which also stops scanning.
        if (cursor < queue.size() && activations < MAX_ACTIVATIONS) {
            checking = queue.get(cursor++); scanAttempts++;
            // A candidate withdrawn while queued is skipped by moving to the next one.
            if (!eligible(checking, now)) return advance(now);
            // During an upgrade the existing tunnel still serves traffic, so the visible state
            // stays CONNECTED or LIMITED instead of PROBING.
            state = mode == Mode.UPGRADE && active != null ? usableState(activeEvidence) : State.PROBING;
            reason = mode == Mode.UPGRADE ? Reason.LIMITED_ACCESS : Reason.SEARCHING;
            return issue(Kind.PROBE_CANDIDATE, checking, PROBE_TIMEOUT, now);
        }
        // Fallbacks are used only after the queue is done and while the overall budget remains.
        // They are sorted by successful origins, descending, and equal counts keep their order.
        if (!fallbacks.isEmpty() && activations < MAX_ACTIVATIONS && now < overallDeadline) {
            fallbacks.sort((left, right) -> Integer.compare(successes(right.evidence), successes(left.evidence)));
            Usable best = fallbacks.remove(0); if (!eligible(best.candidate, now)) return advance(now); return activate(best.candidate, now);
        }
        // An upgrade that never activated anything left the tunnel untouched. It returns to the
        // steady state and tries again in 30 s.
        if (mode == Mode.UPGRADE && previous != null && !disturbed) { pending = null; checking = null; previous = null; previousEvidence = null; fallbacks.clear(); state = usableState(activeEvidence); reason = state == State.LIMITED ? Reason.LIMITED_ACCESS : Reason.WORKING; upgradeAt = plus(now, UPGRADE_INTERVAL); mode = Mode.CONNECT; return update(false); }
        // A switch that never activated anything only re-verifies the still-running previous
        // tunnel.
        if ((mode == Mode.SWITCH || mode == Mode.UPGRADE) && previous != null && !disturbed) { restoring = true; checking = previous; state = State.VERIFYING_TUNNEL; reason = Reason.VERIFYING; return issue(Kind.VERIFY_TUNNEL, checking, VERIFY_TIMEOUT, now); }
        // After a disturbing activation the previous tunnel is re-applied once. A second pass
        // reaches backoff.
        if ((mode == Mode.SWITCH || mode == Mode.UPGRADE) && previous != null && !restoring) { restoring = true; checking = previous; state = State.APPLYING; reason = Reason.RESTORING; return issue(Kind.ACTIVATE_TUNNEL, checking, APPLY_TIMEOUT, now); }
        return backoff(now);
    }

    private Update failedActivation(long now) {
        // Whatever was applied is dropped. If `previous` was withdrawn in the meantime, a recovery
        // search starts instead.
        active = null; activeEvidence = null; if (previous != null && !eligible(previous, now)) return start(Mode.RECOVER, now, true);
        if (restoring) return backoff(now); Update continuation;
        // During a switch or upgrade, one failed activation abandons the search and re-applies the
        // previous tunnel. Otherwise the scan continues with the next candidate.
        if (previous != null) { restoring = true; checking = previous; state = State.APPLYING; reason = Reason.RESTORING; continuation = issue(Kind.ACTIVATE_TUNNEL, checking, APPLY_TIMEOUT, now); } else continuation = advance(now);
        // The close command always comes before the continuation.
        List<Command> commands = new ArrayList<>(); commands.add(closeCommand()); commands.addAll(continuation.commands); return new Update(snapshot(), commands, false);
    }

    private Update backoff(long now) {
        // The delay runs 30, 60, 120, 240 s, then stays at 300 s. It returns to 30 s on connect,
        // on a network change or on a verified tunnel.
        pending = null; active = previous = checking = null; previousEvidence = activeEvidence = null; fallbacks.clear(); upgradeAt = 0L; state = State.BACKOFF; reason = selectionMode == SelectionMode.MANUAL ? Reason.SELECTED_ROUTE_UNAVAILABLE : Reason.NO_WORKING_CANDIDATE; retryAt = plus(now, retryDelay); retryDelay = Math.min(300_000L, retryDelay * 2L);
        return update(false, closeCommand());
    }

    private Update accessRequired(long now) {
        // An expired grant gives ACCESS_EXPIRED. A valid grant with no candidate at the chosen
        // MANUAL location gives SELECTED_ROUTE_UNAVAILABLE, and every other case gives NO_ACCESS.
        generation++; pending = null; active = previous = checking = null; previousEvidence = activeEvidence = null; fallbacks.clear(); upgradeAt = 0L; state = State.ACCESS_REQUIRED; reason = access != null && now >= access.expiresAtMs ? Reason.ACCESS_EXPIRED : access != null && selectionMode == SelectionMode.MANUAL ? Reason.SELECTED_ROUTE_UNAVAILABLE : Reason.NO_ACCESS; healthAt = retryAt = 0L;
        return update(true, closeCommand());
    }

    /**
     * Access counts only if it is unexpired and at least one candidate is eligible, which in
     * MANUAL mode means one at the selected location.
     */
    private boolean hasAccess(long now) { if (access == null || access.expiresAtMs <= now) return false; for (Candidate candidate : access.candidates) if (eligible(candidate, now)) return true; return false; }
    /**
     * Candidate objects may come from an older grant. The candidate is re-looked-up by id in the
     * current grant, and its revision must match and its expiry must not have passed.
     */
    private boolean eligible(Candidate candidate, long now) { if (candidate == null || access == null || access.expiresAtMs <= now) return false; if (selectionMode == SelectionMode.MANUAL && !selectedLocationId.equals(candidate.locationId)) return false; Candidate fresh = access.byId.get(candidate.id); return fresh != null && fresh.revision.equals(candidate.revision) && fresh.expiresAtMs > now; }
    /**
     * A location is identified by subscription and location id together.
     */
    private static boolean sameLocation(Candidate first, Candidate second) { return first.subscriptionId.equals(second.subscriptionId) && first.locationId.equals(second.locationId); }
    private static boolean sameCandidates(List<Candidate> first, List<Candidate> second) {
        // The comparison depends on order, and expiries are not compared.
        if (first.size() != second.size()) return false; for (int i = 0; i < first.size(); i++) if (!first.get(i).id.equals(second.get(i).id) || !first.get(i).revision.equals(second.get(i).revision) || !first.get(i).locationId.equals(second.get(i).locationId) || !first.get(i).subscriptionId.equals(second.get(i).subscriptionId)) return false; return true;
    }
    /**
     * The pending check compares identity, so only the latest command counts. The stamps also
     * reject results from a stale generation, network epoch or access revision.
     */
    private boolean accept(Command command, Kind kind) { return wanted && networkAvailable && command != null && command == pending && command.kind == kind && command.generation == generation && command.networkEpoch == epoch && access != null && command.accessRevision.equals(access.revision); }

    private String scoreKey(Candidate candidate) {
        return candidate.id;
    }
    private void record(Candidate candidate, Evidence evidence, long now) {
        if (candidate == null) return; scoreClock = now; AccessQuality quality = quality(evidence); int successes = successes(evidence);
        // Each successful origin scores one point, with no cooldown. A definite NONE scores -1 and
        // blocks retry for 20 s, and no result scores 0 with a 5 s cooldown.
        scores.put(scoreKey(candidate), new Score(successes > 0 ? successes : quality == AccessQuality.NONE ? -1 : 0, now, successes > 0 ? 0L : quality == AccessQuality.NONE ? 20_000L : 5_000L));
    }
    /**
     * An expired score falls back to 0, so a failed candidate ranks with untested ones again after
     * 60 s.
     */
    private int score(Candidate candidate, long now) { Score score = scores.get(scoreKey(candidate)); return score != null && now < score.expiresAt ? score.successes : 0; }
    private boolean ready(Candidate candidate, long now) { Score score = scores.get(scoreKey(candidate)); return score == null || now >= score.retryAfter; }
    private List<Candidate> rankedCandidates(long now) {
        scoreClock = now;
        // Only eligible candidates are ranked.
        if (access == null) return Collections.emptyList(); List<Candidate> ranked = new ArrayList<>(); for (Candidate candidate : access.candidates) if (eligible(candidate, now)) ranked.add(candidate);
        // List.sort is stable, so equal scores keep the order of the access list.
        ranked.sort((left, right) -> Integer.compare(score(right, now), score(left, now))); return ranked;
    }

    private Update issue(Kind kind, Candidate candidate, long timeoutMs, long now) {
        // Probes are also capped by the scan deadline, and all search commands by the overall
        // deadline unless restoring. For example, with a search started at 0, a probe at 36 000
        // gets min(44 000, 40 000, 90 000) = 40 000.
        long deadline = plus(now, timeoutMs); if (kind == Kind.PROBE_CANDIDATE) deadline = Math.min(deadline, switchDeadline); if ((kind == Kind.PROBE_CANDIDATE || kind == Kind.ACTIVATE_TUNNEL || kind == Kind.VERIFY_TUNNEL) && !restoring) deadline = Math.min(deadline, overallDeadline);
        pending = command(kind, candidate, deadline); return update(false, pending);
    }
    /**
     * Each activation uses the budget and marks the previous tunnel as replaced.
     */
    private Update activate(Candidate candidate, long now) { checking = candidate; activations++; disturbed = true; state = State.APPLYING; reason = Reason.VERIFYING; return issue(Kind.ACTIVATE_TUNNEL, candidate, APPLY_TIMEOUT, now); }
    private AccessQuality quality(Evidence evidence) { return evidence == null ? AccessQuality.UNKNOWN : evidence.quality(probeSetVersion); }
    private int successes(Evidence evidence) { AccessQuality quality = quality(evidence); return quality == AccessQuality.UNKNOWN || quality == AccessQuality.NONE ? 0 : evidence.successfulOrigins(); }
    /**
     * Anything short of VERIFIED, including missing evidence, counts as limited.
     */
    private State usableState(Evidence evidence) { return quality(evidence) == AccessQuality.VERIFIED ? State.CONNECTED : State.LIMITED; }
    /**
     * Each command is stamped with the current generation, epoch and revision, which accept later
     * compares.
     */
    private Command command(Kind kind, Candidate candidate, long deadline) { return new Command(kind, generation, ++sequence, epoch, deadline, access == null ? "none" : access.revision, probeSetVersion, candidate); }
    /**
     * A close is never made pending, so its zero deadline is never watched.
     */
    private Command closeCommand() { return command(Kind.CLOSE_TUNNEL, null, 0L); }
    private Update update(boolean cancelPrevious, Command... commands) { return new Update(snapshot(), Arrays.asList(commands), cancelPrevious); }
    private Update withCancellation(Update update, boolean cancelPrevious) { return new Update(update.snapshot, update.commands, cancelPrevious || update.cancelPrevious); }
    /**
     * Identifiers must be non-null, non-blank and at most 256 characters.
     */
    private static String required(String value) { if (value == null || value.trim().isEmpty() || value.length() > 256) throw new IllegalArgumentException("invalid_identifier"); return value; }
    /**
     * A saturating add: plus(Long.MAX_VALUE - 10, 30 000) returns Long.MAX_VALUE instead of
     * wrapping negative.
     */
    private static long plus(long base, long delay) { return base <= Long.MAX_VALUE - delay ? base + delay : Long.MAX_VALUE; }

    public static final class Candidate {
        public final String id, revision, subscriptionId, locationId; public final long expiresAtMs;
        /**
         * With this form each candidate is its own location under a fixed subscription and never
         * expires.
         */
        public Candidate(String id, String revision) { this(id, revision, "legacy", id, Long.MAX_VALUE); }
        public Candidate(String id, String revision, String subscriptionId, String locationId, long expiresAtMs) { this.id = required(id); this.revision = required(revision); this.subscriptionId = required(subscriptionId); this.locationId = required(locationId); this.expiresAtMs = expiresAtMs; }
    }
    public static final class Access {
        public final String revision; public final long expiresAtMs; public final List<Candidate> candidates; private final Map<String, Candidate> byId;
        /**
         * A null entry and a repeated id both raise the same exception. The list is copied and
         * indexed by id for eligible.
         */
        public Access(String revision, long expiresAtMs, List<Candidate> candidates) { this.revision = required(revision); this.expiresAtMs = expiresAtMs; Set<String> seen = new HashSet<>(); List<Candidate> copy = new ArrayList<>(); for (Candidate candidate : Objects.requireNonNull(candidates)) { if (candidate == null || !seen.add(candidate.id)) throw new IllegalArgumentException("duplicate_candidate"); copy.add(candidate); } this.candidates = Collections.unmodifiableList(copy); Map<String, Candidate> indexed = new HashMap<>(); for (Candidate candidate : copy) indexed.put(candidate.id, candidate); this.byId = Collections.unmodifiableMap(indexed); }
    }
    public static final class TargetResult {
        public final String origin; public final int status, expectedStatus; public final boolean tlsVerified, expectedBody, freshResponse, redirected, completed;
        public TargetResult(String origin, int status, int expectedStatus, boolean tlsVerified, boolean expectedBody, boolean freshResponse, boolean redirected) { this(origin, status, expectedStatus, tlsVerified, expectedBody, freshResponse, redirected, true); }
        public TargetResult(String origin, int status, int expectedStatus, boolean tlsVerified, boolean expectedBody, boolean freshResponse, boolean redirected, boolean completed) { this.origin = origin; this.status = status; this.expectedStatus = expectedStatus; this.tlsVerified = tlsVerified; this.expectedBody = expectedBody; this.freshResponse = freshResponse; this.redirected = redirected; this.completed = completed; }
        private String successfulHost() {
            try {
                URI uri = URI.create(origin);
                // Only a complete, fresh, non-redirected HTTPS response with verified TLS, no user
                // info, the expected body and the expected 2xx status counts.
                if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || !completed || !tlsVerified || !expectedBody || !freshResponse || redirected || status != expectedStatus || status < 200 || status >= 300) return null;
                String host = uri.getHost().toLowerCase(Locale.ROOT);
                String[] labels = host.split("\\.");
                // Single labels, trailing dots and all-digit hosts such as IPv4 addresses are
                // rejected.
                if (labels.length < 2 || host.endsWith(".") || host.indexOf(':') >= 0 || host.matches("[0-9.]+")) return null;
                String base = labels[labels.length - 2] + "." + labels[labels.length - 1];
                // All Yandex domains count as a single origin.
                return base.equals("ya.ru") || base.equals("yandex.ru") || base.equals("yandex.com") || base.equals("yandex.net") ? "yandex" : base;
            } catch (RuntimeException ignored) { return null; }
        }
    }
    public static final class Evidence {
        public final boolean complete, cancelled; private final int totalTargets; public final String probeSetVersion; private final List<TargetResult> targets;
        public Evidence(boolean complete, String probeSetVersion, List<TargetResult> targets) { this(complete, probeSetVersion, targets, targets.size(), false); }
        public Evidence(boolean complete, String probeSetVersion, List<TargetResult> targets, int totalTargets) { this(complete, probeSetVersion, targets, totalTargets, false); }
        /**
         * totalTargets must lie between the number of supplied results and 8. A cancelled evidence
         * is never complete.
         */
        public Evidence(boolean complete, String probeSetVersion, List<TargetResult> targets, int totalTargets, boolean cancelled) { if (totalTargets < targets.size() || totalTargets < 0 || totalTargets > 8) throw new IllegalArgumentException("invalid_target_count"); this.complete = complete && !cancelled; this.cancelled = cancelled; this.totalTargets = totalTargets; this.probeSetVersion = required(probeSetVersion); this.targets = Collections.unmodifiableList(new ArrayList<>(targets)); }
        /**
         * Distinct origins are counted, so two targets on the same site count once.
         */
        public int successfulOrigins() { Set<String> origins = new HashSet<>(); for (TargetResult target : targets) { String origin = target == null ? null : target.successfulHost(); if (origin != null) origins.add(origin); } return origins.size(); }
        public int checkedTargets() { int checked = 0; for (TargetResult target : targets) if (target != null && target.completed) checked++; return checked; }
        public int targetCount() { return totalTargets; }
        /**
         * Two or more origins give VERIFIED and one gives LIMITED. Zero gives NONE only when
         * complete with every target checked: with 3 targets and 3 checked it is NONE, with 2
         * checked it is UNKNOWN.
         */
        public AccessQuality quality(String expectedProbeSet) { if (cancelled || !probeSetVersion.equals(expectedProbeSet)) return AccessQuality.UNKNOWN; int successful = successfulOrigins(); return successful >= 2 ? AccessQuality.VERIFIED : successful == 1 ? AccessQuality.LIMITED : complete && checkedTargets() == totalTargets ? AccessQuality.NONE : AccessQuality.UNKNOWN; }
        public boolean provesInternet(String expectedProbeSet) { return quality(expectedProbeSet) == AccessQuality.VERIFIED; }
    }
    /**
     * The quality figures are computed once, when the snapshot is built.
     */
    public static final class Snapshot { public final State state; public final Reason reason; public final long generation, retryAtMs; public final String activeCandidateId; public final AccessQuality accessQuality; public final int successfulTargets, checkedTargets, targetCount; public final boolean searchingBetter; private Snapshot(State state, Reason reason, long generation, long retryAtMs, String activeCandidateId, Evidence evidence, String probeSetVersion, boolean searchingBetter) { this.state = state; this.reason = reason; this.generation = generation; this.retryAtMs = retryAtMs; this.activeCandidateId = activeCandidateId; accessQuality = evidence == null ? AccessQuality.UNKNOWN : evidence.quality(probeSetVersion); successfulTargets = evidence == null ? 0 : evidence.successfulOrigins(); checkedTargets = evidence == null ? 0 : evidence.checkedTargets(); targetCount = evidence == null ? 0 : evidence.targetCount(); this.searchingBetter = searchingBetter; } }
    public static final class Command { public final Kind kind; public final long generation, sequence, networkEpoch, deadlineMs; public final String accessRevision, probeSetVersion; public final Candidate candidate; private Command(Kind kind, long generation, long sequence, long epoch, long deadline, String access, String probeSet, Candidate candidate) { this.kind = kind; this.generation = generation; this.sequence = sequence; networkEpoch = epoch; deadlineMs = deadline; accessRevision = access; probeSetVersion = probeSet; this.candidate = candidate; } }
    /**
     * cancelPrevious tells the caller to drop the results of earlier commands.
     */
    public static final class Update { public final Snapshot snapshot; public final List<Command> commands; public final boolean cancelPrevious; private Update(Snapshot snapshot, List<Command> commands, boolean cancelPrevious) { this.snapshot = snapshot; this.commands = Collections.unmodifiableList(new ArrayList<>(commands)); this.cancelPrevious = cancelPrevious; } }
    private static final class Usable { final Candidate candidate; final Evidence evidence; Usable(Candidate candidate, Evidence evidence) { this.candidate = candidate; this.evidence = evidence; } }
    /**
     * Evidence with two or more successes stays valid for 5 minutes, any other score for 60 s.
     */
    private static final class Score { final int successes; final long expiresAt, retryAfter; Score(int successes, long now, long cooldown) { this.successes = successes; expiresAt = plus(now, successes >= 2 ? 300_000L : 60_000L); retryAfter = plus(now, cooldown); } }
}
