/*
 * A preference screen that reacts to each setting change in onSharedPreferenceChanged. It logs
 * analytics events for the speech, sound, vibrate and theme settings and warns about usernames
 * outside 3 to 16 characters. Turning SpeakWords on starts a speech data check with request code
 * 123. onActivityResult then either creates a TextToSpeech engine, whose onInit speaks a test
 * phrase, or turns the setting back off and opens the installer. The consent entry finishes the
 * screen with result 3131 for the caller.
 */
package com.soltenix.WordShakerBase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

import app.game.AppUtil;
import app.game.Logger;

import res.StringIds;
import app.ui.XmlIds;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener {
	private TextToSpeech tts;

	public void checkTts() {
		// An existing engine means the check already passed, so it is not repeated.
		if (tts != null) {
			return;
		}
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, 123);
	}

	void shutdownTts() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result of the speech data check started in checkTts is handled.
		if (requestCode != 123) {
			return;
		}

		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			tts = new TextToSpeech(this, this);
			Logger.log("TTS OK");
			// If this write changes the value, the listener runs again. checkTts then returns at
			// once because tts is already set, and the false branch in onActivityResult leads into
			// the "Speak0" path.
			AppUtil.prefs.edit().putBoolean("SpeakWords", true).commit();
		} else {
			Logger.log("TTS MISSING");
		    AppUtil.prefs.edit().putBoolean("SpeakWords", false).commit();

		    Intent installIntent = new Intent();
			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			startActivity(installIntent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(XmlIds.preferences);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Unregistered in onDestroy, together with shutting down any engine this screen created.
		preferences.registerOnSharedPreferenceChangeListener(this);

		// Used by admob consent
		Preference consentShow = findPreference(getString(StringIds.consentPreferenceKey));
		consentShow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Logger.log("Admob consent show from prefs");
				// The consent prompt is left to the caller, which sees result 3131 once this
				// screen finishes.
				SettingsActivity.this.setResult(3131);
				SettingsActivity.this.finish();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		shutdownTts();
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// Logs which locales the engine supports before speaking the test phrase.
			Logger.log("US: " + tts.isLanguageAvailable(Locale.US));
			Logger.log("UK: " + tts.isLanguageAvailable(Locale.UK));
			Logger.log("FR: " + tts.isLanguageAvailable(Locale.FRANCE));
			Logger.log("Current Lang: " + tts.getLanguage());
			tts.speak("Speech enabled", TextToSpeech.QUEUE_FLUSH, null);	        	
		} else if (status == TextToSpeech.ERROR) {
			Toast.makeText(this, "Error occurred while initializing Text-To-Speech engine", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Logger.log("key=" + key);
		if (key.equals("Username")) {
			String value = prefs.getString(key, null);
			if (value == null) {
				return;
			}
			// Names over 16 or under 3 characters trigger a warning toast.
			if (value.length() > 16) {
				Toast.makeText(this, "That name is too long", Toast.LENGTH_LONG).show();
				value = value.substring(0, 16);
			}
			if (value.length() < 3) {
				Toast.makeText(this, "That name is too short", Toast.LENGTH_LONG).show();
			}
		}

		if (key.equals("SpeakWords")) {
			boolean speak = prefs.getBoolean(key, false);
			if (speak) {
				AnalyticsLogger.logEvent("Speak1");
				checkTts();
			} else {
				AnalyticsLogger.logEvent("Speak0");
				// The cast requires AppUtil.context to be the WordShakerActivity. Both that
				// activity's speech engine and this screen's engine are shut down.
				WordShakerActivity activity = (WordShakerActivity) AppUtil.context;
				activity.shutdownTts();
				shutdownTts();
				Toast.makeText(this, "Speech disabled", Toast.LENGTH_SHORT).show();
			}
		}

		if (key.equals("Sound")) {
			boolean sound = prefs.getBoolean(key, false);
			if (!sound) {
				AnalyticsLogger.logEvent("Sound0");
			} else {
				AnalyticsLogger.logEvent("Sound1");
			}
		}

		if (key.equals("Vibrate")) {
			boolean vibrate = prefs.getBoolean(key, false);
			if (!vibrate) {
				AnalyticsLogger.logEvent("Vibrate0");
			} else {
				AnalyticsLogger.logEvent("Vibrate1");
			}
		}

		if (key.equals("Theme")) {
			// A missing theme value is logged as "Theme_unknown".
			String theme = prefs.getString(key, "unknown");
			AnalyticsLogger.logEvent("Theme_" + theme);
		}
	}


}
