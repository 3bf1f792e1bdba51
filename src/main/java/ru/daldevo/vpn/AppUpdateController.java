/*
 * Drives in-app updating behind a card view. It fetches a JSON manifest over HTTPS and compares
 * its version code with the installed one, then downloads the package to a staged file.
 * UpdatePackageVerifier checks that file before it is handed to the Android package installer.
 * Network and file work runs on one background thread, and results return to the main thread
 * through post, where the view and status fields are updated. Each operation takes a token from
 * begin; a newer operation or cancelWork bumps epoch, so stale workers stop at requireCurrent and
 * their callbacks are dropped.
 */
package ru.daldevo.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.Os;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AppUpdateController {
    private final Activity activity;
    private final Runnable changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final LinearLayout view;
    private final TextView description;
    private final ProgressBar progress;
    private final Button check;
    private final Button action;
    /**
     * Starts true, so no check, download or callback runs until the host calls onResume.
     */
    private boolean paused = true;
    /**
     * Once set, it is never cleared, and every public entry point returns early.
     */
    private boolean closed;
    /**
     * True while a worker task owns the operation; it blocks new checks, downloads and installs
     * and disables both buttons.
     */
    private boolean busy;
    /**
     * Separates a determinate download bar from the indeterminate spinner used for checks and
     * verification.
     */
    private boolean downloading;
    private String status = "Обновления поступают с updates.example. Удалять приложение не требуется.";
    /**
     * Latest manifest that is newer than the installed app and fits this SDK; null hides the
     * action button.
     */
    private UpdateManifest available;
    /**
     * Verified package for the current manifest; it is cleared when a new manifest has a different
     * sha256.
     */
    private File ready;
    private AlertDialog dialog;
    /**
     * Connection a worker is reading, so cancelWork on the main thread can disconnect it and
     * unblock a read.
     */
    private volatile HttpsURLConnection active;
    /**
     * Generation counter; a token is valid only while it equals epoch.
     */
    private volatile long epoch;
    /**
     * Zero means no successful check yet. It is set only on success, so a failed check is retried
     * at the next onResume.
     */
    private long checkedAt;
    /**
     * Version code already offered in a dialog, so each version prompts at most once per
     * controller.
     */
    private long notifiedVersion;
    private Future<?> task;

    public AppUpdateController(final Activity activity, final Runnable changed) {
        this.activity = activity;
        this.changed = changed;
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, e.g. density 2.75 gives 44 px.
        final int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        NerloGlassStyles.applyCard(view);

        final TextView title = new TextView(activity);
        title.setText("Обновление приложения");
        title.setTextColor(NerloGlassStyles.TEXT);
        title.setTextSize(18);
        view.addView(title);

        description = new TextView(activity);
        description.setTextColor(NerloGlassStyles.MUTED_TEXT);
        description.setTextSize(14);
        description.setPadding(0, 12, 0, 12);
        view.addView(description);

        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(NerloGlassStyles.ACCENT));
        progress.setIndeterminateTintList(ColorStateList.valueOf(NerloGlassStyles.ACCENT));
        view.addView(progress);

        check = new Button(activity);
        check.setText("Проверить обновления");
        NerloGlassStyles.applyButton(check, false);
        check.setOnClickListener(v -> checkNow());
        view.addView(check);

        action = new Button(activity);
        NerloGlassStyles.applyButton(action, true);
        // One button serves both steps: install once a verified file exists, otherwise download.
        action.setOnClickListener(v -> {
            if (ready != null) prepareInstall();
            else download();
        });
        view.addView(action);
        refreshView();
    }

    /**
     * Refreshes before returning, so a re-attached card shows current state.
     */
    public View view() {
        refreshView();
        return view;
    }

    public boolean hasUpdate() {
        return available != null;
    }

    public String availableVersion() {
        return available == null ? "" : available.versionName;
    }

    /**
     * Resuming may trigger an automatic check if none has succeeded in the last six hours.
     */
    public void onResume() {
        if (closed) return;
        paused = false;
        refreshView();
        checkIfDue();
    }

    /**
     * Any dialog is dismissed and running work is abandoned; results arriving later are dropped by
     * post because paused is true.
     */
    public void onPause() {
        paused = true;
        dismissDialog();
        cancelWork();
    }

    /**
     * closed is set before onPause, so later lifecycle calls are ignored; shutdownNow interrupts
     * the worker thread.
     */
    public void close() {
        if (closed) return;
        closed = true;
        onPause();
        worker.shutdownNow();
    }

    public void checkIfDue() {
        if (closed || paused || busy) return;
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
        // interval cannot be skewed by the user clock.
        final long now = SystemClock.elapsedRealtime();
        // Automatic checks run at most every six hours.
        if (checkedAt == 0L || now - checkedAt >= 21_600_000L) checkNow();
    }

    public void checkNow() {
        if (closed || paused || busy) return;
        // The manifest is read and the installed version queried on the worker; the decision is
        // made on the main thread.
        final long token = begin("Проверяем новую версию…");
        task = worker.submit(() -> {
            try {
                final UpdateManifest manifest = readManifest(token);
                final long installed = UpdatePackageVerifier.installedVersion(activity);
                post(token, () -> {
                    busy = false;
                    checkedAt = SystemClock.elapsedRealtime();
                    // Three outcomes: not newer, newer but needing a higher SDK, or offerable. The
                    // first two clear both available and ready.
                    if (manifest.versionCode <= installed) {
                        available = null;
                        ready = null;
                        status = "Установлена актуальная версия " + installedVersionName() + '.';
                    } else if (manifest.minSdk > Build.VERSION.SDK_INT) {
                        available = null;
                        ready = null;
                        status = "Новая версия требует более новой версии Android. Текущее приложение продолжит работать.";
                    } else {
                        // A cached file belongs to the manifest it was verified against, so a
                        // different hash discards it.
                        if (available == null || !available.sha256.equals(manifest.sha256)) ready = null;
                        available = manifest;
                        status = "Доступна версия " + manifest.versionName + " · " +
                                formatSize(manifest.size) + ". " + manifest.notes;
                    }
                    refreshView();
                    notifyChanged();
                    // Offers the dialog only when this version code has not been offered yet, e.g.
                    // a second check finding the same version shows none.
                    if (available != null && notifiedVersion != available.versionCode) offerUpdate();
                });
            } catch (Exception error) {
                failed(token, error);
            }
        });
    }

    private void offerUpdate() {
        // Also guards a finishing activity, where showing a dialog would fail.
        if (closed || paused || activity.isFinishing() || available == null) return;
        notifiedVersion = available.versionCode;
        final String body = "Версия " + available.versionName + " · " + formatSize(available.size) +
                "\n\n" + available.notes + "\n\nВход и данные приложения сохранятся. Android попросит подтвердить установку.";
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Доступно обновление GANS VPN")
                .setMessage(body)
                .setPositiveButton(ready == null ? "Скачать" : "Установить", (d, w) -> {
                    dialog = null;
                    if (ready == null) download();
                    else prepareInstall();
                })
                .setNegativeButton("Позже", (d, w) -> dialog = null)
                .create();
        dialog.show();
    }

    private void download() {
        // The manifest is captured now, so a later check replacing available cannot change what
        // this download writes or verifies.
        if (closed || paused || busy || available == null) return;
        final UpdateManifest manifest = available;
        final long token = begin("Скачиваем обновление…");
        downloading = true;
        // Set before refreshView, which would otherwise show the spinner instead of a 0 % bar.
        progress.setIndeterminate(false);
        progress.setProgress(0);
        refreshView();
        task = worker.submit(() -> {
            File temporary = null;
            try {
                final File updates = UpdatePackageProvider.directory(activity);
                if (!updates.isDirectory() && !updates.mkdirs()) {
                    throw new IOException("Не удалось подготовить место для обновления");
                }
                // The cached name comes from the version code and hash, so an existing file is a
                // candidate for this exact manifest; it is still re-verified.
                final File target = new File(updates, UpdatePolicy.fileName(
                        manifest.versionCode, manifest.sha256));
                if (target.isFile()) {
                    try {
                        UpdatePackageVerifier.verify(activity, target, manifest);
                        completedDownload(token, target);
                        return;
                    } catch (Exception stale) {
                        // A cancelled run leaves here through the exception without deleting the
                        // file.
                        requireCurrent(token);
                        if (!target.delete()) throw new IOException("Не удалось заменить повреждённый файл обновления");
                    }
                }
                final long free = new StatFs(updates.getPath()).getAvailableBytes();
                // Requires the package size plus 16 MiB headroom, e.g. a 40 MiB package needs 56
                // MiB free.
                if (free < manifest.size + 16L * 1024L * 1024L) {
                    throw new IOException("Для обновления недостаточно свободного места на устройстве");
                }
                // A random staged name keeps partial data apart from the cached name until
                // verification passes.
                temporary = new File(updates, UpdatePolicy.stagedFileName(UUID.randomUUID()));
                final HttpsURLConnection connection = open(manifest.url, token);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Сервер обновлений временно недоступен. Повторите позже");
                    }
                    final long reported = connection.getContentLengthLong();
                    // -1 means the server gave no length; the loop below still enforces the size.
                    if (reported != -1L && reported != manifest.size) {
                        throw new IOException("Размер обновления не совпадает. Загрузка остановлена");
                    }
                    // Overall 15-minute cap on top of the per-read timeout, which only limits each
                    // stalled read.
                    final long deadline = SystemClock.elapsedRealtime() + 15 * 60_000L;
                    long total = 0L;
                    long lastProgressPost = 0L;
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(temporary)) {
                        // Mode 0600 leaves the staged package readable and writable by the app's
                        // own user only.
                        Os.fchmod(output.getFD(), 0600);
                        final byte[] buffer = new byte[65_536];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked for each chunk, so a cancel stops the loop within one read
                            // even after the socket was not disconnected.
                            requireCurrent(token);
                            if (SystemClock.elapsedRealtime() > deadline) {
                                throw new IOException("Загрузка заняла слишком много времени. Повторите позже");
                            }
                            total += read;
                            // Stops as soon as the body exceeds the manifest size, before writing
                            // the excess bytes.
                            if (total > manifest.size) {
                                throw new IOException("Размер обновления не совпадает. Загрузка остановлена");
                            }
                            output.write(buffer, 0, read);
                            final long now = SystemClock.elapsedRealtime();
                            // Progress posts at most every 250 ms; the first chunk posts at once
                            // because lastProgressPost starts at zero.
                            if (now - lastProgressPost > 250L) {
                                // For a 10,485,760-byte package with 5,242,880 bytes read this
                                // gives 50.
                                final int percent = (int) (total * 100L / manifest.size);
                                post(token, () -> {
                                    progress.setProgress(percent);
                                    status = "Скачиваем обновление: " + percent + " %";
                                    description.setText(status);
                                });
                                lastProgressPost = now;
                            }
                        }
                        // A short body ends the loop normally, so completeness is checked here.
                        if (total != manifest.size) throw new IOException("Файл обновления получен не полностью. Повторите загрузку");
                        // Flushes the data to storage before the file is verified and renamed.
                        output.getFD().sync();
                    }
                } finally {
                    release(connection);
                }
                requireCurrent(token);
                post(token, () -> {
                    downloading = false;
                    status = "Проверяем подпись и целостность обновления…";
                    refreshView();
                });
                // Verification runs on the worker after the main thread shows the verifying
                // status.
                UpdatePackageVerifier.verify(activity, temporary, manifest);
                requireCurrent(token);
                // The staged file takes the cached package name only after it has been verified.
                if (!temporary.renameTo(target)) {
                    throw new IOException("Не удалось сохранить проверенное обновление");
                }
                // After the new package has its final name, other cached packages are removed.
                removeOlderDownloads(updates, target);
                completedDownload(token, target);
            } catch (Exception error) {
                failed(token, error);
            } finally {
                // After a successful rename the staged path no longer exists, so this only cleans
                // up failed or cancelled runs.
                if (temporary != null) temporary.delete();
            }
        });
    }

    /**
     * Publishes the verified file, ends the operation and offers installation in a fresh dialog.
     */
    private void completedDownload(final long token, final File verified) {
        post(token, () -> {
            ready = verified;
            busy = false;
            downloading = false;
            status = "Обновление проверено. Нажмите «Установить» и подтвердите действие в окне Android. Удалять GANS VPN не нужно.";
            refreshView();
            notifyChanged();
            // State is still updated for a finishing activity; only the dialog is skipped.
            if (activity.isFinishing()) return;
            // Drops any earlier dialog, so the field refers to just one shown dialog.
            dismissDialog();
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Обновление готово")
                    .setMessage("Файл и подпись проверены. Android попросит подтвердить обновление GANS VPN. Ваш вход и данные сохранятся.")
                    .setPositiveButton("Установить", (d, w) -> {
                        dialog = null;
                        prepareInstall();
                    })
                    .setNegativeButton("Позже", (d, w) -> dialog = null)
                    .create();
            dialog.show();
        });
    }

    /**
     * Without install permission, it only shows a dialog leading to this app's settings page and
     * starts no work.
     */
    private void prepareInstall() {
        if (closed || paused || busy || ready == null || available == null) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Разрешение Android")
                    .setMessage("Для обновления из GANS VPN откройте настройки Android и разрешите установку из этого источника. Затем вернитесь и снова нажмите «Установить». Это не удалит приложение или ваши данные.")
                    .setPositiveButton("Открыть настройки", (d, w) -> {
                        dialog = null;
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception opening) {
                            status = "Откройте в настройках Android разрешение установки приложений для GANS VPN.";
                            refreshView();
                        }
                    })
                    .setNegativeButton("Отмена", (d, w) -> dialog = null)
                    .create();
            dialog.show();
            return;
        }
        final File apk = ready;
        final UpdateManifest manifest = available;
        // The file is verified again right before installing, since time may have passed since the
        // download.
        final long token = begin("Проверяем обновление перед установкой…");
        task = worker.submit(() -> {
            try {
                UpdatePackageVerifier.verify(activity, apk, manifest);
                requireCurrent(token);
                post(token, () -> {
                    // busy is cleared before the installer opens; ready stays set, so the same
                    // button can retry after the user cancels.
                    busy = false;
                    refreshView();
                    final Uri uri = UpdatePackageProvider.uriFor(apk);
                    final Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The ClipData carries the same content URI as the data, so the read grant
                    // flag covers it too.
                    install.setClipData(ClipData.newRawUri("GANS VPN update", uri));
                    try {
                        activity.startActivity(install);
                        status = "Завершите обновление в окне Android. Если вы отменили установку, можно повторить её этой кнопкой.";
                    } catch (Exception starting) {
                        status = "Android не открыл установку. Проверьте разрешение установки для GANS VPN.";
                    }
                    refreshView();
                });
            } catch (Exception error) {
                failed(token, error);
            }
        });
    }

    /**
     * Requires a 200 response with a JSON content type and a body of at most 32 KiB, read within
     * 30 seconds; otherwise it throws.
     */
    private UpdateManifest readManifest(final long token) throws Exception {
        final HttpsURLConnection connection = open("https://updates.example/updates/gans-vpn/android/stable.json", token);
        connection.setRequestProperty("Accept", "application/json");
        try {
            final int code = connection.getResponseCode();
            // A missing manifest gets its own message, as opposed to other non-200 codes.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new IOException("Обновление ещё не опубликовано. Текущее приложение продолжит работать");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Сервер обновлений временно недоступен. Повторите позже");
            }
            final String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("application/json")) {
                throw new IOException("Сведения об обновлении не прошли проверку");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final long deadline = SystemClock.elapsedRealtime() + 30_000L;
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    requireCurrent(token);
                    if (SystemClock.elapsedRealtime() > deadline) {
                        throw new IOException("Сервер обновлений отвечает слишком долго. Повторите позже");
                    }
                    // Checked before writing, so the buffer never grows past 32 KiB.
                    if (output.size() + read > 32 * 1024) {
                        throw new IOException("Сведения об обновлении слишком большие");
                    }
                    output.write(buffer, 0, read);
                }
                return new UpdateManifest(new JSONObject(new String(
                        output.toByteArray(), StandardCharsets.UTF_8)));
            }
        } finally {
            release(connection);
        }
    }

    /**
     * Connections use a 10 s connect and 15 s read timeout with caching off and redirects
     * disabled.
     */
    private HttpsURLConnection open(final String url, final long token) throws Exception {
        // The fixed manifest address skips UpdatePolicy.validateUrl; every other address,
        // including the package URL from the manifest, goes through it.
        if (!"https://updates.example/updates/gans-vpn/android/stable.json".equals(url)) UpdatePolicy.validateUrl(url);
        requireCurrent(token);
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // A redirect then arrives as a non-200 code, which both callers reject.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-store");
        // Asks for the body uncompressed, so the bytes counted during download can be compared
        // with the manifest size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "GansAndroidUpdater/1");
        // Checking epoch and publishing active under one lock closes the race with cancelWork: it
        // either sees this connection or has already changed epoch.
        synchronized (this) {
            if (epoch != token || Thread.currentThread().isInterrupted()) {
                connection.disconnect();
                throw new IOException("Обновление отменено");
            }
            active = connection;
        }
        return connection;
    }

    private void release(final HttpsURLConnection connection) {
        synchronized (this) {
            // Clears active only if it still holds this connection, so a newer operation's
            // connection stays registered.
            if (active == connection) active = null;
        }
        connection.disconnect();
    }

    /**
     * Shared cancellation check for workers: a stale token or an interrupted thread throws
     * IOException.
     */
    private void requireCurrent(final long token) throws IOException {
        if (epoch != token || Thread.currentThread().isInterrupted()) {
            throw new IOException("Обновление отменено");
        }
    }

    private long begin(final String message) {
        busy = true;
        status = message;
        // Each call returns a new token, which invalidates all earlier workers and their pending
        // posts.
        final long token = ++epoch;
        refreshView();
        return token;
    }

    /**
     * Runs the action on the main thread only if the controller is not closed or paused and the
     * token is still current.
     */
    private void post(final long token, final Runnable action) {
        main.post(() -> {
            if (closed || paused || epoch != token) return;
            action.run();
        });
    }

    private void failed(final long token, final Exception error) {
        // Only IOException messages containing Cyrillic letters, like those thrown in this class,
        // are passed to NerloApiClient.safeMessage; everything else gets generic text.
        final String message = error instanceof IOException && error.getMessage() != null &&
                error.getMessage().matches(".*[А-Яа-яЁё].*")
                ? NerloApiClient.safeMessage(error.getMessage())
                : "Не удалось проверить или загрузить обновление. Попробуйте ещё раз";
        post(token, () -> {
            busy = false;
            downloading = false;
            status = message;
            refreshView();
        });
    }

    private void cancelWork() {
        // With nothing running, state is left untouched.
        if (!busy) return;
        // Bumped before the connection is taken, matching the locked check in open.
        epoch++;
        final HttpsURLConnection connection;
        synchronized (this) {
            connection = active;
            active = null;
        }
        if (connection != null) connection.disconnect();
        // Interrupts the worker so blocked calls and requireCurrent stop the task.
        if (task != null) task.cancel(true);
        busy = false;
        downloading = false;
        // The message depends on whether a verified package is already waiting.
        status = ready != null
                ? "Обновление загружено. Нажмите «Установить»."
                : "Проверку или загрузку можно продолжить кнопкой ниже.";
        refreshView();
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void notifyChanged() {
        if (changed != null) changed.run();
    }

    private String installedVersionName() {
        try {
            final String value = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            // Accepts 1 to 64 characters starting with a letter or digit, e.g. "2.4.1"; null or
            // anything else gives the fallback word.
            return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9._+-]{0,63}") ? value : "приложения";
        } catch (Exception ignored) {
            return "приложения";
        }
    }

    /**
     * Maps the status, busy, downloading, available and ready fields onto the widgets.
     */
    private void refreshView() {
        description.setText(status);
        check.setEnabled(!busy);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        progress.setIndeterminate(!downloading);
        action.setVisibility(available == null ? View.GONE : View.VISIBLE);
        action.setEnabled(!busy);
        action.setText(ready == null ? "Скачать обновление" : "Установить обновление");
    }

    private static String formatSize(final long bytes) {
        // Divides by 1,048,576 and uses the Russian decimal comma, e.g. 15,728,640 bytes gives
        // "15,0 МБ".
        return String.format(Locale.forLanguageTag("ru"), "%.1f МБ", bytes / 1_048_576.0);
    }

    private static void removeOlderDownloads(final File directory, final File keep) {
        final File[] files = directory.listFiles();
        // listFiles returns null when the directory cannot be read, so nothing is removed.
        if (files == null) return;
        for (File file : files) {
            // Only regular files whose names UpdatePolicy.safeCachedName accepts are deleted, and
            // never the kept package.
            if (file.equals(keep) || !UpdatePolicy.safeCachedName(file.getName()) || !file.isFile()) continue;
            file.delete();
        }
    }
}
