package ru.daldevo.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;

/** The device payload the server binds subscriptions to: a per-install id and the network kind. */
final class DeviceIdentity {
    private static final Object LOCK = new Object();

    private DeviceIdentity() { }

    static JSONObject payload(Context context, Network network) throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = network == null || connectivity == null
                ? null : connectivity.getNetworkCapabilities(network);
        String kind;
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            kind = "wifi";
        } else if (capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            kind = "mobile";
        } else {
            throw new IOException("Не удалось определить сеть устройства");
        }
        return new JSONObject().put("id", installId(context)).put("network", kind);
    }

    private static String installId(Context context) throws IOException {
        File file = new File(context.getApplicationContext().getNoBackupFilesDir(),
                "gans-device-id-v1");
        synchronized (LOCK) {
            if (file.isFile()) {
                String stored = new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.US_ASCII).trim();
                if (stored.matches("[A-Za-z0-9_-]{1,128}")) return stored;
            }
            String id = UUID.randomUUID().toString();
            Files.write(file.toPath(), id.getBytes(StandardCharsets.US_ASCII));
            return id;
        }
    }
}
