/*
 * Walks the screens before the camera: the splash timer, the intro button, the manual's buttons,
 * back key and no-face dialog, the about screen's links, and the legal and credits texts. Each
 * step is checked through the next intent its shadow recorded, the intent's extras, and whether
 * the screen finishes. The splash tests control time: AsyncTask work runs on a paused executor and
 * the main looper's clock is advanced by hand.
 */
package com.renrilin.amd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.renrilin.amd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 1 to 6: splash, intro, manual, about, legal and credits. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

  /**
   * Takes the next started intent off the shadow's queue, so each call sees the following start;
   * it fails if nothing was started.
   */
  private static Intent next(Activity activity, Class<?> expected) {
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(expected.getName(), next.getComponent().getClassName());
    return next;
  }

  /**
   * VALUE "ok" opens the manual normally, and "e" opens it in the no-face case.
   */
  private static Intent manual(String value) {
    return new Intent().putExtra("VALUE", value);
  }

  private static SplashActivity splashAfter(boolean back) {
    PausedExecutorService executor = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(executor);
    SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
    executor.runAll();
    // At 1999 ms, one short of two seconds, nothing may have started yet; the final 1 ms, after
    // the optional back press, crosses the limit.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
    assertNull(shadowOf(splash).getNextStartedActivity());
    if (back) {
      // Back pressed during the wait must still leave the splash finishing, but with no screen
      // started.
      splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertTrue(splash.isFinishing());
    return splash;
  }

  @Test
  public void splashOpensIntroAfterTwoSeconds() {
    SplashActivity splash = splashAfter(false);
    next(splash, IntroActivity.class);
    // The splash uses anim1 as its entering animation, as IntroActivity does.
    assertEquals(R.anim.anim1, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
  }

  @Test
  public void backOnSplashOpensNothing() {
    assertNull(shadowOf(splashAfter(true)).getNextStartedActivity());
  }

  @Test
  public void introLeadsToManual() {
    IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
    intro.findViewById(R.id.manual_btn).performClick();
    Intent manual = next(intro, ManualActivity.class);
    assertEquals("ok", manual.getStringExtra("VALUE"));
    Robolectric.buildActivity(ManualActivity.class, manual).setup();
    // No dialog may be shown, which is what "ok" is for.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void manualOpensCameraAboutAndIntro() {
    ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, manual("ok")).setup().get();
    manual.findViewById(R.id.about_btn).performClick();
    next(manual, AboutActivity.class);
    // About opens on top, and the manual stays open.
    assertFalse(manual.isFinishing());
    // Back does not just close the manual; it starts IntroActivity explicitly.
    manual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    next(manual, IntroActivity.class);
    manual.findViewById(R.id.camera_btn).performClick();
    next(manual, CameraActivity.class);
    assertTrue(manual.isFinishing());
  }

  @Test
  public void noFacesDialogRetakesOrCancels() {
    ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, manual("e")).setup().get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The negative button closes the dialog and stays on the manual, starting nothing.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    assertNull(shadowOf(manual).getNextStartedActivity());

    // A fresh manual is started, whose positive button retakes by opening the camera.
    manual = Robolectric.buildActivity(ManualActivity.class, manual("e")).setup().get();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    next(manual, CameraActivity.class);
  }

  @Test
  public void aboutOpensCreditsAndEachLegalDocument() {
    AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
    about.findViewById(R.id.credits_btn).performClick();
    next(about, CreditsActivity.class);
    // Each button must send the id extra at the same index.
    int[] buttons = {R.id.eula_btn, R.id.privacy_btn, R.id.terms_btn};
    String[] ids = {"eula", "privacy", "terms"};
    for (int i = 0; i < buttons.length; i++) {
      about.findViewById(buttons[i]).performClick();
      assertEquals(ids[i], next(about, LegalActivity.class).getStringExtra("id"));
    }
    // Every start was taken off the queue above, so there must be nothing left over.
    assertNull(shadowOf(about).getNextStartedActivity());
  }

  @Test
  public void legalShowsTitleAndText() throws Exception {
    String[] ids = {"eula", "privacy", "terms"};
    String[] titles = {"End User License Agreement", "Privacy terms", "Use terms"};
    for (int i = 0; i < ids.length; i++) {
      LegalActivity legal = Robolectric.buildActivity(LegalActivity.class,
          new Intent().putExtra("id", ids[i])).setup().get();
      assertEquals(titles[i], ((TextView) legal.findViewById(R.id.docName)).getText().toString());
      // The raw file is read relative to the directory the tests run in, as UTF-8, and must match
      // the shown text in full.
      String text = new String(Files.readAllBytes(new File("src/main/res/raw/" + ids[i] + ".txt").toPath()),
          StandardCharsets.UTF_8);
      assertEquals(text, ((TextView) legal.findViewById(R.id.myDocument)).getText().toString());
    }
  }

  @Test
  public void creditsShowsItsText() {
    CreditsActivity credits = Robolectric.setupActivity(CreditsActivity.class);
    assertEquals(credits.getString(R.string.credits_text),
        ((TextView) credits.findViewById(R.id.credits_text)).getText().toString());
  }
}
