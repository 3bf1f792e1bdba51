/*
 * Shows a dialog with a live camera preview and a shutter button, takes one JPEG still and hands
 * its bytes to the listener. show() picks a camera and sizes, starts a background camera thread
 * and builds the dialog; the preview texture becoming available opens the device, the opened
 * device gets a session built on the UI thread, and the configured session enables the shutter.
 * Camera and image callbacks run on the camera thread, while view changes and listener calls are
 * posted to the main looper. Every exit, whether cancel, error or delivered photo, dismisses the
 * dialog, and its dismiss listener runs close() to release the camera resources.
 */
package ru.daldevo.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

final class ChatCameraCapture implements AutoCloseable {
    interface Listener {
        void onPhoto(ChatMediaData photo);
        void onError(String message);
    }

    /**
     * Upper bound on the JPEG byte count, 10,485,760 bytes; larger or empty frames are rejected in
     * photoAvailable().
     */
    private static final int MAX_PHOTO_BYTES = 10 * 1024 * 1024;

    private final Activity activity;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private Dialog dialog;
    private TextureView preview;
    private Button shutter;
    /**
     * Written on the camera thread in onOpened and read on the UI thread in capture() and close(),
     * hence volatile.
     */
    private volatile CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    private Surface previewSurface;
    private String cameraId;
    private Size photoSize, previewSize;
    private int lensFacing, sensorOrientation;
    /**
     * Both flags are read from camera-thread callbacks. capturing is set on the first shutter tap
     * and cleared only by close(), so a second tap is ignored.
     */
    private volatile boolean closed, capturing;

    ChatCameraCapture(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    void show() {
        // Once closed, an instance cannot be shown again; a new one is needed.
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listener.onError("Для съёмки разрешите камеру в настройках приложения.");
            return;
        }
        try {
            // selectCamera() runs before the thread and dialog exist, so if it throws, fail()
            // finds no dialog and calls close() directly.
            selectCamera();
            cameraThread = new HandlerThread("NerloChatCamera");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
            buildDialog();
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // FLAG_SECURE keeps the preview out of screenshots and screen recordings.
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Exception e) {
            fail("Не удалось открыть камеру. Проверьте доступ и попробуйте ещё раз.");
        }
    }

    /**
     * Chooses the first camera that offers both JPEG and SurfaceTexture outputs, replacing it with
     * the first back-facing one, which also ends the search. A missing facing value is treated as
     * back and a missing sensor orientation as 90 degrees.
     */
    private void selectCamera() throws CameraAccessException, IOException {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) throw new IOException("Камера недоступна");
        String fallback = null;
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null || map.getOutputSizes(ImageFormat.JPEG) == null || map.getOutputSizes(SurfaceTexture.class) == null) continue;
            if (fallback == null) fallback = id;
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                fallback = id;
                break;
            }
        }
        if (fallback == null) throw new IOException("Камера не найдена");
        cameraId = fallback;
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        lensFacing = facing == null ? CameraCharacteristics.LENS_FACING_BACK : facing;
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = orientation == null ? 90 : orientation;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        photoSize = bestSize(map.getOutputSizes(ImageFormat.JPEG), 1920, 1080);
        previewSize = bestSize(map.getOutputSizes(SurfaceTexture.class), 1280, 720);
    }

    /**
     * Picks the largest size whose area fits within maxWidth×maxHeight, comparing areas rather
     * than each side. With a limit of 1920×1080 (2,073,600) and sizes 4032×3024, 1920×1080 and
     * 1280×720, the first is too large, the second fits exactly and the third is smaller, giving
     * 1920×1080. A 1440×1440 size has the same area and would also fit; on equal areas the earlier
     * entry stays, because the comparison is strict.
     */
    private static Size bestSize(Size[] supported, int maxWidth, int maxHeight) throws IOException {
        if (supported == null || supported.length == 0) throw new IOException("Размер камеры недоступен");
        Size selected = null;
        long maxArea = (long) maxWidth * maxHeight;
        for (Size size : supported) {
            long area = (long) size.getWidth() * size.getHeight();
            if (area <= maxArea && (selected == null || area > (long) selected.getWidth() * selected.getHeight())) selected = size;
        }
        if (selected != null) return selected;
        // When no size fits the limit, the smallest one is used instead of failing.
        selected = supported[0];
        for (Size size : supported) {
            if ((long) size.getWidth() * size.getHeight() < (long) selected.getWidth() * selected.getHeight()) selected = size;
        }
        return selected;
    }

    private void buildDialog() {
        dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(14), dp(14), dp(14));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.rgb(14, 25, 43)); bg.setCornerRadius(dp(20));
        root.setBackground(bg);
        TextView title = new TextView(activity); title.setText("Камера · фото для чата"); title.setTextColor(Color.WHITE); title.setTextSize(18); title.setPadding(dp(4), dp(2), dp(4), dp(12)); root.addView(title);

        preview = new TextureView(activity);
        // The preview takes 62% of the screen height capped at 470 dp, but never less than 240 dp.
        // On a 2000 px screen at density 3, 1240 px is under 1410 px and above 720 px, so 1240 px
        // is used.
        int height = Math.min(dp(470), (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.62));
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(dp(240), height)));

        TextView hint = new TextView(activity); hint.setText("После снимка фото появится в текущем сообщении. Отправьте его стрелкой."); hint.setTextColor(Color.rgb(201,216,230)); hint.setTextSize(13); hint.setPadding(dp(4), dp(10), dp(4), dp(8)); root.addView(hint);

        LinearLayout actions = new LinearLayout(activity); actions.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = button("Отмена", Color.rgb(61, 76, 96)); cancel.setOnClickListener(v -> dialog.dismiss()); actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(52), 1));
        // The shutter stays disabled until the preview session is running.
        shutter = button("Снять фото", Color.rgb(14, 134, 105)); shutter.setEnabled(false); shutter.setOnClickListener(v -> capture());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(52), 1); lp.leftMargin = dp(10); actions.addView(shutter, lp);
        root.addView(actions);
        dialog.setContentView(root);
        // Every dismissal, from Cancel, fail() or a delivered photo, funnels into close().
        dialog.setOnDismissListener(d -> close());

        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) { openCamera(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {}
            // Returning true lets the TextureView release the texture, after close() has stopped
            // the camera that drew into it.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { close(); return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });
    }

    private Button button(String text, int color) {
        Button button = new Button(activity); button.setText(text); button.setAllCaps(false); button.setTextColor(Color.WHITE); button.setTextSize(15);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(color); bg.setCornerRadius(dp(13)); button.setBackground(bg); return button;
    }
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Called on the UI thread once the preview texture exists. The reader and the device callbacks
     * are bound to cameraHandler, so photoAvailable() and the StateCallback run on the camera
     * thread.
     */
    private void openCamera() {
        if (closed || cameraHandler == null || preview == null || !preview.isAvailable()) return;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { fail("Доступ к камере отключён. Разрешите его в настройках приложения."); return; }
        try {
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            // The reader holds up to two JPEG images at the chosen photo size.
            reader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, 2);
            reader.setOnImageAvailableListener(this::photoAvailable, cameraHandler);
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice device) {
                    // The dialog may have closed while the camera was opening. The device is
                    // published first, so close() sees it or this check sees closed; closing it
                    // twice is harmless.
                    camera = device;
                    if (closed) { device.close(); return; }
                    // Session setup is posted to the UI thread because it reads the TextureView.
                    ui.post(() -> createPreviewSession(device));
                }
                // Both disconnect and error close the device and end the whole capture through
                // fail().
                @Override public void onDisconnected(CameraDevice device) { device.close(); fail("Камера отключилась. Откройте её снова."); }
                @Override public void onError(CameraDevice device, int error) { device.close(); fail("Камера недоступна. Попробуйте ещё раз."); }
            }, cameraHandler);
        } catch (Exception e) { fail("Камера недоступна. Попробуйте ещё раз."); }
    }

    /**
     * The session is built with both the preview surface and the reader surface, so a later still
     * capture can target the reader without reconfiguring; the repeating request feeds only the
     * preview.
     */
    private void createPreviewSession(CameraDevice device) {
        if (closed || preview == null || !preview.isAvailable() || reader == null) return;
        SurfaceTexture texture = preview.getSurfaceTexture(); if (texture == null) return;
        // Sets the texture's buffers to the chosen preview size rather than the view's size.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        previewSurface = new Surface(texture);
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface); builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            device.createCaptureSession(Arrays.asList(previewSurface, reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession configured) {
                    // onConfigured runs on the camera thread; if the dialog closed meanwhile, the
                    // new session is closed here, since close() never saw it.
                    if (closed) { configured.close(); return; }
                    session = configured;
                    // Only after the repeating preview request starts is the shutter enabled,
                    // posted back to the UI thread.
                    try { configured.setRepeatingRequest(builder.build(), null, cameraHandler); ui.post(() -> { if (!closed && shutter != null) shutter.setEnabled(true); }); }
                    catch (CameraAccessException e) { fail("Не удалось показать изображение камеры."); }
                }
                @Override public void onConfigureFailed(CameraCaptureSession failed) { failed.close(); fail("Не удалось запустить камеру."); }
            }, cameraHandler);
        } catch (Exception e) { fail("Не удалось запустить камеру."); }
    }

    /**
     * Runs on a shutter tap. The guard skips taps made before the session is ready or while a shot
     * is already pending.
     */
    private void capture() {
        if (closed || capturing || session == null || camera == null || reader == null) return;
        capturing = true; shutter.setEnabled(false); shutter.setText("Снимаем…");
        try {
            CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(reader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) 82);
            int rotation = displayDegrees(activity.getWindowManager().getDefaultDisplay().getRotation());
            // Front lenses are mirrored, so the display rotation is added instead of subtracted.
            int jpegOrientation = lensFacing == CameraCharacteristics.LENS_FACING_FRONT ? (sensorOrientation + rotation) % 360 : (sensorOrientation - rotation + 360) % 360;
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest request, CaptureFailure failure) { fail("Снимок не получился. Попробуйте ещё раз."); }
            }, cameraHandler);
        } catch (Exception e) { fail("Снимок не получился. Попробуйте ещё раз."); }
    }

    private static int displayDegrees(int rotation) {
        if (rotation == Surface.ROTATION_90) return 90;
        if (rotation == Surface.ROTATION_180) return 180;
        if (rotation == Surface.ROTATION_270) return 270;
        return 0;
    }

    /**
     * Runs on the camera thread for each JPEG the reader receives. Frames arriving when no shot
     * was requested are dropped, and the image is closed in finally on every path so the two-image
     * reader never fills.
     */
    private void photoAvailable(ImageReader imageReader) {
        Image image = null;
        try {
            image = imageReader.acquireLatestImage();
            if (image == null || closed || !capturing) return;
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            if (!buffer.hasRemaining() || buffer.remaining() > MAX_PHOTO_BYTES) throw new IOException("Фото слишком большое (максимум 10 МБ).");
            // Copies the JPEG out of the image buffer, since the image is closed in finally before
            // the UI thread uses the data.
            byte[] bytes = new byte[buffer.remaining()]; buffer.get(bytes);
            ChatMediaData data = new ChatMediaData(bytes, "image/jpeg", "Фото.jpg");
            // If validation fails, erase() is called on the data before the exception reaches the
            // outer handler.
            try { data.validate(); } catch (Exception e) { data.erase(); throw e; }
            // Delivery is posted to the UI thread; if the capture closed first, the data is erased
            // instead. The dialog is dismissed before onPhoto, which releases the camera through
            // close().
            ui.post(() -> { if (closed) { data.erase(); return; } if (dialog != null) dialog.dismiss(); listener.onPhoto(data); });
        } catch (Exception e) {
            // Only the size-limit message is shown as is; any other failure, including validation
            // errors, gets the generic text.
            fail(e.getMessage() != null && e.getMessage().startsWith("Фото слишком") ? e.getMessage() : "Не удалось получить снимок. Попробуйте ещё раз.");
        } finally { if (image != null) image.close(); }
    }

    /**
     * Posted to the UI thread. If already closed, nothing is reported, so only the first failure
     * reaches the listener and errors after a cancel stay silent. Without a dialog, close() is
     * called directly; otherwise the dismiss listener calls it.
     */
    private void fail(String message) {
        ui.post(() -> {
            if (closed) return;
            if (dialog != null) dialog.dismiss(); else close();
            listener.onError(message);
        });
    }

    @Override public void close() {
        // The closed flag makes close() run once; the dismiss at the end calls it again through
        // the dismiss listener, which then returns at once.
        if (closed) return; closed = true; capturing = false;
        if (shutter != null) shutter.setEnabled(false);
        // Resources are released in order: session, device, reader, preview surface, then thread.
        // Each field is cleared before its object is closed.
        CameraCaptureSession localSession = session; session = null;
        if (localSession != null) localSession.close();
        CameraDevice localCamera = camera; camera = null;
        if (localCamera != null) localCamera.close();
        ImageReader localReader = reader; reader = null;
        if (localReader != null) localReader.close();
        Surface localPreviewSurface = previewSurface; previewSurface = null;
        if (localPreviewSurface != null) localPreviewSurface.release();
        HandlerThread localThread = cameraThread; cameraThread = null; cameraHandler = null;
        // quitSafely() still runs callbacks that are already queued; they see closed and exit
        // early.
        if (localThread != null) localThread.quitSafely();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
