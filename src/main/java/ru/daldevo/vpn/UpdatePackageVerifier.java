/*
 * Decides whether a downloaded APK may replace the installed app by comparing it with a checked
 * UpdateManifest and with the installed package. verify runs cheap file checks first, then the
 * SHA-256 of the bytes, then the package metadata Android parses from the archive, and finally the
 * signing certificates. The first mismatch throws an IOException naming the failed area. Signers
 * are compared as sets of SHA-256 certificate fingerprints.
 */
package ru.daldevo.vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class UpdatePackageVerifier {
    static long installedVersion(Context context) throws Exception {
        return version(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0));
    }

    static void verify(Context context, File apk, UpdateManifest updateManifest)
            throws Exception {
        // A missing file or any size difference fails before the whole file is hashed.
        if (!apk.isFile() || apk.length() != updateManifest.size) throw rejected("размер файла");
        if (!digest(apk).equals(updateManifest.sha256)) throw rejected("контрольная сумма");
        PackageManager packages = context.getPackageManager();
        int installedFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(),
                installedFlags);
        PackageInfo archive = packages.getPackageArchiveInfo(apk.getAbsolutePath(),
                installedFlags);
        if (archive == null) throw rejected("формат APK");
        // The archive must carry the fixed package name and the same name as the running app.
        if (!UpdatePolicy.PACKAGE_NAME.equals(archive.packageName)
                || !installed.packageName.equals(archive.packageName)) {
            throw rejected("имя приложения");
        }
        // The version code must match the manifest and be strictly higher than the installed one,
        // which rules out downgrades and reinstalling the same build; the version name must match
        // exactly.
        if (version(archive) != updateManifest.versionCode
                || version(archive) <= version(installed)
                || !updateManifest.versionName.equals(archive.versionName)) {
            throw rejected("версия");
        }
        // minSdkVersion must equal the manifest value, and the device must be at least that level.
        if (archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion != updateManifest.minSdk
                || updateManifest.minSdk > Build.VERSION.SDK_INT) {
            throw rejected("совместимость Android");
        }
        Set<String> installedSigners = signers(installed);
        Set<String> archiveSigners = signers(archive);
        // On Android 9 and later, when either signingInfo-based set comes back empty, that side is
        // read again with only GET_SIGNATURES.
        if (UpdateSignerPolicy.needsLegacyMetadata(Build.VERSION.SDK_INT,
                installedSigners, archiveSigners)) {
            if (installedSigners.isEmpty()) {
                installedSigners = legacySigners(packages.getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNATURES));
            }
            if (archiveSigners.isEmpty()) {
                archiveSigners = legacySigners(packages.getPackageArchiveInfo(
                        apk.getAbsolutePath(), PackageManager.GET_SIGNATURES));
            }
        }
        if (!UpdateSignerPolicy.hasSignerData(installedSigners, archiveSigners)) {
            throw rejected("данные подписи");
        }
        // Both sets must be identical, so an archive with an extra or missing signer is rejected.
        if (!UpdateSignerPolicy.exactMatch(installedSigners, archiveSigners)) {
            throw rejected("подпись приложения");
        }
    }

    private static long version(PackageInfo value) {
        // getLongVersionCode also includes the major version bits, and installed and archive
        // versions both go through this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return value.getLongVersionCode();
        return value.versionCode;
    }

    private static Set<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo != null) {
                signatures = info.signingInfo.getApkContentsSigners();
            }
        } else {
            signatures = info.signatures;
        }
        Set<String> signers = new HashSet<>();
        if (signatures == null) return signers;
        for (Signature signature : signatures) {
            // Each certificate becomes the lowercase hex of its SHA-256 digest; duplicates
            // collapse in the set.
            signers.add(hex(MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())));
        }
        return signers;
    }

    private static Set<String> legacySigners(PackageInfo info) throws Exception {
        Set<String> signers = new HashSet<>();
        if (info == null || info.signatures == null) return signers;
        for (Signature signature : info.signatures) {
            signers.add(hex(MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())));
        }
        return signers;
    }

    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Checked after each read so an interrupted thread stops hashing a large file
                // early.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Проверка отменена");
                }
                digest.update(buffer, 0, count);
            }
            Arrays.fill(buffer, (byte) 0);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // Splits each byte into two hex digits: for 0xA3, stored as -93, (item >>> 4) & 15
            // gives 10 and item & 15 gives 3, producing "a3".
            value.append(Character.forDigit((item >>> 4) & 15, 16))
                    .append(Character.forDigit(item & 15, 16));
        }
        return value.toString();
    }

    private static IOException rejected(String field) {
        return new IOException("Файл обновления не прошёл проверку подлинности: "
                + field + ". Установка остановлена");
    }
}
