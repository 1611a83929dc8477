/*
 * Stand-in for the camera device, which Robolectric does not have (its camera hands over an empty
 * JPEG). This camera "sees" the image file that the system property amd.camera.picture names and
 * hands that file over as its JPEG. It reports a back camera (0) and a front camera (1), both
 * upright. With no readable picture it fails to open, as a busy or missing camera does.
 */
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {

    public static final String PICTURE = "amd.camera.picture";

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (picture() == null || cameraId < 0 || cameraId >= 2) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 0;
    }

    /**
     * The shutter and JPEG callbacks run at once inside this call, and the raw one never runs. A
     * real Camera delivers them later, through its event handler.
     */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] data;
        try {
            data = Files.readAllBytes(picture().toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(data, camera);
        }
    }

    private static File picture() {
        String path = System.getProperty(PICTURE);
        File file = path == null ? null : new File(path);
        return file != null && file.isFile() && file.canRead() ? file : null;
    }
}
