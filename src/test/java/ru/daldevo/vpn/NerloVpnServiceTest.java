package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import standin.host.ShadowVpnServiceBuilder;
import standin.host.VpnHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NerloVpnServiceTest {
    private NerloApplication app;
    private ServiceController<NerloVpnService> service;
    private JSONObject device;
    private Network network;

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void phone() throws Exception {
        app = (NerloApplication) RuntimeEnvironment.getApplication();
        VpnHost.install(app);
        ShadowVpnService.setPrepareResult(null);
        network = app.getSystemService(ConnectivityManager.class).getActiveNetwork();
        device = DeviceIdentity.payload(app, network);
    }

    private void signIn(String key) throws Exception {
        app.api.auth(new JSONObject().put("action", "activate_subscription").put("key", key).put("device", device));
        app.localIdentity = new EncryptedAccountIdentityVault.Identity(
                app.api.getAccount(device).getJSONObject("user").getString("id"), "Борис");
    }

    private void connect() throws Exception {
        signIn("TWC-B0B0B0B0B0B0B0B0B0B0B0B1");
        app.engine.startAuto(List.of(new NativeProfileBundle(app.api.getProfile("s-boris", device, null))));
        service = Robolectric.buildService(NerloVpnService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectsAndDisconnectsByNotificationAction() throws Exception {
        connect();
        await(() -> app.engine.title().equals("VPN подключён"));
        assertEquals("Germany", app.engine.activeLocationLabel());
        service.withIntent(new Intent(app, NerloVpnService.class).setAction(NerloVpnService.STOP)).startCommand(0, 2);
        assertEquals("VPN не подключён", app.engine.title());
    }
}
