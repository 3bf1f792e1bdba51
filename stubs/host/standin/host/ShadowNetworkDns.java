// Stand-in for name lookups on one Android Network, which Robolectric lacks (Android's
// InetAddress.getAllByNameOnNet is missing on the JVM): the JVM's resolver answers, and so the
// hosts file the run gives it. Everything else stays Robolectric's ShadowNetwork.
package standin.host;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkDns extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
