/*
 * Tracks whether a VPN connection is wanted, the latest connection-policy snapshot, and the
 * automatic or manual location choice, and turns them into the status text and flags shown in the
 * UI. The start methods prepare a profile bundle and keep it in pending. They reset the snapshot,
 * mark the connection as wanted and send an Android intent to the VPN service; takePending hands
 * that bundle over exactly once. Progress then arrives through publish, resuming, failed and
 * stopped. Each state change runs the one registered observer synchronously.
 */
package ru.daldevo.vpn;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import ru.daldevo.vpn.core.ConnectionPolicy;

/** Holds the visible lifecycle without deciding which network route it uses. */
public final class AndroidNetworkEngine {
    /**
     * The application context is stored so that the engine does not hold on to an Activity that
     * created it.
     */
    private final Context context;
    /**
     * True from a start or restore request until failed, stopped or a rejected service start;
     * while false, every status method treats the snapshot as irrelevant.
     */
    private volatile boolean wanted;
    private volatile boolean systemAlwaysOn;
    private volatile ConnectionPolicy.SelectionMode connectionMode =
            ConnectionPolicy.SelectionMode.AUTO;
    private volatile String selectedLocationId = "";
    /**
     * Bundle waiting for the service; set by startPrepared, consumed once by takePending, and
     * cleared on failure, stop or cancel.
     */
    private NativeProfileBundle pending;
    /**
     * Used only to map the snapshot's active candidate to a location for the label, flag and
     * country code.
     */
    private NativeProfileBundle displayedProfile;
    private volatile String selectedSubscription = "";
    /**
     * Each reset elsewhere builds a new policy the same way, so a fresh engine and a restarted
     * connection start from the same initial snapshot.
     */
    private volatile ConnectionPolicy.Snapshot snapshot =
            new ConnectionPolicy("gans-probe-v1").snapshot();
    /**
     * Shown by unavailableReason when no connection is wanted, and as its final fallback.
     */
    private String failure = "";
    /**
     * Holds a single observer; a later observe call replaces the earlier one.
     */
    private Runnable observer;

    AndroidNetworkEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    void observe(Runnable callback) {
        observer = callback;
    }

    void unobserve(Runnable callback) {
        // Compares by identity so that a stale caller unregistering cannot remove an observer
        // registered after it.
        if (observer == callback) observer = null;
    }

    boolean isWanted() {
        return wanted;
    }

    String selectedSubscription() {
        return selectedSubscription;
    }

    /**
     * Resets the selection to automatic with no location; wanted, pending and the snapshot are
     * left as they are.
     */
    void clearSelection() {
        selectedSubscription = "";
        selectedLocationId = "";
        displayedProfile = null;
        connectionMode = ConnectionPolicy.SelectionMode.AUTO;
    }

    ConnectionPolicy.SelectionMode connectionMode() {
        return connectionMode;
    }

    String selectedLocationId() {
        return selectedLocationId;
    }

    String activeLocationLabel() {
        // Yields an empty string when no profile is displayed or when the active candidate matches
        // no location; the next two methods repeat this lookup.
        NativeProfileBundle.Location location = displayedProfile == null
                ? null : displayedProfile.locationForCandidate(snapshot.activeCandidateId);
        return location == null ? "" : location.label;
    }

    String activeLocationFlag() {
        NativeProfileBundle.Location location = displayedProfile == null
                ? null : displayedProfile.locationForCandidate(snapshot.activeCandidateId);
        return location == null ? "" : location.flag;
    }

    String activeLocationCountryCode() {
        NativeProfileBundle.Location location = displayedProfile == null
                ? null : displayedProfile.locationForCandidate(snapshot.activeCandidateId);
        return location == null ? "" : location.countryCode;
    }

    void profileChanged(NativeProfileBundle profile) {
        displayedProfile = profile;
        changed();
    }

    boolean isSystemAlwaysOn() {
        return systemAlwaysOn;
    }

    void systemAlwaysOn(boolean enabled) {
        systemAlwaysOn = enabled;
    }

    boolean connected() {
        // Requiring wanted means a CONNECTED snapshot kept after failed() still reads as not
        // connected.
        return wanted && snapshot.state == ConnectionPolicy.State.CONNECTED;
    }

    boolean limited() {
        return wanted && snapshot.state == ConnectionPolicy.State.LIMITED;
    }

    boolean usable() {
        return connected() || limited();
    }

    boolean isSearching() {
        // For example, PROBING or BACKOFF counts as searching, while WAITING_NETWORK,
        // ACCESS_REQUIRED or a usable state does not.
        if (!wanted || usable()) return false;
        switch (snapshot.state) {
            case WAITING_NETWORK:
            case ACCESS_REQUIRED:
                return false;
            default:
                return true;
        }
    }

    String title() {
        if (!wanted) return "VPN не подключён";
        switch (snapshot.state) {
            case WAITING_NETWORK:
                return "Ожидаем подключения к сети";
            case PROBING:
            case APPLYING:
            case VERIFYING_TUNNEL:
                // In manual mode only the user's chosen location is checked, so the wording
                // differs from automatic search.
                return connectionMode == ConnectionPolicy.SelectionMode.MANUAL
                        ? "Проверяем выбранную локацию" : "Подбираем локацию";
            case CONNECTED:
                return "VPN подключён";
            case LIMITED:
                return "Ограниченный доступ";
            case BACKOFF:
                return connectionMode == ConnectionPolicy.SelectionMode.MANUAL
                        ? "Выбранная локация недоступна" : "Восстанавливаем соединение";
            case ACCESS_REQUIRED:
                return "Проверьте подписку";
            default:
                return "Подключаем VPN";
        }
    }

    public String unavailableReason() {
        if (!wanted) return failure;
        // Checked before limited() and connected(), so this message is shown even while a route is
        // usable.
        if (snapshot.reason == ConnectionPolicy.Reason.NO_ALTERNATIVE) {
            return "Другой доступной локации нет. Остаёмся на текущей.";
        }
        if (limited()) {
            return connectionMode == ConnectionPolicy.SelectionMode.MANUAL
                    ? "VPN подключён к выбранной локации, но часть проверок не пройдена. Другую локацию не выбираем."
                    : "VPN подключён, но часть проверок не пройдена. Продолжаем искать локацию лучше.";
        }
        // Order matters: a connected state with no special reason yields an empty string before
        // the state-specific messages below.
        if (connected()) return "";
        if (snapshot.reason == ConnectionPolicy.Reason.SELECTED_ROUTE_UNAVAILABLE) {
            return "Выбранная локация недоступна. Повторим её проверку; другую локацию не выбираем. Можно выбрать другую вручную.";
        }
        if (snapshot.state == ConnectionPolicy.State.ACCESS_REQUIRED) {
            return "Обновите подписку, чтобы продолжить";
        }
        if (snapshot.state == ConnectionPolicy.State.WAITING_NETWORK) {
            return "Продолжим автоматически, когда появится сеть";
        }
        if (snapshot.state == ConnectionPolicy.State.BACKOFF) {
            return "В доступных подписках пока не найдено рабочей локации. Выберите другую подписку или дождитесь повторной проверки.";
        }
        if (isSearching()) return "Проверяем доступные локации";
        return failure;
    }

    void start(NativeProfileBundle profile) {
        connectionMode = ConnectionPolicy.SelectionMode.AUTO;
        selectedLocationId = "";
        startPrepared(profile);
    }

    /**
     * The subscription comes from the first non-null profile, or is empty if every entry is null.
     * Locations are combined across all profiles under that subscription.
     */
    void startAuto(List<NativeProfileBundle> profiles) throws IOException {
        connectionMode = ConnectionPolicy.SelectionMode.AUTO;
        selectedLocationId = "";
        String subscription = "";
        for (NativeProfileBundle profile : profiles) {
            if (profile != null) { subscription = profile.subscriptionId; break; }
        }
        NativeProfileBundle combined = NativeProfileBundle.combineAuthorized(
                profiles, subscription);
        startPrepared(combined);
    }

    void startManual(List<NativeProfileBundle> profiles, String locationId) throws IOException {
        String subscription = "";
        // Every location of every authorized account is scanned, and a later match overwrites an
        // earlier one, so the last match decides the subscription.
        for (NativeProfileBundle profile : profiles) {
            if (profile == null) continue;
            for (NativeProfileBundle account : profile.authorizedProfiles) {
                for (NativeProfileBundle.Location location : account.locations) {
                    if (location.id.equals(locationId)) subscription = location.subscriptionId;
                }
            }
        }
        NativeProfileBundle combined = NativeProfileBundle.combineAuthorized(
                profiles, subscription);
        boolean exists = false;
        for (NativeProfileBundle.Location location : combined.locations) {
            if (location.id.equals(locationId)) { exists = true; break; }
        }
        // Thrown before mode or selection change, so a rejected manual choice leaves the previous
        // selection intact.
        if (!exists) throw new IOException("Выбранная локация недоступна на этом телефоне");
        connectionMode = ConnectionPolicy.SelectionMode.MANUAL;
        selectedLocationId = locationId;
        startPrepared(combined);
    }

    private void startPrepared(NativeProfileBundle profile) {
        // Fields are set before changed(), so the observer sees the connecting state before the
        // service is asked to start.
        pending = profile;
        displayedProfile = profile;
        selectedSubscription = profile.subscriptionId;
        // In manual mode the subscription shown is that of the chosen location when the bundle
        // contains it; otherwise the bundle's own subscription stays.
        if (connectionMode == ConnectionPolicy.SelectionMode.MANUAL) {
            for (NativeProfileBundle.Location location : profile.locations) {
                if (location.id.equals(selectedLocationId)) {
                    selectedSubscription = location.subscriptionId;
                    break;
                }
            }
        }
        // A fresh snapshot keeps a CONNECTED state left over from a failed or earlier run from
        // being reported.
        snapshot = new ConnectionPolicy("gans-probe-v1").snapshot();
        wanted = true;
        failure = "";
        changed();
        try {
            // The intent carries only an action; the profile itself stays in pending for the
            // service to take.
            context.startForegroundService(new Intent(context, NerloVpnService.class)
                    .setAction("ru.daldevo.vpn.CONNECT"));
        } catch (RuntimeException error) {
            // Android may reject a start when the process is not allowed to
            // launch a foreground service. Never leave the UI reporting that a
            // non-existent service is connecting.
            pending = null;
            wanted = false;
            failure = "Android не разрешил запуск службы VPN";
            changed();
        }
    }

    /** Restores the selected subscription after Android/process recovery. */
    void restoreSelected(String subscriptionId) {
        // An invalid id is ignored without touching any state or starting the service.
        if (!AutoConnectPolicy.validSelection(subscriptionId)) return;
        selectedSubscription = subscriptionId;
        // A fresh snapshot, as in start(), so a connected one kept by failed() is not shown.
        snapshot = new ConnectionPolicy("gans-probe-v1").snapshot();
        wanted = true;
        failure = "Восстанавливаем VPN";
        changed();
        try {
            context.startForegroundService(new Intent(context, NerloVpnService.class)
                    .setAction("ru.daldevo.vpn.AUTO_RESTORE"));
        } catch (RuntimeException restrictedStart) {
            wanted = false;
            failure = "Android отложил автоподключение. Откройте GANS VPN или настройте «Всегда включённый VPN»";
            changed();
        }
    }

    /**
     * Returns and clears the bundle, so a second call returns null until the next start.
     */
    NativeProfileBundle takePending() {
        NativeProfileBundle profile = pending;
        pending = null;
        return profile;
    }

    /**
     * Marks the connection wanted and resets the snapshot without starting the service or changing
     * pending.
     */
    void resuming() {
        wanted = true;
        snapshot = new ConnectionPolicy("gans-probe-v1").snapshot();
        failure = "Восстанавливаем защищённое подключение";
        changed();
    }

    void resuming(String subscriptionId) {
        selectedSubscription = subscriptionId;
        resuming();
    }

    void restoreSelection(ConnectionPolicy.SelectionMode mode, String locationId) {
        connectionMode = mode;
        // A location id is kept only in manual mode; automatic mode always clears it.
        selectedLocationId = mode == ConnectionPolicy.SelectionMode.MANUAL ? locationId : "";
    }

    void publish(ConnectionPolicy.Snapshot value) {
        ConnectionPolicy.Snapshot old = snapshot;
        // Only these fields decide whether observers are told. The new snapshot is stored
        // regardless, so a value that differs only in other fields replaces the old one silently.
        boolean changed = old.state != value.state || old.reason != value.reason
                || old.generation != value.generation
                || old.searchingBetter != value.searchingBetter
                || old.successfulTargets != value.successfulTargets
                || old.checkedTargets != value.checkedTargets
                || old.targetCount != value.targetCount
                || !Objects.equals(old.activeCandidateId, value.activeCandidateId);
        snapshot = value;
        if (changed) changed();
    }

    void failed(String reason) {
        // The snapshot is kept; because wanted becomes false, connected() and limited() still
        // report false.
        wanted = false;
        pending = null;
        failure = reason;
        changed();
    }

    void stopped() {
        wanted = false;
        pending = null;
        // Unlike failed(), the snapshot is reset to the initial one.
        snapshot = new ConnectionPolicy("gans-probe-v1").snapshot();
        failure = "VPN отключён по запросу";
        changed();
    }

    void changeServer() {
        if (wanted) context.startService(new Intent(context, NerloVpnService.class)
                .setAction("ru.daldevo.vpn.SWITCH"));
    }

    public void cancel() {
        // Auto-connect is disabled even when nothing is wanted. The disconnect intent is sent only
        // while wanted, and wanted itself is not cleared here.
        VpnAutoConnect.disable(context);
        if (wanted) context.startService(new Intent(context, NerloVpnService.class)
                .setAction("ru.daldevo.vpn.DISCONNECT"));
        pending = null;
    }

    private void changed() {
        // Runs on the caller's thread, inside whichever method reported the change.
        if (observer != null) observer.run();
    }
}
