/*
 * Shows the splash layout for two seconds, then closes it and starts MainActivity.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {

	private long _splashTime = 2000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		final TimerTask task = new TimerTask(){
			@Override
			public void run() {
				finish();
				Intent startPage = new Intent().setClass(SplashScreen.this, MainActivity.class);
				startActivity(startPage);
			}
		};
		Timer timer = new Timer();
		// The Timer runs the task on its own background thread after _splashTime milliseconds.
		// finish() removes the splash, so going back does not return to it.
		timer.schedule(task, _splashTime);
		
	}
}
