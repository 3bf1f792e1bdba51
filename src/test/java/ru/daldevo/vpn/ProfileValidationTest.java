/*
 * Builds a minimal server profile in JSON with one vless candidate and checks what
 * NativeProfileBundle and NativeXrayRuntime.validateOutbound accept. outbound builds an outbound
 * whose TLS settings each test chooses. profile wraps it with an access lease that ends leaseMs
 * after the current time.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks a server profile must pass before the app uses it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileValidationTest {
    private static JSONObject outbound(JSONObject tls) throws Exception {
        return new JSONObject().put("protocol", "vless")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                        .put("address", "45.86.200.17").put("port", 443).put("users", new JSONArray()
                                .put(new JSONObject().put("id", "8f14e45f-ceea-367a-9a36-dedd4bea2543"))))))
                .put("streamSettings", new JSONObject().put("network", "tcp").put("security", "tls")
                        .put("tlsSettings", tls));
    }

    /**
     * serverTimeMs and expiresAtMs come from the same now, so the lease is exactly leaseMs long.
     */
    private static JSONObject profile(long leaseMs) throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("schemaVersion", 1).put("serverTimeMs", now).put("probeSetVersion", "gans-probe-v1")
                .put("access", new JSONObject().put("subscriptionId", "s1").put("revision", "r1")
                        .put("expiresAtMs", now + leaseMs))
                .put("candidates", new JSONArray().put(new JSONObject().put("id", "de-1").put("revision", "1")
                        .put("protocol", "vless").put("countryCode", "DE").put("profile", new JSONObject()
                                .put("format", "xray-outbound-v1")
                                .put("outbound", outbound(new JSONObject().put("serverName", "de.vpn.example"))))));
    }

    @Test
    public void shortLeaseWithCheckedTlsIsAccepted() throws Exception {
        // A lease of 240_000 ms is four minutes, and the candidate's country code DE is shown as
        // "Germany".
        assertEquals("Germany", new NativeProfileBundle(profile(240_000)).locations.get(0).label);
    }

    @Test
    public void leaseLongerThanFiveMinutesIsRefused() {
        // 300_001 ms is one millisecond over five minutes (300_000 ms), so the bundle throws
        // IOException.
        assertThrows(IOException.class, () -> new NativeProfileBundle(profile(300_001)));
    }

    @Test
    public void outboundWithoutCertificateCheckIsRefused() {
        // An outbound whose TLS settings hold only allowInsecure set to true is refused with
        // IOException.
        assertThrows(IOException.class, () -> NativeXrayRuntime.validateOutbound(
                outbound(new JSONObject().put("allowInsecure", true))));
    }
}
