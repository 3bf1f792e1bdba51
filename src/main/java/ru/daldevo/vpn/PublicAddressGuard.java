/*
 * Rejects a resolved address list if any entry is not public, and otherwise returns the first
 * entry; isPublic combines InetAddress's own category checks with explicit byte-range exclusions.
 */
package ru.daldevo.vpn;

import java.io.IOException;
import java.net.InetAddress;

final class PublicAddressGuard {
    static InetAddress select(InetAddress[] addresses) throws IOException {
        if (addresses == null || addresses.length == 0) throw new IOException("Нет публичного адреса подключения");
        for (InetAddress address : addresses) {
            // One non-public entry rejects the whole list instead of being skipped.
            if (!isPublic(address)) {
                throw new IOException("Локальные адреса подключения запрещены");
            }
        }
        return addresses[0];
    }

    static boolean isPublic(InetAddress address) {
        if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return false;
        }
        byte[] bytes = address.getAddress();
        int first = bytes[0] & 0xFF, second = bytes[1] & 0xFF;
        if (bytes.length == 4) {
            int third = bytes[2] & 0xFF;
            return first != 0 && first != 10 && first != 127 && first < 224
                    && !(first == 100 && second >= 64 && second <= 127)
                    && !(first == 169 && second == 254)
                    && !(first == 172 && second >= 16 && second <= 31)
                    && !(first == 192 && (second == 168 || (second == 0 && (third == 0 || third == 2))))
                    && !(first == 198 && (second == 18 || second == 19 || second == 51 && third == 100))
                    && !(first == 203 && second == 0 && third == 113);
        }
        // Any address that is neither 4 nor 16 bytes long is not public.
        if (bytes.length != 16) return false;
        int third = bytes[2] & 0xFF, fourth = bytes[3] & 0xFF;
        // Only first bytes 0x20–0x3F pass, for example 0x26 & 0xE0 = 0x20, and two listed prefixes
        // are excluded from that range.
        return (first & 0xE0) == 0x20
                && !(first == 0x20 && second == 0x01 && third == 0x0d && fourth == 0xb8)
                && !(first == 0x20 && second == 0x02);
    }
}
