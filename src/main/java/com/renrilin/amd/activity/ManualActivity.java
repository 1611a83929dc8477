/*
 * Central menu screen. It is started by CameraActivity's back key with VALUE "ok", and by
 * FaceDetectorActivity with VALUE "e" when no face was found. "e" shows a dialog that offers to
 * retake the picture. Its buttons open the camera, finishing this screen, or the about screen,
 * keeping it. Back goes to IntroActivity with a reverse animation.
 */
package com.renrilin.amd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.renrilin.amd.R;
import com.renrilin.amd.constant.Constant;

public class ManualActivity extends Activity {
  /**
   * Set only when an error value arrives, so it stays null otherwise. onPause uses it to dismiss
   * the dialog.
   */
  private AlertDialog dialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manual);

    // Check if data was passed from previous Activities
    String val = getIntent().getStringExtra("VALUE");
    // Only "e" shows the error dialog. Any other value, such as "ok", is just logged.
    if (val.equals("e")) {

      Log.w(Constant.TAG + getClass().getSimpleName(), "Data revceived: " + val);
      dialog = showErrorBox();
      dialog.show();
    }
    else {
      Log.i(Constant.TAG + getClass().getSimpleName(), "Data received: " + val);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Dismissing on pause keeps a dialog that is still showing from leaking its window when the
    // activity goes away.
    if (dialog != null) {
      if (dialog.isShowing()) {
        dialog.dismiss();
      }
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    super.onKeyDown(keyCode, event);
    boolean result;

    // Back is consumed and replaced by a move to IntroActivity. Finishing means returning to this
    // screen later creates a new instance.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        Intent intro = new Intent(ManualActivity.this, IntroActivity.class);
        startActivity(intro);
        overridePendingTransition(R.anim.rev_anim1, R.anim.rev_anim2);
        finish();
        result = true;
        break;
      default:
        result = super.onKeyUp(keyCode, event);
        break;
    }
    return result;
  }

  /**
   * Launch camera activity
   *
   * @param view button
   */
  public void cameraLauncher(View view) {
    // Finishing here is paired with CameraActivity's back key, which starts a new ManualActivity,
    // so only one copy sits on the stack.
    Intent camera = new Intent(this, CameraActivity.class);
    this.startActivity(camera);
    this.finish();
  }

  /**
   * Launch about activity
   *
   * @param view button
   */
  public void displayAbout(View view) {
    // Not finished, so back from AboutActivity returns to this screen.
    Intent about = new Intent(this, AboutActivity.class);
    this.startActivity(about);
  }

  /**
   * Dialogo alert en caso de error de reconocimiento facial.
   *
   */
  private AlertDialog showErrorBox() {
    // The positive button reopens the camera and closes this screen. The negative button's empty
    // listener leaves only the default dismissal, so the user stays here.
    return new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
            // set title and message
            .setTitle("No se detectaron rostros").setMessage(R.string.no_faces_alert)
            .setPositiveButton("Tomarla de nuevo", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // Loads the CameraActivity Activity
                Intent intent = new Intent(ManualActivity.this, CameraActivity.class);
                ManualActivity.this.startActivity(intent);
                ManualActivity.this.finish();
              }
            }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
              }
            }).create();
  }
}
