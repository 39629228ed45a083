/*
 * Shows an animated splash title and a theme line, then after a short delay finishes itself and
 * launches the activity named by the MainActivity manifest meta-data. A background thread makes
 * the delay by waiting on its own monitor. A touch-down on the screen notifies that monitor to end
 * the wait early.
 */
package com.soltenix.AFKLib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.Random;

import res.LayoutIds;
import res.ThemeIds;
import res.ViewIds;
import ui.AnimIds;

public class SplashActivity extends Activity {
    private Thread splashThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.splash);

		View titleView = findViewById(ViewIds.splashTitle);
        Animation animation = AnimationUtils.loadAnimation(this, AnimIds.splashTitle);
		titleView.setAnimation(animation);


        Bundle metaData;

        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            metaData = null;
        }
        // The value must be a class name that setClassName can resolve. A missing entry or a
        // missing bundle fails at once in onCreate rather than later on the splash thread.
        String mainActivity = metaData != null ? metaData.getString("MainActivity") : null;

        if (mainActivity == null) {
            throw new RuntimeException("SplashActivity: must set meta-data MainActivity");
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Random rand = new Random();
		TextView themeTitle = (TextView)findViewById(ViewIds.themeTitle);
        TextView themeTextView = (TextView)findViewById(ViewIds.themeText);
        themeTextView.setText("...");
        String[] themeList = getResources().getStringArray(ThemeIds.themes);
        if (themeList != null && themeList.length > 0) {
            // An unset FirstRun (default 0) shows the first theme. Any stored value instead picks
            // a random index from 0 to length-1.
            long firstRun = sp.getLong("FirstRun", 0);
            if (firstRun == 0) {
                themeTextView.setText("First: "+themeList[0]);
            } else {
                themeTextView.setText("Next: "+themeList[rand.nextInt(themeList.length)]);
            }
            themeTextView.setVisibility(View.VISIBLE);
        } else {
            // An empty or missing theme array hides only the title, and the text view keeps its
            // "..." placeholder and its layout visibility.
            themeTitle.setVisibility(View.GONE);
        }


        final SplashActivity activity = this;

        // Waits up to three seconds (a touch wakes it early), then starts the main activity
        splashThread = new Thread() {
			@Override
			public void run() {
                prepare();

                try {
					synchronized (this) {
						wait(3000);
					}
				} catch (InterruptedException ex) {}

				// A splash left with back, or replaced on rotation, starts nothing.
				if (isDestroyed()) return;

				finish();

				Intent intent = new Intent();
				intent.setClassName(activity, mainActivity);
				startActivity(intent);
			}
		};
		splashThread.start();
    }

	/**
	 * Empty hook that runs on the splash thread before the wait, so any work here adds to the
	 * delay rather than overlapping it.
	 */
	void prepare() {
    }

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			// Locks the same Thread object that run() waits on, as notifyAll requires. A tap that
			// arrives before the wait begins wakes nothing, so the full timeout applies.
			synchronized (splashThread) {
				splashThread.notifyAll();
			}
		}
		// Every touch is consumed.
		return true;
	}	
}
