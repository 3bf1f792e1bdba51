// Stand-in for the phone: runs the app's launcher activity under Robolectric in step with real time,
// plays the system (services, jobs, broadcasts, VPN consent and permission answers, notifications)
// and takes typed commands on stdin. stubs/run starts it through JUnitCore; the name keeps surefire off.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = {ShadowMicRecorder.class, Screen.ShadowPlayingVideoView.class,
        Screen.ShadowLoopingPlayer.class, BackCamera.ShadowStillSession.class, BackCamera.ShadowPhotoReader.class})
public final class Phone {
    private static final Intent CONSENT = new Intent().setComponent(
            new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
    private static final String PICKER = "standin.picker";
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final Map<JobInfo, Long> jobsDue = new HashMap<>();
    private final List<ServiceController<? extends JobService>> jobsRunning = new ArrayList<>();
    private Application app;
    private ActivityController<? extends Activity> screen;
    private boolean visible;
    private boolean deny;
    private File picked;
    private int startId;
    private int toasts;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's paused clock also serves System.currentTimeMillis(); it starts at the real time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        VpnHost.install(app);
        OtherApps.install(app);
        // Until the user accepts the system's VPN dialog, VpnService.prepare asks for it.
        ShadowVpnService.setPrepareResult(CONSENT);
        Screen.install(app);
        BackCamera.install(app);
        // The storage has 8 GiB of 32 GiB free.
        ShadowStatFs.registerStats(app.getDataDir(), 8 << 20, 2 << 20, 2 << 20);
        // The system picker's files: a content URI whose path is the local file the user picked.
        ContentProvider picker = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getPath()); }
            // The mode argument is ignored, and the picked file always opens read-only.
            @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
            }
            // Projection, selection and order are ignored: every query returns one row with the
            // file's display name and size.
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                File file = new File(uri.getPath());
                MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                cursor.addRow(new Object[]{file.getName(), file.length()});
                return cursor;
            }
            // Writes are not supported: insert gives null, and delete and update change nothing.
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = PICKER;
        picker.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal(PICKER, picker);
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line.trim());
            } catch (Exception ignored) {
            }
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        show(launcher());
        System.out.println("[phone] ready");
        while (true) {
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            tick();
            if (line == null || line.isEmpty()) continue;
            if (line.equals("quit")) break;
            String[] words = line.split(" ", 2);
            try {
                command(words[0], words.length > 1 ? words[1] : "");
            } catch (Exception error) {
                System.out.println("[phone] " + error);
            }
        }
    }

    private void command(String word, String rest) throws Exception {
        switch (word) {
            case "tap" -> tap(find(rest));
            case "type" -> type(rest);
            case "back" -> {
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            case "home" -> {
                if (visible) screen.pause().stop();
                visible = false;
            }
            case "launch" -> show(launcher());
            case "stop" -> {
                // The system stops every part of the app, as on shutdown; the process stays.
                for (String name : new ArrayList<>(services.keySet())) stopService(name);
                if (visible) screen.pause().stop();
                if (!screen.get().isDestroyed()) screen.destroy();
                visible = false;
            }
            case "wait" -> {
                long end = Instant.now().toEpochMilli() + (long) (Double.parseDouble(rest) * 1000);
                while (Instant.now().toEpochMilli() < end) {
                    Thread.sleep(20);
                    tick();
                }
            }
            case "text" -> {
                for (View window : windows()) {
                    System.out.println("--- window");
                    for (View view : Screen.views(window)) print(view);
                }
            }
            case "shot" -> shot(rest);
            case "notes" -> {
                for (StatusBarNotification note : notes()) {
                    StringBuilder line = new StringBuilder("[note] " + label(note));
                    for (Notification.Action action : actions(note)) line.append(" <").append(action.title).append('>');
                    System.out.println(line);
                }
            }
            case "note" -> note(rest);
            case "open" -> app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rest))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            case "broadcast" -> app.sendBroadcast(new Intent(rest).setPackage(app.getPackageName()));
            case "jobs" -> jobsDue.replaceAll((job, due) -> 0L);
            case "deny" -> deny = true;
            case "pick" -> {
                if (!new File(rest).isFile()) throw new FileNotFoundException(rest);
                picked = new File(rest).getAbsoluteFile();
            }
            case "revoke" -> {
                for (ServiceController<?> service : services.values()) {
                    if (service.get() instanceof VpnService) ((VpnService) service.get()).onRevoke();
                }
            }
            default -> System.out.println("[phone] unknown command: " + word);
        }
    }

    /** Moves the main looper to the real time and answers what the app asked of the system meanwhile. */
    private void tick() throws Exception {
        long behind = Instant.now().toEpochMilli() - SystemClock.uptimeMillis();
        if (behind > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
        else shadowOf(Looper.getMainLooper()).idle();
        Screen.show(windows());
        for (ServiceController<?> service : new ArrayList<>(services.values())) {
            if (shadowOf(service.get()).isStoppedBySelf()) stopService(service.get().getClass().getName());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopService(intent.getComponent().getClassName());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!bind(intent)) startService(intent);
        }
        runJobs();
        for (ShadowActivity.IntentForResult request;
                (request = shadowOf(screen.get()).getNextStartedActivityForResult()) != null; ) {
            answer(request.intent, request.requestCode);
        }
        if (visible && screen.get().isFinishing()) {
            screen.pause().stop().destroy();
            visible = false;
            System.out.println("[phone] the app's screen closed (launch opens it again)");
        }
        int shown = shadowOf(app).getShownToasts().size();
        if (shown > toasts) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        toasts = shown;
    }

    /** Plays the screen an activity start opens: the app's own, a system dialog, or another app. */
    private void answer(Intent intent, int requestCode) throws Exception {
        ComponentName target = intent.resolveActivity(app.getPackageManager());
        ShadowActivity activity = shadowOf(screen.get());
        // A start of any of the app's own activities goes to the activity already shown, even if
        // it names another class. No back stack is kept.
        if (target != null && target.getPackageName().equals(app.getPackageName())) {
            show(intent);
        } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            // No dialog is shown: the request is answered at once. Granted names leave the results
            // at 0, which is PERMISSION_GRANTED. deny applies to this one request and then resets.
            if (deny) Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            else shadowOf(app).grantPermissions(names);
            System.out.println("[phone] " + (deny ? "denied " : "allowed ") + String.join(", ", names));
            deny = false;
            activity.receiveResult(intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        } else if (requestCode >= 0 && intent.getComponent() != null) {
            // Any other start for a result with an explicit component is answered at once without
            // showing that screen. The answer is OK unless deny was set.
            System.out.println("[phone] " + (deny ? "refused " : "accepted ") + intent.getComponent().getClassName());
            if (!deny && intent.filterEquals(CONSENT)) ShadowVpnService.setPrepareResult(null);
            activity.receiveResult(intent, deny ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
            deny = false;
        } else if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) && picked != null) {
            // Reached only if a pick command named a file beforehand; otherwise the picker request
            // falls to the last branch and is cancelled. The picked file answers one request and
            // is then cleared.
            Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(PICKER)
                    .path(picked.getPath()).build();
            System.out.println("[phone] picked " + picked);
            picked = null;
            activity.receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } else {
            // Other apps' screens are never run; a request for a result is cancelled at once.
            System.out.println("[phone] opens another app: " + intent);
            if (requestCode >= 0) activity.receiveResult(intent, Activity.RESULT_CANCELED, null);
        }
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Brings the app's activity to the front with this intent, as the launcher or a notification would. */
    private void show(Intent intent) throws Exception {
        if (screen == null || screen.get().isDestroyed()) {
            // A non-MAIN intent reaches a live activity through onNewIntent whatever launch mode
            // the manifest sets. A destroyed activity is rebuilt with the intent instead.
            String name = intent.resolveActivity(app.getPackageManager()).getClassName();
            screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        } else {
            if (!visible) screen.restart();
            if (!Intent.ACTION_MAIN.equals(intent.getAction())) screen.newIntent(intent);
            if (!visible) screen.resume();
        }
        visible = true;
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<?> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopService(String name) {
        ServiceController<?> service = services.remove(name);
        if (service != null) service.destroy();
    }

    /** Robolectric lists each bind as a start too; binds go to the services VpnHost registered. */
    private static boolean bind(Intent intent) throws Exception {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Field binds = instrumentation.getClass().getDeclaredField("serviceConnectionDataForIntent");
        binds.setAccessible(true);
        return ((Map<?, ?>) binds.get(instrumentation)).containsKey(new Intent.FilterComparison(intent));
    }

    /** Runs each pending job once its latency or period has passed, as JobScheduler would. */
    private void runJobs() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        List<JobInfo> pending = scheduler.getAllPendingJobs();
        long now = SystemClock.uptimeMillis();
        jobsDue.keySet().retainAll(pending);
        for (JobInfo job : pending) {
            // A job's due time counts from the first tick that saw it pending. Constraints such as
            // required network or charging are not checked, unlike JobScheduler.
            jobsDue.putIfAbsent(job, now + (job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis()));
        }
        for (JobInfo job : new ArrayList<>(jobsDue.keySet())) {
            if (jobsDue.get(job) > now) continue;
            if (job.isPeriodic()) jobsDue.put(job, now + job.getIntervalMillis());
            else scheduler.cancel(job.getId());
            ServiceController<? extends JobService> service = Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create();
            System.out.println("[phone] runs job " + job.getService().getShortClassName());
            // The job gets only its id, extras, transient extras and the active network; the other
            // parameters are null or false.
            if (service.get().onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                    job.getTransientExtras(), null, 0, false, false, false, null, null,
                    app.getSystemService(ConnectivityManager.class).getActiveNetwork()))) {
                jobsRunning.add(service);
            } else {
                service.destroy();
            }
        }
        // A started job runs until it calls jobFinished. onStopJob is never called, unlike
        // JobScheduler, which stops running jobs whose constraints lapse.
        jobsRunning.removeIf(service -> {
            if (!((ShadowJobService) Shadow.extract(service.get())).getIsJobFinished()) return false;
            service.destroy();
            return true;
        });
    }

    private List<StatusBarNotification> notes() {
        return List.of(app.getSystemService(NotificationManager.class).getActiveNotifications());
    }

    private static List<Notification.Action> actions(StatusBarNotification note) {
        Notification.Action[] actions = note.getNotification().actions;
        return actions == null ? List.of() : List.of(actions);
    }

    private static String label(StatusBarNotification note) {
        return note.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + " — "
                + note.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Taps a notification's action button with this title, or else the notification showing this text. */
    private void note(String text) throws Exception {
        for (StatusBarNotification note : notes()) {
            for (Notification.Action action : actions(note)) {
                if (text.contentEquals(action.title)) {
                    action.actionIntent.send();
                    return;
                }
            }
        }
        for (StatusBarNotification note : notes()) {
            if (!label(note).contains(text)) continue;
            note.getNotification().contentIntent.send();
            if ((note.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                app.getSystemService(NotificationManager.class).cancel(note.getTag(), note.getId());
            }
            return;
        }
        System.out.println("[phone] no such notification: " + text);
    }

    private static List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getVisibility() == View.VISIBLE) windows.add(view);
        }
        return windows;
    }

    private static View top() {
        List<View> windows = windows();
        if (windows.isEmpty()) throw new IllegalStateException("nothing on the screen");
        return windows.get(windows.size() - 1);
    }

    private static String label(View view) {
        CharSequence text = view.getContentDescription();
        if (view instanceof TextView) {
            text = ((TextView) view).getText();
            if (text.length() == 0 && ((TextView) view).getHint() != null) text = ((TextView) view).getHint();
        }
        return text == null ? "" : text.toString().trim();
    }

    private static void print(View view) {
        String label = label(view);
        if (label.isEmpty()) return;
        if (view instanceof EditText) label = "[" + label + "]";
        else if (view instanceof Checkable) label = (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + label;
        else if (view.isClickable()) label = "<" + label + ">";
        System.out.println(label);
    }

    /**
     * The shown view in the top window whose text, hint or description is this text, else contains it;
     * "TEXT #N" picks the N-th such view in drawing order.
     */
    private static View find(String text) {
        String[] numbered = text.split(" #(?=\\d+$)");
        int n = numbered.length > 1 ? Integer.parseInt(numbered[1]) : 1;
        String shown = numbered[0];
        if (shown.isEmpty()) throw new IllegalArgumentException("tap what?");
        List<View> views = Screen.views(top());
        List<View> found = views.stream().filter(view -> label(view).equals(shown)).toList();
        if (found.isEmpty()) found = views.stream().filter(view -> label(view).contains(shown)).toList();
        if (n < 1 || n > found.size()) throw new IllegalArgumentException("not on the screen: " + text);
        return found.get(n - 1);
    }

    /** A finger tap on the drawn middle of the view (moved, scaled or rotated), after scrolling it into sight. */
    private void tap(View view) throws Exception {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        tick();
        float[] at = {view.getWidth() / 2f, view.getHeight() / 2f};
        for (View step = view; ; step = (View) step.getParent()) {
            step.getMatrix().mapPoints(at);
            at[0] += step.getLeft();
            at[1] += step.getTop();
            if (!(step.getParent() instanceof View parent)) break;
            at[0] -= parent.getScrollX();
            at[1] -= parent.getScrollY();
        }
        float x = at[0];
        float y = at[1];
        long time = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Replaces the text of the focused field, or else the first field, of the top window. */
    private static void type(String value) {
        View focus = top().findFocus();
        EditText field = focus instanceof EditText ? (EditText) focus : (EditText) Screen.views(top()).stream()
                .filter(view -> view instanceof EditText).findFirst()
                .orElseThrow(() -> new IllegalStateException("no text field on the screen"));
        field.requestFocus();
        // The whole text is replaced by one setText, so no key events reach the field, unlike
        // typing on a device keyboard.
        field.setText(value);
        field.setSelection(field.length());
    }

    /** Draws every window into one PNG, dimming behind dialogs. */
    private static void shot(String path) throws Exception {
        List<View> windows = windows();
        Bitmap bitmap = Bitmap.createBitmap(windows.get(0).getWidth(), windows.get(0).getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect screenArea = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (View window : windows) {
            // Robolectric has no window manager to place a dialog's window: its gravity places it here.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // The dim is a fixed black at alpha 0x99 (153 of 255). The window's own dimAmount is
            // not read.
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(0x99000000);
            Rect at = new Rect();
            Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), screenArea, params.x, params.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[phone] saved " + path);
    }
}
