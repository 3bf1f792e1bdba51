/*
 * Allow-lists exact request paths plus a commerce path carrying one orderId of 1–128 letters,
 * digits, underscores or hyphens; null permits nothing.
 */
package ru.daldevo.vpn;

final class RecoveryRoutePolicy {
    static boolean permits(String path) {
        return "/api/auth".equals(path)
                || "/api/challenge".equals(path)
                || "/api/mobile/v1/account".equals(path)
                || "/api/mobile/v1/profile".equals(path)
                || "/api/mobile/v1/transfer".equals(path)
                || "/api/mobile/v1/commerce".equals(path)
                || (path != null && path.matches("/api/mobile/v1/commerce\\?orderId=[A-Za-z0-9_-]{1,128}"));
    }
}
