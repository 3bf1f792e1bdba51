/*
 * Pure rules for whether the VPN may start on its own. mayStart first requires the enabled,
 * profile and network flags, a valid selection id and a non-null trigger. Below SDK 31 that is
 * enough; from 31 on, background starts must be allowed unless the trigger is app open, boot or
 * package replaced.
 */
package ru.daldevo.vpn;

final class AutoConnectPolicy {
    private AutoConnectPolicy() {
    }

    static boolean validSelection(String id) {
        // One to 128 letters, digits, underscores or hyphens: "home-1" passes, while "" and "a b"
        // fail.
        return id != null && id.matches("[a-zA-Z0-9_-]{1,128}");
    }

    static boolean mayStart(
            boolean enabled,
            boolean profileReady,
            boolean networkReady,
            String selectedId,
            int sdkInt,
            boolean backgroundStartAllowed,
            Trigger trigger
    ) {
        if (!enabled || !profileReady || !networkReady || !validSelection(selectedId)
                || trigger == null) {
            return false;
        }
        // On SDK 31 and later, NETWORK_AVAILABLE and NETWORK_JOB succeed only when
        // backgroundStartAllowed is true.
        return sdkInt < 31
                || backgroundStartAllowed
                || trigger == Trigger.APP_OPEN
                || trigger == Trigger.BOOT_COMPLETED
                || trigger == Trigger.PACKAGE_REPLACED;
    }

    enum Trigger {
        APP_OPEN,
        BOOT_COMPLETED,
        PACKAGE_REPLACED,
        NETWORK_AVAILABLE,
        NETWORK_JOB
    }
}
