/*
 * Builds the objects the app process shares: the API client, the network engine, the encrypted
 * profile cache with its sync, and the stored account identity. It also installs the background
 * refresh worker and schedules it only when an identity was loaded. In the ":probe" process this
 * setup is skipped and these fields stay null. Cached profiles are looked up by the stored user
 * and filtered to the current device's id and network.
 */
package ru.daldevo.vpn;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/** Creates the parts every screen, service and job of the app shares. */
public final class NerloApplication extends Application {
    NerloApiClient api;
    AndroidNetworkEngine engine;
    /**
     * Volatile because the refresh worker reads it off the main thread; each reader copies it to a
     * local first, so one call sees a single identity.
     */
    volatile EncryptedAccountIdentityVault.Identity localIdentity;
    SubscriptionProfileSync profileSync;
    volatile boolean uiVisible;
    volatile boolean communityEnabled;
    private EncryptedProfileCache profileCache;

    @Override
    public void onCreate() {
        super.onCreate();
        // Started before the process check, so geo assets also load in the probe process.
        new Thread(() -> {
            try {
                GansGeoAssets.initialize(this);
            } catch (Exception ignored) {
                // The VPN start reports the missing databases through GansGeoAssets.attach.
            }
        }, "gans-geo-assets").start();
        // The probe process only hosts ProbeProcessService, which needs nothing else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getProcessName().endsWith(":probe")) return;
        api = new NerloApiClient(this);
        api.setRecoveryNetworkProvider(this::physicalNetwork);
        engine = new AndroidNetworkEngine(this);
        profileCache = new EncryptedProfileCache(this);
        profileSync = new SubscriptionProfileSync(this, api, profileCache);
        try {
            localIdentity = new EncryptedAccountIdentityVault(this).load();
        } catch (Exception unreadable) {
            // An unreadable vault is handled like no identity: lookups return nothing and no
            // refresh is scheduled.
            localIdentity = null;
        }
        // Returns true when there is no identity, false when no physical network exists, and
        // otherwise whatever the sync refresh reports.
        SubscriptionRefreshScheduler.installWorker((context, stopped) -> {
            EncryptedAccountIdentityVault.Identity identity = localIdentity;
            Network network = physicalNetwork();
            return identity == null || (network != null
                    && profileSync.refresh(identity.userId, network, stopped));
        });
        if (localIdentity != null) SubscriptionRefreshScheduler.schedule(this);
    }

    NativeProfileBundle cachedProfile(String subscriptionId, Network network) throws Exception {
        EncryptedAccountIdentityVault.Identity identity = localIdentity;
        if (identity == null) return null;
        JSONObject device = DeviceIdentity.payload(this, network);
        // Keyed by user, subscription and the device's network and id; a miss yields null.
        EncryptedProfileCache.Entry entry = profileCache.load(identity.userId, subscriptionId,
                device.getString("network"), device.getString("id"));
        return entry == null ? null : new NativeProfileBundle(entry.profile, true);
    }

    Collection<? extends NativeProfileBundle> authorizedCachedProfiles(Network network)
            throws Exception {
        List<NativeProfileBundle> profiles = new ArrayList<>();
        EncryptedAccountIdentityVault.Identity identity = localIdentity;
        if (identity == null) return profiles;
        JSONObject device = DeviceIdentity.payload(this, network);
        for (EncryptedProfileCache.Entry entry
                : profileCache.list(identity.userId, device.getString("id"))) {
            // The cache list is keyed only by user and device id, so entries saved on another
            // network are dropped here.
            if (!entry.network.equals(device.getString("network"))) continue;
            try {
                profiles.add(new NativeProfileBundle(entry.profile, true));
            } catch (Exception skipped) {
                // An entry whose profile is no longer valid is left out; the list has no denied ones.
            }
        }
        return profiles;
    }

    /** The physical network the VPN service itself would choose, for work done outside it. */
    Network physicalNetwork() {
        return NerloVpnService.choosePhysical(getSystemService(ConnectivityManager.class), null);
    }
}
