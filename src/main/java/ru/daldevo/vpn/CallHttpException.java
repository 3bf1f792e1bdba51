/*
 * An IOException carrying the HTTP status of a failed call request, so CallTerminationPolicy can
 * classify it.
 */
package ru.daldevo.vpn;

import java.io.IOException;

public final class CallHttpException extends IOException {
    public final int status;

    public CallHttpException(int status, String message) {
        super(message);
        this.status = status;
    }
}
