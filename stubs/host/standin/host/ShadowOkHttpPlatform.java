// Stand-in for one difference between Android's TLS sockets and the JVM's: when no ALPN protocol was
// agreed, Android answers null and the JVM "", which Android's okhttp (used by Network.openConnection)
// rejects. The JVM's "" is read as Android's null.
package standin.host;

import javax.net.ssl.SSLSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.okhttp.internal.Platform", isInAndroidSdk = false)
public class ShadowOkHttpPlatform {
    @Implementation
    protected String getSelectedProtocol(SSLSocket socket) {
        String protocol = socket.getApplicationProtocol();
        return protocol == null || protocol.isEmpty() ? null : protocol;
    }
}
