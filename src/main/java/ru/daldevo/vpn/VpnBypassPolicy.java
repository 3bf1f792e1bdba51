/*
 * Classifies bypass and exclusion settings and decides when to show a conflict.
 */
package ru.daldevo.vpn;

final class VpnBypassPolicy {
    enum State { BLOCKED, CLEAR, UNKNOWN }

    private VpnBypassPolicy() { /* utility */ }

    static State classify(String exclusions, String bypass) {
        // A null bypass, any other value, or "1" with blank exclusions gives UNKNOWN.
        if ("0".equals(bypass)) return State.CLEAR;
        return "1".equals(bypass) && exclusions != null && !exclusions.trim().isEmpty()
                ? State.BLOCKED : State.UNKNOWN;
    }

    static boolean showConflict(State state, int detectedApps) {
        return state == State.BLOCKED && detectedApps > 0;
    }
}
