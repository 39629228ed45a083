/*
 * Drives the free edition's main activity under Robolectric: builds it, answers its dialogs, sends
 * touch events to its BoardView and checks both the game state and the views that show it. The
 * game lives in the static WordShakerActivity.logic, so it outlives each activity and each test;
 * start() and tearDown() end it so no timer from an earlier game keeps running. Dialogs, game
 * starts and word lists finish through posted or asynchronous work, so each step idles the main
 * looper, sometimes advancing its clock, or polls with short sleeps before asserting.
 */
package com.soltenix.WordShakerBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.game.AppUtil;
import com.soltenix.WordShakerAndroidFree.StartTest;
import com.soltenix.WordShakerAndroidFree.WordShakerFreeActivity;
import res.StringIds;
import res.ViewIds;

/** Jobs 2-5, 7 and 8 on the main screen, through WordShakerFreeActivity and touches on its BoardView. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	/**
	 * Kept so a test can pause, stop and destroy the activity and then build a fresh one against
	 * the same static game.
	 */
	ActivityController<WordShakerFreeActivity> controller;
	WordShakerFreeActivity main;

	@Before
	public void setUp() throws Exception {
		// AppUtil's fields are static, so each test sets them again rather than relying on what an
		// earlier test left behind.
		StartTest.pointAtStandIn();
		AppUtil.hasOption = false;
		AppUtil.showAdBeforeGame = false;
	}

	/** Ends the game left running, so its timer thread does not end it later in another test. */
	@After
	public void tearDown() {
		logic().endGame();
	}

	void start() {
		// Without this the previous game would still be running when the new activity starts, and
		// the new activity would show that game.
		if (logic() != null)
			logic().endGame();
		// setup() takes the activity through create, start, resume and visible; idling afterwards
		// runs what it posted, such as the quickstart dialog.
		controller = Robolectric.buildActivity(WordShakerFreeActivity.class).setup();
		main = controller.get();
		idle();
	}

	/** A first run: the quickstart's OK starts the demo board; waits for its word list. */
	void demo() throws Exception {
		// With the flag gone the activity treats this as a first run and shows the quickstart
		// dialog.
		prefs().edit().remove("QuickstartShown").commit();
		start();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The word list fills asynchronously, so this polls up to 200 times at 20 ms, about 4 s;
		// if it never fills, the loop just ends and the caller's assertions fail.
		for (int i = 0; i < 200 && logic().allWords.isEmpty(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static GameLogic logic() {
		return WordShakerActivity.logic;
	}

	static void idle() {
		// Runs only the tasks already due; the clock does not move, so delayed work needs
		// idleMainLooper with a duration.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The dialog must be an AlertDialog or the cast throws; idling afterwards runs whatever the
	 * button's listener posted.
	 */
	static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Touches the cells {col, row} in turn: down on the first, up on the last; a path refused shrinks later. */
	void drag(int[]... cells) {
		BoardView board = main.findViewById(ViewIds.board);
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			// Aims at the tile's centre: with a tileWidth of 100, column 2 gives 2 * 100 + 50 =
			// 250.
			float x = cells[i][0] * board.tileWidth + board.tileWidth / 2f;
			float y = cells[i][1] * board.tileHeight + board.tileHeight / 2f;
			board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
			// UP follows only the last cell, so a single cell becomes DOWN then UP, which the
			// board takes as a tap.
			if (i == cells.length - 1)
				board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	/** The demo board: row 1 reads WORD, row 2 GAME. */
	void dragWord() {
		drag(new int[] { 0, 1 }, new int[] { 1, 1 }, new int[] { 2, 1 }, new int[] { 3, 1 });
	}

	void assertAnimatedIn() {
		ViewGroup fake = main.findViewById(ViewIds.fakeBoard);
		// The demo's 4x4 board gives 16 children; a hidden fake board with the real board visible
		// means the deal animation has finished.
		assertEquals(logic().boardWidth * logic().boardHeight, fake.getChildCount());
		assertEquals(View.INVISIBLE, fake.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(ViewIds.board).getVisibility());
	}

	@Test
	public void firstRunQuickstartStartsTheDemoBoard() throws Exception {
		start();
		AlertDialog quickstart = ShadowAlertDialog.getLatestAlertDialog();
		String text = new String(main.getAssets().open("help/quickstart.txt").readAllBytes(), "UTF-8");
		assertEquals(text.trim(), shadowOf(quickstart).getMessage().toString().trim());
		click(quickstart, DialogInterface.BUTTON_POSITIVE);
		// The 16 letters read row by row: ESBA, WORD, GAME, IGLD, which is why dragWord walks row
		// 1 and the tap test walks row 2.
		assertEquals("ESBAWORDGAMEIGLD", logic().currentBoard.toString());
		assertTrue(logic().isPlaying());
		assertAnimatedIn();
	}

	@Test
	public void newGameDialogStartsTheChosenGameAndRemembersIt() throws Exception {
		// Marks the quickstart as seen so no dialog covers the main screen and no game starts by
		// itself.
		prefs().edit().putLong("QuickstartShown", 1).commit();
		start();
		main.findViewById(ViewIds.shakeButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(ViewIds.boardSizeSpinner)).setSelection(1);
		((Spinner) dialog.findViewById(ViewIds.timeLimitSpinner)).setSelection(0);
		// Lets the spinners' selection listeners run before Start reads them.
		idle();
		LeaderboardTest.assertReadable(dialog.findViewById(ViewIds.boardSizeSpinner));
		LeaderboardTest.assertReadable(dialog.findViewById(ViewIds.timeLimitSpinner));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The game starts after a delay, so the clock is moved on 300 ms rather than only running
		// due tasks.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// Size position 1 gives a 5-wide board and time position 0 gives 60 seconds.
		assertEquals(5, logic().boardWidth);
		assertEquals(60, logic().timeLimit);
		assertTrue(logic().isPlaying());
		assertAnimatedIn();

		controller.pause().stop().destroy();
		// start() ends the running game, so New game opens the dialog straight away instead of
		// asking to forfeit, and the dialog shows the stored choices.
		start();
		shadowOf(main).clickMenuItem(ViewIds.menuNewGame);
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals(1, ((Spinner) again.findViewById(ViewIds.boardSizeSpinner)).getSelectedItemPosition());
		assertEquals(0, ((Spinner) again.findViewById(ViewIds.timeLimitSpinner)).getSelectedItemPosition());
	}

	@Test
	public void dragAndTapScoreWordsAndRefuseOthers() throws Exception {
		demo();
		dragWord();
		assertEquals(18, logic().score);
		ListView list = main.findViewById(ViewIds.wordList);
		// The found word is the adapter's item 1, not item 0; the row shows it in lower case,
		// while getItem gives it in upper case.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("word", ((TextView) row.findViewById(ViewIds.wordText)).getText().toString());
		assertEquals("18", ((TextView) row.findViewById(ViewIds.wordScore)).getText().toString());
		int total = logic().getTotalWordCount();
		assertEquals("1/" + total, text(ViewIds.foundCount));
		assertTrue(text(ViewIds.foundLabel).contains("1/" + total));
		assertEquals("word (18)", text(ViewIds.bestWord));
		assertEquals("Score: 18", text(ViewIds.scoreText));
		ViewGroup popups = main.findViewById(ViewIds.popupContainer);
		assertEquals("18", ((TextView) popups.getChildAt(0)).getText().toString());

		BoardView board = main.findViewById(ViewIds.board);
		// the same word again, a non-word (ESB) and a too short one (WO) are refused
		dragWord();
		// A refused path leaves tile 0 with state -1.
		assertEquals(-1, board.tiles[0].state);
		drag(new int[] { 0, 0 }, new int[] { 1, 0 }, new int[] { 2, 0 });
		drag(new int[] { 0, 1 }, new int[] { 1, 1 });
		assertEquals(18, logic().score);
		assertEquals(1, logic().getFoundWordCount());
		assertFalse(board.tiles[0].selection.getGridPoints().isEmpty());
		// A refused selection stays drawn until the clock moves on; after 500 ms it has been
		// cleared.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(board.tiles[0].selection.getGridPoints().isEmpty());

		// TapMode (on by default): G, A, M, E one tap each
		assertTrue(prefs().getBoolean("TapMode", false));
		for (int col = 0; col < 4; col++)
			drag(new int[] { col, 2 });
		// GAME is worth the same 18 as WORD: 18 + 18 = 36; foundWords holds the newest word first.
		assertEquals(36, logic().score);
		assertEquals("GAME", logic().foundWords.get(0));
	}

	@Test
	public void shakeShufflesThenIsRefused() throws Exception {
		demo();
		int total = logic().getTotalWordCount();
		assertEquals("0/" + total, text(ViewIds.foundCount));
		String before = logic().currentBoard.toString();
		View shake = main.findViewById(ViewIds.shakeButton);
		shake.performClick();
		idle();
		assertNotEquals(before, logic().currentBoard.toString());
		// The first shake deals a new board and counts 1 of 3.
		assertEquals("Shake 1/3", ShadowToast.getTextOfLatestToast());
		assertAnimatedIn();
		long now = SystemClock.uptimeMillis();
		shake.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shake.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		// A press sets a colour filter on the button; CANCEL has to clear it just as UP would.
		assertNull(((ImageButton) shake).getColorFilter()); // a cancelled press is lit again
		shake.performClick(); // within 2 s: counts once
		// The second click comes within 2 s of the first, so it is dropped: the count stays 1 and
		// no second toast appears.
		assertEquals(1, logic().getShakes());
		assertEquals(1, ShadowToast.shownToastCount());
		// The shaken board needs its words solved again; its total differs from the demo's.
		GameLogicTest.solve(logic());
		assertNotEquals(total, logic().getTotalWordCount());
		assertEquals("0/" + logic().getTotalWordCount(), text(ViewIds.foundCount));

		logic().shakes = 3; // the free shakes are used up
		// Waits out the 2 s guard so this press is judged by the shake limit, not dropped as a
		// repeat.
		Thread.sleep(2000);
		String shaken = logic().currentBoard.toString();
		shake.performClick();
		assertEquals(main.getString(StringIds.noShakesLeft), ShadowToast.getTextOfLatestToast());
		assertEquals(shaken, logic().currentBoard.toString());

		start();
		// A time limit of 0 is a challenge game, where shaking is refused and not counted.
		main.startGameWithTime(4, 0);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		main.findViewById(ViewIds.shakeButton).performClick();
		assertEquals(main.getString(StringIds.noShakeInChallenge), ShadowToast.getTextOfLatestToast());
		assertEquals(0, logic().getShakes());
	}

	@Test
	public void forfeitFromMenuAndLongPress() throws Exception {
		demo();
		dragWord();
		shadowOf(main).clickMenuItem(ViewIds.menuNewGame);
		AlertDialog forfeit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(StringIds.forfeitMessage), shadowOf(forfeit).getMessage().toString());
		click(forfeit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(logic().isFinished());

		// demo() clears QuickstartShown again, so this is another first run starting the demo
		// board.
		demo();
		dragWord();
		View shake = main.findViewById(ViewIds.shakeButton);
		// A long press on Shake asks to forfeit, as the menu item does.
		shake.performLongClick();
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(logic().isFinished());

		// after the forfeit, Shake and New game open the New Game dialog, whose Start starts the chosen board
		shake.performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(ViewIds.boardSizeSpinner));
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(main).clickMenuItem(ViewIds.menuNewGame);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(ViewIds.boardSizeSpinner)).setSelection(1);
		idle();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// A word must be scored so that the long press below counts as leaving a scored game and
		// warns first.
		scoreInNewGame();
		assertEquals(5, logic().boardWidth);

		// a long press in a scored game warns first, until "Don't show this again" is ticked
		shake.performLongClick();
		NagDialog nag = (NagDialog) ShadowDialog.getLatestDialog();
		nag.checkBox.performClick();
		click(nag, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(prefs().getBoolean("DontShowAbandonWarning", false));
		// With the box ticked the warning is skipped and the long press goes straight to the New
		// Game dialog.
		shake.performLongClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(ViewIds.boardSizeSpinner));

		// a time limit of 0 asks with the challenge wording
		start();
		main.startGameWithTime(4, 0);
		scoreInNewGame();
		shadowOf(main).clickMenuItem(ViewIds.menuNewGame);
		forfeit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(StringIds.forfeitChallengeMessage), shadowOf(forfeit).getMessage().toString());
	}

	/** Waits for the started game's words and scores the first. */
	void scoreInNewGame() throws Exception {
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		GameLogicTest.solve(logic());
		// Scores the first solved word of the new board so the game has points.
		logic().tryWord(0, (String) logic().currentBoard.allWords.get(0));
	}

	@Test
	public void gameSurvivesTheActivity() throws Exception {
		demo();
		dragWord();
		// While a game runs the handler holds messages with what 0 for the clock and its tick;
		// destroying the activity must remove them.
		assertTrue(((WordShakerActivity) main).handler.hasMessages(0)); // clock and tick
		controller.pause().stop().destroy();
		assertFalse(((WordShakerActivity) main).handler.hasMessages(0));
		// The new activity shows the same game, because the game is held statically rather than by
		// the activity.
		start();
		assertEquals("ESBAWORDGAMEIGLD", logic().currentBoard.toString());
		assertEquals(18, logic().score);
		assertTrue(logic().isPlaying());
		ListView list = main.findViewById(ViewIds.wordList);
		assertEquals("WORD", list.getAdapter().getItem(1));
		assertEquals("Score: 18", text(ViewIds.scoreText));
	}

	@Test
	public void timerShowsTimeLeftAndEndsTheGame() throws Exception {
		demo();
		// A 3-minute demo just begun shows 03:00 or just under; the pattern allows a second either
		// way for timing.
		assertTrue(text(ViewIds.timeText).matches("03:0[01]|02:5\\d"));
		// 180 - 150 leaves 30 s, shown as 00:30 or 00:29; the loop polls up to 150 times at 10 ms
		// for the display to catch up.
		logic().setElapsed(150);
		for (int i = 0; i < 150 && !text(ViewIds.timeText).startsWith("00:"); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(text(ViewIds.timeText).matches("00:(29|30)"));
		// Elapsed equal to the 180 s limit leaves 0, which must both end the game and show 00:00.
		logic().setElapsed(180);
		for (int i = 0; i < 150 && !(logic().isFinished() && text(ViewIds.timeText).equals("00:00")); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(logic().isFinished());
		assertEquals("00:00", text(ViewIds.timeText));
	}
}
