/*
 * Gives a Robolectric activity one fake back camera and the camera permission. It then opens
 * ChatCameraCapture and expects its preview dialog to be showing with no error reported. The
 * camera offers a single 640×480 size, both as a preview format and as BLOB, so a size can be
 * chosen for each. The listener only records errors, since no photo is taken.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Looper;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** «Снять фото» opens the camera's preview dialog on a phone with a camera. */
@RunWith(RobolectricTestRunner.class)
public class ChatCameraCaptureTest {
    @Test
    public void opensThePreviewDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted beforehand, so show() goes straight to the camera instead of asking for the
        // permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The stream configuration map is the only characteristic set, so any other characteristic
        // the capture reads keeps Robolectric's default.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(camera)).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480))
                        .addOutputSize(StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB, new Size(640, 480)).build());
        // Registered under id "0", so it is the only camera the CameraManager reports.
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("0", camera);
        List<String> errors = new ArrayList<>();
        new ChatCameraCapture(activity, new ChatCameraCapture.Listener() {
            // onPhoto is left empty because the test stops at the preview and never presses the
            // shutter.
            @Override public void onPhoto(ChatMediaData photo) {}
            @Override public void onError(String message) { errors.add(message); }
        }).show();
        // Runs the work that show() posted to the main thread, so that any error has been reported
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // No error message at all is expected, rather than just no exception.
        assertEquals(List.of(), errors);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
