/*
 * Foreground service that keeps the call held by NativeCallEngine alive and visible while it runs.
 * A START intent binds the service to the engine from NativeCallEngine.active() and records that
 * call's generation. It then posts an ongoing call notification, goes foreground, and only after
 * that attaches the listener and calls foregroundReady(). A STOP intent, sent by the
 * notification's end action, hangs up and stops the service. Later engine snapshots rewrite the
 * notification text, and onDestroy detaches, hangs up only its own call and asks the engine to
 * release itself.
 */
package ru.daldevo.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class NativeCallService extends Service {
    static final String START = "ru.daldevo.vpn.CALL_START";
    static final String STOP = "ru.daldevo.vpn.CALL_STOP";
    private static final String CHANNEL = "nerlo_active_calls_v1";
    /**
     * Used as the notification id and as the base for the two PendingIntent request codes, ID + 1
     * and ID + 2, so the open and stop intents do not replace each other.
     */
    private static final int ID = 39301;

    private NativeCallEngine engine;
    /**
     * Generation of the call this service was started for; onDestroy compares it so that a newer
     * call on the same engine is left running.
     */
    private long generation;
    /**
     * Reposts the notification under the same ID, replacing its text, only while an engine is
     * bound and the snapshot says the call is active.
     */
    private final NativeCallEngine.Listener listener = snapshot -> {
        if (engine != null && snapshot.active) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.notify(ID, notification(snapshot.status));
        }
    };

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            // STOP is handled before the active-engine check, so ending a call works even when it
            // has already become inactive.
            if (engine != null) engine.hangUp("Разговор завершён");
            stopSelf();
            return START_NOT_STICKY;
        }
        NativeCallEngine current = NativeCallEngine.active();
        // With a null intent, any other action, or no active engine, there is nothing to show, so
        // the service stops at once.
        if (intent == null || !START.equals(intent.getAction()) || current == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // On a restart with a different engine, the listener is removed from the old one so it no
        // longer drives this notification.
        if (engine != null && engine != current) engine.unobserve(listener);
        engine = current;
        generation = current.callGeneration();
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Активный разговор GANS VPN", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Показывает использование микрофона и камеры во время вашего звонка");
        // This runs on every START; for a channel that already exists, Android keeps the
        // importance the user set.
        manager.createNotificationChannel(channel);
        try {
            Notification notification = notification("Подключаем звонок…");
            // The type-mask overload is used only from API 30; video calls add the camera type to
            // the microphone base.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                if (engine.snapshot().video) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                startForeground(ID, notification, type);
            } else {
                startForeground(ID, notification);
            }
            // The engine is told to proceed only once the service is in the foreground.
            engine.observe(listener);
            engine.foregroundReady();
        } catch (RuntimeException ex) {
            engine.hangUp("Android не разрешил начать разговор. Откройте приложение и повторите звонок.");
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification notification(String text) {
        // Tapping the notification brings back the existing MainActivity, if there is one, thanks
        // to CLEAR_TOP and SINGLE_TOP, with a flag asking it to open the chat.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("nerlo_open_chat", true);
        PendingIntent openIntent = PendingIntent.getActivity(this, ID + 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, ID + 2,
                new Intent(this, NativeCallService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing and alert-once, so each status update from the listener silently replaces the
        // text instead of sounding again.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_chat)
                .setContentTitle("Разговор GANS VPN")
                .setContentText(text)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(openIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "Завершить", stop).build())
                .build();
    }

    @Override
    public void onDestroy() {
        if (engine != null) {
            engine.unobserve(listener);
            // Hang up only if the call this service was started for is still the active one.
            if (engine.snapshot().active && engine.callGeneration() == generation) engine.hangUp("Разговор остановлен системой");
            // Runs after this service's listener has been removed.
            engine.releaseIfUnobserved();
            engine = null;
        }
        super.onDestroy();
    }
}
