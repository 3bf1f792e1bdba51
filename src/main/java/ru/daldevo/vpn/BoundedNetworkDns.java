/*
 * Resolves a host name to addresses on one given Network, with a time limit and a cancellation
 * check. IP literals are answered directly without a lookup. Otherwise, on Android 10 and later an
 * asynchronous DnsResolver query is run under DnsDeadline.await; on earlier versions the blocking
 * Network.getAllByName call runs under DnsDeadline.blocking. An empty answer, or a cancel request
 * seen after the lookup, ends in an IOException.
 */
package ru.daldevo.vpn;

import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * Resolves a host on a specific network within a wall-clock bound, since
 * Network.getAllByName() has no public timeout.
 */
final class BoundedNetworkDns {
    private BoundedNetworkDns() {
    }

    static InetAddress[] resolve(
            Network network,
            String host,
            long timeoutMillis,
            BooleanSupplier cancelRequested) throws IOException {
        // Missing input, or a cancel request made before starting, fails before any lookup is
        // tried.
        if (network == null
                || host == null
                || host.isEmpty()
                || cancelRequested.getAsBoolean()) {
            throw new IOException("DNS network unavailable");
        }
        InetAddress literal = literal(host);
        if (literal != null) return new InetAddress[]{literal};
        InetAddress[] result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Api29.resolve(network, host, timeoutMillis, cancelRequested)
                : DnsDeadline.blocking(
                () -> network.getAllByName(host),
                timeoutMillis,
                cancelRequested);
        // Cancellation is checked again here, so addresses that arrive after a cancel request are
        // discarded.
        if (result.length == 0 || cancelRequested.getAsBoolean()) {
            throw new IOException("Network DNS returned no addresses");
        }
        return result;
    }

    private static InetAddress literal(String host) throws IOException {
        if (host.indexOf(':') >= 0 && host.matches("[0-9a-fA-F:.]+")) {
            return InetAddress.getByName(host);
        }
        if (!host.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) return null;
        // Only canonical decimal IPv4 literals bypass DNS; InetAddress.getByName
        // would also accept octal/hex spellings.
        String[] octets = host.split("\\.");
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // The length limit also keeps parseInt from overflowing on a long group such as
            // "99999999999".
            if (octets[i].length() > 3) throw new IOException("Invalid numeric address");
            int value = Integer.parseInt(octets[i]);
            if (value > 255) throw new IOException("Invalid numeric address");
            bytes[i] = (byte) value;
        }
        return InetAddress.getByAddress(bytes);
    }

    /**
     * DnsResolver is only used inside this nested class, which runs only when SDK_INT is at least
     * Q.
     */
    private static final class Api29 {
        static InetAddress[] resolve(
                Network network,
                String host,
                long timeoutMillis,
                BooleanSupplier cancelRequested) throws IOException {
            // The lambda starts the query, reports through the result sink, and returns
            // signal::cancel as the cancel action given to DnsDeadline.await.
            return DnsDeadline.await(
                    result -> {
                        CancellationSignal signal = new CancellationSignal();
                        try {
                            // Runnable::run invokes the callback directly on the resolver's
                            // callback thread.
                            DnsResolver.getInstance().query(
                                    network,
                                    host,
                                    DnsResolver.FLAG_EMPTY,
                                    Runnable::run,
                                    signal,
                                    new DnsResolver.Callback<List<InetAddress>>() {
                                        @Override
                                        public void onAnswer(List<InetAddress> answer, int rcode) {
                                            // Success needs rcode 0 and at least one address; any
                                            // other answer becomes a failure.
                                            if (rcode == 0
                                                    && answer != null
                                                    && !answer.isEmpty()) {
                                                result.success(answer.toArray(new InetAddress[0]));
                                            } else {
                                                result.failure(new IOException(
                                                        "Network DNS returned no addresses"));
                                            }
                                        }

                                        @Override
                                        public void onError(DnsResolver.DnsException error) {
                                            result.failure(new IOException(
                                                    "Network DNS failed", error));
                                        }
                                    });
                        } catch (RuntimeException failure) {
                            // If the query throws at once, the signal is cancelled before the
                            // exception is rethrown.
                            signal.cancel();
                            throw failure;
                        }
                        Objects.requireNonNull(signal);
                        return signal::cancel;
                    },
                    timeoutMillis,
                    cancelRequested);
        }
    }
}
