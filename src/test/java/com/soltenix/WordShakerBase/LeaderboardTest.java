/*
 * Posts scores straight to the server with ScorePoster, then opens LeaderboardActivity and reads
 * its score table as text. While the time-limit, time-scope and board-size spinners change, it
 * checks the rows for timed games, best words and total scores, the flag images and the width of
 * the score cell. It also checks that the spinner text is light and that the size spinner leaves
 * the New Game size pref alone. setUp restarts the server, initialises AppUtil with a plain
 * Activity and clears the static game logic, so no game left by an earlier test is in play.
 */
package com.soltenix.WordShakerBase;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.game.AppConfig;
import app.game.AppUtil;
import app.game.ScorePoster;
import res.ViewIds;

/** Job 12: LeaderboardActivity shows the stand-in server's scores. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
	@Before
	public void setUp() throws Exception {
		GameOverTest.useStandIn();
		AppUtil.init(Robolectric.buildActivity(Activity.class).setup().get());
		// Cleared because the static keeps any game an earlier test left in the JVM.
		WordShakerActivity.logic = null;
	}

	/**
	 * The extra arguments are key/value pairs, so an odd count fails at more[i + 1]. A null reply
	 * from the post fails the test.
	 */
	static void post(String category, String name, int score, String... more) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("cc_category", category);
		p.put("cc_score", "" + score);
		p.put("cc_playername", name);
		for (int i = 0; i < more.length; i += 2)
			p.put(more[i], more[i + 1]);
		assertNotNull(new ScorePoster(AppConfig.packageName, AppConfig.signingHash).postScore(p));
	}

	/** The table's rows once loaded: each row's texts followed by '|', its flag checked. */
	static String rows(LeaderboardActivity a) throws InterruptedException {
		ViewGroup table = (ViewGroup) a.findViewById(ViewIds.scoreTable);
		// Waits up to 500 × 10 ms for the first row. Once any row is there, the table is read as
		// it stands.
		for (int i = 0; i < 500 && table.getChildCount() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < table.getChildCount(); i++) {
			texts(table.getChildAt(i), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Walks the row depth-first and appends each text with '|'. Flag images add no text; only
	 * their width is checked. Any other view is treated as a ViewGroup.
	 */
	static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('|');
		else if (v instanceof ImageView) // a 64 x 48 cell of the flag sheet
			assertEquals(64, ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth());
		else
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Shows the rows after choosing the given spinner's position. */
	static String choose(LeaderboardActivity a, int spinner, int position) throws InterruptedException {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// Idled so that the selection's listener can run before the rows are read.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return rows(a);
	}

	@Test
	public void showsEachCategorysRowsWithFlags() throws Exception {
		String day = "usr_time", noon = "1699963200"; // 2023-11-14 12:00 UTC
		// Only Ann has a country set, and only Bob has a player count, which shows up as "(2
		// players)" below.
		post("timed03m", "Ann", 40, "usr_size", "5", "usr_wfound", "12", "usr_wtotal", "40", day, noon, "cc_country", "nl");
		post("timed03m", "Bob", 25, "usr_size", "4", "usr_wfound", "7", "usr_wtotal", "30", day, noon, "usr_players", "2");
		post("bestwords", "Ann", 30, "usr_word", "quartz");
		// Ann posts totals of 140 and 10, which the total-score view sums to 150 over "2 games".
		post("totalscore", "Ann", 140);
		post("totalscore", "Ann", 10);
		post("totalscore", "Bob", 25);
		// Time-limit position 0 has no posted scores, so the first load shows the empty message.
		AppUtil.prefs.edit().putInt("SelectedTimeLimit", 0).putInt("SelectedBoardSize", 1).commit();
		LeaderboardActivity a = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
		assertEquals("No scores available|\n", rows(a));
		for (int spinner : new int[] { ViewIds.timeLimitSpinner, ViewIds.timeScopeSpinner, ViewIds.boardSizeSpinner })
			assertReadable((Spinner) a.findViewById(spinner));
		// Position 1 shows the timed03m rows, each with its board size, day, words found over
		// total words, and score.
		assertEquals(" 1.|Ann|5x5 2023-11-14 12/40|40|\n 2.|Bob|4x4 2023-11-14 7/30 (2 players)|25|\n",
				choose(a, ViewIds.timeLimitSpinner, 1));
		// Board-size position 1 keeps only 4x4 games, so Ann's 5x5 row drops out.
		assertEquals(" 1.|Bob|4x4 2023-11-14 7/30 (2 players)|25|\n", choose(a, ViewIds.boardSizeSpinner, 1));
		choose(a, ViewIds.boardSizeSpinner, 0);
		// Position 7 is best words, which shows the points and then the word.
		assertEquals(" 1.|Ann|30 points|quartz|\n", choose(a, ViewIds.timeLimitSpinner, 7));
		// The other time scope still lists the best word posted here.
		assertEquals(" 1.|Ann|30 points|quartz|\n", choose(a, ViewIds.timeScopeSpinner, 1));
		assertEquals(" 1.|Ann|2 games|150|\n 2.|Bob|1 game|25|\n", choose(a, ViewIds.timeLimitSpinner, 8));
		assertWhole((TableLayout) a.findViewById(ViewIds.scoreTable), 0);
		// the size spinner keeps its own setting: the New Game dialog's size stays
		choose(a, ViewIds.boardSizeSpinner, 2);
		// Choosing size 2 on this screen leaves the stored size at 1.
		assertEquals(1, AppUtil.prefs.getInt("SelectedBoardSize", 0));
	}

	/** The spinner's chosen text is light, readable on the dark screens and dialogs. */
	static void assertReadable(Spinner spinner) {
		// Luminance above 0.5 means a light colour, which stays readable on a dark background.
		assertTrue(Color.luminance(((TextView) spinner.getSelectedView()).getCurrentTextColor()) > 0.5f);
	}

	/** Every digit of the row's score shows: its cell ends inside the table. */
	static void assertWhole(TableLayout table, int row) {
		View cell = table.getChildAt(row).findViewById(ViewIds.detailText);
		// The cell's right edge is relative to its row, so the row's left edge is added before
		// comparing with the table's width.
		assertTrue(table.getChildAt(row).getLeft() + cell.getRight() <= table.getWidth());
	}
}
