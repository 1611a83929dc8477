/*
 * Starts FaceDetectorActivity with a photo URI, as CameraActivity does, and checks where it goes
 * next. With a face it opens the editor with the photo and face data; with no face or an
 * unreadable file it opens the manual with the error value. Background work is held on a paused
 * executor, then run to the end, then the main looper is drained so the result is delivered.
 */
package com.renrilin.amd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;

import com.renrilin.amd.Pictures;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/** Job 8: face detection, started as CameraActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectorActivityTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Intent detect(File photo, Class<?> expected) {
    PausedExecutorService executor = new PausedExecutorService();
    // AsyncTask background work now waits on this executor and runs only when runAll is called.
    ShadowPausedAsyncTask.overrideExecutor(executor);
    FaceDetectorActivity detector = Robolectric.buildActivity(FaceDetectorActivity.class,
        new Intent().setData(Uri.fromFile(photo))).setup().get();
    executor.runAll();
    // After the background work, idling the main looper runs the posted result and the activity
    // start.
    shadowOf(Looper.getMainLooper()).idle();
    Intent next = shadowOf(detector).getNextStartedActivity();
    assertEquals(expected.getName(), next.getComponent().getClassName());
    assertTrue(detector.isFinishing());
    return next;
  }

  @Test
  public void faceOpensEditorWithPhotoAndFace() throws Exception {
    // 240x320 is scaled twice over: the face lands at x 180-300, y 200-280 of 480x640.
    File photo = Pictures.jpeg(folder.newFile("face.jpg"), 240, 320, new int[] {90, 100, 150, 140});
    Intent editor = detect(photo, MyFaceActivity.class);

    // The editor gets the scaled picture as encoded bytes under BITMAP, alongside the file URI.
    byte[] jpeg = editor.getByteArrayExtra("BITMAP");
    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertEquals(480, bitmap.getWidth());
    assertEquals(640, bitmap.getHeight());
    PointF face = editor.getParcelableExtra("FACEPOS");
    // FACEPOS is expected at the centre of the scaled dark patch, ((180 + 300) / 2, (200 + 280) /
    // 2) = (240, 240), and EYEDIST at 60, half of the patch's 120 width, each within 2.
    assertEquals(240, face.x, 2);
    assertEquals(240, face.y, 2);
    assertEquals(60, editor.getFloatExtra("EYEDIST", 0), 2);
    assertEquals(Uri.fromFile(photo), editor.getData());
    assertTrue(photo.exists());
  }

  @Test
  public void noFaceDeletesPhotoAndOpensManualWithError() throws Exception {
    // There are no rectangles, so this is a plain white photo with no face to find.
    File photo = Pictures.jpeg(folder.newFile("wall.jpg"), 240, 320);
    Intent manual = detect(photo, ManualActivity.class);
    assertEquals("e", manual.getStringExtra("VALUE"));
    assertFalse(photo.exists());
  }

  @Test
  public void photoThatCannotBeReadOpensManualWithError() {
    // A file that never existed takes the same error route, with nothing to delete.
    Intent manual = detect(new File(folder.getRoot(), "missing.jpg"), ManualActivity.class);
    assertEquals("e", manual.getStringExtra("VALUE"));
  }
}
