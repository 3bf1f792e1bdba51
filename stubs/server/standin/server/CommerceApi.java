/*
 * Stand-in for the service's store API (GET|POST /api/mobile/v1/commerce on service.example) and its
 * billing: plans, location offers and payment settings from commerce-seed.json beside the seed file
 * (or -Dstandin.commerce=path), read on every request, so editing its prices while the store is open
 * makes the next order's amount wrong; renewals for the user's subscriptions in ServerState. Orders
 * are kept in memory and never become paid. The QR image is a placeholder, not a scannable QR code:
 * the payment link's bits drawn as a black and white grid. Not the real service.
 */
package standin.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class CommerceApi implements StandInServer.Area {
    private static final long PAYMENT_MS = 30 * 60_000L;
    /** Order id -> owner's user id, and the orders themselves, newest last. */
    private static final Map<String, String> owners = new LinkedHashMap<>();
    private static final Map<String, JSONObject> orders = new LinkedHashMap<>();

    @Override
    public boolean handle(Request request) throws Exception {
        if (!request.host.equals("service.example") || !request.path.equals("/api/mobile/v1/commerce")) return false;
        ServerState.User user = request.user();
        JSONObject seed = new JSONObject(Files.readString(Path.of(System.getProperty("standin.commerce",
                ServerState.seedFile().resolveSibling("commerce-seed.json").toString()))));
        if (request.method.equals("POST")) create(request, user, seed);
        else if (request.query.containsKey("orderId")) request.ok(new JSONObject().put("order", order(user, request.query.get("orderId"))));
        else request.ok(catalogue(user, seed));
        return true;
    }

    private static JSONObject catalogue(ServerState.User user, JSONObject seed) throws Exception {
        JSONArray subscriptions = new JSONArray();
        for (ServerState.Subscription subscription : ServerState.subscriptionsOf(user)) {
            subscriptions.put(new JSONObject().put("id", subscription.id).put("displayName", subscription.displayName)
                    .put("status", subscription.status()).put("endsAt", subscription.endsAt)
                    .put("renewalOffer", renewal(seed, subscription)));
        }
        JSONArray plans = seed.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            plan.put("prices", prices(plan, plan.optInt("devices", 1)));
        }
        JSONArray own = new JSONArray();
        for (Map.Entry<String, JSONObject> order : orders.entrySet()) {
            if (owners.get(order.getKey()).equals(user.id)) own.put(order.getValue());
        }
        return new JSONObject().put("subscriptions", subscriptions).put("plans", plans)
                .put("locationOffers", seed.getJSONArray("locationOffers")).put("orders", own)
                .put("paymentSettings", seed.getJSONObject("paymentSettings"));
    }

    /** The first plan's terms for the subscription's device count, keeping the subscription. */
    private static JSONObject renewal(JSONObject seed, ServerState.Subscription subscription) throws Exception {
        JSONObject plan = seed.getJSONArray("plans").getJSONObject(0);
        JSONArray prices = prices(plan, subscription.deviceLimit);
        return new JSONObject().put("id", plan.getString("id")).put("name", subscription.displayName)
                .put("subscriptionId", subscription.id).put("devices", subscription.deviceLimit)
                .put("available", prices != null).put("prices", prices == null ? new JSONArray() : prices);
    }

    /** The offer's price list for that many devices, or null when it is not offered. */
    private static JSONArray prices(JSONObject offer, int devices) throws Exception {
        JSONArray list = offer.optJSONArray("devicePrices");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).optInt("devices") == devices) return list.getJSONObject(i).getJSONArray("prices");
        }
        return list == null && devices == offer.optInt("devices", 1) ? offer.optJSONArray("prices") : null;
    }

    private static JSONObject order(ServerState.User user, String id) throws Request.Failure {
        if (!user.id.equals(owners.get(id))) throw new Request.Failure(403, "ORDER_NOT_FOUND", "Заказ не найден");
        return orders.get(id);
    }

    private static void create(Request request, ServerState.User user, JSONObject seed) throws Exception {
        JSONObject body = request.json();
        String channel = body.optString("paymentChannel");
        int method = body.optInt("paymentMethod");
        JSONObject settings = seed.getJSONObject("paymentSettings");
        if (!(channel.equals("platega") && settings.optBoolean("automatic") && (method == 2 || method == 11))
                && !(channel.equals("manual") && settings.optBoolean("manual"))) {
            throw new Request.Failure(400, "PAYMENT_UNAVAILABLE", "Этот способ оплаты недоступен");
        }
        JSONObject offer = null;
        String subscriptionId = body.optString("subscriptionId");
        if (!subscriptionId.isEmpty()) {
            offer = renewal(seed, ServerState.owned(user, subscriptionId));
        } else {
            for (String list : new String[] {"plans", "locationOffers"}) {
                JSONArray items = seed.getJSONArray(list);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (item.getString("id").equals(body.optString("planId"))
                            && item.optString("locationId").equals(body.optString("locationId"))) offer = item;
                }
            }
        }
        if (offer == null || !offer.getString("id").equals(body.optString("planId")) || !offer.optBoolean("available")) {
            throw new Request.Failure(409, "OFFER_NOT_FOUND", "Тариф недоступен. Обновите магазин");
        }
        JSONArray prices = prices(offer, body.optInt("devices"));
        JSONObject term = null;
        for (int i = 0; prices != null && i < prices.length(); i++) {
            if (prices.getJSONObject(i).getInt("days") == body.optInt("days")) term = prices.getJSONObject(i);
        }
        if (term == null) throw new Request.Failure(400, "TERM_NOT_FOUND", "Такого срока или числа устройств нет в тарифе");
        long amount = term.getLong("amount");
        if (body.optLong("expectedAmount") != amount) {
            throw new Request.Failure(409, "PRICE_CHANGED", "Цена изменилась: теперь " + amount + " ₽. Обновите магазин и проверьте сумму");
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONObject order = new JSONObject().put("id", id).put("status", "pending").put("name", offer.optString("name"))
                .put("planId", offer.getString("id")).put("amount", amount).put("days", term.getInt("days"))
                .put("months", term.optInt("months")).put("devices", body.optInt("devices"))
                .put("subscriptionId", subscriptionId).put("locationId", offer.optString("locationId"))
                .put("paymentChannel", channel).put("paymentMethod", method).put("createdAt", System.currentTimeMillis());
        if (channel.equals("manual")) {
            order.put("manualDetails", seed.getJSONObject("manualDetails"));
        } else {
            String link = "https://pay.example/order/" + id;
            order.put("payment", new JSONObject().put("paymentUrl", link).put("qrImage", image(link))
                    .put("expiresAt", System.currentTimeMillis() + PAYMENT_MS));
        }
        owners.put(id, user.id);
        orders.put(id, order);
        request.ok(new JSONObject().put("order", order).put("paymentSettings", settings));
    }

    /** A data: URI of a PNG showing the text's bits as 4-pixel cells, set bits black. */
    private static String image(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int side = (int) Math.ceil(Math.sqrt(bytes.length * 8.0));
        BufferedImage image = new BufferedImage(side * 4, side * 4, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < side * 4; y++) {
            for (int x = 0; x < side * 4; x++) {
                int bit = y / 4 * side + x / 4;
                boolean set = bit < bytes.length * 8 && (bytes[bit / 8] >> (7 - bit % 8) & 1) == 1;
                image.setRGB(x, y, set ? 0 : 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
