// Stand-in for Android's DnsResolver, which Robolectric lacks: a query is answered on its own
// thread from the JVM's resolver (and so from the hosts file the run gives it).
package standin.host;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor,
            CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        Thread thread = new Thread(() -> {
            List<InetAddress> answer;
            try {
                answer = Arrays.asList(InetAddress.getAllByName(domain));
            } catch (UnknownHostException unknown) {
                answer = Collections.emptyList();
            }
            List<InetAddress> result = answer;
            // rcode 3 is NXDOMAIN.
            if (signal == null || !signal.isCanceled()) {
                executor.execute(() -> callback.onAnswer(result, result.isEmpty() ? 3 : 0));
            }
        }, "dns-standin");
        thread.setDaemon(true);
        thread.start();
    }
}
