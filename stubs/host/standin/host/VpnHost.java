// Stand-in for the phone's side of the VPN, for the launcher and the tests: the physical network is
// this machine's own (cellular, validated, with internet and the JVM's resolver as its DNS server),
// and binding ProbeProcessService reaches a real instance in this process, where Android would
// bind it in the app's ":probe" process. As on Android, okhttp's verifier checks host names for
// connections opened on a Network (the JVM's default verifier refuses them all).
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import java.net.InetAddress;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ru.daldevo.vpn.ProbeProcessService;

public final class VpnHost {
    private VpnHost() {
    }

    public static void install(Application app) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        LinkProperties properties = new LinkProperties();
        properties.addDnsServer(InetAddress.getLoopbackAddress());
        shadowOf(manager).setLinkProperties(network, properties);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        Intent probe = new Intent(app, ProbeProcessService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(probe, probe.getComponent(),
                Robolectric.buildService(ProbeProcessService.class, probe).create().get().onBind(probe));
    }
}
