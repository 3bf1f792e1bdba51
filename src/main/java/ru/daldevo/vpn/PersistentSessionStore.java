/*
 * Storage contract for a single SessionRecord; each operation may throw IOException.
 */
package ru.daldevo.vpn;

import java.io.IOException;

interface PersistentSessionStore {
    SessionRecord load() throws IOException;
    void save(SessionRecord record) throws IOException;
    void clear() throws IOException;
}
