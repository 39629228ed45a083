package com.soltenix.WordShakerBase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jmdns.ServiceInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import app.game.AppUtil;
import app.game.GameConnection;
import app.game.GameConnectionListener;
import com.soltenix.WordShakerAndroidFree.StartTest;
import com.soltenix.WordShakerAndroidFree.WordShakerFreeActivity;
import res.ViewIds;

/**
 * A LAN party on loopback. The host is the main activity, run as a build that sets networkEnabled
 * and isServer would run it. WordShakerActivity.logic and AppUtil.isServer are statics, shared by
 * any second activity in this JVM, so each player is a GameConnection as the activity makes one,
 * with a listener that keeps what the host sends; at the end this process takes a player's part
 * and applies the host's newgame through the activity's NetworkListener.
 */
@RunWith(RobolectricTestRunner.class)
public class LanPartyTest {
	/**
	 * Must be built before any Player, because each Player's field initializer makes its
	 * GameConnection with host.
	 */
	WordShakerActivity host;

	class Player implements GameConnectionListener {
		/**
		 * Filled on network threads and read on the test thread, hence blocking queues.
		 */
		BlockingQueue<ServiceInfo> resolved = new LinkedBlockingQueue<ServiceInfo>();
		BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
		GameConnection connection = new GameConnection(host, this);

		public void onServiceResolved(ServiceInfo info) { resolved.offer(info); }
		/**
		 * Greets the host as soon as the connection is up; the host's reply is what join waits
		 * for.
		 */
		public void onConnectedToServer() { connection.sendToServerJson(host.buildHelloMessage("Hello mr. server!")); }
		public void onDisconnected() {}
		public void onClientConnected(int clientId) {}
		/**
		 * Only JSON messages are kept; plain string messages are dropped.
		 */
		public void onClientJsonMessage(int clientId, JSONObject json) { received.offer(json); }
		public void onClientMessage(int clientId, String message) {}

		/**
		 * Discards messages with other commands until one matches, polling up to 500 times for 20
		 * ms, about 10 s. Skipped messages are lost, so a player's expectations have to be read in
		 * the order the host sends them.
		 */
		JSONObject next(String cmd) throws Exception {
			for (int i = 0; i < 500; i++) {
				ShadowLooper.idleMainLooper();
				JSONObject json = received.poll(20, TimeUnit.MILLISECONDS);
				if (json != null && json.getString("cmd").equals(cmd)) return json;
			}
			throw new AssertionError("no " + cmd);
		}

		/** Connects to the host and takes the greeting and game state of player n. */
		void join(ServiceInfo service, int n) throws Exception {
			connection.connectToServer(service);
			// The host numbers clients in join order from 1, so the second player to join expects
			// "Hello client 2 (player 2)".
			assertEquals("Hello client " + n + " (player " + n + ")", next("hello").getString("msg"));
			next("gamestate");
		}

		/** Drags word's path on the board: cdown on the first cell, cslide over the rest, cup. */
		List<Integer> drag(String board, String word) throws Exception {
			List<Integer> cells = new ArrayList<Integer>();
			// The board is 5 cells wide, so cell i is x = i % 5, y = i / 5. For example, cell 12
			// is x 2, y 2.
			assertTrue(path(board, 5, word, cells));
			for (int i = 0; i < cells.size(); i++)
				send(i == 0 ? "cdown" : "cslide", "x", cells.get(i) % 5, "y", cells.get(i) / 5);
			// The release repeats the last cell's coordinates, which ends the trace there.
			send("cup", "x", cells.get(cells.size() - 1) % 5, "y", cells.get(cells.size() - 1) / 5);
			return cells;
		}

		void send(String cmd, String a, int x, String b, int y) throws Exception {
			JSONObject json = new JSONObject().put("cmd", cmd);
			// A null key sends the bare command, as ctap, hello and shake need.
			connection.sendToServerJson(a == null ? json : json.put(a, x).put(b, y));
		}
	}

	@Before
	public void setUp() throws Exception {
		StartTest.pointAtStandIn();
		// GameConnection gives JmDNS the Wi-Fi address: here, loopback
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// Loopback stands in for the Wi-Fi address that GameConnection hands to JmDNS, so
		// discovery and connections stay on this machine.
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(wifi);
		// The activity built in the test then runs as a networked host.
		AppUtil.networkEnabled = true;
		AppUtil.isServer = true;
	}

	@After
	public void tearDown() {
		// Cleared so that the next test class does not inherit a networked server.
		AppUtil.networkEnabled = false;
		AppUtil.isServer = false;
	}

	/** The cells of word on the board, each next to the one before. */
	static boolean path(String board, int w, String word, List<Integer> cells) {
		// Backtracking search: once cells holds one cell per letter, the path is complete. Letters
		// are compared by exact char, so word and board must use the same case.
		if (cells.size() == word.length()) return true;
		for (int i = 0; i < board.length(); i++) {
			// For the first letter there is no previous cell, so the cell is compared with itself
			// and the distance check passes.
			int last = cells.isEmpty() ? i : cells.get(cells.size() - 1);
			// Skips a cell whose letter does not match, a cell already used, or a cell more than
			// one row or column from the last one. On a 5-wide board, cell 6 accepts only 0, 1, 2,
			// 5, 7, 10, 11 and 12.
			if (board.charAt(i) != word.charAt(cells.size()) || cells.contains(i)
					|| Math.abs(i % w - last % w) > 1 || Math.abs(i / w - last / w) > 1) continue;
			cells.add(i);
			if (path(board, w, word, cells)) return true;
			// Dead end: the cell is dropped and the next candidate is tried.
			cells.remove(cells.size() - 1);
		}
		return false;
	}

	@Test
	public void playersJoinTheHostsGameAndFindWordsInTheirSlots() throws Exception {
		host = Robolectric.buildActivity(WordShakerFreeActivity.class).setup().get();
		Player a = new Player();
		// Only the first player browses. The service it resolves is reused by every player who
		// joins later.
		a.connection.discoverServices();
		ServiceInfo service = a.resolved.poll(10, TimeUnit.SECONDS);
		assertNotNull("mDNS found no party", service);
		a.join(service, 1);
		Player b = new Player();
		b.join(service, 2);

		// Size 5, 180 seconds and seed 4242. The seed travels in newgame, and the end of the test
		// depends on it.
		host.startGameNow(5, 180, 4242);
		GameLogic logic = WordShakerActivity.logic;
		JSONObject newgame = a.next("newgame");
		assertEquals(4242, newgame.getInt("seed"));
		GameLogicTest.solve(logic);
		String board = logic.currentBoard.toString();
		String dragged = null, tapped = null;
		for (Object o : logic.currentBoard.allWords) {
			String w = (String) o;
			if (w.indexOf('Q') >= 0) continue;
			// The tap sequence below covers exactly three cells, so tapped must have three
			// letters, while dragged is any longer word.
			if (w.length() > 3 && dragged == null) dragged = w;
			if (w.length() == 3 && tapped == null) tapped = w;
		}
		// The board is the failure message, so a board without a suitable word can be seen.
		assertNotNull(board, dragged);
		assertNotNull(board, tapped);

		// player 1 drags its word
		List<Integer> cells = a.drag(board, dragged);
		// Player 2 sees player 1's word, lowercased and tagged with pnum 1.
		JSONObject found = b.next("foundword");
		assertEquals(dragged.toLowerCase(), found.getString("word"));
		assertEquals(1, found.getInt("pnum"));

		// player 1's refused two-letter trace shrinks away in its own slot; the host plays on
		a.drag(board, dragged.substring(0, 2));
		BoardView view = host.findViewById(ViewIds.board);
		// Slot 1 is player 1's trace. It shrinks to an empty word once the host refuses the
		// two-letter trace.
		for (int i = 0; i < 200 && !"".equals(view.tiles[1].word); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		}
		assertEquals("", view.tiles[1].word);
		// Slot 0 has no trace: the refused network trace never reached the host's own slot.
		assertNull(view.tiles[0]);
		// A refused word neither changes the board nor ends the game.
		assertEquals(board, logic.currentBoard.toString());
		assertTrue(logic.isPlaying());

		// player 2 moves its cursor (cmoveto, cmove) and taps each cell (ctap)
		cells.clear();
		assertTrue(path(board, 5, tapped, cells));
		// cmoveto places the cursor at absolute cells; later moves are relative.
		b.send("cmoveto", "x", cells.get(0) % 5, "y", cells.get(0) / 5);
		b.send("ctap", null, 0, null, 0);
		for (int i = 1; i < 3; i++) {
			// Relative step between cells, for example from cell 6 to cell 12: xd 1, yd 1.
			b.send("cmove", "xd", cells.get(i) % 5 - cells.get(i - 1) % 5, "yd", cells.get(i) / 5 - cells.get(i - 1) / 5);
			b.send("ctap", null, 0, null, 0);
		}
		// Player 1 never read the broadcast of its own word, so that broadcast comes first in its
		// queue, before the tapped word.
		assertEquals(dragged.toLowerCase(), a.next("foundword").getString("word"));
		found = a.next("foundword");
		assertEquals(tapped.toLowerCase(), found.getString("word"));
		assertEquals(2, found.getInt("pnum"));
		assertEquals(1, logic.getWordPlayer(dragged));
		assertEquals(2, logic.getWordPlayer(tapped));
		// Exactly the two words found by players 1 and 2 count as found.
		assertEquals(2, logic.getFoundWordCount());

		// two more players join; the fourth's word, past the engine's player slots, leaves the host
		// running, and player 1 still scores
		List<String> more = new ArrayList<String>();
		for (Object o : logic.currentBoard.allWords)
			if (((String) o).indexOf('Q') < 0 && !o.equals(dragged) && !o.equals(tapped)) more.add((String) o);
		Player c = new Player(), d = new Player();
		c.join(service, 3);
		d.join(service, 4);
		// Player 4 has joined, but its word is not broadcast: the first foundword that player 3
		// sees below is player 1's.
		d.drag(board, more.get(0));
		// the host answers a hello after it has run the commands before it
		d.send("hello", null, 0, null, 0);
		// The gamestate reply proves the host has handled player 4's drag commands before going
		// on.
		d.next("gamestate");
		a.drag(board, more.get(1));
		found = c.next("foundword");
		assertEquals(more.get(1).toLowerCase(), found.getString("word"));
		assertEquals(1, found.getInt("pnum"));
		// The unplaced player's word left the game running.
		assertTrue(logic.isPlaying());

		// a player's shake shakes the host's board, on its UI thread
		b.send("shake", null, 0, null, 0);
		// The shake runs through the host's UI thread, so the loop idles the main looper until the
		// count rises.
		for (int i = 0; i < 200 && logic.getShakes() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Shake 1/3", ShadowToast.getTextOfLatestToast());
		// a listed connection keeps its one entry
		host.addPlayer(WordShakerActivity.PlayerType.Network, 1);
		// Adding the already listed connection 1 again leaves the list at four entries.
		assertEquals(4, host.players.size());

		logic.finishGame();
		// Finishing the game sends gameover to every connected player.
		a.next("gameover");
		b.next("gameover");

		// now this process plays a player's part: another game on its board, then the host's newgame
		AppUtil.isServer = false;
		// A game with a different seed gives a different board, so the next step has something to
		// change.
		logic.startTimedGame(180, 1);
		assertNotEquals(board, logic.currentBoard.toString());
		// Feeds the saved newgame JSON through the activity's listener, as a client would receive
		// it from the host.
		host.connectionListener.onClientJsonMessage(0, newgame);
		ShadowLooper.idleMainLooper();
		// Read again from the static rather than the local logic. The board matches the host's
		// again because the message carried seed 4242.
		assertEquals(board, WordShakerActivity.logic.currentBoard.toString());
	}
}
