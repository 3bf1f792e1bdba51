package ru.daldevo.vpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Streams a News video with a size limit, checking the gate around every read. */
final class NewsVideoTransfer {
    interface Gate {
        void check() throws IOException;
    }

    /** Copies without holding the whole stream in memory; fails on empty or oversized input. */
    static int copy(InputStream input, OutputStream output, int maximumBytes, Gate gate)
            throws IOException {
        if (input == null || output == null || gate == null || maximumBytes < 1) {
            throw new IllegalArgumentException("Invalid video transfer");
        }
        byte[] buffer = new byte[8192];
        int copied = 0;
        while (true) {
            // The gate is checked before each read, after it returns and at end of stream, so
            // cancellation is noticed right after a blocking read.
            gate.check();
            int read = input.read(buffer);
            if (read < 0) {
                gate.check();
                break;
            }
            gate.check();
            // Comparing against the remaining room keeps copied + read from overflowing. With a
            // limit of 100 and 95 copied, an 8-byte read throws before anything is written.
            if (read > maximumBytes - copied) {
                throw new IOException("Видео слишком большое");
            }
            output.write(buffer, 0, read);
            copied += read;
        }
        if (copied == 0) {
            throw new IOException("Видео пустое");
        }
        return copied;
    }
}
