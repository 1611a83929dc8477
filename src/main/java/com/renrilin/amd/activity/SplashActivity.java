/*
 * Shows the splash layout, then after a delay opens IntroActivity with a custom transition and
 * closes itself. onResume starts a SplashClock once per activity instance. Its background step
 * does nothing, and onPostExecute then posts a runnable on a Handler created on the main thread.
 * Pressing Back sets isCancelled and finishes the activity, so the pending runnable skips the
 * launch.
 */
package com.renrilin.amd.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.renrilin.amd.R;
import com.renrilin.amd.constant.Constant;

public class SplashActivity extends Activity {

	private SplashClock task;

	private boolean isCancelled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.isCancelled = false;

		setContentView(R.layout.activity_splash);
	}

	@Override
	public void onResume() {
		super.onResume();

		// task stays set after the first start, so resuming after a pause does not restart the
		// delay.
		if (this.task == null) {
			this.splashTimer(this.getWindow().getDecorView());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			this.isCancelled = true;
			this.finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	public void splashTimer(View view) {

		this.task = new SplashClock();
		this.task.execute();
	}

	private class SplashClock extends AsyncTask<String, Void, String> {

		private Handler handler;

		private Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// Clears any other pending post of this runnable before it acts.
				handler.removeCallbacks(runnable);
				if (!isCancelled) {
					Intent intent = new Intent(SplashActivity.this,
							IntroActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.anim1, R.anim.anim2);
					finish();
				}
			}
		};

		@Override
		protected void onPreExecute() {
			// Created in onPreExecute, which runs on the main thread, so the posted runnable runs
			// there too.
			this.handler = new Handler();
		}

		@Override
		protected String doInBackground(String... arg0) {

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The SPLASH_TIMER delay starts only after the empty background step finishes.
			this.handler.postDelayed(this.runnable, Constant.SPLASH_TIMER);
		}
	}

}
