// Stand-in for the system side of VpnService.Builder, which Robolectric lacks: the address, route
// and DNS setters take their text on the JVM (Android's InetAddress.parseNumericAddress is missing
// there), per-app rules check the package with the package manager, and establish() gives a real
// file-backed descriptor and makes the VPN network appear with the TUN addresses, the VPN transport
// and this app as owner (printing the apps it leaves out); closing the descriptor removes it.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Objects;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static int nextNetId = 100;
    /** The configuration of the last established interface. */
    public static VpnConfig established;

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        established = ReflectionHelpers.getField(builder, "mConfig");
        System.out.println("[phone] VPN interface established; apps without VPN: "
                + Objects.requireNonNullElse(established.disallowedApplications, List.of()));
        List<LinkAddress> addresses = ReflectionHelpers.getField(builder, "mAddresses");
        ConnectivityManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(nextNetId++);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        capabilities.setOwnerUid(Process.myUid());
        LinkProperties properties = new LinkProperties();
        properties.setLinkAddresses(addresses);
        shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(manager).setLinkProperties(network, properties);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE,
                new Handler(Looper.getMainLooper()), closed -> shadowOf(manager).removeNetwork(network));
    }
}
