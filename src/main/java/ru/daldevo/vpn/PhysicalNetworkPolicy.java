package ru.daldevo.vpn;

final class PhysicalNetworkPolicy {
    private PhysicalNetworkPolicy() {
    }

    /**
     * Unvalidated networks get -1, below any validated one (minimum 0); validated metered Wi-Fi
     * scores 120.
     */
    static int score(boolean validated, boolean wifi, boolean ethernet, boolean metered, boolean temporary) {
        if (!validated) {
            return -1;
        }
        return (wifi ? 100 : 0) + (ethernet ? 40 : 0) + (metered ? 20 : 0) + (temporary ? 10 : 0);
    }
}
