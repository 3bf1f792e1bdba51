/*
 * Stand-in for updates.example: the stable manifest offers version 1.1 (code 2) and its package, a
 * 2 MiB zip made at start that is not an APK signed with the app's key, so the app's verifier must
 * refuse it. -Dstandin.updates.wrongHash=true makes the manifest state a wrong SHA-256.
 * Part of the stand-in, not the real service.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

final class UpdatesApi implements StandInServer.Area {
    private static final String PACKAGE = "/updates/gans-vpn/android/gans-vpn-1.1.apk";
    private final byte[] apk;
    private final String sha256;

    UpdatesApi() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                byte[] payload = new byte[2 << 20];
                new Random().nextBytes(payload);
                zip.putNextEntry(new ZipEntry("payload.bin"));
                zip.write(payload);
            }
            apk = bytes.toByteArray();
            sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public boolean handle(Request request) throws Exception {
        if (!request.host.equals("updates.example") || !request.method.equals("GET")) return false;
        if (request.path.equals(PACKAGE)) {
            request.send(200, "application/vnd.android.package-archive", apk);
            return true;
        }
        if (!request.path.equals("/updates/gans-vpn/android/stable.json")) return false;
        request.ok(new JSONObject().put("schemaVersion", 1).put("packageName", "ru.daldevo.vpn")
                .put("versionCode", 2).put("versionName", "1.1")
                .put("url", "https://updates.example" + PACKAGE).put("sha256",
                        Boolean.getBoolean("standin.updates.wrongHash") ? "0".repeat(64) : sha256)
                .put("size", apk.length).put("minSdk", 26)
                .put("notes", "Исправления и улучшения."));
        return true;
    }
}
