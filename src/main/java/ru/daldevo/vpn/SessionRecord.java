/*
 * A validated session value with its issue and expiry times, plus its binary form: a version int
 * of 1, two longs and a modified-UTF-8 string. Every record, decoded ones included, passes the
 * same value-pattern and lifetime checks in the constructor.
 */
package ru.daldevo.vpn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class SessionRecord {
    static final int MAX_BYTES = 1024;
    /**
     * 31 days in milliseconds, which is 2,678,400,000.
     */
    static final long MAX_LIFETIME_MILLIS = 31L * 24L * 60L * 60L * 1000L;
    final String value;
    final long issuedAtMillis;
    final long expiresAtMillis;

    SessionRecord(String value, long issuedAtMillis, long expiresAtMillis) throws IOException {
        // The issue time must be positive and the span must be 1 ms to 31 days; issue 1000 with
        // expiry 1000 is rejected.
        if (!validValue(value) || issuedAtMillis <= 0 || expiresAtMillis <= issuedAtMillis
                || expiresAtMillis - issuedAtMillis > MAX_LIFETIME_MILLIS) {
            throw new IOException("Недопустимые данные сохранённого входа");
        }
        this.value = value;
        this.issuedAtMillis = issuedAtMillis;
        this.expiresAtMillis = expiresAtMillis;
    }

    static boolean validValue(String candidate) {
        return candidate != null && candidate.matches("[A-Za-z0-9._~-]{16,512}");
    }

    boolean validAt(long nowMillis) {
        // Accepts a clock running up to one minute behind the issue time; the expiry instant
        // itself is already invalid.
        return nowMillis >= issuedAtMillis - 60_000L && nowMillis < expiresAtMillis;
    }

    byte[] encode() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(out)) {
            data.writeInt(1);
            data.writeLong(issuedAtMillis);
            data.writeLong(expiresAtMillis);
            data.writeUTF(value);
        }
        return out.toByteArray();
    }

    static SessionRecord decode(byte[] encoded) throws IOException {
        // 22 is the smallest possible encoding: 4 + 8 + 8 bytes plus a 2-byte string length, while
        // a valid value adds at least 16 more bytes.
        if (encoded == null || encoded.length < 22 || encoded.length > MAX_BYTES) throw invalid();
        try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(encoded))) {
            if (data.readInt() != 1) throw invalid();
            long issuedAt = data.readLong();
            long expiresAt = data.readLong();
            SessionRecord record = new SessionRecord(data.readUTF(), issuedAt, expiresAt);
            // Trailing bytes invalidate the record instead of being ignored.
            if (data.read() != -1) throw invalid();
            return record;
        }
    }

    private static IOException invalid() {
        return new IOException("Недопустимые данные сохранённого входа");
    }
}
