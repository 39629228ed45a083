/*
 * Opens SettingsActivity from the main screen's menu, changes its preferences, hands its result
 * back to the main activity and checks what the main screen and new games do with them.
 * Robolectric does not pass results between separately built activities, so closeSettings delivers
 * the result code by hand, and passSpeechCheck answers the text-to-speech data check and fires the
 * engine's init callback. startMain and newGame are shared with ReportTest; newGame uses a fixed
 * seed so the board is the same on every run.
 */
package com.soltenix.WordShakerBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.TableLayout;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import app.game.AppConfig;
import app.game.MatchClient;
import board.LanguageTiles;
import com.soltenix.WordShakerAndroidFree.StartTest;
import com.soltenix.WordShakerAndroidFree.WordShakerFreeActivity;
import res.DrawableIds;
import res.ViewIds;

/** Jobs 14 (settings), 10 (speak words), 15 (theme), 16 (language), from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	WordShakerFreeActivity main;
	Intent settingsIntent;
	SettingsActivity settings;

	/** The main screen after the launcher, settings cleared, quickstart seen. */
	public static WordShakerFreeActivity startMain() throws Exception {
		// The main activity is built from the intent that the launcher started, as the app would
		// open it.
		Intent next = StartTest.launch();
		// Cleared so one test's settings do not leak into the next, then QuickstartShown is set so
		// no quickstart dialog appears.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear()
				.putLong("QuickstartShown", 1).commit();
		WordShakerFreeActivity main = Robolectric.buildActivity(WordShakerFreeActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** A running 4x4 game, seed 7 (English: EQRRTNERIECAAMRO), its words solved. */
	public static GameLogic newGame(WordShakerActivity main) throws Exception {
		main.startGameNow(4, 180, 7);
		// The game starts after a delay, so the clock is advanced 300 ms before its words are
		// solved.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		GameLogicTest.solve(WordShakerActivity.logic);
		return WordShakerActivity.logic;
	}

	@Before
	public void setUp() throws Exception {
		main = startMain();
		openSettings();
	}

	void openSettings() {
		shadowOf(main).clickMenuItem(ViewIds.menuSettings);
		settingsIntent = shadowOf(main).getNextStartedActivity();
		settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
	}

	/** Leaves the settings: the main screen hears their result. */
	void closeSettings() {
		shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
		ShadowLooper.idleMainLooper();
	}

	/** Passes the speech check that activity started; its engine reports ready. */
	static ShadowTextToSpeech passSpeechCheck(Activity activity) {
		// The activity must already have started the check for a result; otherwise there is no
		// started intent and reading .intent fails.
		Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	@Test
	public void settingsCheckTheNameAndOpenTheConsentForm() {
		// Twelve entries, the last of which, at position 11, is the consent entry clicked below.
		assertEquals(12, settings.getListView().getCount());
		EditTextPreference name = (EditTextPreference) settings.findPreference("Username");
		// A second settings screen is opened and destroyed; the count below shows only the live
		// screen toasts when the name changes.
		Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().pause().stop().destroy();
		int toasts = ShadowToast.shownToastCount();
		// Two letters are too short and seventeen are too long.
		name.setText("ab");
		assertEquals("That name is too short", ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 1, ShadowToast.shownToastCount()); // a closed settings screen stays quiet
		name.setText("abcdefghijklmnopq");
		assertEquals("That name is too long", ShadowToast.getTextOfLatestToast());

		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		settings.getPreferenceScreen().onItemClick(null, null, 11, 0); // the consent entry
		assertTrue(settings.isFinishing());
		// The main screen answers this result code by showing the consent form, which is titled
		// "Ads".
		assertEquals(3131, shadowOf(settings).getResultCode());
		closeSettings();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, form);
		assertTrue(form.isShowing());
		assertEquals("Ads", shadowOf(form).getTitle());
	}

	@Test
	public void speakWordsChecksSpeechAndFoundWordsAreSpoken() throws Exception {
		((CheckBoxPreference) settings.findPreference("SpeakWords")).setChecked(true);
		assertEquals("Speech enabled", passSpeechCheck(settings).getLastSpokenText());
		closeSettings();
		// On return the main screen runs its own speech check, and found words are then spoken in
		// lower case.
		ShadowTextToSpeech tts = passSpeechCheck(main);
		assertEquals(0, newGame(main).tryWord(0, "QUEEN"));
		assertEquals("queen", tts.getLastSpokenText());
	}

	@Test
	public void themeChangesLettersBackgroundsAndRows() throws Exception {
		((ListPreference) settings.findPreference("Theme")).setValue("classic");
		closeSettings();
		// The letter image is a static field of BoardView, so it applies to every board drawn from
		// now on.
		assertEquals(DrawableIds.lettersClassic, BoardView.lettersResId);
		assertEquals(DrawableIds.boardClassic,
				shadowOf(main.findViewById(ViewIds.boardBackground).getBackground()).getCreatedFromResId());
		assertEquals(DrawableIds.panelClassic,
				shadowOf(main.findViewById(ViewIds.infoPanel).getBackground()).getCreatedFromResId());

		MatchClient client = new MatchClient(AppConfig.packageName);
		// Creates a match on the server so the match list has at least one row to colour.
		String umid = client.createMatch("theme", 60, "4x4").getString("umid");
		shadowOf(main).clickMenuItem(ViewIds.menuChallenge);
		TableLayout table = Robolectric.buildActivity(MatchListActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get().findViewById(ViewIds.matchTable);
		// Rows arrive asynchronously; this polls up to 100 times until the first row exists and
		// has its background.
		for (int i = 0; i < 100 && (table.getChildCount() == 0 || table.getChildAt(0).getBackground() == null); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		assertEquals(0xff3b3026, ((ColorDrawable) table.getChildAt(0).getBackground()).getColor());
		client.deleteMatch(umid);
	}

	@Test
	public void languageGivesNewGamesItsTilesScoresAndDictionary() throws Exception {
		((ListPreference) settings.findPreference("Language")).setValue("nl");
		closeSettings();
		GameLogic logic = newGame(main);
		// Same seed 7 as newGame, so the Dutch tiles must deal exactly this board.
		assertEquals(new LanguageTiles("nl").generate(new Random(7), 4, 4), logic.currentBoard.toString());
		// Index 10 is K, which scores 3 in Dutch here and 10 in French below.
		assertEquals(3, logic.getLetterScore('k' - 'a'));
		assertEquals(0, logic.tryWord(0, "HUIS"));

		openSettings();
		((ListPreference) settings.findPreference("Language")).setValue("fr");
		closeSettings();
		// A language change only takes effect in the next game, so the running one is ended first.
		logic.endGame();
		logic = newGame(main);
		assertEquals(10, logic.getLetterScore('k' - 'a'));
		assertEquals(0, logic.tryWord(0, "MAISON"));
	}
}
