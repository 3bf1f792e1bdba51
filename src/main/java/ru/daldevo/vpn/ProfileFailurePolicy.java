/*
 * Classifies exceptions for callers choosing between re-authentication, giving up and falling back
 * to a cached profile. Each test walks the cause chain at most 16 levels deep, and status and code
 * come from the first API exception found on that chain.
 */
package ru.daldevo.vpn;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;

final class ProfileFailurePolicy {
    private ProfileFailurePolicy() {}

    static boolean isAuthenticationExpired(Exception error) {
        // Needs both the 401 status and the AUTH_REQUIRED code; a 401 with any other code is not
        // treated as expired.
        NerloApiClient.MobileApiException apiError = apiFailure(error);
        return apiError != null
                && apiError.status == 401
                && "AUTH_REQUIRED".equals(apiError.code);
    }

    static boolean isExplicitDenial(Exception error) {
        NerloApiClient.MobileApiException apiError = apiFailure(error);
        // Only 4xx other than 429 can be a denial, so 403 qualifies but 429, 5xx and errors with
        // no API exception return false; a null code becomes empty and falls to default.
        if (apiError == null || apiError.status < 400 || apiError.status >= 500 || apiError.status == 429) return false;
        String code = apiError.code == null ? "" : apiError.code;
        switch (code) {
            case "SUBSCRIPTION_EXPIRED":
            case "EXPIRED":
            case "SUBSCRIPTION_REVOKED":
            case "ACCESS_REVOKED":
            case "REVOKED":
            case "SUBSCRIPTION_NOT_FOUND":
            case "DEVICE_MISMATCH":
            case "DEVICE_REQUIRED":
            case "NATIVE_SOURCE_NOT_AUTHORIZED":
            case "SOURCE_UNAUTHORIZED":
                return true;
            default:
                return false;
        }
    }

    static boolean allowsCachedProfile(Exception error) {
        // An interrupted current thread, or a cancellation anywhere in the first 16 causes, rules
        // out the cache; SocketTimeoutException extends InterruptedIOException but passes as an
        // ordinary timeout, and the message matches the one RequestLifetime and
        // SessionResponseGuard throw on cancel.
        if (error == null || Thread.currentThread().isInterrupted()) return false;
        Throwable cursor = error;
        for (int depth = 0; cursor != null && depth < 16; depth++, cursor = cursor.getCause()) {
            if (cursor instanceof InterruptedException
                    || cursor instanceof CancellationException
                    || (cursor instanceof InterruptedIOException && !(cursor instanceof SocketTimeoutException))
                    || "Запрос отменён".equals(cursor.getMessage())) {
                return false;
            }
        }
        // Everything else, such as network errors or 5xx, allows the cache unless the server
        // explicitly denied access.
        return !isExplicitDenial(error);
    }

    private static NerloApiClient.MobileApiException apiFailure(Exception error) {
        Throwable cursor = error;
        // The depth cap also stops a cyclic cause chain from looping forever.
        for (int depth = 0; cursor != null && depth < 16; depth++, cursor = cursor.getCause()) {
            if (cursor instanceof NerloApiClient.MobileApiException) {
                return (NerloApiClient.MobileApiException) cursor;
            }
        }
        return null;
    }
}
