package ru.daldevo.vpn;

import java.io.IOException;
import java.net.InetAddress;

final class PublicAddressGuard {
    /**
     * Rejects the whole set if any address is non-public, not just the first one returned.
     */
    static InetAddress select(InetAddress[] addresses) throws IOException {
        if (addresses == null || addresses.length == 0) throw new IOException("Нет публичного адреса подключения");
        for (InetAddress address : addresses) {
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
        // The byte checks add reserved IPv4 blocks the InetAddress predicates leave out.
        byte[] b = address.getAddress();
        int a = b[0] & 0xFF, c = b[1] & 0xFF;
        if (b.length == 4) {
            int d = b[2] & 0xFF;
            return a != 0 && a != 10 && a != 127 && a < 224
                    && !(a == 100 && c >= 64 && c <= 127)
                    && !(a == 169 && c == 254)
                    && !(a == 172 && c >= 16 && c <= 31)
                    && !(a == 192 && (c == 168 || (c == 0 && (d == 0 || d == 2))))
                    && !(a == 198 && (c == 18 || c == 19 || c == 51 && d == 100))
                    && !(a == 203 && c == 0 && d == 113);
        }
        if (b.length != 16) return false;
        int d = b[2] & 0xFF, e = b[3] & 0xFF;
        // IPv6 must lie in 2000::/3 global unicast; two reserved prefixes within it are excluded.
        return (a & 0xE0) == 0x20
                && !(a == 0x20 && c == 0x01 && d == 0x0d && e == 0xb8)
                && !(a == 0x20 && c == 0x02);
    }
}
