/*
 * Drives CameraActivity under Robolectric. The system property amd.camera.picture names the image
 * the camera is to capture, and with no image set the camera is expected not to open. Each test
 * sets the property before the activity starts, then clicks buttons or sends the back key. It
 * checks the next started intent, the toasts, the files on the shadowed external storage, and
 * fields read by reflection.
 */
package com.renrilin.amd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.renrilin.amd.Pictures;
import com.renrilin.amd.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;

/** Job 7: the camera screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * With picture set, this writes a 300x400 white JPEG with a black left half and points the
   * camera at it; without it, the property stays unset. setupActivity runs through create, start
   * and resume, so the camera is opened inside this call.
   */
  private CameraActivity cameraSeeing(boolean picture) throws Exception {
    if (picture) {
      File seen = Pictures.jpeg(folder.newFile("seen.jpg"), 300, 400, new int[] {0, 0, 150, 400});
      System.setProperty("amd.camera.picture", seen.getPath());
    }
    return Robolectric.setupActivity(CameraActivity.class);
  }

  @After
  public void clearPicture() {
    // The property is JVM-wide, and clearing it keeps one test's picture from reaching the next.
    System.clearProperty("amd.camera.picture");
  }

  @Test
  public void shutterPlaysSoundSavesPictureAndOpensFaceDetector() throws Exception {
    CameraActivity camera = cameraSeeing(true);
    camera.findViewById(R.id.shutter_btn).performClick();

    // The field mp is read by reflection, and its sound must still be playing right after the
    // click.
    assertTrue(((MediaPlayer) ReflectionHelpers.getField(camera, "mp")).isPlaying());
    Intent next = shadowOf(camera).getNextStartedActivity();
    assertEquals(FaceDetectorActivity.class.getName(), next.getComponent().getClassName());
    File saved = new File(next.getData().getPath());
    assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AMD"),
        saved.getParentFile());
    assertTrue(saved.getName(), saved.getName().matches("AMD_\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.jpg"));
    Bitmap picture = BitmapFactory.decodeStream(new FileInputStream(saved));
    assertEquals(300, picture.getWidth());
    assertEquals(400, picture.getHeight());
    // An unchanged size, with black at x 50 and white at x 250, shows the picture was saved
    // without rotation or scaling.
    Pictures.assertColour(Color.BLACK, picture, 50, 200);
    Pictures.assertColour(Color.WHITE, picture, 250, 200);
    assertTrue(camera.isFinishing());
  }

  @Test
  public void pictureThatCannotBeWrittenStaysOnTheCamera() throws Exception {
    CameraActivity camera = cameraSeeing(true);
    // The folder is blocked only after the camera is up, so it is the save alone that fails.
    Pictures.blockFolder();
    camera.findViewById(R.id.shutter_btn).performClick();

    assertEquals(camera.getString(R.string.toast_error_save_picture), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(camera).getNextStartedActivity());
    assertFalse(camera.isFinishing());
  }

  /** The open camera, which must be showing its preview. */
  private static Camera previewing(Fragment fragment) {
    // Reads the fragment's camera field by reflection.
    Camera open = ReflectionHelpers.getField(fragment, "camera");
    assertTrue(shadowOf(open).isPreviewing());
    return open;
  }

  @Test
  public void switchCameraMovesBetweenBackAndFrontWithPreview() throws Exception {
    CameraActivity camera = cameraSeeing(true);
    Fragment fragment = camera.getFragmentManager().findFragmentById(R.id.camera_fragment);
    // The host creates the preview's surface.
    FakeSurfaceHolder surface = shadowOf((SurfaceView) fragment.getView()).getFakeSurfaceHolder();
    // The fake holder never calls its callbacks by itself, so the test calls surfaceCreated on the
    // fragment. Without it, startPreview would return early and isPreviewing would be false.
    surface.getCallbacks().forEach(callback -> callback.surfaceCreated(surface));
    Camera back = previewing(fragment);
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());

    camera.findViewById(R.id.switch_btn).performClick();
    // The first click gives (0 + 1) % 2 = 1, the front camera, and the next gives (1 + 1) % 2 = 0.
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    // The old Camera must be released and the new one previewing; that works because the fragment
    // still holds the surface, so the startPreview inside openCamera goes through.
    assertTrue(shadowOf(back).isReleased());
    previewing(fragment);
    camera.findViewById(R.id.switch_btn).performClick();
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    previewing(fragment);
  }

  @Test
  public void cameraThatCannotOpenShowsToastAndFinishes() throws Exception {
    // With no picture the camera fails to open, and the fragment reports this through the listener
    // as a camera error.
    CameraActivity camera = cameraSeeing(false);
    assertEquals(camera.getString(R.string.toast_error_camera_preview), ShadowToast.getTextOfLatestToast());
    assertTrue(camera.isFinishing());
  }

  @Test
  public void backOpensManualWithOk() throws Exception {
    CameraActivity camera = cameraSeeing(true);
    camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    Intent next = shadowOf(camera).getNextStartedActivity();
    assertEquals(ManualActivity.class.getName(), next.getComponent().getClassName());
    // "ok" makes the manual open without its no-face dialog.
    assertEquals("ok", next.getStringExtra("VALUE"));
    assertTrue(camera.isFinishing());
  }
}
