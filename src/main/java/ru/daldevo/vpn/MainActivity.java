package ru.daldevo.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.daldevo.vpn.core.ConnectionPolicy;

/** The launcher screen: sign-in while signed out, the tabs of the app while signed in. */
public final class MainActivity extends Activity {
    private static final int VPN_CONSENT = 4101;
    private static final int NOTIFICATION_PERMISSION = 724;
    private static final String[] TABS = {"VPN", "Новости", "Чат", "Магазин", "Приложения", "Аккаунт"};
    private static final int[] TAB_ICONS = {R.drawable.ic_shield, R.drawable.ic_news, R.drawable.ic_chat,
            R.drawable.ic_bag, R.drawable.ic_apps, R.drawable.ic_user};

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "gans-main-screen");
        thread.setDaemon(true);
        return thread;
    });
    private final Runnable engineChanged = () -> main.post(this::renderVpn);
    private NerloApplication app;
    private FrameLayout page;
    private LinearLayout tabBar;
    private int tab;
    private boolean resumed;
    private EditText keyField;
    private TextView signInStatus;
    private JSONObject account;
    private ChatController chat;
    private StoreController store;
    private AppUpdateController updates;
    private NerloEarthBackdrop backdrop;
    private View vpnPage;
    private LinearLayout vpnContent;
    private LinearLayout storePage;
    private LinearLayout appsPage;
    private LinearLayout accountPage;
    private List<NativeProfileBundle> profiles = new ArrayList<>();
    private long consentGeneration;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = (NerloApplication) getApplication();
        if (app.localIdentity == null) showSignIn();
        else showMain();
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        route(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        app.uiVisible = true;
    }

    @Override
    protected void onStop() {
        app.uiVisible = false;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        app.engine.observe(engineChanged);
        showTabState();
        if (updates != null) updates.onResume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        app.engine.unobserve(engineChanged);
        if (chat != null) chat.pause();
        BackgroundChatMonitor.setForegroundChat(false);
        if (backdrop != null) backdrop.onHostPause();
        if (store != null) store.onPause();
        if (updates != null) updates.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        closeParts();
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (tab == 1 || tab == 2) {
            if (chat != null && chat.onBackPressed()) return;
        } else if (tab == 3 && store != null && store.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_CONSENT) {
            if (resultCode == RESULT_OK) startVpn();
            else renderVpnMessage("Без разрешения Android VPN не подключится");
            return;
        }
        if (chat != null) chat.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (chat != null) chat.onRequestPermissionsResult(requestCode, permissions, results);
    }

    /** Links fill the sign-in flow; notification extras open the part of the chat they name. */
    private void route(Intent intent) {
        if (intent == null) return;
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            if (app.localIdentity == null) {
                keyField.setText(intent.getDataString());
                signIn();
            }
            return;
        }
        if (!intent.getBooleanExtra("nerlo_open_chat", false) || chat == null) return;
        String kind = intent.getStringExtra("nerlo_chat_message_kind");
        selectTab("news".equals(kind) ? 1 : 2);
        if (kind != null) {
            chat.openMessageFromNotification(kind, intent.getStringExtra("nerlo_chat_message_peer_id"));
        }
        String requestMode = intent.getStringExtra("nerlo_chat_request_mode");
        if (requestMode != null) {
            chat.openRequestFromNotification(requestMode, intent.getStringExtra("nerlo_chat_request_id"));
        }
        String callId = intent.getStringExtra("nerlo_incoming_call_id");
        if (callId != null) chat.openIncomingCallFromNotification(callId);
        intent.removeExtra("nerlo_open_chat");
    }

    // ---- Sign-in ----

    private void showSignIn() {
        LinearLayout column = column();
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.gans_logo);
        column.addView(logo, new LinearLayout.LayoutParams(dp(96), dp(96)));
        text(column, "GANS VPN", 28, true);
        text(column, "Введите ключ GANS или откройте ссылку подписки", 15, false);
        keyField = new EditText(this);
        keyField.setHint("Ключ или ссылка");
        keyField.setSingleLine(true);
        keyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        keyField.setTextColor(NerloGlassStyles.TEXT);
        keyField.setHintTextColor(NerloGlassStyles.MUTED_TEXT);
        column.addView(keyField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button(column, "Войти", true, this::signIn);
        signInStatus = text(column, "", 14, false);
        View screen = scroll(column);
        screen.setBackgroundColor(Color.rgb(12, 11, 34));
        setContentView(screen);
    }

    private void signIn() {
        String value;
        try {
            value = GansSubscriptionLink.parse(keyField.getText().toString());
        } catch (Exception invalid) {
            signInStatus.setText(invalid.getMessage());
            return;
        }
        signInStatus.setText("Проверяем подписку…");
        worker.execute(() -> {
            try {
                JSONObject device = device();
                app.api.auth(new JSONObject().put("action", "activate_subscription")
                        .put("key", value).put("device", device));
                JSONObject loaded = app.api.getAccount(device);
                JSONObject user = loaded.getJSONObject("user");
                String userId = user.getString("id");
                String name = user.optString("displayName", userId);
                new EncryptedAccountIdentityVault(this).save(userId, name);
                EncryptedAccountIdentityVault.Identity identity =
                        new EncryptedAccountIdentityVault.Identity(userId, name);
                main.post(() -> {
                    if (isDestroyed()) return;
                    app.localIdentity = identity;
                    SubscriptionRefreshScheduler.schedule(this);
                    account = loaded;
                    showMain();
                });
            } catch (Exception error) {
                main.post(() -> signInStatus.setText(NerloApiClient.safeMessage(error.getMessage())));
            }
        });
    }

    private void signOut(boolean tellServer) {
        EncryptedAccountIdentityVault.Identity identity = app.localIdentity;
        app.localIdentity = null;
        app.communityEnabled = false;
        closeParts();
        showSignIn();
        worker.execute(() -> {
            if (tellServer) {
                try {
                    app.api.auth(new JSONObject().put("action", "logout"));
                } catch (Exception ignored) {
                    // The local session is cleared whatever the server answers.
                }
            }
            app.api.clearSession();
            app.profileSync.cancel();
            try {
                new EncryptedAccountIdentityVault(this).clear();
            } catch (Exception ignored) {
                // A record that can't be cleared can't be read either.
            }
            if (identity != null) NewsCache.removeForUser(this, identity.userId);
            VpnAutoConnect.clear(this);
            SubscriptionRefreshScheduler.cancel(this);
        });
    }

    private void closeParts() {
        if (chat != null) chat.destroy();
        if (store != null) {
            store.clearAccount();
            store.close();
        }
        if (updates != null) updates.close();
        if (backdrop != null) backdrop.onHostPause();
        chat = null;
        store = null;
        updates = null;
        backdrop = null;
        account = null;
    }

    // ---- Main screen ----

    private void showMain() {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(Color.rgb(12, 11, 34));
        LinearLayout brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        brand.setPadding(dp(16), dp(12), dp(16), dp(4));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.nerlo_n);
        brand.addView(mark, new LinearLayout.LayoutParams(dp(28), dp(28)));
        text(brand, "  GANS VPN", 20, true);
        screen.addView(brand);
        page = new FrameLayout(this);
        screen.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tabBar = new LinearLayout(this);
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, dp(6), 0, dp(6));
            ImageView icon = new ImageView(this);
            icon.setImageResource(TAB_ICONS[i]);
            item.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView label = text(item, TABS[i], 11, false);
            label.setGravity(Gravity.CENTER);
            // Each tab is as wide as its label plus an equal share of the rest, so no label breaks.
            label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            item.setOnClickListener(v -> selectTab(index));
            tabBar.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        screen.addView(tabBar);
        setContentView(screen);
        // Chat notifications need this permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION);
        }

        FrameLayout vpn = new FrameLayout(this);
        backdrop = new NerloEarthBackdrop(this);
        vpn.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vpnContent = column();
        vpn.addView(scroll(vpnContent));
        vpnPage = vpn;
        storePage = column();
        store = new StoreController(this, app.api, new StoreController.Callbacks() {
            @Override public void onAccountChanged() { loadAccount(); }
            @Override public void onError(String message) { toastText(message); }
        });
        appsPage = column();
        accountPage = column();
        updates = new AppUpdateController(this, this::renderTabMarks);
        // After a sign-in the activity is already resumed, so the card is resumed here.
        if (resumed) updates.onResume();
        selectTab(tab);
        renderVpn();
        loadAccount();
        loadCatalog();
    }

    private void selectTab(int index) {
        tab = index;
        if (page == null) return;
        page.removeAllViews();
        View content = index == 0 ? vpnPage
                : index == 1 || index == 2 ? (chat == null ? waiting() : chat.view())
                : index == 3 ? scroll(storePage)
                : index == 4 ? scroll(appsPage) : scroll(accountPage);
        // The store draws its headings in StoreViews' dark ink, so its page is light.
        if (index == 3) content.setBackgroundColor(Color.rgb(236, 241, 245));
        page.addView(detached(content), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (chat != null && index == 1) chat.openNews();
        if (chat != null && index == 2) chat.openChat();
        if (index == 5) renderAccount();
        showTabState();
        if (index == 3) store.showCatalog();
        renderTabMarks();
    }

    /** Starts what the visible tab shows and pauses what it hides. */
    private void showTabState() {
        if (page == null || !resumed) return;
        boolean chatVisible = chat != null && (tab == 1 || tab == 2);
        if (chatVisible) chat.resume();
        else if (chat != null) chat.pause();
        BackgroundChatMonitor.setForegroundChat(chatVisible);
        if (tab == 0) backdrop.onHostResume();
        else backdrop.onHostPause();
        // The store polls an open order only while its tab is shown.
        if (tab == 3) {
            store.render(storePage);
            store.onResume();
        } else {
            store.onPause();
        }
    }

    private void renderTabMarks() {
        if (tabBar == null || updates == null) return;
        for (int i = 0; i < TABS.length; i++) {
            LinearLayout item = (LinearLayout) tabBar.getChildAt(i);
            ((TextView) item.getChildAt(1)).setText(
                    i == 5 && updates.hasUpdate() ? TABS[i] + " •" : TABS[i]);
            item.setAlpha(i == tab ? 1f : 0.6f);
        }
    }

    // ---- Account ----

    private void loadAccount() {
        EncryptedAccountIdentityVault.Identity identity = app.localIdentity;
        if (identity == null) return;
        worker.execute(() -> {
            try {
                android.net.Network network = app.physicalNetwork();
                JSONObject loaded = app.api.getAccount(DeviceIdentity.payload(this, network));
                boolean community;
                try {
                    community = app.api.getCommunity("access", "", "", 0).optBoolean("allowed");
                } catch (Exception unavailable) {
                    community = false;
                }
                boolean allowed = community;
                if (network != null) {
                    app.profileSync.start(identity.userId, network,
                            id -> app.localIdentity == identity && identity.userId.equals(id), null);
                }
                main.post(() -> {
                    if (isDestroyed() || app.localIdentity != identity) return;
                    account = loaded;
                    app.communityEnabled = allowed;
                    if (chat == null && page != null) {
                        chat = new ChatController(this, app.api, identity.userId,
                                loaded.optJSONObject("user").optBoolean("administrator"),
                                () -> signOut(false));
                        selectTab(tab);
                        route(getIntent());
                    }
                    renderAccount();
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!app.api.hasSession() && app.localIdentity == identity) signOut(false);
                    else toastText(NerloApiClient.safeMessage(error.getMessage()));
                });
            }
        });
    }

    private void renderAccount() {
        if (accountPage == null) return;
        accountPage.removeAllViews();
        EncryptedAccountIdentityVault.Identity identity = app.localIdentity;
        text(accountPage, identity == null ? "" : identity.displayName, 22, true);
        JSONArray subscriptions = account == null ? null : account.optJSONArray("subscriptions");
        if (subscriptions == null) text(accountPage, "Загружаем подписки…", 15, false);
        else if (subscriptions.length() == 0) text(accountPage, "Подписок пока нет", 15, false);
        for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
            JSONObject row = subscriptions.optJSONObject(i);
            if (row == null) continue;
            String id = row.optString("id");
            LinearLayout card = column();
            NerloGlassStyles.applyCard(card);
            text(card, row.optString("displayName", "Подписка GANS VPN"), 17, true);
            String binding = row.optString("deviceBindingStatus");
            text(card, ("active".equals(row.optString("status")) ? "Активна" : "Истекла") + " · "
                    + ("current".equals(binding) ? "на этом телефоне"
                    : "other".equals(binding) ? "на другом устройстве" : "не привязана"), 14, false);
            JSONArray devices = row.optJSONArray("devices");
            if (!"current".equals(binding)) {
                button(card, "Перенести на этот телефон", true,
                        () -> accountAction(() -> app.api.transferSubscription(
                                id, device(), null), () -> chooseReplaced(id, devices)));
            }
            for (int d = 0; devices != null && d < devices.length(); d++) {
                JSONObject other = devices.optJSONObject(d);
                if (other == null || other.optBoolean("current")) continue;
                button(card, "Удалить устройство " + other.optString("id"),
                        false, () -> accountAction(() -> app.api.removeSubscriptionDevice(
                                id, other.optString("id"), device())));
            }
            TextView renew = button(card, "Продлить", false, () -> {
                selectTab(3);
                store.focusRenewal(id);
            });
            renew.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_crown, 0, 0, 0);
            LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            spacing.topMargin = dp(12);
            accountPage.addView(card, spacing);
        }
        Switch alerts = new Switch(this);
        alerts.setText("Уведомления чата");
        alerts.setTextColor(NerloGlassStyles.TEXT);
        alerts.setChecked(BackgroundChatMonitor.isEnabled(this));
        alerts.setOnCheckedChangeListener((v, on) -> BackgroundChatMonitor.setEnabled(this, on));
        accountPage.addView(alerts);
        accountPage.addView(detached(updates.view()));
        button(accountPage, "Выйти", false, () -> signOut(true));
    }

    private interface AccountCall { JSONObject run() throws Exception; }

    private void accountAction(AccountCall call) {
        accountAction(call, null);
    }

    /** Runs the call; when the server refuses it because every place is taken, also runs whenFull. */
    private void accountAction(AccountCall call, Runnable whenFull) {
        toastText("Обновляем подписку…");
        worker.execute(() -> {
            try {
                call.run();
                main.post(() -> {
                    toastText("");
                    loadAccount();
                });
            } catch (Exception error) {
                main.post(() -> {
                    toastText(NerloApiClient.safeMessage(error.getMessage()));
                    if (whenFull != null && error instanceof NerloApiClient.MobileApiException
                            && ((NerloApiClient.MobileApiException) error).status == 409) whenFull.run();
                });
            }
        });
    }

    /** Lets the user pick which of the subscription's devices gives its place to this phone. */
    private void chooseReplaced(String id, JSONArray devices) {
        String[] ids = new String[devices == null ? 0 : devices.length()];
        for (int i = 0; i < ids.length; i++) ids[i] = devices.optJSONObject(i).optString("id");
        new AlertDialog.Builder(this)
                .setTitle("Какое устройство заменить?")
                .setItems(ids, (dialog, which) -> accountAction(() -> app.api.transferSubscription(
                        id, ids[which], device(), null, null)))
                .setNegativeButton("Отмена", null)
                .show();
    }

    private JSONObject device() throws Exception {
        return DeviceIdentity.payload(this, app.physicalNetwork());
    }

    // ---- Catalogue ----

    private void loadCatalog() {
        worker.execute(() -> {
            AppCatalogRepository.Result result = AppCatalogRepository.loadOrBuiltIn();
            main.post(() -> {
                if (appsPage == null) return;
                appsPage.removeAllViews();
                if (!result.fresh) text(appsPage, "Не удалось загрузить каталог", 14, false);
                new AppCatalogViews(this).render(appsPage, result.entries);
            });
        });
    }

    // ---- VPN ----

    private void renderVpn() {
        if (vpnContent == null) return;
        AndroidNetworkEngine engine = app.engine;
        vpnContent.removeAllViews();
        text(vpnContent, engine.title(), 26, true);
        String location = engine.activeLocationLabel();
        if (!location.isEmpty()) {
            text(vpnContent, (engine.activeLocationFlag() + " " + location).trim(), 17, false);
        }
        String reason = engine.unavailableReason();
        if (!reason.isEmpty()) text(vpnContent, reason, 15, false);
        if (engine.isSearching()) {
            ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            vpnContent.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (engine.isWanted()) {
            button(vpnContent, "Отключить", true, engine::cancel);
            button(vpnContent, "Сменить сервер", false, engine::changeServer);
        } else {
            button(vpnContent, "Подключить", true, this::connect);
        }
        button(vpnContent, "Выбрать локацию", false, this::chooseLocation);
        button(vpnContent, "Приложения без VPN", false, this::chooseBypass);
    }

    private void renderVpnMessage(String message) {
        renderVpn();
        if (vpnContent != null) text(vpnContent, message, 15, false);
    }

    private void connect() {
        EncryptedAccountIdentityVault.Identity identity = app.localIdentity;
        if (identity == null) return;
        VpnConnectionChoiceStore.Settings settings =
                VpnConnectionChoiceStore.loadSettings(this, identity.userId);
        VpnConnectionChoiceStore.Selection selection =
                VpnConnectionChoiceStore.load(this, identity.userId);
        if (!settings.autoInfoSeen
                && (selection == null || selection.mode == ConnectionPolicy.SelectionMode.AUTO)) {
            VpnSelectionDialog.notice(this, "Автовыбор локации",
                    "GANS VPN сам проверит локации ваших подписок и подключит ту, что работает лучше. "
                            + "Локацию можно выбрать вручную в любой момент.",
                    () -> {
                        VpnConnectionChoiceStore.markAutoInfoSeen(this, identity.userId);
                        connect();
                    });
            return;
        }
        app.profileSync.prioritizeInteractiveConnection();
        consentGeneration = VpnAutoConnect.generation(this);
        renderVpnMessage("Получаем профили подписок…");
        loadProfiles(() -> {
            Intent consent = VpnService.prepare(this);
            if (consent != null) startActivityForResult(consent, VPN_CONSENT);
            else startVpn();
        });
    }

    /** Fetches a profile for each subscription bound to this phone, then runs next on the main thread. */
    private void loadProfiles(Runnable next) {
        JSONObject current = account;
        worker.execute(() -> {
            List<NativeProfileBundle> loaded = new ArrayList<>();
            String failure = "Нет подписок на этом телефоне. Перенесите подписку в аккаунте.";
            JSONArray rows = current == null ? null : current.optJSONArray("subscriptions");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null || !"current".equals(row.optString("deviceBindingStatus"))) continue;
                try {
                    loaded.add(new NativeProfileBundle(app.api.getProfile(
                            row.optString("id"), device(), null)));
                } catch (Exception error) {
                    failure = NerloApiClient.safeMessage(error.getMessage());
                }
            }
            String message = failure;
            main.post(() -> {
                if (isDestroyed()) return;
                profiles = loaded;
                if (loaded.isEmpty()) renderVpnMessage(message);
                else next.run();
            });
        });
    }

    private void startVpn() {
        EncryptedAccountIdentityVault.Identity identity = app.localIdentity;
        if (identity == null || profiles.isEmpty()) return;
        VpnConnectionChoiceStore.Selection selection =
                VpnConnectionChoiceStore.load(this, identity.userId);
        try {
            if (selection != null && selection.mode == ConnectionPolicy.SelectionMode.MANUAL) {
                app.engine.startManual(profiles, selection.locationId);
            } else {
                app.engine.startAuto(profiles);
            }
        } catch (Exception error) {
            renderVpnMessage(NerloApiClient.safeMessage(error.getMessage()));
            return;
        }
        VpnAutoConnect.enableAfterConsent(this, identity.userId,
                app.engine.selectedSubscription(), consentGeneration);
    }

    private void chooseLocation() {
        EncryptedAccountIdentityVault.Identity identity = app.localIdentity;
        if (identity == null) return;
        loadProfiles(() -> {
            NativeProfileBundle combined;
            try {
                combined = NativeProfileBundle.combineAuthorized(profiles);
            } catch (Exception error) {
                renderVpnMessage(NerloApiClient.safeMessage(error.getMessage()));
                return;
            }
            VpnConnectionChoiceStore.Selection selection =
                    VpnConnectionChoiceStore.load(this, identity.userId);
            boolean manual = selection != null
                    && selection.mode == ConnectionPolicy.SelectionMode.MANUAL;
            List<VpnSelectionDialog.Row> rows = new ArrayList<>();
            rows.add(new VpnSelectionDialog.Row("", "", "Автоматически",
                    "Лучшая доступная локация", VpnSelectionDialog.Badge.AUTO, !manual));
            for (NativeProfileBundle.Location location : combined.locations) {
                rows.add(new VpnSelectionDialog.Row(location.id, "Локации", location.label,
                        location.displayName, VpnSelectionDialog.Badge.LOCATION,
                        manual && location.id.equals(selection.locationId), location.countryCode));
            }
            VpnSelectionDialog.show(this, "Локация", "Куда подключаться", rows, key -> {
                String subscription = combined.subscriptionId;
                for (NativeProfileBundle.Location location : combined.locations) {
                    if (location.id.equals(key)) subscription = location.subscriptionId;
                }
                VpnConnectionChoiceStore.save(this, identity.userId, subscription, key.isEmpty()
                        ? ConnectionPolicy.SelectionMode.AUTO
                        : ConnectionPolicy.SelectionMode.MANUAL, key);
                connect();
            });
        });
    }

    private void chooseBypass() {
        List<VpnBypassSettings.AppChoice> apps = VpnBypassSettings.listLaunchableApps(this);
        java.util.Set<String> excluded = VpnBypassSettings.selected(this);
        String[] labels = new String[apps.size()];
        boolean[] checked = new boolean[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).label;
            checked[i] = excluded.contains(apps.get(i).packageName);
        }
        new AlertDialog.Builder(this)
                .setTitle("Приложения без VPN")
                .setMultiChoiceItems(labels, checked, (dialog, which, on) ->
                        VpnBypassSettings.setExcluded(this, apps.get(which).packageName, on))
                .setPositiveButton("Готово", null)
                .show();
    }

    // ---- Views ----

    private View waiting() {
        LinearLayout column = column();
        text(column, "Загружаем…", 15, false);
        return column;
    }

    private void toastText(String message) {
        if (message.isEmpty()) return;
        if (tab == 5 && accountPage != null) text(accountPage, message, 14, false);
        else if (tab == 0 && vpnContent != null) text(vpnContent, message, 14, false);
        else android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(18), dp(18), dp(18), dp(18));
        return column;
    }

    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(detached(content));
        return scroll;
    }

    /** The view, taken out of the parent that showed it before, so it can be added elsewhere. */
    private static View detached(View view) {
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    private TextView text(ViewGroup parent, String value, int sizeSp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(bold ? NerloGlassStyles.TEXT : NerloGlassStyles.MUTED_TEXT);
        if (bold) view.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(4), 0, dp(4));
        parent.addView(view);
        return view;
    }

    private TextView button(ViewGroup parent, String label, boolean primary, Runnable action) {
        TextView view = new TextView(this);
        view.setText(label);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        NerloGlassStyles.applyButton(view, primary);
        view.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        parent.addView(view, params);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
