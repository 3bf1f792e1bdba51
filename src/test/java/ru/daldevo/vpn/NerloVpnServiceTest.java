/*
 * Runs the VPN connection flow under Robolectric against StandInServer. Each test signs in through
 * the application's NerloApiClient, hands profiles to app.engine, and then plays Android by
 * building NerloVpnService from the intent the app recorded. Before each test, VpnHost.install
 * runs and ShadowVpnService.setPrepareResult(null) marks VPN consent as granted. Engine state is
 * read through its title and active location label, which await polls while idling the main
 * looper. Two more tests check an expired subscription's message and that a boot broadcast
 * restores a connection after auto-connect was enabled.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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

/** The VPN jobs through AndroidNetworkEngine and NerloVpnService against the stand-in server and core. */
@RunWith(RobolectricTestRunner.class)
public class NerloVpnServiceTest {
    private NerloApplication app;
    private JSONObject device;

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void phone() throws Exception {
        app = (NerloApplication) RuntimeEnvironment.getApplication();
        VpnHost.install(app);
        // The user has granted the VPN consent.
        ShadowVpnService.setPrepareResult(null);
        // One device payload, built from the active network, is sent with every request in signIn
        // and with getProfile.
        device = DeviceIdentity.payload(app, app.getSystemService(ConnectivityManager.class).getActiveNetwork());
    }

    /** Signs in as a seeded user and moves the subscription to this phone. */
    private void signIn(String key, String subscription) throws Exception {
        // The identity is set directly from the account the server returns. An empty subscription
        // id skips the transfer, as the expired-subscription test needs.
        app.api.auth(new JSONObject().put("action", "activate_subscription").put("key", key).put("device", device));
        app.localIdentity = new EncryptedAccountIdentityVault.Identity(
                app.api.getAccount(device).getJSONObject("user").getString("id"), "Тест");
        if (!subscription.isEmpty()) app.api.transferSubscription(subscription, device, null);
    }

    /** The next intent the app sent to NerloVpnService (binding the probe service is recorded too). */
    private Intent vpnIntent() {
        Intent intent;
        // Skips recorded service starts for other classes; a matching intent must have been
        // recorded.
        do intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(NerloVpnService.class.getName()));
        return intent;
    }

    /** Plays Android: starts the VPN service with the app's intent. */
    private ServiceController<NerloVpnService> startService() {
        return Robolectric.buildService(NerloVpnService.class, vpnIntent()).create().startCommand(0, 1);
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Up to 600 rounds of 50 ms each, about 30 seconds. The failure message carries the
        // engine's title and unavailable reason.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(app.engine.title() + " " + app.engine.unavailableReason(), condition.getAsBoolean());
    }

    /**
     * Waits until the VPN is connected to a location other than {@code other} and gives its label.
     * Which location comes first depends on timing: a first probe that is slow on a cold machine
     * moves the search on to the next location.
     */
    private String awaitConnectedOtherThan(String other) throws Exception {
        // Requiring a non-empty label excludes the moment before a location is chosen; passing ""
        // therefore accepts any location.
        await(() -> app.engine.title().equals("VPN подключён")
                && !app.engine.activeLocationLabel().isEmpty() && !app.engine.activeLocationLabel().equals(other));
        return app.engine.activeLocationLabel();
    }

    @Test
    public void connectsWithBypassSwitchesServerAndDisconnectsFromNotification() throws Exception {
        // The browser is registered as a launchable app before it is excluded, and setExcluded
        // must report success.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, launcher);
        assertTrue(VpnBypassSettings.setExcluded(app, "org.example.browser", true));
        signIn("TWC-B0B0B0B0B0B0B0B0B0B0B0B1", "s-boris");

        app.engine.startAuto(List.of(new NativeProfileBundle(app.api.getProfile("s-boris", device, null))));
        ServiceController<NerloVpnService> service = startService();
        // The excluded package must appear among the disallowed applications of the VPN the
        // service established.
        assertTrue(ShadowVpnServiceBuilder.established.disallowedApplications.contains("org.example.browser"));
        String first = awaitConnectedOtherThan("");

        // changeServer produces a new intent for the service, delivered with start id 2; the test
        // then needs a location different from the first.
        app.engine.changeServer();
        service.withIntent(vpnIntent()).startCommand(0, 2);
        awaitConnectedOtherThan(first);

        // The STOP action, with start id 3, must leave the engine reporting not connected as soon
        // as startCommand returns.
        service.withIntent(new Intent(app, NerloVpnService.class).setAction(NerloVpnService.STOP)).startCommand(0, 3);
        assertEquals("VPN не подключён", app.engine.title());
    }

    @Test
    public void expiredSubscriptionGetsTheCodesMessage() throws Exception {
        signIn("TWC-A0A0A0A0A0A0A0A0A0A0A0A2", "");
        // The API error must carry exactly the text MobileErrorMessages gives for
        // SUBSCRIPTION_EXPIRED.
        NerloApiClient.MobileApiException expired = assertThrows("profile of an expired subscription",
                NerloApiClient.MobileApiException.class, () -> app.api.getProfile("s-anna-month", device, null));
        assertEquals(MobileErrorMessages.forCode("SUBSCRIPTION_EXPIRED"), expired.getMessage());
    }

    @Test
    public void bootRestoresTheConnectionAfterAutoConnectWasEnabled() throws Exception {
        signIn("TWC-B0B0B0B0B0B0B0B0B0B0B0B1", "s-boris");
        // enableAfterConsent must accept the current generation for this user and subscription.
        assertTrue(VpnAutoConnect.enableAfterConsent(app, "u-boris", "s-boris", VpnAutoConnect.generation(app)));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the boot receiver run and record its service start, which startService then
        // picks up.
        shadowOf(Looper.getMainLooper()).idle();
        startService();
        awaitConnectedOtherThan("");
    }
}
