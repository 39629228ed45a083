/*
 * Plays a one-minute 4x4 game in the free edition's main activity under Robolectric until the
 * clock runs out, then checks the dialogs that end it. These include the score, found share, best
 * word and trophy, the rank text that arrives later from the server, the local history row and the
 * scores posted per category. setUp restarts the server and resets the static AppUtil flags before
 * every test, because later tests switch hasOption, scoreSubmissionEnabled and flagM on. Each test
 * then sets its own prefs and flags before calling playUntilTimeIsUp. The dialogs fill in from
 * background work, so waitFor sleeps in real time and advances the main looper until the expected
 * state appears.
 */
package com.soltenix.WordShakerBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.game.AppConfig;
import app.game.AppUtil;
import com.soltenix.WordShakerAndroidFree.StartTest;
import com.soltenix.WordShakerAndroidFree.WordShakerFreeActivity;
import res.DrawableIds;
import res.ViewIds;
import server.GameServerStandIn;

/** Job 6: the end of a timed game, played in the free edition's main activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GameOverTest {
	/**
	 * Built fresh in setUp, so every test starts from a newly created activity.
	 */
	WordShakerFreeActivity main;
	/**
	 * Taken from the static WordShakerActivity.logic once playUntilTimeIsUp starts a game; it
	 * stays null until then.
	 */
	GameLogic logic;
	/**
	 * The only word found in the game, so the dialogs' best word and its points both come from it.
	 */
	String word;

	/** Points the app at a fresh stand-in server: no scores of earlier tests, so a first post ranks 1. */
	public static void useStandIn() throws Exception {
		GameServerStandIn.stop();
		StartTest.pointAtStandIn();
	}

	@Before
	public void setUp() throws Exception {
		// These flags are statics that outlive a test, so they are reset here before the activity
		// is built.
		useStandIn();
		AppUtil.hasOption = false;
		AppUtil.scoreSubmissionEnabled = true;
		AppUtil.flagM = false;
		main = Robolectric.buildActivity(WordShakerFreeActivity.class).setup().get();
	}

	/**
	 * Tries up to 500 times. Each try sleeps 20 ms so background threads can run and moves the
	 * main looper on 100 ms so posted and delayed UI work fires. That allows about 10 s of real
	 * time and 50 s of looper time in all.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		// Checks once more so that a condition still false after the last try fails the test
		// instead of letting it go on.
		assertTrue(done.getAsBoolean());
	}

	/** Starts a 1 minute 4x4 game, finds its shortest word, lets the clock run out; returns the dialog shown. */
	Dialog playUntilTimeIsUp() throws InterruptedException {
		// Board size 4 and a limit of 60 seconds, which is the one-minute category read by the
		// BestRank_1m prefs.
		main.startGameWithTime(4, 60);
		logic = WordShakerActivity.logic;
		// Being in play is not enough: the word list can still be empty, and the next line reads
		// its first entry.
		waitFor(() -> logic.isPlaying() && !logic.currentBoard.allWords.isEmpty());
		word = (String) logic.currentBoard.allWords.get(0);
		for (Object w : logic.currentBoard.allWords)
			if (((String) w).length() < word.length()) word = (String) w;
		// Player 0 finds exactly one word, so the final score equals that word's points.
		assertEquals(0, logic.tryWord(0, word));
		// Kept so that the wait below can tell the end-of-game dialog apart from whatever dialog
		// is showing now.
		Dialog quickstart = ShadowDialog.getLatestDialog();
		// Elapsed time set equal to the 60 second limit, so the game ends on the next tick instead
		// of after a real minute.
		logic.setElapsed(60);
		waitFor(() -> ShadowDialog.getLatestDialog() != quickstart && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(logic.isFinished());
		// Depending on the prefs and flags, this is a GameOverDialog, a GameOverDialog2 or the
		// AlertDialog that asks for a username.
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric records which resource a drawable came from, so the result can be compared with
	 * the DrawableIds constants.
	 */
	static int image(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void timeUpShowsResultPostsScoresAndRank() throws Exception {
		// A stored username skips the name dialog. Today's best rank of 3 makes the fresh server's
		// rank 1 show as an improvement of 3 - 1 = 2.
		AppUtil.prefs.edit().putString("Username", "Tester").putInt("BestRank_1m", 3)
				.putInt("BestRankDay_1m", AppUtil.getDateKey()).commit();
		Dialog d = playUntilTimeIsUp();
		// hasOption is false, so the plain dialog is chosen rather than GameOverDialog2.
		assertTrue(d instanceof GameOverDialog);
		int score = logic.getScore();
		assertEquals("Score: " + score, text(d, ViewIds.headerView));
		assertEquals(logic.getFoundPercentString(), text(d, ViewIds.foundView));
		assertEquals(word + " (" + score + ")", text(d, ViewIds.bestWordView));
		// trophy9 is the icon expected for the small score of a single short word.
		assertEquals(DrawableIds.trophy9, image((ImageView) d.findViewById(android.R.id.icon)));
		// The rank comes from the post to the server, so it is awaited rather than read at once.
		waitFor(() -> text(d, ViewIds.messageView).equals("Today's rank: 1 (+2)"));
		logic.score = 100000; // above the top of every column
		// trophyPercent caps at 100 however far the score goes past the top.
		assertEquals(100, ((GameOverDialog) d).trophyPercent());

		// The game was also written to the local GameHistory table with the score and the stored
		// username.
		Cursor c = new GameHistoryDatabase(main).getReadableDatabase()
				.rawQuery("SELECT score, username FROM GameHistory", null);
		assertTrue(c.moveToFirst());
		assertEquals(score, c.getInt(0));
		assertEquals("Tester", c.getString(1));
		// best word, total and category each reached the server
		for (String category : new String[] { "bestwords", "totalscore", "timed01m" })
			assertEquals(score, new app.game.ScoreApi(AppConfig.packageName).fetchScores(1, 25, 0, 0, category)
					.getJSONArray("scores").getJSONObject(0).getInt("cc_score"));
	}

	@Test
	public void usernameDialogAsksFirstAndRefusesShortNames() throws Exception {
		// With no username saved, the first dialog at time-up is the name prompt, not a result
		// dialog.
		AlertDialog d = (AlertDialog) playUntilTimeIsUp();
		assertFalse(d instanceof GameOverDialog);
		((EditText) d.findViewById(ViewIds.usernameInput)).setText("ab");
		// A two-letter name is refused: a toast is shown and nothing is stored.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles one second so the click handler runs and its toast is posted.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(main.getString(res.StringIds.invalidUsername), ShadowToast.getTextOfLatestToast());
		assertNull(AppUtil.prefs.getString("Username", null));

		// showDialog reuses the managed dialog of id 0, so d and its input field are the ones
		// shown again.
		main.showDialog(0);
		((EditText) d.findViewById(ViewIds.usernameInput)).setText(" Tester ");
		// The spaces are trimmed, and "Tester" is what gets stored.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof GameOverDialog);
		assertEquals("Tester", AppUtil.prefs.getString("Username", null));
		Dialog over = ShadowDialog.getLatestDialog();
		// No best rank was stored before, so the text has no "(+n)" suffix.
		waitFor(() -> text(over, ViewIds.messageView).equals("Today's rank: 1"));
	}

	@Test
	public void failedPostAndSubmittedGameShowTheirMessages() throws Exception {
		// Binding port 0 picks a free port, and closing it leaves a port nothing listens on, so
		// every score post fails to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		AppConfig.scoreServer = "http://127.0.0.1:" + closed.getLocalPort();
		AppUtil.prefs.edit().putString("Username", "Tester").putInt("BestRank_1m", 3)
				.putInt("BestRankDay_1m", AppUtil.getDateKey()).commit();
		Dialog d = playUntilTimeIsUp();
		// A failed post leads to "No ranking" rather than a rank.
		waitFor(() -> text(d, ViewIds.messageView).equals("No ranking"));
		assertEquals(3, AppUtil.prefs.getInt("BestRank_1m", 0)); // no rank keeps the day's best

		// Dismissed and idled first, so that showDialog(1) builds the result dialog again.
		d.dismiss();
		ShadowLooper.idleMainLooper();
		main.showDialog(1);
		Dialog again = ShadowDialog.getLatestDialog();
		// For the same game, the second showing reports the score as already submitted, even
		// though the first post failed.
		waitFor(() -> text(again, ViewIds.messageView).equals("Score already submitted"));
	}

	@Test
	public void gameOverDialog2WhereHasOption() throws Exception {
		// With hasOption set, time-up shows GameOverDialog2, whose view ids and texts differ from
		// those of GameOverDialog.
		AppUtil.hasOption = true;
		AppUtil.prefs.edit().putString("Username", "Tester").commit();
		Dialog d = playUntilTimeIsUp();
		assertTrue(d instanceof GameOverDialog2);
		assertEquals("Score: " + logic.getScore(), text(d, ViewIds.scoreText));
		assertEquals(logic.getFoundOfTotal(), text(d, ViewIds.wordsText));
		assertEquals(word.toLowerCase(), text(d, ViewIds.bestWordText));
		assertEquals(DrawableIds.rank9, image((ImageView) d.findViewById(ViewIds.medalImage)));
		// This dialog spells the label "Rank" with a capital R and never shows a change since the
		// last best.
		waitFor(() -> text(d, ViewIds.rankText).equals("Today's Rank: 1"));

		// a dialog built before the game's score changed shows the medal of the score it starts with
		GameOverDialog2 best = new GameOverDialog2(main, logic);
		logic.score = 100000;
		// The medal is picked when the dialog is shown, not when it is built: 100000 gives rank0,
		// while the real score gave rank9 above.
		best.show();
		assertEquals(DrawableIds.rank0, image((ImageView) best.findViewById(ViewIds.medalImage)));
		best.dismiss();
	}

	@Test
	public void dailyRankPollsEndWithTheirDialog() throws Exception {
		// No score post this time, with flagM on, so the dialogs poll for the daily rank instead.
		AppUtil.scoreSubmissionEnabled = false;
		AppUtil.flagM = true;
		AppUtil.prefs.edit().putString("Username", "Tester").commit();
		assertPollEndsOnClose(playUntilTimeIsUp(), ViewIds.messageView, main.getString(res.StringIds.pollingText));
		AppUtil.hasOption = true;
		main.showDialog(1);
		// Dialog 1 is built again with hasOption now set, and it polls into rankText.
		assertPollEndsOnClose(ShadowDialog.getLatestDialog(), ViewIds.rankText, "Checking rank...");
	}

	/**
	 * Lets the poll show its text, then closes the dialog and writes "closed" into that view.
	 * Another 500 ms on the looper must leave "closed" in place, which proves that a dismissed
	 * dialog's pending polls no longer touch its views.
	 */
	static void assertPollEndsOnClose(Dialog d, int view, String polling) {
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(polling, text(d, view));
		d.dismiss();
		((TextView) d.findViewById(view)).setText("closed");
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("closed", text(d, view));
	}

	@Test
	public void reportAndPlayAgainTakeEffectOnClose() throws Exception {
		// With automatic submission off, the dialog asks the player to sign in instead of posting.
		AppUtil.prefs.edit().putBoolean("AutoSubmitScores", false).commit();
		AlertDialog d = (AlertDialog) playUntilTimeIsUp();
		assertEquals(main.getString(res.StringIds.signInPrompt), text(d, ViewIds.messageView));
		// The neutral button opens ReportActivity.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(ReportActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.showDialog(1);
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button of the reshown dialog 1 starts a new game: not finished, a score of
		// 0 and a clock just restarted.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(logic.isFinished());
		assertEquals(0, logic.getScore());
		assertTrue(logic.getElapsed() < 5);
		logic.endGame(); // its clock would end it in a later test
	}
}
