/*
 * Starts the free activity through the launcher path and checks what the free edition adds. This
 * covers the banner and how its listener pauses play, an interstitial shown before the end-of-game
 * report, the consent dialog that sets the npa extra of ad requests, analytics events after a
 * game, and the rating prompt's store intent. The helpers share the activity in main and the
 * static game in WordShakerActivity.logic. They find dialogs through ShadowDialog and idle the
 * main looper after each click so posted work runs.
 */
package com.soltenix.WordShakerAndroidFree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.game.AppUtil;
import com.soltenix.WordShakerBase.ReportActivity;
import com.soltenix.WordShakerBase.WordShakerActivity;
import res.ViewIds;

/**
 * The free edition's ads, consent, analytics and rating prompt, through WordShakerFreeActivity and the
 * stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeEditionTest {

	WordShakerFreeActivity main;

	@Before
	public void setUp() {
		// These AppUtil flags are static and survive from test to test in one JVM, so they are
		// cleared before each test to stop a value set elsewhere from carrying over.
		AppUtil.hasOption = false;
		AppUtil.preGameAds = false;
		AppUtil.showAdBeforeGame = false;
	}

	void start() throws Exception {
		// Goes through StartTest.launch, so the activity gets the intent the splash builds and the
		// server addresses point at loopback.
		main = Robolectric.buildActivity(WordShakerFreeActivity.class, StartTest.launch()).setup().get();
		ShadowLooper.idleMainLooper();
	}

	/** The shown AlertDialog with the given title, or null. */
	static AlertDialog dialog(String title) {
		// Keeps the last showing match in ShadowDialog's list; dialogs already dismissed fail
		// isShowing and are skipped.
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Starts the demo game from the first-run quickstart. */
	void startDemoGame() {
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Idles the looper 300 ms ahead, so work delayed after the game starts has run before
		// isPlaying is checked.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(WordShakerActivity.logic.isPlaying());
	}

	/** Ends the running game as the clock does and returns the end-of-game dialog. */
	AlertDialog gameOver() {
		AppUtil.prefs.edit().putString("Username", "tester").apply();
		// Calls finishGame directly instead of waiting for the timer; the newest dialog afterwards
		// is taken to be the end-of-game one.
		WordShakerActivity.logic.finishGame();
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void bannerFillsTheAdSpaceAndItsOpeningPausesTheGame() throws Exception {
		start();
		LinearLayout space = main.findViewById(R.id.adspace);
		assertEquals(View.VISIBLE, space.getVisibility());
		AdView banner = (AdView) space.getChildAt(0);
		main.adManager.refreshBannerAd();
		// A refresh must remove the old banner before adding the new one. The child is read again
		// afterwards, so the listener below belongs to the live banner.
		assertEquals(1, space.getChildCount()); // a refresh replaces the banner
		banner = (AdView) space.getChildAt(0);
		startDemoGame();

		// The listener is read by reflection from the adListener field, so the test can fire the
		// open and close callbacks itself.
		AdListener listener = ReflectionHelpers.getField(banner, "adListener");
		listener.onAdOpened();
		assertFalse(WordShakerActivity.logic.isPlaying());
		listener.onAdClosed();
		assertTrue(WordShakerActivity.logic.isPlaying());
	}

	@Test
	public void newGameLoadsAnInterstitialShownAfterTheEndOfGameDialog() throws Exception {
		start();
		shadowOf(main).clickMenuItem(ViewIds.menuNewGame);
		ShadowLooper.idleMainLooper();
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

		// Report: the interstitial shows, then onCheckAgain, once, opens the report.
		AppUtil.testMode = true; // logs, as a debuggable build does
		ShadowLog.clear();
		click(gameOver(), DialogInterface.BUTTON_NEUTRAL);

		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		// shown keeps the index of the last show log and checked the index of the first
		// onCheckAgain; checks counts all of them, and -1 means not seen.
		int shown = -1, checked = -1, checks = 0;
		for (int i = 0; i < logs.size(); i++) {
			if (logs.get(i).tag.equals("InterstitialAd") && logs.get(i).msg.startsWith("show")) shown = i;
			// checks++ == 0 records the index only for the first onCheckAgain but still counts
			// every one, so a second call fails the count check below.
			if (logs.get(i).msg.equals("onCheckAgain") && checks++ == 0) checked = i;
		}
		assertTrue(shown >= 0 && shown < checked);
		assertEquals(1, checks);
		assertEquals(ReportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void consentFormAtFirstStartAndFromSettingsSetsTheNextAdRequest() throws Exception {
		start();
		click(dialog("Ads"), DialogInterface.BUTTON_NEGATIVE);
		// Each getBoolean default is the opposite of the expected value, so a key that was never
		// stored fails too. Refusal must leave EU_User true, EU_Consent false and npa "1" in the
		// AdMob extras.
		assertTrue(AppUtil.prefs.getBoolean("EU_User", false));
		assertFalse(AppUtil.prefs.getBoolean("EU_Consent", true));
		assertEquals("1", main.adManager.buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

		shadowOf(main).clickMenuItem(ViewIds.menuSettings);
		// Feeds the settings activity's result back with request code 3131 and no data; the main
		// activity must then show the Ads dialog again.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), 3131, null);
		ShadowLooper.idleMainLooper();
		click(dialog("Ads"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppUtil.prefs.getBoolean("EU_Consent", false));
		// After consent the npa key is absent from the extras, not set to another value.
		assertNull(main.adManager.buildAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
		// With the choice stored, the next start asks no more.
		Robolectric.buildActivity(WordShakerFreeActivity.class).setup();
		assertNull(dialog("Ads"));
	}

	@Test
	public void trackerReceivesEventsAchievementsAndScores() throws Exception {
		start();
		// The FirebaseAnalytics instance here keeps its events in a list; clearing it leaves only
		// this test's events to match.
		List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(main).events;
		events.clear();
		shadowOf(main).clickMenuItem(ViewIds.menuHelp);
		startDemoGame();
		// GamesPlayed is set to 9, so the finished game makes it 10, the count the play10
		// achievement is checked for.
		AppUtil.prefs.edit().putInt("GamesPlayed", 9).apply();
		gameOver();
		assertEquals(10, AppUtil.prefs.getInt("GamesPlayed", 0));

		assertTrue(logged(events, "select_content", "content_type", "PshHelp"));
		assertTrue(logged(events, "unlock_achievement", "achievement_id", "play10"));
		// The demo game ends with no word found, so the posted score is 0. The boxed Integer 0
		// only equals an Integer in the Bundle, not a Long.
		assertTrue(logged(events, "post_score", "score", 0));
	}

	/**
	 * Matches on event name and one Bundle key with equals; order and other keys are ignored.
	 */
	static boolean logged(List<Pair<String, Bundle>> events, String name, String key, Object value) {
		for (Pair<String, Bundle> e : events) {
			if (e.first.equals(name) && value.equals(e.second.get(key))) return true;
		}
		return false;
	}

	/** Starts with 19 launches counted over six days; the 20th asks for a rating, and Rate opens the store's page. */
	Intent rate() throws Exception {
		SharedPreferences counts = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
		// 19 launches and a first launch 6 × 86400000 ms, six days, ago. start() then counts the
		// 20th launch, which together with more than five days brings up the prompt.
		counts.edit().putInt("launches", 19).putLong("first_launch", System.currentTimeMillis() - 6 * 86400000L).apply();
		start();
		assertEquals(20, counts.getInt("launches", 0));
		click(dialog("Rate this game"), DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		return store;
	}

	@Test
	public void ratingPromptAfterTwentyLaunchesAndFiveDaysOpensTheStore() throws Exception {
		assertEquals("market://details?id=com.soltenix.WordShakerAndroidFree", rate().getDataString());
	}

	@Test
	public void ratingPromptOnAnAmazonDeviceOpensAmazonsStore() throws Exception {
		// Only the manufacturer differs from the test above, so it alone decides the store scheme
		// in the intent.
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/android?p=com.soltenix.WordShakerAndroidFree", rate().getDataString());
	}
}
