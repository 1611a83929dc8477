/*
 * Stand-in for the platform's native face-detection engine behind android.media.FaceDetector,
 * which Robolectric does not run. It finds at most one "face": the dark pixels that stand on a
 * light ground. The face's mid point is their centre, its eye distance half their horizontal
 * extent; with no dark pixels there is no face.
 */
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FaceDetector.class)
public class StandInFaceDetector {

    private static final int DARK = 96;
    private static final float CONFIDENCE = 0.5f;

    @RealObject
    private FaceDetector detector;

    /**
     * Unlike the platform, which throws IllegalArgumentException when the bitmap's size differs
     * from the detector's or faces is shorter than maxFaces, this checks neither and returns at
     * most one face, with a fixed confidence.
     */
    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        long count = 0, sumX = 0, sumY = 0;
        int minX = width, maxX = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                if ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < DARK) {
                    count++;
                    sumX += x;
                    sumY += y;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                }
            }
        }
        if (count == 0 || faces.length == 0) {
            return 0;
        }
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                ClassParameter.from(FaceDetector.class, detector));
        ReflectionHelpers.setField(face, "mMidPointX", (float) sumX / count);
        ReflectionHelpers.setField(face, "mMidPointY", (float) sumY / count);
        ReflectionHelpers.setField(face, "mEyesDist", (maxX - minX + 1) / 2f);
        ReflectionHelpers.setField(face, "mConfidence", CONFIDENCE);
        faces[0] = face;
        return 1;
    }
}
