package ru.daldevo.vpn;

final class PhysicalNetworkPolicy {
    private PhysicalNetworkPolicy() {
    }

    /**
     * Non-physical networks get -1, below any physical one (minimum 0); a validated, preferred
     * network scores 120.
     */
    static int score(boolean physical, boolean validated, boolean active, boolean preferred, boolean wifi) {
        if (!physical) {
            return -1;
        }
        return (validated ? 100 : 0) + (active ? 40 : 0) + (preferred ? 20 : 0) + (wifi ? 10 : 0);
    }
}
