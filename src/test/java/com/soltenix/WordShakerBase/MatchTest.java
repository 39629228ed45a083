/*
 * Plays challenge matches through MatchClient against GameServerStandIn and the app's activities.
 * A match is created by the client, joined by a second device id, joined from MatchListActivity,
 * played until time runs out, scored on MatchLeaderboardActivity and replayed with "Again". One
 * process plays both sides by assigning the static AppUtil.deviceId before each client call. The
 * match to play reaches the main activity through the JoinMatch pref, which it takes up when
 * resumed. Waits go through await, which sleeps in real time and advances the main looper clock
 * between checks.
 */
package com.soltenix.WordShakerBase;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import app.game.AppConfig;
import app.game.AppUtil;
import app.game.MatchClient;
import app.game.SoundManager;
import com.soltenix.WordShakerAndroidFree.StartTest;
import com.soltenix.WordShakerAndroidFree.WordShakerFreeActivity;
import res.SoundIds;
import res.ViewIds;
import server.GameServerStandIn;

/** Job 13: challenge matches against the stand-in match server. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {
	/**
	 * The controller is kept so that tests can pause and resume the activity around joins.
	 */
	ActivityController<WordShakerFreeActivity> main;
	/**
	 * A single client acts for whichever device id as() last set.
	 */
	MatchClient client = new MatchClient(AppConfig.packageName);

	@Before
	public void setUp() throws Exception {
		// Stopped so every test starts with an empty match list.
		GameServerStandIn.stop();
		Intent intent = StartTest.launch();
		main = Robolectric.buildActivity(WordShakerFreeActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		// Alice is the name under which this device's scores appear.
		AppUtil.prefs.edit().putString("Username", "Alice").commit();
	}

	@Test
	public void twoPlayersScoresMeetInOneMatch() throws Exception {
		JSONObject match = client.createMatch("Duel", 60, "5x5");
		String umid = match.getString("umid");
		// The device's own id is saved so it can be set back after acting as Bob.
		UUID me = AppUtil.deviceId, bob = UUID.randomUUID();
		as(bob);
		client.joinMatch(umid, "Bob");
		as(me);

		// Pausing writes the save file. Its bytes are kept to prove that playing the match leaves
		// them alone.
		main.pause();
		File save = new File(main.get().getDir("data", 0), "default.savegame");
		byte[] saved = Files.readAllBytes(save.toPath());
		MatchListActivity list = Robolectric.buildActivity(MatchListActivity.class).setup().get();
		TableLayout table = (TableLayout) list.findViewById(ViewIds.matchTable);
		await(() -> byText(table, "Join") != null);
		byText(table, "Join").performClick();
		// Joining closes the list and leaves the match id in JoinMatch for the main activity.
		assertTrue(list.isFinishing());
		assertEquals(umid, AppUtil.prefs.getString("JoinMatch", null));

		main.resume();
		// The match is picked up on resume, and the game then uses the match's seed, size and
		// time.
		await(() -> WordShakerActivity.logic.matchGame);
		GameLogic logic = WordShakerActivity.logic;
		assertEquals(match.getInt("seed"), logic.seed);
		assertEquals(5, logic.boardWidth);
		assertEquals(60, logic.timeLimit);
		// Idled 300 ms before checking that play has begun.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertTrue(logic.isPlaying());
		// One second past the 60 second limit ends the match game.
		logic.setElapsed(61);
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the first one seen is kept in
		// the array. It waits until Alice's score has been posted and the server reports Scoring,
		// with Bob still to play.
		await(() -> (next[0] != null || (next[0] = Shadows.shadowOf(main.get()).getNextStartedActivity()) != null)
				&& "Scoring".equals(client.fetchStatus(umid).getString("status")));
		assertEquals(MatchLeaderboardActivity.class.getName(), next[0].getComponent().getClassName());
		main.pause();
		assertArrayEquals(saved, Files.readAllBytes(save.toPath()));

		Field f = SoundManager.class.getDeclaredField("pool"); // the end sound shares game_over; told apart by rate
		f.setAccessible(true);
		ShadowSoundPool pool = Shadows.shadowOf((SoundPool) f.get(null));
		pool.clearPlayed();
		// A second leaderboard, destroyed later, checks that a closed board stops polling.
		ActivityController<MatchLeaderboardActivity> closed = Robolectric.buildActivity(MatchLeaderboardActivity.class, next[0]).setup();
		MatchLeaderboardActivity board = Robolectric.buildActivity(MatchLeaderboardActivity.class, next[0]).setup().get();
		TableLayout scores = (TableLayout) board.findViewById(ViewIds.scoreTable);
		// Both players are listed and both boards have seen Scoring.
		await(() -> scores.getChildCount() == 2 && "Scoring".equals(closed.get().status));
		assertEquals("Scoring", board.status);
		closed.pause().stop().destroy();
		assertEquals("0", cell(scores, 0, ViewIds.detailText));
		// Bob has no score yet, so his cell shows ???.
		assertEquals("???", cell(scores, 1, ViewIds.detailText));
		// The end sound waits until the match is finished.
		assertFalse(pool.wasResourcePlayed(SoundIds.endSound));

		as(bob);
		client.submitScore(umid, 142, "Found: 3");
		as(me);
		// Bob's 142 finishes the match, and the open board notices it on its next poll.
		await(() -> "Finished".equals(board.status));
		assertEquals("Scoring", closed.get().status); // a closed board polls no more
		assertEquals("Bob", cell(scores, 0, ViewIds.nameText));
		assertEquals("142", cell(scores, 0, ViewIds.detailText));
		LeaderboardTest.assertWhole(scores, 0);
		assertEquals("Alice", cell(scores, 1, ViewIds.nameText));
		assertEquals("0", cell(scores, 1, ViewIds.detailText));
		// The end sound is told apart from game over by its playback rate of 1.5.
		assertEquals(1.5f, pool.getResourcePlaybacks(SoundIds.endSound).get(0).rate, 0);

		String nextUmid = client.fetchStatus(umid).getString("nextumid");
		byText(board.getWindow().getDecorView(), "Again").performClick();
		// "Again" stores the next match's id just as Join does.
		assertEquals(nextUmid, AppUtil.prefs.getString("JoinMatch", null));
		main.resume();
		int nextSeed = client.fetchStatus(nextUmid).getInt("seed");
		// The same GameLogic object serves the next match, since the earlier local reference takes
		// on its seed and id.
		await(() -> logic.seed == nextSeed && nextUmid.equals(logic.matchId));
	}

	@Test
	public void listShowsJoinableMatchesAndCreatesOne() throws Exception {
		client.createMatch("Open", 60, "4x4");
		String busy = client.createMatch("Busy", 180, "6x6").getString("umid");
		client.joinMatch(busy, "Alice");
		client.fetchResults(busy);

		MatchListActivity list = Robolectric.buildActivity(MatchListActivity.class).setup().get();
		TableLayout table = (TableLayout) list.findViewById(ViewIds.matchTable);
		await(() -> table.getChildCount() == 2);
		// Only the open match can be joined. Its subtitle shows size, minutes and player count.
		assertEquals("4x4 1m, 0 players", cell(table, 0, ViewIds.rowSubtitle));
		assertEquals("Join", cell(table, 0, ViewIds.rowButton));
		assertEquals("Scoring", cell(table, 1, ViewIds.rowButton));
		// A match in Scoring shows its status on the button, with no click action.
		assertFalse(table.getChildAt(1).findViewById(ViewIds.rowButton).hasOnClickListeners());

		createMatch(list, "ab");
		// A two-letter name is refused at once with a toast.
		assertEquals("Match name too short", ShadowToast.getTextOfLatestToast());
		createMatch(list, "   ");
		// Blanks alone count as missing, not short. A step of 0 means the toast appears without
		// moving the looper clock.
		await(() -> "Match name missing".equals(ShadowToast.getTextOfLatestToast()), 0);
		// listed at once, before the next poll
		createMatch(list, "Trio");
		// With no clock movement, the new row can only come from the create call itself, not from
		// a timed poll.
		await(() -> table.getChildCount() == 3, 0);
		assertEquals("Trio", cell(table, 2, ViewIds.rowTitle));
		// Position 1 of each spinner gives a 5x5 board and 2 minutes.
		assertEquals("5x5 2m, 0 players", cell(table, 2, ViewIds.rowSubtitle));
	}

	@Test
	public void refusedJoinShowsTheServersMessage() throws Exception {
		String umid = client.createMatch("Over", 60, "4x4").getString("umid");
		client.joinMatch(umid, "Alice");
		// Alice's score ends this match, so a later join is refused with the server's status.
		client.submitScore(umid, 5, "");

		AppUtil.prefs.edit().putString("JoinMatch", umid).commit();
		// Pausing and resuming makes the activity take up the JoinMatch pref.
		main.pause().resume();
		await(() -> "Match can no longer be joined (Finished)".equals(ShadowToast.getTextOfLatestToast()));
		// The refused join leaves no dialog showing and no match game.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(WordShakerActivity.logic.matchGame);
	}

	static void as(UUID udid) {
		AppUtil.deviceId = udid;
	}

	void createMatch(MatchListActivity list, String name) {
		byText(list.getWindow().getDecorView(), "Create match").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(ViewIds.matchName)).setText(name);
		((Spinner) dialog.findViewById(ViewIds.boardSize)).setSelection(1);
		((Spinner) dialog.findViewById(ViewIds.timeLimit)).setSelection(1);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The dialog closes on every click, whether or not the name was accepted.
		assertFalse(dialog.isShowing());
	}

	static String cell(TableLayout table, int row, int id) {
		return ((TextView) table.getChildAt(row).findViewById(id)).getText().toString();
	}

	static View byText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		// Depth-first search that returns the first view whose text equals the wanted text, or
		// null if none does.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = byText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		await(condition, 20);
	}

	/** Waits, moving the main looper's clock on by the given milliseconds a step. */
	static void await(Callable<Boolean> condition, long step) throws Exception {
		// Up to 500 tries of 10 ms sleep plus step ms of looper time: about 5 s of real time, and
		// 10 s of looper time at the default step of 20.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
		}
		assertTrue(condition.call());
	}
}
