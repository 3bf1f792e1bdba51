/*
 * Drives an Android store screen that lists the account's subscriptions and offers, takes the user
 * through choosing term, device count and payment method, creates a payment order and then polls
 * that order until the server reports it approved. Network calls run one at a time on a single
 * worker thread, and their results are applied to the fields only inside callbacks posted to the
 * main looper. paint() rebuilds the whole target layout from those fields after each change,
 * showing the open order first, else the checkout, else the catalogue. The host calls render to
 * attach a container, mirrors its lifecycle with onPause/onResume and calls close at the end,
 * while clearAccount drops any replies still in flight.
 */
package ru.daldevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StoreController implements AutoCloseable {
    /**
     * Caps how many entries are read from the subscriptions, plans, location offers and orders
     * lists, and how far find searches.
     */
    private static final int MAX_ROWS = 100;
    /**
     * Delay between automatic order checks; every finished load, success or failure, calls
     * schedule() to decide whether to post the next one.
     */
    private static final long POLL_MS = 7000L;

    /**
     * onAccountChanged fires once per approved order id until clearAccount resets notifiedOrders;
     * onError is raised only when creating an order fails.
     */
    public interface Callbacks {
        void onAccountChanged();
        void onError(String message);
    }

    private final Activity activity;
    private final NerloApiClient api;
    private final Callbacks callbacks;
    /**
     * Carries worker results back to the UI thread and holds the delayed poll runnable.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a catalogue load, an order check and an order creation never overlap on
     * the network.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final StoreViews ui;
    /**
     * Ids of orders whose approval has already been reported through onAccountChanged.
     */
    private final Set<String> notifiedOrders = new HashSet<String>();

    /**
     * Container rebuilt by paint; null before render and after close, and paint does nothing then.
     */
    private LinearLayout target;
    /**
     * Last reply fetched without an order id (subscriptions, plans, locationOffers, orders,
     * paymentSettings); null means nothing loaded yet.
     */
    private JSONObject data;
    /**
     * When set, paint shows the checkout for this offer instead of the catalogue.
     */
    private JSONObject selectedOffer;
    /**
     * When set, paint shows this order's payment screen; it outranks selectedOffer.
     */
    private JSONObject selectedOrder;
    private String message = "";
    /**
     * Either "manual" or the automatic value; sent as paymentChannel and used to pick which
     * settings flag must be on.
     */
    private String channel = "platega";
    /**
     * Non-empty makes load fetch this single order instead of the whole catalogue.
     */
    private String selectedOrderId = "";
    /**
     * True while a request is running; every action button is disabled and load/refresh/create
     * return early.
     */
    private boolean busy;
    private boolean error;
    private boolean visible;
    private boolean showLocations;
    private boolean closed;
    private boolean catalogFirst;
    /**
     * Subscription id waiting to be opened for renewal; applyRenewalFocus consumes it once data is
     * present.
     */
    private String renewalTargetId = "";
    /**
     * Term in days; it must equal some prices[].days entry, otherwise price() gives 0 and checkout
     * stays disabled.
     */
    private int days = 30;
    /**
     * 2 or 11 from pickMethod; a manual transfer still sends 2.
     */
    private int method = 2;
    private int devices = 1;
    /**
     * Consecutive failed loads; reset by any success, refresh, onResume and openOrder, and passed
     * to StorePolicy.shouldPoll.
     */
    private int pollErrors;
    /**
     * Start of the current polling window, given to StorePolicy.shouldPoll together with the
     * current time.
     */
    private long pollStarted;
    /** Raised by clearAccount, so replies to requests sent before it are dropped. */
    private int accountGeneration;

    /**
     * Skips the tick when a request is already running; that request's reply calls schedule()
     * itself, so polling continues.
     */
    private final Runnable poll = () -> {
        if (canPoll() && !busy) load(true);
    };

    public StoreController(Activity activity, NerloApiClient api, Callbacks callbacks) {
        this.activity = activity;
        this.api = api;
        this.callbacks = callbacks;
        this.ui = new StoreViews(activity);
    }

    /**
     * Attaches the container, marks the screen visible, and loads only if nothing is cached and no
     * request is running, so a repeat render reuses the cached data.
     */
    public void render(LinearLayout targetView) {
        if (closed) return;
        target = targetView;
        visible = true;
        paint();
        if (data == null && !busy) refresh();
    }

    public void showRenewals() {
        if (closed) return;
        catalogFirst = false;
        paint();
    }

    public void showCatalog() {
        if (closed) return;
        catalogFirst = true;
        paint();
    }

    /**
     * If a checkout or order is open, the request is ignored and the screen just repaints.
     * Otherwise the id is applied now when data is loaded, or waits for the next catalogue reply.
     */
    public void focusRenewal(String subscriptionId) {
        if (closed) return;
        catalogFirst = false;
        if (selectedOrder == null && selectedOffer == null) {
            renewalTargetId = subscriptionId == null ? "" : subscriptionId;
            applyRenewalFocus();
            paint();
        } else {
            paint();
        }
    }

    public void focusCatalog() { showCatalog(); }

    /**
     * Only an open order is refreshed on resume, with a fresh poll window and a visible load; the
     * catalogue is not reloaded.
     */
    public void onResume() {
        if (closed) return;
        visible = true;
        if (target != null && selectedOrder != null && !busy) {
            pollStarted = System.currentTimeMillis();
            pollErrors = 0;
            load(false);
        }
    }

    /**
     * Clearing visible also makes canPoll false, so no later schedule() call posts a poll until
     * onResume.
     */
    public void onPause() {
        visible = false;
        main.removeCallbacks(poll);
    }

    @Override
    public void close() {
        // Set first so callbacks already posted by the worker return without touching state.
        closed = true;
        onPause();
        target = null;
        data = null; selectedOffer = null; selectedOrder = null;
        // Interrupts a running request; replies already posted still arrive but stop at the closed
        // check.
        worker.shutdownNow();
    }

    /**
     * Returns true when the press was handled. While busy it is swallowed; an open order goes back
     * to the catalogue and reloads it, and an open checkout closes without a request.
     */
    public boolean onBackPressed() {
        if (busy) return true;
        if (selectedOrder != null) {
            selectedOrder = null;
            selectedOrderId = ""; main.removeCallbacks(poll);
            message = "";
            paint(); refresh(); return true;
        }
        if (selectedOffer != null) { selectedOffer = null; message = ""; paint(); return true; }
        return false;
    }

    /**
     * Restarting the poll window and error count means a manual check also resumes automatic
     * polling after it stopped.
     */
    public void refresh() {
        if (closed || busy) return;
        pollErrors = 0;
        pollStarted = System.currentTimeMillis();
        load(false);
    }

    /**
     * Raising the generation makes any in-flight reply return early, so busy can be cleared at
     * once; a new request still queues behind the old one on the worker.
     */
    public void clearAccount() {
        main.removeCallbacks(poll);
        accountGeneration++; busy = false;
        data = null; selectedOffer = null; selectedOrder = null; selectedOrderId = "";
        renewalTargetId = "";
        notifiedOrders.clear();
        message = ""; catalogFirst = false; paint();
    }

    /**
     * Missing order, status or expiry turn into "", "" or 0 before StorePolicy decides.
     */
    private boolean canPoll() {
        JSONObject payment = selectedOrder == null ? null : selectedOrder.optJSONObject("payment");
        return !closed && StorePolicy.shouldPoll(visible, selectedOrder == null ? "" : selectedOrder.optString("status"),
                payment == null ? 0L : payment.optLong("expiresAt"), pollStarted,
                System.currentTimeMillis(), pollErrors);
    }

    /**
     * Removing first keeps at most one poll pending.
     */
    private void schedule() {
        main.removeCallbacks(poll);
        if (canPoll()) main.postDelayed(poll, POLL_MS);
    }

    private void load(boolean silentPoll) {
        if (closed || busy) return;
        // Without a session it shows a sign-in prompt, sends nothing and leaves busy false.
        if (!api.hasSession()) {
            message = "Войдите в аккаунт, чтобы увидеть подписки и оформить покупку";
            error = false; paint(); return;
        }
        // busy is set on the main thread before the worker starts. It blocks a second load and
        // disables buttons until the result is posted back or clearAccount drops it. A silent poll
        // leaves the screen unchanged until then.
        busy = true; if (!silentPoll) paint();
        // Captured on the main thread so the worker and its reply use the values from the moment
        // the request was sent.
        String targetOrder = selectedOrderId;
        int generation = accountGeneration;
        worker.execute(() -> {
            try {
                // Empty id loads the whole store; otherwise only that order is requested.
                JSONObject response = targetOrder.isEmpty() ? api.getCommerce() : api.getCommerceOrder(targetOrder);
                main.post(() -> {
                    // close() or clearAccount() may run while the request is in flight. shutdownNow
                    // does not cancel callbacks already posted, so each one checks both before
                    // touching state.
                    if (closed || generation != accountGeneration) return;
                    busy = false;
                    // Only catalogue replies replace data; a single-order reply leaves the cached
                    // catalogue as it was.
                    if (targetOrder.isEmpty()) this.data = response;
                    pollErrors = 0;
                    // Applied only if the user still views the same order; after going back
                    // selectedOrderId is "" and the reply's order is ignored.
                    if (!targetOrder.isEmpty() && targetOrder.equals(selectedOrderId) && response.optJSONObject("order") != null)
                        selectedOrder = response.optJSONObject("order");
                    // A catalogue reply also refreshes the open order from its orders list,
                    // searching the first MAX_ROWS entries.
                    if (!selectedOrderId.isEmpty()) {
                        JSONObject item = find(response.optJSONArray("orders"), selectedOrderId);
                        if (item != null) selectedOrder = item;
                    }
                    // add() is false for an id already seen, so if two polls both see the same
                    // order approved, the host is told once.
                    if (selectedOrder != null && StorePolicy.approved(selectedOrder.optString("status"))) {
                        message = "Оплата подтверждена. Подписка обновлена в вашем аккаунте";
                        error = false;
                        if (notifiedOrders.add(selectedOrderId) && callbacks != null) callbacks.onAccountChanged();
                    } else if (!silentPoll) {
                        message = "Данные магазина обновлены";
                        error = false;
                    }
                    // Renewal focus needs fresh catalogue data, so it runs only after a catalogue
                    // reply.
                    if (targetOrder.isEmpty()) applyRenewalFocus();
                    paint(); schedule();
                });
            } catch (Exception failure) {
                main.post(() -> {
                    if (closed || generation != accountGeneration) return;
                    busy = false;
                    pollErrors++;
                    error = true;
                    message = NerloApiClient.safeMessage(failure.getMessage());
                    // On the third failure in a row the message changes to ask for a manual check;
                    // whether polling continues is left to StorePolicy.shouldPoll via pollErrors.
                    if (pollErrors >= 3) {
                        message = "Не удалось проверить оплату. Проверка приостановлена; нажмите «Проверить оплату» после восстановления связи. Повторно платить не нужно";
                    }
                    paint(); schedule();
                });
            }
        });
    }

    /**
     * Rebuilds everything from scratch: message, then order view or checkout, or else refresh
     * button, pending payments and the two lists.
     */
    private void paint() {
        if (closed || !visible || target == null) return;
        target.removeAllViews();
        if (!message.isEmpty()) ui.text(target, message, 14, error ? StoreViews.ERROR : StoreViews.TEAL, false, 14);
        if (selectedOrder != null) { paymentView(); return; }
        if (selectedOffer != null) { checkoutView(); return; }
        ui.button(target, busy ? "Обновляем…" : "Обновить магазин", false, !busy, this::refresh, 16);
        if (data == null) {
            ui.text(target, "После входа здесь появятся ваши подписки и доступные тарифы. Покупки не создаются автоматически.", 14, StoreViews.MUTED, false, 20);
            return;
        }
        // Unfinished payments are listed before both lists so they can be checked before a new
        // purchase.
        pendingPaymentView();
        // catalogFirst only swaps the order of the two sections.
        if (catalogFirst) { catalogueView(); subscriptionsView(); }
        else { subscriptionsView(); catalogueView(); }
    }

    /**
     * The renewal button needs a non-empty prices list, and a missing "available" counts as true
     * here, unlike offerCard.
     */
    private void subscriptionsView() {
        JSONArray subs = data.optJSONArray("subscriptions");
        int count = subs == null ? 0 : subs.length();
        ui.text(target, StorePolicy.subscriptionsHeading(count), 21, StoreViews.INK, true, 24);
        if (count == 0) ui.text(target, "Пока нет подписок. Выберите новый тариф.", 14, StoreViews.MUTED, false, 10);
        for (int i = 0; subs != null && i < Math.min(MAX_ROWS, subs.length()); i++) {
            JSONObject sub = subs.optJSONObject(i);
            if (sub == null) continue;
            LinearLayout card = ui.card(target);
            ui.text(card, sub.optString("displayName", "Подписка GANS VPN"), 19, StoreViews.INK, true, 0);
            // Only the status "active" gets the "valid until" wording; any other status is shown
            // as ended.
            ui.text(card, ("active".equals(sub.optString("status")) ? "Действует до " : "Срок завершился ") + StoreViews.date(sub.optLong("endsAt")), 14, StoreViews.MUTED, false, 7);
            JSONObject offer = sub.optJSONObject("renewalOffer");
            if (offer != null) ui.button(card, "Продлить эту подписку", false, !busy && hasPrices(offer) && offer.optBoolean("available", true), () -> choose(offer), 12);
        }
    }

    private void catalogueView() {
        ui.text(target, "Выбрать новую подписку", 21, StoreViews.INK, true, 26);
        JSONArray plans = data.optJSONArray("plans");
        if (plans == null || plans.length() == 0) ui.text(target, "Новые тарифы пока недоступны. Ваши действующие подписки сохраняются.", 14, StoreViews.MUTED, false, 10);
        for (int i = 0; plans != null && i < Math.min(MAX_ROWS, plans.length()); i++) {
            JSONObject plan = plans.optJSONObject(i);
            if (plan != null) offerCard(plan);
        }
        JSONArray offers = data.optJSONArray("locationOffers");
        if (offers != null && offers.length() > 0) {
            // The toggle only flips the flag and repaints; no request is sent.
            ui.button(target, (showLocations ? "Скрыть" : "Показать") + " отдельные локации", false, !busy, () -> { showLocations = !showLocations; paint(); }, 20);
            if (showLocations) {
                ui.text(target, "Одна локация не переключается на другие. Для автоматического выбора лучше подписка.", 14, StoreViews.MUTED, false, 12);
                for (int i = 0; i < Math.min(MAX_ROWS, offers.length()); i++) {
                    JSONObject offer = offers.optJSONObject(i); if (offer != null) offerCard(offer);
                }
            }
        }
    }

    /**
     * Collects orders that StorePolicy.pending accepts; one is opened directly from the button,
     * several are offered in a chooser.
     */
    private void pendingPaymentView() {
        JSONArray orders = data.optJSONArray("orders");
        java.util.ArrayList<JSONObject> pending = new java.util.ArrayList<JSONObject>();
        for (int i = 0; orders != null && i < Math.min(MAX_ROWS, orders.length()); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order != null && StorePolicy.pending(order.optString("status"))) pending.add(order);
        }
        if (pending.isEmpty()) return;
        LinearLayout card = ui.card(target);
        ui.text(card, pending.size() == 1 ? "Незавершённая оплата" : "Незавершённые оплаты · " + pending.size(), 18, StoreViews.INK, true, 0);
        ui.text(card, "Если вы уже начали оплату, сначала проверьте её статус. Не создавайте повторную заявку до проверки.", 13, StoreViews.MUTED, false, 8);
        // The lambda keeps the list built at paint time, so the choice matches what was on screen.
        ui.button(card, pending.size() == 1 ? "Продолжить или проверить" : "Выбрать оплату для проверки", false, !busy,
                () -> { if (pending.size() == 1) openOrder(pending.get(0)); else pickPendingPayment(pending); }, 12);
    }

    /**
     * Each label is amount · term · the first 12 characters of the id; the tapped index maps back
     * into the same list.
     */
    private void pickPendingPayment(java.util.ArrayList<JSONObject> pending) {
        String[] labels = new String[pending.size()];
        for (int i = 0; i < pending.size(); i++) {
            JSONObject order = pending.get(i);
            labels[i] = StoreViews.money(order.optLong("amount")) + " · " + orderTerm(order) + " · № " + shortId(order.optString("id"));
        }
        new AlertDialog.Builder(activity)
                .setTitle("Незавершённые оплаты")
                .setItems(labels, (dialog, index) -> openOrder(pending.get(index)))
                .setNegativeButton("Отмена", null).show();
    }

    private static boolean hasPrices(JSONObject offer) {
        JSONArray prices = offer.optJSONArray("prices");
        return prices != null && prices.length() > 0;
    }

    /**
     * The target is cleared before the search, so a failed lookup is not retried on every later
     * load. Callers repaint after it.
     */
    private void applyRenewalFocus() {
        if (renewalTargetId.isEmpty() || data == null || selectedOrder != null || selectedOffer != null) return;
        String targetId = renewalTargetId;
        renewalTargetId = "";
        JSONArray subs = data.optJSONArray("subscriptions");
        for (int i = 0; subs != null && i < Math.min(MAX_ROWS, subs.length()); i++) {
            JSONObject sub = subs.optJSONObject(i);
            // Matches on the subscription's "id" within the first MAX_ROWS entries.
            if (sub == null || !targetId.equals(sub.optString("id"))) continue;
            JSONObject offer = sub.optJSONObject("renewalOffer");
            if (offer != null && hasPrices(offer) && offer.optBoolean("available", true)) prepareOffer(offer);
            else { message = "Продление этой подписки пока недоступно. Выберите другой тариф или обратитесь к администратору"; error = true; }
            return;
        }
        // Reached only when no entry matched.
        message = "Подписка для продления не найдена в вашем аккаунте. Проверьте список ниже";
        error = true;
    }

    /**
     * The headline price is the 30-day entry; without one the card shows generic wording. Here a
     * missing "available" counts as false, so the button is disabled.
     */
    private void offerCard(JSONObject offer) {
        LinearLayout card = ui.card(target);
        ui.text(card, offer.optString("name", "Подписка GANS VPN"), 20, StoreViews.INK, true, 0);
        long priceMonth = price(offer, 30);
        ui.text(card, priceMonth > 0 ? StoreViews.money(priceMonth) + " / месяц" : "Срок и сумма при оформлении", 17, StoreViews.TEAL, true, 8);
        String note = offer.optString("message", "");
        if (!note.isEmpty()) ui.text(card, note, 13, StoreViews.MUTED, false, 8);
        ui.button(card, offer.optBoolean("available") ? "Выбрать" : "Временно недоступно", true,
                !busy && offer.optBoolean("available") && hasPrices(offer), () -> choose(offer), 14);
    }

    /**
     * Defaults for a fresh checkout: devices from the offer (1 if absent); 30 days if a 30-day
     * price exists, else the first entry's days; automatic channel when enabled, else manual.
     * Example: prices [{days:90},{days:180}] gives days 90.
     */
    private void prepareOffer(JSONObject offer) {
        selectedOffer = offer;
        devices = offer.optInt("devices", 1);
        days = price(offer, 30) > 0 ? 30 : firstDays(offer);
        channel = automatic() ? "platega" : "manual";
        method = 2;
        message = ""; error = false;
    }

    private void choose(JSONObject offer) { prepareOffer(offer); paint(); }

    /**
     * Never null: an empty object when data or its key is missing, so automatic() and manual()
     * both read false.
     */
    private JSONObject paymentSettings() {
        return data == null ? new JSONObject() : data.optJSONObject("paymentSettings") == null ? new JSONObject() : data.optJSONObject("paymentSettings");
    }
    private boolean automatic() { return paymentSettings().optBoolean("automatic"); }
    private boolean manual() { return paymentSettings().optBoolean("manual"); }

    /**
     * First entry whose days equals wanted; 0 when none matches, which callers treat as no price.
     */
    private static long price(JSONObject offer, int wanted) {
        JSONArray prices = offer.optJSONArray("prices");
        for (int i = 0; prices != null && i < prices.length(); i++) {
            JSONObject price = prices.optJSONObject(i);
            if (price != null && price.optInt("days") == wanted) return price.optLong("amount");
        }
        return 0L;
    }

    /**
     * Days of the first price entry, or 30 when the list, the entry or its days value is missing.
     */
    private static int firstDays(JSONObject offer) {
        JSONArray prices = offer.optJSONArray("prices");
        return prices != null && prices.optJSONObject(0) != null ? prices.optJSONObject(0).optInt("days", 30) : 30;
    }

    private String methodLabel() {
        if ("manual".equals(channel)) return "Перевод по реквизитам";
        return method == 11 ? "Банковская карта" : "СБП / QR-код";
    }

    /**
     * Months win when positive: {months:3, days:90} gives "3 мес.", {days:14} gives "14 дн.". Used
     * for both orders and price entries.
     */
    private static String orderTerm(JSONObject order) {
        return order.optInt("months") > 0 ? order.optInt("months") + " мес." : order.optInt("days") + " дн.";
    }

    /**
     * Label of the price entry matching days, falling back to the bare day count.
     */
    private String selectedTerm() {
        JSONArray prices = selectedOffer.optJSONArray("prices");
        for (int i = 0; prices != null && i < prices.length(); i++) {
            JSONObject price = prices.optJSONObject(i);
            if (price != null && price.optInt("days") == days) return orderTerm(price);
        }
        return days + " дн.";
    }

    /**
     * The device picker is enabled only for a new purchase that has devicePrices, and the method
     * picker only when some channel is enabled.
     */
    private void checkoutView() {
        JSONObject offer = selectedOffer;
        LinearLayout card = ui.card(target);
        String subscriptionId = offer.optString("subscriptionId", "");
        ui.text(card, (subscriptionId.isEmpty() ? "Новая подписка: " : "Продление: ") + offer.optString("name"), 20, StoreViews.INK, true, 0);
        if (!subscriptionId.isEmpty()) ui.text(card, "Оставшееся время сохраняется. Продлевается эта же подписка — новый ключ вводить не нужно.", 14, StoreViews.MUTED, false, 10);
        ui.button(card, "Устройства: " + devices, false, !busy && subscriptionId.isEmpty() && offer.optJSONArray("devicePrices") != null, this::pickDevices, 12);
        ui.button(card, "Срок: " + selectedTerm(), false, !busy, this::pickDays, 16);
        ui.button(card, "Оплата: " + methodLabel(), false, !busy && (automatic() || manual()), this::pickMethod, 10);
        ui.text(card, "К оплате: " + StoreViews.money(price(offer, days)), 24, StoreViews.INK, true, 20);
        ui.text(card, "Сумма повторно проверяется сервером. Доступ включается только после подтверждения оплаты.", 13, StoreViews.MUTED, false, 10);
        // The chosen channel must be enabled in the server's payment settings
        boolean available = "manual".equals(channel) ? manual() : automatic();
        if (!available) ui.text(card, "Сейчас доступные способы оплаты не настроены администратором.", 14, StoreViews.ERROR, false, 12);
        // Needs the chosen channel enabled and a non-zero price for the current days.
        ui.button(card, busy ? "Создаём оплату…" : "Перейти к оплате", true, !busy && available && price(offer, days) > 0, this::confirmCheckout, 18);
        // Added to target rather than the card, below it.
        ui.button(target, "Назад в магазин", false, !busy, () -> { selectedOffer = null; message = ""; paint(); }, 14);
    }

    /**
     * Preselects the entry matching days; tapping one sets days from that entry and repaints.
     */
    private void pickDays() {
        JSONArray prices = selectedOffer.optJSONArray("prices");
        if (prices == null) return;
        String[] labels = new String[prices.length()];
        int selection = 0;
        for (int i = 0; i < prices.length(); i++) {
            JSONObject price = prices.optJSONObject(i);
            if (price == null) continue;
            labels[i] = orderTerm(price) + " · " + StoreViews.money(price.optLong("amount"));
            if (price.optInt("days") == days) selection = i;
        }
        new AlertDialog.Builder(activity).setTitle("Срок подписки").setSingleChoiceItems(labels, selection, (dialog, index) -> {
            JSONObject price = prices.optJSONObject(index); if (price != null) days = price.optInt("days"); dialog.dismiss(); paint();
        }).setNegativeButton("Отмена", null).show();
    }

    private void pickDevices() {
        JSONArray prices = selectedOffer.optJSONArray("devicePrices");
        if (prices == null) return;
        String[] labels = new String[prices.length()];
        int selection = 0;
        for (int i = 0; i < prices.length(); i++) {
            JSONObject item = prices.optJSONObject(i);
            if (item == null) continue;
            int count = item.optInt("devices", 1);
            labels[i] = count + " устр.";
            if (count == devices) selection = i;
        }
        new AlertDialog.Builder(activity).setTitle("Количество устройств").setSingleChoiceItems(labels, selection, (dialog, index) -> {
            JSONObject item = prices.optJSONObject(index);
            if (item != null) {
                // This writes into the selected offer object, which is the same instance held in
                // the cached catalogue, so the new prices also show on its catalogue card, and the
                // count is stored beside them, so choosing the offer again keeps the two matched.
                // The current days value is not rechecked; if the new list has no entry for it,
                // price() returns 0 and checkout stays disabled.
                try { devices = item.getInt("devices"); selectedOffer.put("devices", devices).put("prices", item.getJSONArray("prices")); }
                catch (Exception ignored) { }
            }
            // Dismisses and repaints even when the tapped entry could not be read; such read
            // failures are swallowed.
            dialog.dismiss(); paint();
        }).setNegativeButton("Отмена", null).show();
    }

    /**
     * Options come from the enabled channels, with ids kept in a parallel list; id 0 selects the
     * manual channel and resets method to 2, while 2 and 11 select the automatic channel.
     */
    private void pickMethod() {
        java.util.ArrayList<String> labels = new java.util.ArrayList<String>();
        java.util.ArrayList<Integer> ids = new java.util.ArrayList<Integer>();
        if (automatic()) {
            labels.add("СБП / QR-код"); ids.add(2);
            labels.add("Банковская карта"); ids.add(11);
        }
        if (manual()) { labels.add("Перевод по реквизитам"); ids.add(0); }
        new AlertDialog.Builder(activity).setTitle("Способ оплаты").setItems(labels.toArray(new String[0]), (dialog, index) -> {
            int id = ids.get(index);
            channel = id == 0 ? "manual" : "platega";
            method = id == 0 ? 2 : id;
            paint();
        }).setNegativeButton("Отмена", null).show();
    }

    /**
     * A second step before create(); the summary is computed from the current selection.
     */
    private void confirmCheckout() {
        if (busy || selectedOffer == null) return;
        new AlertDialog.Builder(activity)
                .setTitle("Подтвердите покупку")
                .setMessage(selectedOffer.optString("name") + "\n" + selectedTerm() + " · " + devices + " устр. · " + StoreViews.money(price(selectedOffer, days)) + "\n" + methodLabel() + "\n\nБудет создана реальная заявка на оплату. Деньги не списываются до подтверждения в банке.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Создать оплату", (dialog, which) -> create()).show();
    }

    /**
     * A fresh random requestId is made for each confirmed attempt. A missing offer "id" throws
     * while building the payload and only shows an error.
     */
    private void create() {
        if (closed || busy || selectedOffer == null) return;
        JSONObject payload = new JSONObject();
        try {
            payload.put("requestId", UUID.randomUUID().toString()).put("planId", selectedOffer.getString("id")).put("days", days)
                    .put("expectedAmount", price(selectedOffer, days)).put("paymentChannel", channel).put("paymentMethod", method)
                    .put("devices", devices).put("subscriptionId", selectedOffer.optString("subscriptionId", ""))
                    .put("locationId", selectedOffer.optString("locationId", ""));
        } catch (Exception invalid) {
            message = "Не удалось подготовить заявку. Обновите магазин"; error = true; paint(); return;
        }
        busy = true; message = "Создаём заявку…"; error = false; paint();
        // Drops any pending poll tick while the order is created.
        main.removeCallbacks(poll);
        int generation = accountGeneration;
        worker.execute(() -> {
            try {
                JSONObject response = api.createCommerceOrder(payload);
                main.post(() -> {
                    if (closed || generation != accountGeneration) return;
                    busy = false;
                    JSONObject created = response.optJSONObject("order");
                    if (created == null) {
                        message = "Ответ не содержит заказа. Обновите магазин перед повтором"; error = true; paint(); return;
                    }
                    try {
                        // Copies a top-level payment into the order when the order lacks one, so
                        // paymentView finds it there.
                        if (!created.has("payment") && response.optJSONObject("payment") != null) created.put("payment", response.getJSONObject("payment"));
                        if (response.optJSONObject("paymentSettings") != null) {
                            // New payment settings update the cache, creating data if nothing was
                            // loaded yet.
                            if (data == null) data = new JSONObject();
                            data.put("paymentSettings", response.getJSONObject("paymentSettings"));
                        }
                    } catch (Exception ignored) { }
                    selectedOffer = null; message = "Заявка создана. Подтвердите оплату в банке"; error = false;
                    openOrder(created);
                });
            } catch (Exception failure) {
                main.post(() -> {
                    if (closed || generation != accountGeneration) return;
                    busy = false;
                    error = true;
                    // The failure may come after the server made the order, so the message asks
                    // for a check first; clearing selectedOffer returns to the catalogue.
                    message = NerloApiClient.safeMessage(failure.getMessage()) + ". Заявка могла быть создана: обновите магазин и проверьте незавершённую оплату перед повтором";
                    selectedOffer = null;
                    paint(); if (callbacks != null) callbacks.onError(message);
                });
            }
        });
    }

    /**
     * Makes the order the current screen, clears any checkout and starts a new poll window.
     */
    private void openOrder(JSONObject order) {
        selectedOrder = order; selectedOrderId = order.optString("id"); selectedOffer = null;
        pollStarted = System.currentTimeMillis(); pollErrors = 0;
        paint(); schedule();
    }

    /**
     * For a pending order it shows automatic payment details, manual transfer details, or a note
     * that details are missing; then approval or polling status and a check button.
     */
    private void paymentView() {
        JSONObject order = selectedOrder;
        JSONObject payment = order.optJSONObject("payment");
        boolean pending = "pending".equals(order.optString("status"));
        LinearLayout card = ui.card(target);
        ui.text(card, StorePolicy.statusText(order.optString("status")), 21, StoreViews.INK, true, 0);
        ui.text(card, StoreViews.money(order.optLong("amount")) + " · " + orderTerm(order), 23, StoreViews.TEAL, true, 12);
        ui.text(card, "Заказ № " + shortId(order.optString("id")), 12, StoreViews.MUTED, false, 6);
        if (payment != null && pending) {
            long expires = payment.optLong("expiresAt");
            // An expiresAt of 0 or missing counts as no expiry.
            boolean alive = expires <= 0 || expires > System.currentTimeMillis();
            if (alive) {
                ui.qr(card, payment.optString("qrImage"));
                String bank = StorePolicy.safePaymentUrl(payment.optString("bankUrl"));
                String link = StorePolicy.safePaymentUrl(payment.optString("paymentUrl"));
                // bankUrl is preferred over paymentUrl; each passes through
                // StorePolicy.safePaymentUrl, which returns "" for a rejected link, and the button
                // is hidden when neither is left.
                String open = bank.isEmpty() ? link : bank;
                if (!open.isEmpty()) {
                    final String url = open;
                    ui.button(card, "Открыть оплату в банке / браузере", true, !busy, () -> openPayment(url), 14);
                }
                ui.text(card, "QR-код можно отсканировать банковским приложением на другом устройстве. При открытии оплаты Android может предложить выбрать банк.", 13, StoreViews.MUTED, false, 10);
            } else {
                ui.text(card, "Срок платёжной ссылки истёк. Сначала проверьте оплату. Если деньги уже списаны, не платите повторно.", 14, StoreViews.ERROR, false, 12);
            }
        } else if (payment == null && pending) {
            // Transfer details are read only when the order's paymentChannel is "manual".
            JSONObject manual = null;
            if ("manual".equals(order.optString("paymentChannel"))) {
                manual = order.optJSONObject("manualDetails");
            }
            if (manual != null) {
                ui.text(card, "Перевод по реквизитам", 17, StoreViews.INK, true, 16);
                ui.text(card, manual.optString("recipient"), 17, StoreViews.INK, true, 8);
                ui.text(card, manual.optString("instructions"), 14, StoreViews.MUTED, false, 10);
                String manualUrl = StorePolicy.safePaymentUrl(manual.optString("url"));
                if (!manualUrl.isEmpty()) ui.button(card, "Открыть страницу оплаты", true, !busy, () -> openPayment(manualUrl), 12);
                ui.text(card, "Перевод проверяет администратор. Самостоятельное нажатие кнопки не подтверждает оплату.", 13, StoreViews.MUTED, false, 12);
            } else {
                ui.text(card, "Платёжные реквизиты ещё не получены. Обновите статус или обратитесь к администратору.", 14, StoreViews.MUTED, false, 12);
            }
        }
        if (StorePolicy.approved(order.optString("status"))) {
            ui.text(card, "Подписка доступна в разделе подключения. Ключи вводить и копировать не нужно.", 14, StoreViews.TEAL, false, 14);
        } else if (pending) {
            // canPoll is checked at paint time, so the wording follows the current polling state.
            ui.text(card, canPoll() ? "Проверяем подтверждение сервера автоматически, пока этот экран открыт." : "Автоматическая проверка приостановлена. Проверить текущий статус можно кнопкой ниже.", 13, StoreViews.MUTED, false, 14);
        }
        ui.button(card, busy ? "Проверяем…" : "Проверить оплату", false, !busy, this::refresh, 16);
        // Same steps as onBackPressed for an open order: close it, stop polling and reload the
        // catalogue.
        ui.button(target, "Вернуться в магазин", false, !busy, () -> { selectedOrder = null; selectedOrderId = ""; message = ""; main.removeCallbacks(poll); paint(); refresh(); }, 14);
    }

    /**
     * The link is checked again here, its host is shown for confirmation, and it opens as a
     * browsable VIEW intent.
     */
    private void openPayment(String rawUrl) {
        String url = StorePolicy.safePaymentUrl(rawUrl);
        if (url.isEmpty()) { message = "Небезопасная ссылка оплаты отклонена"; error = true; paint(); return; }
        String host = Uri.parse(url).getHost();
        new AlertDialog.Builder(activity)
                .setTitle("Открыть оплату?")
                .setMessage("Будет открыта платёжная страница «" + host + "» или приложение банка. Возврат в GANS VPN не означает, что оплата завершена: мы проверим подтверждение сервера.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Открыть", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException | SecurityException ignored) {
                        message = "Не найдено приложение для оплаты. Используйте QR-код или установите браузер"; error = true; paint();
                    }
                }).show();
    }

    /**
     * Linear search over the first MAX_ROWS entries; null when the array is missing or no id
     * matches.
     */
    private static JSONObject find(JSONArray array, String id) {
        for (int i = 0; array != null && i < Math.min(MAX_ROWS, array.length()); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * Values longer than 12 characters are cut to their first 12, so a 36-character UUID shows as
     * 12 characters.
     */
    private static String shortId(String value) { return value.length() > 12 ? value.substring(0, 12) : value; }
}
