/*
 * Runs HttpsProbe against the StandInServer's probe hosts through a SOCKS5 proxy run by LibXray.
 * The proxy is set up once with a password-protected inbound on a free local port and a direct
 * freedom outbound. Correct credentials must give evidence that proves internet for the current
 * probe set. A wrong password gives no successful origins. A profile target on a .lan name is
 * refused when it is built.
 */
package ru.daldevo.vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.server.StandInServer;

/** The probe against the stand-in server's probe hosts through the stand-in core's SOCKS inbound. */
public class HttpsProbeTest {
    private static int port;

    @BeforeClass
    public static void socks() throws Exception {
        StandInServer.start();
        // Binding port 0 lets the system pick a free port, which is read and then released so the
        // Xray inbound can listen on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        JSONObject inbound = new JSONObject().put("protocol", "socks").put("listen", "127.0.0.1").put("port", port)
                .put("settings", new JSONObject().put("auth", "password").put("accounts",
                        new JSONArray().put(new JSONObject().put("user", "probe").put("pass", "secret"))));
        JSONObject config = new JSONObject().put("inbounds", new JSONArray().put(inbound))
                .put("outbounds", new JSONArray().put(new JSONObject().put("protocol", "freedom")));
        // LibXray.invoke takes a JSON request naming the method and its payload, with the Xray
        // config as a string. The test requires the returned JSON's success flag to be true before
        // any probe runs.
        assertTrue(new JSONObject(LibXray.invoke(new JSONObject().put("method", "runXray")
                .put("payload", new JSONObject().put("xrayJson", config.toString())).toString())).getBoolean("success"));
    }

    @Test
    public void probeThroughSocksProvesInternet() {
        ConnectionPolicy.Evidence evidence = new HttpsProbe(HttpsProbe.socks5(port, "probe", "secret"))
                .run(new HttpsProbe.Cancellation(), 6_000);
        assertTrue(evidence.provesInternet(HttpsProbe.PROBE_SET_VERSION));
    }

    @Test
    public void wrongProxyPasswordProvesNothing() {
        ConnectionPolicy.Evidence evidence = new HttpsProbe(HttpsProbe.socks5(port, "probe", "wrong"))
                .run(new HttpsProbe.Cancellation(), 6_000);
        assertEquals(0, evidence.successfulOrigins());
    }

    @Test
    public void profileTargetsOnReservedNamesAreRefused() {
        // A public host builds without throwing, so the refusal below is due to the host name
        // alone.
        new HttpsProbe.ProbeTarget("https://www.google.com/generate_204", 204, "");
        assertThrows(IllegalArgumentException.class,
                () -> new HttpsProbe.ProbeTarget("https://router.lan/generate_204", 204, ""));
    }
}
