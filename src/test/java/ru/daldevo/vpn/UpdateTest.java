/*
 * Exercises the update path under Robolectric against the StandInServer, which is started once
 * before all tests. AppUpdateController finds version 1.1 and downloads it. UpdatePackageVerifier
 * refuses by size, digest, archive format and signer. UpdatePackageProvider serves cached files.
 * Manifests come from UpdatePolicyTest.manifest() with sha256 and size replaced. refusal() strips
 * the verifier's fixed prefix and suffix so each case compares only the reason.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.server.StandInServer;

/** Check, download and verification of an update against the stand-in updates.example. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Test
    public void checkFindsTheNewerVersionAndVerificationRefusesAndDeletesItsPackage() throws Exception {
        // Registers storage figures for the root path: 1 << 20 (1,048,576) for each of the total,
        // free and available block counts.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdateController controller = new AppUpdateController(activity, null);
        activity.setContentView(controller.view());
        controller.onResume();
        // waitFor polls until the controller's background check reports an update.
        MainActivityTest.waitFor(controller::hasUpdate);
        assertEquals("1.1", controller.availableVersion());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the update dialog's positive button starts the download, the served file fails
        // verification at the APK format step. The screen then shows that reason followed by the
        // stop notice.
        MainActivityTest.waitFor(() -> MainActivityTest.screen(activity).contains(
                "Файл обновления не прошёл проверку подлинности: формат APK. Установка остановлена"));
        // A refused package is deleted, so the package directory is left empty.
        assertEquals(0, UpdatePackageProvider.directory(activity).list().length);
        controller.close();
    }

    @Test
    public void verifierRefusesWrongSizeHashAndSigner() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        File apk = File.createTempFile("update", ".apk");
        // 2048 zero bytes. Its digest is computed here, so the first two cases isolate a single
        // wrong field. The package manager has no archive info for this path yet, so the third
        // case fails on format.
        Files.write(apk.toPath(), new byte[2048]);
        String sha256 = UpdatePackageVerifier.digest(apk);
        // A size of 2049 with the right digest gives the size reason. The right size with a zero
        // digest gives the checksum reason. Each check is reported alone when only it fails.
        assertEquals("размер файла", refusal(apk, manifest(sha256, 2049)));
        assertEquals("контрольная сумма", refusal(apk, manifest("0".repeat(64), 2048)));
        assertEquals("формат APK", refusal(apk, manifest(sha256, 2048)));

        // Archive info matching the baseline manifest: package, version code 2, name 1.1, min SDK
        // 26. It is signed 0a0b, the same signature given next to the installed app, so the verify
        // call below returns without throwing.
        PackageInfo archive = new PackageInfo();
        archive.packageName = "ru.daldevo.vpn";
        archive.setLongVersionCode(2);
        archive.versionName = "1.1";
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 26;
        archive.signatures = new Signature[] {new Signature("0a0b")};
        shadowOf(packages).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        shadowOf(packages).getInternalMutablePackageInfo("ru.daldevo.vpn").signatures =
                new Signature[] {new Signature("0a0b")};
        UpdatePackageVerifier.verify(RuntimeEnvironment.getApplication(), apk, manifest(sha256, 2048));
        // Only the installed app's signature changes to 0c0d, so the same archive now fails on the
        // signer.
        shadowOf(packages).getInternalMutablePackageInfo("ru.daldevo.vpn").signatures =
                new Signature[] {new Signature("0c0d")};
        assertEquals("подпись приложения", refusal(apk, manifest(sha256, 2048)));
    }

    @Test
    public void providerServesOnlyCachedPackagesReadOnly() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File directory = UpdatePackageProvider.directory(RuntimeEnvironment.getApplication());
        directory.mkdirs();
        File cached = new File(directory, UpdatePolicy.fileName(2, "ab".repeat(32)));
        // A file in the same directory whose name does not come from UpdatePolicy.fileName.
        File staged = new File(directory, "download-1.apk");
        Files.write(cached.toPath(), new byte[] {7});
        Files.write(staged.toPath(), new byte[] {7});
        Uri uri = UpdatePackageProvider.uriFor(cached);
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (InputStream input = resolver.openInputStream(uri)) {
            assertEquals(7, input.read());
        }
        // Mode w is tried on the cached file's URI and mode r on the staged file's URI; both must
        // throw FileNotFoundException.
        for (String mode : new String[] {"w", "r"}) {
            // Only cached packages are served, and only for reading.
            assertThrows("opened with " + mode, FileNotFoundException.class,
                    () -> resolver.openFileDescriptor(mode.equals("w") ? uri : UpdatePackageProvider.uriFor(staged), mode));
        }
    }

    private static UpdateManifest manifest(String sha256, long size) throws Exception {
        return new UpdateManifest(UpdatePolicyTest.manifest().put("sha256", sha256).put("size", size));
    }

    private static String refusal(File apk, UpdateManifest manifest) {
        Exception refused = assertThrows("accepted", Exception.class,
                () -> UpdatePackageVerifier.verify(RuntimeEnvironment.getApplication(), apk, manifest));
        assertTrue(refused.getMessage().startsWith("Файл обновления не прошёл проверку подлинности: "));
        // The greedy ".*: " removes everything up to the last colon and space, and the second
        // branch removes the closing sentence. For example, "…проверку подлинности: размер файла.
        // Установка остановлена" becomes "размер файла".
        return refused.getMessage().replaceAll(".*: |\\. Установка остановлена", "");
    }
}
