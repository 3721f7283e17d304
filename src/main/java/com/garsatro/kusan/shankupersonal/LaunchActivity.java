/*
 * Shows a splash layout, then after a fixed three-second delay opens the main screen and closes
 * itself. A one-shot Timer set up in assignViews drives this, and onDestroy cancels that Timer.
 */
package com.garsatro.kusan.shankupersonal;

import android.widget.ImageView;

import com.garsatro.kusan.shankupersonal.frame.base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends BaseActivity {

	private ImageView launchImg;

	private Timer timer;

	@Override
	protected void initData() {

	}

	@Override
	protected void assignViews() {
		setContentView(R.layout.activity_launch);

		launchImg = (ImageView) findViewById(R.id.launch_img);

		// The task runs once, 3000 ms after scheduling, on the Timer's own background thread
		// rather than the UI thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				gotoActivity(MainActivity.class);
				finish();
			}
		}, 3000);
	}

	@Override
	protected void analysisJson(JSONObject jb, int action) throws JSONException {
	}

	@Override
	protected void handleNull(String url, int action) {
	}

	@Override
	protected void handleError(JSONObject jb, int action) throws JSONException {
	}

	@Override
	protected void reloadData() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash screen early cancels the pending start of the main screen.
		timer.cancel();
	}

}
