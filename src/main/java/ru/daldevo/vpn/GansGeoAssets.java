/*
 * Prepares two routing database files once per process. Each file is copied from the app assets
 * into a no-backup directory unless a copy already there matches its expected SHA-256, and it is
 * hashed again after copying. Only when both files pass does initialize publish the directory
 * path. attach writes that path into the env object of a JSON config and throws if initialize has
 * not finished.
 */
package ru.daldevo.vpn;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Copies the bundled routing databases to private storage, verifies their
 * hashes and points Xray-core at them.
 */
final class GansGeoAssets {
  /**
   * NAMES and HASHES are parallel arrays: HASHES[i] is the expected lowercase hex SHA-256 of
   * NAMES[i].
   */
  private static final String[] NAMES = {"geoip.dat", "geosite.dat"};
  private static final String[] HASHES = {
      "bff713ac11b502a4802fafa27e932c0aaea2d0f841ac43f0b4e18e44c003423e",
      "f7fbfc1874e0442c140e7f11bbd66ee6f80949df0de196486c7d0deae7cb2354"
  };
  /**
   * Volatile so that attach, which is not synchronized, sees the path published at the end of
   * initialize; it stays null until both files pass.
   */
  private static volatile String directory;

  static synchronized void initialize(Context context) throws Exception {
    if (directory != null) return;
    var destination = new File(context.getNoBackupFilesDir(),
        "gans-geodata-compatible-v1");
    if (!destination.isDirectory() && !destination.mkdirs()) {
      throw new IOException("Базы правил недоступны");
    }
    for (int i = 0; i < NAMES.length; i++) {
      var file = new File(destination, NAMES[i]);
      // A file already present with the right hash is kept, so later launches skip the copy.
      if (file.isFile() && HASHES[i].equals(hash(file))) continue;
      var atomic = new AtomicFile(file);
      FileOutputStream output = null;
      try (var input = context.getAssets().open("geodata/" + NAMES[i])) {
        output = atomic.startWrite();
        var chunk = new byte[32 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(chunk)) != -1) {
          total += read;
          // The copy stops once more than 32 MiB has been read, and failWrite in the catch block
          // discards the partial temporary file.
          if (total > 32L * 1024 * 1024) throw new IOException("Некорректная база правил");
          output.write(chunk, 0, read);
        }
        atomic.finishWrite(output);
      } catch (Exception e) {
        if (output != null) atomic.failWrite(output);
        throw e;
      }
      // A mismatch after copying throws without setting directory, so a later initialize call
      // tries the copy again.
      if (!HASHES[i].equals(hash(file))) {
        throw new IOException("Проверка базы правил не пройдена");
      }
    }
    directory = destination.getAbsolutePath();
  }

  static void attach(JSONObject config) throws Exception {
    var value = directory;
    if (value == null) throw new IOException("Базы сетевых правил не подготовлены");
    // env is created only when absent, so keys it already holds are kept.
    var environment = config.optJSONObject("env");
    if (environment == null) {
      environment = new JSONObject();
      config.put("env", environment);
    }
    environment.put("xray.location.asset", value);
  }

  private static String hash(File file) throws Exception {
    var digest = MessageDigest.getInstance("SHA-256");
    try (var input = new FileInputStream(file)) {
      var chunk = new byte[32 * 1024];
      int read;
      while ((read = input.read(chunk)) != -1) digest.update(chunk, 0, read);
    }
    var hex = new StringBuilder();
    for (byte value : digest.digest()) {
      // Masking with 0xff keeps negative bytes at two hex digits, so -1 becomes ff.
      hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    return hex.toString();
  }
}
