/*
 * Shows the credits screen by inflating the activity_credits layout; it has no other behaviour.
 */
package com.renrilin.amd.activity;

import android.app.Activity;
import android.os.Bundle;

import com.renrilin.amd.R;

/**
 * Muestra los creditos de la aplicacion.
 */
public class CreditsActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_credits);
  }
}
