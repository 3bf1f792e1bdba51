// Stand-in for the phone's microphone recording: Robolectric's MediaRecorder writes no file, so
// stopping a recording leaves a tiny placeholder M4A (its file-type box only) at the output path.
// The launcher (Phone) registers it; everything else stays Robolectric's ShadowMediaRecorder.
package standin.host;

import android.media.MediaRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicRecorder extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
        if (getState() == STATE_RECORDING) {
            try {
                Files.write(Path.of(getOutputPath()), "\0\0\0\24ftypM4A \0\0\0\0M4A ".getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        super.stop();
    }
}
