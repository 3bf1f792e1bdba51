// Stand-in for the phone's back camera: Robolectric's phone has no camera, its capture session captures
// nothing and its ImageReader only holds what the native graphics write. install() adds a back camera
// with JPEG and preview sizes; a still capture makes a JPEG of a plain fill at the size of each target
// JPEG ImageReader, which hands it out as its next image. The launcher (Phone) calls install() and
// registers ShadowStillSession and ShadowPhotoReader.
package standin.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

final class BackCamera {
    /** The camera's JPEG output format, as the stream configuration lists it. */
    private static final int JPEG = StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB;

    private BackCamera() {}

    static void install(Context context) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics set = Shadow.extract(camera);
        set.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        set.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        set.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(JPEG, new Size(1280, 960)).addOutputSize(JPEG, new Size(640, 480))
                .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
        manager.addCamera("0", camera);
    }

    /** A still capture exposes one frame, a plain fill, to each JPEG reader it targets. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowStillSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            Byte quality = request.get(CaptureRequest.JPEG_QUALITY);
            for (Surface target : request.getTargets()) {
                // Robolectric's surface of an ImageReader knows its reader.
                ImageReader reader = ReflectionHelpers.callInstanceMethod(Shadow.extract(target), "getContainerImageReader");
                // Targets that are not JPEG ImageReaders, such as preview surfaces, get no frame
                // here. A device camera writes to every target surface of the request.
                if (reader == null || reader.getImageFormat() != ImageFormat.JPEG) continue;
                Bitmap frame = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.rgb(74, 118, 96));
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, quality == null ? 95 : quality, jpeg);
                ((ShadowPhotoReader) Shadow.extract(reader)).expose(jpeg.toByteArray());
            }
            return super.capture(request, callback, handler);
        }
    }

    /** A JPEG reader hands out the latest photo the camera exposed to its surface. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ShadowPhotoReader extends ShadowNativeImageReader {
        private final Queue<byte[]> photos = new ConcurrentLinkedQueue<>();
        @RealObject private ImageReader reader;

        void expose(byte[] photo) {
            photos.add(photo);
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(reader)));
        }

        @Implementation
        protected Image acquireLatestImage() {
            byte[] latest = null;
            for (byte[] photo; (photo = photos.poll()) != null; ) latest = photo;
            return latest == null ? reflector(Reader.class, reader).acquireLatestImage()
                    : new Photo(ByteBuffer.wrap(latest), reader.getWidth(), reader.getHeight());
        }

        @ForType(ImageReader.class)
        interface Reader {
            @Direct
            Image acquireLatestImage();
        }
    }

    private static final class Photo extends Image {
        private final ByteBuffer bytes;
        private final int width, height;
        /**
         * The timestamp is taken when the reader builds the Photo on acquire, not at capture. On a
         * device, an image carries the sensor timestamp of its capture.
         */
        private final long timestamp = SystemClock.elapsedRealtimeNanos();

        Photo(ByteBuffer bytes, int width, int height) {
            this.bytes = bytes;
            this.width = width;
            this.height = height;
            mIsImageValid = true;
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        /**
         * close only marks the image invalid. These photos are not counted against the reader's
         * maxImages, unlike a real ImageReader, which throws IllegalStateException on acquire once
         * maxImages images are held open.
         */
        @Override public void close() { mIsImageValid = false; }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return new Plane[] {new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return bytes; }
            }};
        }
    }
}
