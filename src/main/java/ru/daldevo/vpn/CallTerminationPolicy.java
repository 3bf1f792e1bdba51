/*
 * Decides whether an error from call signalling or polling means the call is over. It searches the
 * cause chain, at most 8 levels deep, for a CallHttpException: 401, 403, 404 and 410 mean ended,
 * while 408, 429 and 5xx mean not ended. Other statuses and plain errors fall through to a check
 * for four fixed messages anywhere in the chain. A 400 that is not otherwise ended needs
 * confirmation by a poll.
 */
package ru.daldevo.vpn;

import java.net.HttpURLConnection;

final class CallTerminationPolicy {
    private CallTerminationPolicy() {}

    static boolean pollEnded(Throwable error) {
        return signalEnded(error);
    }

    static boolean signalEnded(Throwable error) {
        CallHttpException http = response(error);
        if (http != null) {
            if (http.status == HttpURLConnection.HTTP_UNAUTHORIZED
                    || http.status == HttpURLConnection.HTTP_FORBIDDEN
                    || http.status == HttpURLConnection.HTTP_NOT_FOUND
                    || http.status == HttpURLConnection.HTTP_GONE) {
                return true;
            }
            if (retryable(http.status)) return false;
        }

        // The depth limit and the self-cause check keep a cyclic cause chain from looping forever.
        for (int depth = 0; error != null && depth < 8; depth++) {
            String message = error.getMessage();
            if ("Call not available".equals(message)
                    || "No answer".equals(message)
                    || "Participant not connected".equals(message)
                    || "Недостаточно прав".equals(message)) {
                return true;
            }
            if (error.getCause() == error) break;
            error = error.getCause();
        }
        return false;
    }

    static boolean needsPollConfirmation(Throwable error) {
        CallHttpException http = response(error);
        return http != null
                && http.status == HttpURLConnection.HTTP_BAD_REQUEST
                && !signalEnded(error);
    }

    private static boolean retryable(int status) {
        return status == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                || status == 429
                || status >= 500;
    }

    private static CallHttpException response(Throwable error) {
        for (int depth = 0; error != null && depth < 8; depth++) {
            if (error instanceof CallHttpException) return (CallHttpException) error;
            error = error.getCause();
        }
        return null;
    }
}
