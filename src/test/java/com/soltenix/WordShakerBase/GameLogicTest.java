/*
 * Tests GameLogic with the "enable" WordListNative list. It covers seeded boards and their solved
 * words, the solver's neighbour and Qu rules, and the scores and codes tryWord returns. It also
 * checks seeded shakes and their limit, saving and loading through Java serialization, the end of
 * the game once every word is found, the history database, and letter scores per language.
 * GameLogic.dictionary is static and shared. The solver runs as an AsyncTask whose words arrive
 * only when the main looper is idled.
 */
package com.soltenix.WordShakerBase;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.game.AppUtil;
import app.game.SettingsMap;
import com.soltenix.AFKWordLib.WordListNative;
import com.soltenix.WordShakerAndroidFree.StartTest;

@RunWith(RobolectricTestRunner.class)
public class GameLogicTest {
	/**
	 * The plain Activity given to AppUtil.init; finishedGameWritesHistory also opens the history
	 * database with it.
	 */
	Context context;

	@Before
	public void setUp() throws Exception {
		// a first run registers the install: with the stand-in server on loopback
		StartTest.pointAtStandIn();
		// the app hands AppUtil its activity
		context = Robolectric.buildActivity(Activity.class).setup().get();
		AppUtil.init(context);
		// Every test reads this static list, directly or through the solver, so it is set before
		// any GameLogic is made.
		GameLogic.dictionary = new WordListNative(context, "enable");
	}

	/** Lets the solver's AsyncTask finish and post its word list. */
	static void solve(GameLogic logic) throws InterruptedException {
		// Waits up to 200 × 20 ms = 4 s and idles the main looper each time so the solver's posted
		// result can fill allWords. On timeout it returns quietly, and the caller's checks fail.
		for (int i = 0; i < 200 && logic.currentBoard.allWords.isEmpty(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Size 5×5, 180 s and seed 4242 fix the board, so two calls give identical games.
	 * finishedGameWritesHistory expects that seed and the category that 180 s maps to.
	 */
	static GameLogic seededGame() throws InterruptedException {
		GameLogic logic = new GameLogic();
		logic.setBoardSize(5, 5);
		logic.startTimedGame(180, 4242);
		solve(logic);
		return logic;
	}

	/**
	 * Copies before sorting, so the game's own list keeps its order.
	 */
	static List<String> sorted(List words) {
		List<String> list = new ArrayList<String>(words);
		Collections.sort(list);
		return list;
	}

	@Test
	public void seededGameGivesOneBoardAndItsWords() throws Exception {
		GameLogic a = seededGame();
		GameLogic b = seededGame();
		// A 5×5 board prints as 25 characters, one per tile.
		assertEquals(25, a.currentBoard.toString().length());
		assertEquals(a.currentBoard.toString(), b.currentBoard.toString());
		assertFalse(a.currentBoard.allWords.isEmpty());
		assertEquals(sorted(a.currentBoard.allWords), sorted(b.currentBoard.allWords));
		for (Object w : a.currentBoard.allWords) {
			assertTrue(w + " is a word", GameLogic.dictionary.lookup((String) w));
			// Solved words are kept in upper case, and lookup accepts them that way.
			assertEquals(((String) w).toUpperCase(), w);
		}
	}

	@Test
	public void solverFollowsAdjacentTilesAndReadsQAsQu() throws Exception {
		GameLogic logic = new GameLogic();
		logic.reset();
		logic.setBoardSize(4, 4);
		logic.createBoardFromTiles("QXXSIXXXTXXXCAXX");
		List words = new ArrayList();
		// Runs WordSolver directly on the board string with the shared list, with no AsyncTask, so
		// words is filled when solve returns.
		new board.WordSolver(GameLogic.dictionary, logic.currentBoard.toString(), 4, 4, 3).solve(words);
		assertTrue(words.contains("QUIT"));
		assertTrue(words.contains("CAT"));
		// S is no neighbour of T, and no cell is used twice
		assertFalse(words.contains("CATS"));
		// TAT would need the only T twice.
		assertFalse(words.contains("TAT"));
	}

	@Test
	public void tryWordScoresAndRefuses() throws Exception {
		GameLogic logic = seededGame();
		// The alphabetically first solved word is used, so the choice is the same on every run
		// with seed 4242.
		String word = (String) sorted(logic.currentBoard.allWords).get(0);
		int expected = 0;
		for (char c : word.toLowerCase().toCharArray()) {
			// Each letter's value is read at c - 'a', and the sum is then multiplied by length -
			// 2. A four-letter word therefore scores twice its letter sum, and a three-letter word
			// once.
			expected += new int[] { 1, 4, 4, 2, 1, 4, 3, 3, 1, 10, 5, 2, 4, 2, 1, 4, 8, 1, 1, 1, 2, 5, 5, 10, 4, 10 }[c - 'a'];
		}
		expected *= word.length() - 2;

		assertEquals(0, logic.tryWord(0, word));
		assertEquals(expected, logic.getScore());
		// getBestWord gives the word in lower case, even though it was tried in upper case.
		assertEquals(word.toLowerCase(), logic.getBestWord());
		// The codes checked are -3 for the repeat, -2 for the two-letter AB, -5 for XQZT and -1
		// after endGame; no refusal changes the score.
		assertEquals(-3, logic.tryWord(0, word));
		assertEquals(-2, logic.tryWord(0, "AB"));
		assertEquals(-5, logic.tryWord(0, "XQZT"));
		assertEquals(expected, logic.getScore());

		logic.endGame();
		assertEquals(-1, logic.tryWord(0, word));
	}

	@Test
	public void shakeMovesTheSameLetters() throws Exception {
		GameLogic logic = seededGame();
		String before = logic.currentBoard.toString();
		// Each successful shake keeps the same letters and only moves them, as the sorted arrays
		// show.
		assertTrue(logic.shuffle());
		String after = logic.currentBoard.toString();
		assertNotEquals(before, after);
		char[] x = before.toCharArray(), y = after.toCharArray();
		java.util.Arrays.sort(x);
		java.util.Arrays.sort(y);
		assertArrayEquals(x, y);
		// the game's seed makes the shake too, as on every other device
		GameLogic other = seededGame();
		other.shuffle();
		assertEquals(after, other.currentBoard.toString());
		// Two boards after one shake: the first board plus the shaken one.
		assertEquals(2, logic.getBoardCount());
		assertTrue(logic.shuffle());
		assertTrue(logic.shuffle());
		// the three free shakes are used and there are no credits
		assertFalse(logic.shuffle());
	}

	@Test
	public void savedGameLoadsAgain() throws Exception {
		GameLogic logic = seededGame();
		String word = (String) sorted(logic.currentBoard.allWords).get(0);
		logic.tryWord(0, word);
		// One credit allows a fourth shake after the three free ones, so four shakes give five
		// boards. commit stores it before shuffle reads it.
		AppUtil.prefs.edit().putInt("ShakeCredits", 1).commit();
		for (int i = 0; i < 4; i++)
			assertTrue(logic.shuffle()); // five boards

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// saveState's result goes through Java serialization and back, then is copied into a new
		// SettingsMap, so loadGame reads data that has survived serialization.
		new ObjectOutputStream(bytes).writeObject(logic.saveState());
		SettingsMap m = new SettingsMap();
		m.putAll((SettingsMap) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());

		GameLogic loaded = new GameLogic();
		assertTrue(loaded.loadGame(m));
		assertEquals(logic.currentBoard.toString(), loaded.currentBoard.toString());
		assertEquals(5, loaded.getBoardCount());
		assertEquals(logic.getScore(), loaded.getScore());
		assertTrue(loaded.isWordFound(word));
		assertEquals(logic.getTotalWordCount(), loaded.getTotalWordCount());
		assertTrue(loaded.isPlaying());
		// An empty map must make loadGame return false.
		assertFalse(new GameLogic().loadGame(new SettingsMap()));
	}

	@Test
	public void repeatsOnLaterBoardsDoNotEndTheGameEarly() throws Exception {
		// AllowDup lets a word found on one board be accepted again on a later board; commit
		// stores it before seededGame starts.
		AppUtil.prefs.edit().putBoolean("AllowDup", true).commit();
		GameLogic logic = seededGame();
		String first = (String) sorted(logic.currentBoard.allWords).get(0);
		assertEquals(0, logic.tryWord(0, first));
		// Three shakes, each solved again, give four boards; logic.allWords is the game-wide list
		// the loop below works through.
		for (int i = 0; i < 3; i++) {
			assertTrue(logic.shuffle());
			solve(logic);
		}
		assertEquals(0, logic.tryWord(0, first)); // a repeat on the last board
		List<String> rest = sorted(new ArrayList(logic.allWords));
		rest.remove(first);
		String last = rest.remove(0);
		for (String w : rest)
			logic.tryWord(0, w);
		// onTick runs the end check. With one word left the game keeps going, and after the last
		// word it finishes. The found count of total - 1 shows that the repeat of first was not
		// counted as an extra word.
		logic.onTick();
		assertTrue(logic.isPlaying());
		assertEquals(logic.getTotalWordCount() - 1, logic.getFoundWordCount());
		logic.tryWord(0, last);
		logic.onTick();
		assertTrue(logic.isFinished());
	}

	@Test
	public void finishedGameWritesHistory() throws Exception {
		GameLogic logic = seededGame();
		logic.tryWord(0, (String) sorted(logic.currentBoard.allWords).get(0));
		logic.finishGame();
		assertTrue(logic.isFinished());

		SQLiteDatabase db = new GameHistoryDatabase(context).getReadableDatabase();
		// Only the first row is read; its seed, score and category must match the game just
		// finished.
		Cursor c = db.rawQuery("SELECT seed, score, category FROM GameHistory", null);
		assertTrue(c.moveToFirst());
		assertEquals(4242, c.getInt(0));
		assertEquals(logic.getScore(), c.getInt(1));
		// 180 s is stored as timed03m, three minutes.
		assertEquals("timed03m", c.getString(2));
		c.close();
	}

	@Test
	public void dictionariesOfEachLanguage() {
		// Each language gets its own WordListNative. boggleSearch is checked on the French list
		// with a real prefix and with a letter run that no word starts with.
		assertTrue(new WordListNative(context, "enable").lookup("house"));
		assertFalse(new WordListNative(context, "enable").lookup("houze"));
		assertTrue(new WordListNative(context, "dutch").lookup("huis"));
		assertFalse(new WordListNative(context, "dutch").lookup("huiz"));
		assertTrue(new WordListNative(context, "french").lookup("maison"));
		assertFalse(new WordListNative(context, "french").lookup("maisonz"));
		assertTrue(new WordListNative(context, "french").boggleSearch("mais"));
		assertFalse(new WordListNative(context, "french").boggleSearch("mxq"));
	}

	@Test
	public void turkishDeviceScoresAndLooksUpWordsWithI() {
		int score = new GameLogic().scoreWord("LIMB");
		java.util.Locale locale = java.util.Locale.getDefault();
		java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
		try {
			assertEquals(score, new GameLogic().scoreWord("LIMB"));
			assertTrue(GameLogic.dictionary.lookup("LIMB"));
		} finally {
			// Restores the locale even when an assertion fails, so later tests keep it.
			java.util.Locale.setDefault(locale);
		}
	}

	@Test
	public void languageDecidesTilesAndScores() {
		GameLogic logic = new GameLogic();
		logic.setLanguage("nl");
		// Letter scores are indexed by letter - 'a' and change with setLanguage: y is worth 8 in
		// nl and 4 in en.
		assertEquals(10, logic.getLetterScore('q' - 'a'));
		assertEquals(8, logic.getLetterScore('y' - 'a'));
		logic.setLanguage("en");
		assertEquals(4, logic.getLetterScore('y' - 'a'));
		logic.setLanguage("fr");
		assertEquals(10, logic.getLetterScore('k' - 'a'));
	}
}
