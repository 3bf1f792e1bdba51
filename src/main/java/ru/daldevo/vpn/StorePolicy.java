package ru.daldevo.vpn;

import java.net.URI;

final class StorePolicy {
    /** How long one poll window lasts after an order is opened, refreshed or resumed. */
    private static final long POLL_WINDOW_MS = 15 * 60_000L;
    /** Failures in a row that pause polling until the user checks by hand. */
    private static final int MAX_POLL_ERRORS = 3;

    private StorePolicy() {
    }

    /** Polls only a pending order on screen, within its window, before its link expires (0 = none). */
    static boolean shouldPoll(boolean visible, String status, long expiresAtMs, long pollStartedMs, long nowMs, int pollErrors) {
        return visible && pending(status) && pollErrors < MAX_POLL_ERRORS
                && nowMs - pollStartedMs < POLL_WINDOW_MS && (expiresAtMs <= 0 || nowMs < expiresAtMs);
    }

    static boolean approved(String status) {
        return "paid".equals(status);
    }

    static boolean pending(String status) {
        return "pending".equals(status);
    }

    static String statusText(String status) {
        if (pending(status)) return "Ожидает оплаты";
        if (approved(status)) return "Оплата подтверждена";
        if ("expired".equals(status)) return "Срок оплаты истёк";
        if ("cancelled".equals(status)) return "Оплата отменена";
        return "Статус оплаты уточняется";
    }

    static String subscriptionsHeading(int count) {
        return count == 1 ? "Ваша подписка" : count > 1 ? "Ваши подписки · " + count : "Ваши подписки";
    }

    /** The link itself when it is a plain https URL with a host and no user info, else "". */
    static String safePaymentUrl(String url) {
        if (url == null || !url.startsWith("https://")) return "";
        try {
            URI uri = new URI(url);
            return uri.getHost() == null || uri.getRawUserInfo() != null ? "" : url;
        } catch (Exception invalid) {
            return "";
        }
    }
}
