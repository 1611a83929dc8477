/*
 * Shows the intro screen, whose manual button opens ManualActivity and then closes the intro, so
 * the intro does not stay beneath the manual.
 */
package com.renrilin.amd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renrilin.amd.R;

/**
 * Introduccion de la aplicacion; lleva al manual.
 */
public class IntroActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_intro);
  }

  /**
   * Launch manual activity; ManualActivity reads VALUE, and "ok" shows no dialog.
   *
   * @param view button
   */
  public void manualLauncher(View view) {
    Intent manual = new Intent(this, ManualActivity.class);
    manual.putExtra("VALUE", "ok");
    startActivity(manual);
    // overridePendingTransition must come right after startActivity to apply to this switch; anim1
    // is the entering animation and anim2 the leaving one.
    overridePendingTransition(R.anim.anim1, R.anim.anim2);
    // The manual's back key starts this activity again explicitly.
    finish();
  }
}
