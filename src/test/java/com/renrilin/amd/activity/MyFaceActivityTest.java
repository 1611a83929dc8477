/*
 * Opens MyFaceActivity with the extras FaceDetectorActivity sends for a 480x640 photo whose face
 * is at (240, 240) with eyes 60 apart. It checks the costume overlay by drawing it to a bitmap and
 * sampling pixels, and it drags the overlay with touch events, changes costume from the popup,
 * saves, shares and retakes. Photo points are mapped to the overlay by the view's size over
 * 480x640, so the checks hold at any screen size. Saves and shares land in the shadowed
 * Pictures/AMD folder, and Pictures.blockFolder makes them fail.
 */
package com.renrilin.amd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.renrilin.amd.Pictures;
import com.renrilin.amd.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** Jobs 9 to 12: the editor, started as FaceDetectorActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class MyFaceActivityTest {

  /**
   * The colours expected at the face for each costume.
   */
  private static final int LUCHADOR = 0xFFC62828;
  private static final int GRANADERO = 0xFF1565C0;
  /**
   * Composed pictures carry LUCH after AMD_, where the camera's own photos do not.
   */
  private static final String NAME = "AMD_LUCH\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.jpg";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File photo;
  private ActivityController<MyFaceActivity> controller;
  private MyFaceActivity editor;
  private View costume;

  @Before
  public void openEditor() throws Exception {
    // The same layout the face detector test yields after scaling, with the dark patch at x
    // 180-300 and y 200-280.
    photo = Pictures.jpeg(folder.newFile("photo.jpg"), 480, 640, new int[] {180, 200, 300, 280});
    Intent intent = new Intent()
        .putExtra("BITMAP", Files.readAllBytes(photo.toPath()))
        .putExtra("FACEPOS", new PointF(240, 240))
        .putExtra("EYEDIST", 60f)
        .setData(Uri.fromFile(photo));
    // setup runs the activity to resumed; the focus change and the idle after it let any posted
    // work run before a test looks at the views.
    controller = Robolectric.buildActivity(MyFaceActivity.class, intent).setup().windowFocusChanged(true);
    editor = controller.get();
    shadowOf(Looper.getMainLooper()).idle();
    costume = ((ViewGroup) editor.findViewById(R.id.view_drawing_pad)).getChildAt(0);
  }

  /** The overlay as the user sees it. */
  private Bitmap overlay() {
    Bitmap shown = Bitmap.createBitmap(costume.getWidth(), costume.getHeight(), Bitmap.Config.ARGB_8888);
    // Only the costume view is drawn, so pixels outside the costume stay fully transparent rather
    // than showing the photo.
    costume.draw(new Canvas(shown));
    return shown;
  }

  /** Where a point of the 480x640 photo lies on the screen; y is taken above the costume's word. */
  private int screenX(float x) {
    // For example, on a 720-pixel-wide view, photo x 240 maps to 240 * 720 / 480 = 360.
    return Math.round(x * costume.getWidth() / 480f);
  }

  private int screenY(float y) {
    // For example, on a 960-pixel-high view, photo y 240 is 360, and it is sampled at 320.
    return Math.round(y * costume.getHeight() / 640f) - 40;
  }

  private void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // The events go straight to the costume view, with down time and event time both now and meta
    // state 0.
    costume.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  private void answerYes() {
    // The latest dialog is the confirmation the button opened; idling then runs whatever the
    // answer posts.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void twitterIsInstalled() {
    ResolveInfo twitter = new ResolveInfo();
    twitter.activityInfo = new ActivityInfo();
    twitter.activityInfo.packageName = "com.twitter.android";
    twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
    // Registers an app for ACTION_SEND of image/jpeg in the shadow package manager. Only this app
    // is registered, so facebook_btn finds nothing.
    shadowOf(editor.getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), twitter);
  }

  @Test
  public void costumeSitsOnTheFaceSizedFromTheEyes() {
    View photoView = editor.findViewById(R.id.imageView2);
    assertEquals(photoView.getWidth(), costume.getWidth());
    assertEquals(photoView.getHeight(), costume.getHeight());
    Bitmap shown = overlay();
    int x = screenX(240), y = screenY(240);
    Pictures.assertColour(LUCHADOR, shown, x, y);
    // The luchador is 3.2 eye distances wide, centred on the face.
    int half = Math.round(3.2f * 60 / 2 * costume.getWidth() / 480f);
    Pictures.assertColour(LUCHADOR, shown, x - half + 3, y);
    Pictures.assertColour(LUCHADOR, shown, x + half - 3, y);
    // Samples 3 pixels inside each edge must be costume and 3 pixels outside must be transparent,
    // which fixes the width to within about 3 pixels.
    assertEquals(0, Color.alpha(shown.getPixel(x - half - 3, y)));
    assertEquals(0, Color.alpha(shown.getPixel(x + half + 3, y)));
  }

  @Test
  public void popupChangesTheCostume() {
    editor.findViewById(R.id.job_btn).performClick();
    PopupWindow popup = shadowOf(editor.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    popup.getContentView().findViewById(R.id.granaderoBtn).performClick();
    assertFalse(popup.isShowing());
    Pictures.assertColour(GRANADERO, overlay(), screenX(240), screenY(240));
  }

  @Test
  public void draggingMovesTheCostume() {
    int x = screenX(240), y = screenY(240);
    touch(MotionEvent.ACTION_DOWN, x, y);
    // The costume's centre moves to x + 60, so its right edge is at x + 60 + half. The sample at x
    // + half + 50 is then 10 pixels inside it, but 50 past the old edge. x - half + 5 now lies
    // left of the new left edge, x + 60 - half, so it is transparent.
    touch(MotionEvent.ACTION_MOVE, x + 60, y + 40);
    touch(MotionEvent.ACTION_UP, x + 60, y + 40);
    Bitmap shown = overlay();
    int half = Math.round(3.2f * 60 / 2 * costume.getWidth() / 480f);
    Pictures.assertColour(LUCHADOR, shown, x + half + 50, y + 40);
    assertEquals(0, Color.alpha(shown.getPixel(x - half + 5, y)));
  }

  @Test
  public void saveWritesTheComposedPicture() throws Exception {
    editor.findViewById(R.id.save_btn).performClick();
    answerYes();

    assertEquals("Imagen guardada", ShadowToast.getTextOfLatestToast());
    File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AMD")
        .listFiles((dir, name) -> name.matches(NAME));
    assertEquals(1, saved.length);
    // The saved file's path must also have been passed to MediaScannerConnection.
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].toString()));
    Bitmap picture = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
    // The file keeps the photo's own 480x640 size, not the screen's.
    assertEquals(480, picture.getWidth());
    assertEquals(640, picture.getHeight());
    Pictures.assertColour(Color.WHITE, picture, 20, 300);  // photo
    Pictures.assertColour(LUCHADOR, picture, 240, 160);  // costume over the face
    Pictures.assertColour(0xFFFFC107, picture, 436, 67);  // logo
    Pictures.assertColour(0xFF303030, picture, 20, 620);  // footer
    Pictures.assertColour(0xFFEF9A9A, picture, 240, 608);  // name image
  }

  @Test
  public void saveWithoutPicturesFolderSaysSo() throws Exception {
    Pictures.blockFolder();
    editor.findViewById(R.id.save_btn).performClick();
    answerYes();

    // The resource message must have shown at some point, and the last toast must read this
    // literal; if the resource holds that same text, these may be one toast.
    assertTrue(ShadowToast.showedToast(editor.getString(R.string.toast_error_save_picture)));
    assertEquals("No se pudo guardar", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareOpensChooserForTheNamedAppOnly() throws Exception {
    twitterIsInstalled();

    editor.findViewById(R.id.facebook_btn).performClick();
    // No app is registered for this button, so it starts nothing.
    assertNull(shadowOf(editor).getNextStartedActivity());

    editor.findViewById(R.id.twitter_btn).performClick();
    Intent chooser = shadowOf(editor).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // The share is an ACTION_SEND wrapped in a chooser and limited by package to the app that was
    // found.
    assertEquals("com.twitter.android", share.getPackage());
    File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    assertTrue(image.getName(), image.getName().matches(NAME));
    assertEquals(640, BitmapFactory.decodeStream(new FileInputStream(image)).getHeight());

    // The shared image and the original photo must outlast the share, and go only when the
    // activity is destroyed.
    controller.pause().stop().destroy();
    assertFalse(image.exists());
    assertFalse(photo.exists());
  }

  @Test
  public void shareThatCannotSaveSharesNothing() throws Exception {
    twitterIsInstalled();
    Pictures.blockFolder();

    editor.findViewById(R.id.twitter_btn).performClick();
    assertEquals(editor.getString(R.string.toast_error_save_picture), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(editor).getNextStartedActivity());
  }

  @Test
  public void retakeDeletesThePhotoAndOpensTheCamera() {
    editor.findViewById(R.id.retake_btn).performClick();
    answerYes();
    // The screen is drawn once more as the dialog goes.
    View photoView = editor.findViewById(R.id.imageView2);
    // The photo view is drawn once by hand so that work tied to that frame runs; the deletion and
    // the camera start are checked only after it.
    photoView.draw(new Canvas(Bitmap.createBitmap(photoView.getWidth(), photoView.getHeight(), Bitmap.Config.ARGB_8888)));
    assertFalse(photo.exists());
    assertEquals(CameraActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    assertTrue(editor.isFinishing());
  }
}
