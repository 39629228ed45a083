package com.soltenix.WordShakerBase;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.soltenix.AFKLib.HelpActivity;
import com.soltenix.AFKLib.MagicTextView;
import com.soltenix.AFKLib.TimeProgressView;
import com.soltenix.AFKLib.WebActivity;
import com.soltenix.AFKWordLib.WordListNative;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.jmdns.ServiceInfo;

import org.codechimp.apprater.AmazonMarket;
import org.codechimp.apprater.AppRater;
import org.codechimp.apprater.GoogleMarket;
import org.json.JSONException;
import org.json.JSONObject;

import ads.AdsEvents;
import ads.AdsListener;
import ads.AdsManager;

import app.game.AppConfig;
import app.game.AppUtil;
import app.game.GameConnection;
import app.game.GameConnectionListener;
import app.game.Logger;
import app.game.MatchClient;
import app.game.SettingsMap;
import app.game.SoundManager;
import app.game.TouchHighlighter;

import ui.AnimIds;
import ui.ArrayIds;
import ui.ColorIds;
import res.ColorScheme;
import res.DrawableIds;
import ui.JoinMatchDialog;
import res.LayoutIds;
import ui.MenuIds;
import res.SoundIds;
import res.StringIds;
import ui.StyleIds;
import res.ViewIds;

/**
 * Implements Observer so GameLogic can push events into update(), and TextToSpeech.OnInitListener
 * so the speech engine created in onActivityResult reports back through onInit.
 */
public class WordShakerActivity extends Activity implements Observer, TextToSpeech.OnInitListener
{
	/*
	 * Ui stuff
	 */
	private SensorManager sensorManager;

	/**
	 * Null until onCreate finds the board. It is looked up again in startGame and restartGame, and
	 * the network commands, score popups and theme code all reach the board through this field.
	 */
	protected BoardView boardView;
	/**
	 * Backed by the live logic.foundWords list, so refreshWordList only has to notify it; it is
	 * cast to BaseAdapter there.
	 */
	private ListAdapter wordAdapter;
	private Typeface typeface;
	/**
	 * Millisecond timestamp of the last shake that was accepted. Zero means none yet, which lets
	 * the first shake pass the 2 s debounce in shake().
	 */
	private long lastShakeTime;
	/**
	 * Main-thread handler for the repeating clock task, the one-second tick and the other delayed
	 * tasks posted in onCreate; onDestroy clears everything posted on it.
	 */
	final Handler handler = new Handler();

	private SoundManager sound;

	/**
	 * Created lazily by ScorePopup.run as three reusable labels. popupIndex cycles through them,
	 * so up to three popups can be on screen at the same time.
	 */
	MagicTextView[] scorePopups;
	int popupIndex = 0;

	/**
	 * Maps each popup Animation to the label it runs on, so onAnimationEnd can hide the right
	 * label. An entry is added for every popup and none is removed here.
	 */
	HashMap popupAnimations = new HashMap();

	private boolean unsupported = false;

	/**
	 * Players known to this device, including network clients. Their slot numbers come from
	 * findFreeSlot (1-8, or 0 when all are taken).
	 */
	List<PlayerSlot> players = new Vector();

	enum PlayerType
	{
		Local, RemoteControl, GameController, Network
	}

	/**
	 * One scoreboard seat: its slot number, the network connection id it belongs to, whether it is
	 * active, and what kind of input drives it.
	 */
	class PlayerSlot
	{
		public int slot;
		public boolean active;
		public int connectionId;
		public PlayerType type;
	}

	/**
	 * Static, so every instance of this activity and its nested classes and dialogs read the same
	 * game; attachLogic either reuses a passed logic or creates a new one.
	 */
	public static GameLogic logic;

	/**
	 * Set only after the voice-data check passes in onActivityResult and cleared on destroy; every
	 * use checks it for null first.
	 */
	public static TextToSpeech tts;

	/**
	 * Check if the shaker is shaking!
	 */
	private void onDeviceShake()
	{
		// Device shakes count only when the ShakeDevice preference is on, the window has focus (no
		// dialog on top) and the game is not finished. The ads-ready callback registered in
		// initAds also comes through here, so it passes the same checks.
		if (!AppUtil.prefs.getBoolean("ShakeDevice",false)) return;

		if (!this.hasWindowFocus()) return;

		if (!logic.isFinished())
		{
            AnalyticsLogger.logEvent("ShakeDev");
			shake();
		}
	}

	/**
	 * Second half of a game start when a pre-game ad is shown: startGameNow left the logic paused
	 * in state 4, and startGame animates the board in and resumes play.
	 */
	public void onPreGameAdDone()
	{
		Logger.log("onPreGameAdDone");
		startGame();
	}

	/**
	 * Builds dialog id 3. An untimed game (timeLimit 0) gets the challenge-style forfeit message
	 * and a timed game the normal one. When no game is running it shows a toast and returns null,
	 * which removedOnDismiss passes through unchanged.
	 */
	private Dialog createForfeitDialogIfPlaying()
	{
		Dialog dialog = null;
		if (logic.isPlaying())
		{
			int timeLimit = logic.timeLimit;
			if (timeLimit == 0)
				dialog = createForfeitChallengeDialog();
			else
				dialog = createForfeitDialog();
		} else
			Toast.makeText(this, StringIds.notPlaying, Toast.LENGTH_SHORT).show();
		return dialog;
	}

	Dialog createEndOfGameDialog()
	{
		// Both branches attach the same dismiss behaviour. removeDialog(1) drops the cached
		// managed dialog, so the next game over builds a new dialog with that game's results
		// instead of showing the old one again.
		if (AppUtil.hasOption)
		{
			Dialog d = new GameOverDialog2(this, logic);
			d.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						onEndOfGame();
						removeDialog(1);

					}
				});
			return d;
		} else
		{
			Dialog d = new GameOverDialog(this, logic);
			d.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						onEndOfGame();
						removeDialog(1);
					}
				});
			return d;
		}
	}

	/**
	 * Update the wordlist display and other text stuff on the screen
	 */
	void refreshWordList()
	{
		// Layouts without a word list skip the whole refresh, including the found-progress label.
		ListView list = (ListView) findViewById(ViewIds.wordList);
		if (list == null) return;

		TextView foundLabel = (TextView) findViewById(ViewIds.foundLabel);
		if (foundLabel != null)
		{
			String progress;

			// The ResetFoundWordsAfterShake preference switches the label to per-board progress;
			// otherwise it shows the overall found percentage.
			String mode = AppUtil.prefs.getBoolean("ResetFoundWordsAfterShake",false)? "FoundWordsAfterShake": "FoundWordTotal";

			if (mode.equals("FoundWordsAfterShake"))
				progress = logic.getBoardProgress();
			else
				progress = logic.getFoundPercentString();

			// A null or empty progress string clears the label instead of filling the format with
			// nothing.
			if (progress != null && progress.length() > 0)
			{
				foundLabel.setText(getString(StringIds.foundProgressFormat, progress));
			} else
				foundLabel.setText("");
		}

		// The adapter shares logic.foundWords, so a change notification is enough to redraw the
		// rows.
		if (wordAdapter != null)
			((BaseAdapter) wordAdapter).notifyDataSetChanged();

		Logger.log("updateWords() 2");
	}

	/**
	 * Handshake payload used in both directions: the server sends it when a client connects, and a
	 * client sends it once connected. The server answers a received hello with sendGameState. If a
	 * put fails, the partly filled object is still returned.
	 */
	JSONObject buildHelloMessage(String message)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("cmd", "hello");
			json.put("msg",message);
			json.put("uuid",AppUtil.getDeviceId());
			json.put("appid", AppUtil.getPackageName());
			json.put("appver", AppUtil.getVersionName());
			json.put("protover", 1);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Short vibration as feedback, if enabled in the settings.
	 */
	public void vibrateFeedback()
	{
		// Nothing happens when the Vibrate preference is off, and also whenever AppUtil.hasOption
		// is set. A missing vibrator service or a failed call is only printed.
		if (!AppUtil.prefs.getBoolean("Vibrate",false)) return;

		if (AppUtil.hasOption) return;

		try
		{
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(50);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates a start game dialog and restores he selected options fro the
	 * prefs.
	 */
	Dialog createNewGameDialog()
	{
		// Each spinner writes its position to prefs as soon as it changes, so the Start button
		// reads prefs rather than the spinners.
		Logger.log("NewGame state=" + logic.gameState);

		View containerView = LayoutInflater.from(this).inflate(LayoutIds.newGameDialog, null);

		Spinner boardSizeSpinner = (Spinner) containerView.findViewById(ViewIds.boardSizeSpinner);
		ArrayAdapter<CharSequence> boardSizeAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, getResources().getStringArray(ArrayIds.boardSizes));
		boardSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		boardSizeSpinner.setAdapter(boardSizeAdapter);
		// The board size is stored as a spinner position; the start handler adds 4, so position 0
		// means a 4x4 board and position 2 a 6x6 board.
		int selectedSize = AppUtil.prefs.getInt("SelectedBoardSize",0);
		boardSizeSpinner.setSelection(selectedSize);
		boardSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{

				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					AppUtil.prefs.edit().putInt("SelectedBoardSize", position).commit();
				}

				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

		Spinner timeLimitSpinner = (Spinner) containerView.findViewById(ViewIds.timeLimitSpinner);
		ArrayAdapter<CharSequence> timeLimitAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, getResources().getStringArray(ArrayIds.timeLimits));
		timeLimitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeLimitSpinner.setAdapter(timeLimitAdapter);

		// The time limit is also stored as a position and turned into seconds only when Start is
		// pressed.
		int selectedTime = AppUtil.prefs.getInt("SelectedTimeLimit",1);
		timeLimitSpinner.setSelection(selectedTime);
		timeLimitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{

				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					AppUtil.prefs.edit().putInt("SelectedTimeLimit", position).commit();
				}

				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

		return new AlertDialog.Builder(this, StyleIds.dialogTheme).setIcon(DrawableIds.newGameIcon)
				.setView(containerView).setTitle(getString(StringIds.newGame))
				.setPositiveButton(getResources().getString(StringIds.startGame),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// board sizes start at 4, time limits are in seconds
								int boardSize = AppUtil.prefs.getInt("SelectedBoardSize",0) + 4;
								int timeIndex = AppUtil.prefs.getInt("SelectedTimeLimit",0);
								int timeLimit = 0;
								// Positions 0-5 map to 60, 180, 300, 600, 900 and 1800 seconds.
								// Any other position leaves 0, which startGameNow treats as
								// untimed. For example, position 2 starts a 300 s game.
								if (timeIndex == 0)
									timeLimit = 60;
								else if (timeIndex == 1)
									timeLimit = 180;
								else if (timeIndex == 2)
									timeLimit = 300;
								else if (timeIndex == 3)
									timeLimit = 600;
								else if (timeIndex == 4)
									timeLimit = 900;
								else if (timeIndex == 5)
									timeLimit = 1800;
								final int size = boardSize;
								final int limit = timeLimit;
								// The start runs 100 ms later through a new Handler on the current
								// thread, not inside the click callback itself.
								Handler handler = new Handler();
								handler.postDelayed(new Runnable()
									{
										public void run()
										{
											startGameWithTime(size, limit);
										}
									}, 100);
							}
						}).setNeutralButton(getResources().getString(StringIds.cancel), null)
				.create();
	}

	/**
	 * Lock small screens to portrait and hide the title bar.
	 */
	void configureWindow()
	{
		// Called from onCreate before super.onCreate, because requestWindowFeature has to come
		// before any content is set. A display whose shorter side is 480 px or less is locked to
		// portrait.
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();
		Logger.log("display size: " + w + "," + h);

		if (Math.min(w, h) <= 480)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Runs after setContentView because it looks up the shake buttons and the fake board in the
	 * inflated layout.
	 */
	void adaptToDevice()
	{
		Logger.log("adaptToDevice()");

		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();
		Logger.log("display size: " + w + "," + h);

		if (Math.min(w, h) <= 480) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Every non-tablet is locked to portrait; the 480 px rule above only adds the same request
		// for small tablets.
		if (!AppUtil.isTablet()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// A display height of exactly 480 or 320 px is treated as landscape and swaps which of the
		// two shake buttons is visible.
		if (h == 480 || h == 320)
		{
			// Landscape
			View shakeButton = findViewById(ViewIds.shakeButton);
			if (shakeButton != null) shakeButton.setVisibility(View.GONE);
			View landscapeShakeButton = findViewById(ViewIds.shakeButtonLandscape);
			if (landscapeShakeButton != null) landscapeShakeButton.setVisibility(View.VISIBLE);

		}

		// A long press on either shake button goes to shakeLongPressed, which offers the forfeit
		// dialog or the new-game dialog.
		View shakeButton = findViewById(ViewIds.shakeButton);
		if (shakeButton != null) shakeButton.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					shakeLongPressed(v);
					return true;
				}
			});

		View landscapeShakeButton = findViewById(ViewIds.shakeButtonLandscape);
		if (landscapeShakeButton != null) landscapeShakeButton.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					shakeLongPressed(v);
					return true;
				}
			});

		// The fake board starts hidden; startGame, restartGame and shake use it to animate over
		// the real board.
		FakeBoardView fakeBoard = (FakeBoardView) findViewById(ViewIds.fakeBoard);
		fakeBoard.setVisibility(View.INVISIBLE);
	}

	public void onBeginOfGame()
	{
		Logger.log("onBeginOfGame");
	}

	/**
	 * Consumes two one-shot flags on the logic. finished opens the report screen, and
	 * playAgainRequested starts a new game with the same size and time. Each flag is cleared
	 * before acting, so a repeated call does nothing more.
	 */
	public void onCheckAgain()
	{
		Logger.log("onCheckAgain");

		if (logic.finished)
		{
			Logger.log("- showReport");

			logic.finished = false;
            AnalyticsLogger.logEvent("PshReport");
			startActivity(new Intent(this, ReportActivity.class));
		}

		if (logic.playAgainRequested)
		{
			Logger.log("- playAgain");
            AnalyticsLogger.logEvent("PshAgain");
			logic.playAgainRequested = false;
			playAgain();
		}
	}

	public void onEndOfGame()
	{
		Logger.log("onEndOfGame");
	}

	public void setPaused(boolean hasFocus)
	{
	}

	/**
	 * Always passes seed 0 to startGameNow.
	 */
	public void startGameWithTime(final int size, final int timeLimit)
	{
		startGameNow(size, timeLimit, 0);
	}

	public void onGameReady()
	{
	}

	public void showConsentForm()
	{
		Logger.log("Admob show consent form called on activity");
	}

	/**
	 * Called once per second by the repeating task posted in onCreate, and forwards to the onTick
	 * method.
	 */
	void onPeriodicTick()
	{
		// send events
		onTick();
	}

	public void onTick()
	{

	}

	void releaseContext()
	{
		Context context = AppUtil.context;
	}

	void onResumeCheck()
	{
	}

	/*
	 * Function to read the text file with instructions!
	 */
	String readAssetText(String filename)
	{
		// Lines are joined with a newline after each one. A missing or unreadable asset is printed
		// and yields an empty string, never null.
		StringBuffer sb = new StringBuffer();
		try
		{
			InputStream is = getAssets().open(filename);
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader reader = new BufferedReader(isr);
			String str;

			while ((str = reader.readLine()) != null)
			{
				sb.append(str + "\n");
			}
			reader.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return sb.toString();
	}

	/*
	 * Sets up the board for the prepared game and starts it after a short delay.
	 */
	void startGame()
	{
		Logger.log("reallyStartGame");

		// Looks the board up again and binds it to the prepared logic before the scoreboard and
		// word list are refreshed.
		boardView = (BoardView) findViewById(ViewIds.board);
		boardView.setLogic(logic);

		refreshScoreboard();
		refreshWordList();

		FakeBoardView fakeBoard = (FakeBoardView) findViewById(ViewIds.fakeBoard);
		fakeBoard.animateBoardIn(logic, boardView);

		Handler handler = new Handler();

		// The board-in sound comes 100 ms after the animation begins. At 250 ms the logic leaves
		// paused state 4 for state 2 and resumes, so the clock starts only after the board has
		// begun animating in.
		handler.postDelayed(new Runnable()
			{
				public void run()
				{
					SoundManager.playSound(SoundIds.boardIn);
				}
		}, 100);

		handler.postDelayed(new Runnable()
			{
				public void run()
				{
					logic.setGameState(2);
					logic.resume();
				}
			}, 250);
	}

	/**
	 * Reads the map that saveGame wrote to default.savegame in the private data directory and
	 * hands it to logic.loadGame through a SettingsMap. A missing file, a failed read or a failed
	 * cast is caught and returns false.
	 */
	public boolean restoreSavedGame()
	{
		try
		{
			logic.saveState();

			File destFile = new File(getDir("data", Context.MODE_PRIVATE), "default.savegame");

			FileInputStream fis = new FileInputStream(destFile);
			Object object;
			try
			{
				object = new ObjectInputStream(fis).readObject();
			} finally
			{
				fis.close();
			}
			if (object == null) return false;
			SettingsMap settings = new SettingsMap();
			settings.putAll((Map) object);
			return logic.loadGame(settings);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Created lazily on the background thread in startNetwork and reused on later resumes; it
	 * stays null while networking is disabled.
	 */
	GameConnection connection = null;
	GameConnectionListener connectionListener = null;

	/**
	 * Runs on every onResume. The connection is created once off the UI thread; then the server
	 * registers its service or a client starts discovery, and the results come back through
	 * NetworkListener.
	 */
	void startNetwork()
	{
		if (!AppUtil.networkEnabled) return;
		Runnable startNetworkTask = new Runnable()
			{

				public void run()
				{
					Logger.logWithTag("GameConnection", "creating GameConnection, server="
							+ AppUtil.isServer);

					if (connection == null)
					{
						connectionListener = new NetworkListener();
						connection = new GameConnection(WordShakerActivity.this, connectionListener);
					}
					if (AppUtil.isServer)
						connection.registerService();
					else
						connection.discoverServices();
				}
			};
		Thread bgThread = new Thread(startNetworkTask);
		bgThread.start();
	}

	/**
	 * Show Dialog wrapped in try/catch block.
	 * 
	 * @param id
	 */
	void showDialogSafely(int id)
	{
		// Used on the game-over path. If showing the managed dialog throws, the exception is
		// printed and no dialog appears.
		try
		{
			showDialog(id);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//
	// Game
	//

	public void saveGame()
	{
		// Match games are never written, so the file keeps whatever the last non-match game saved.
		if (logic.matchGame) return; // do not save match game

		try
		{
			Map state = logic.saveState();

			// The state map is written with Java serialization to the same file restoreSavedGame
			// reads, and it replaces the previous save each time.
			File destFile = new File(getDir("data", Context.MODE_PRIVATE), "default.savegame");
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(destFile));
			oos.writeObject(state);
			oos.flush();
			oos.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Cell touch events are sent with board coordinates. handleRemoteCommand on the server turns
	 * cdown into beginDrag, cslide into endDrag and cup into submitDragWord.
	 */
	void sendCellDown(int x, int y)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("cmd", "cdown");
			json.put("x", x);
			json.put("y", y);
			sendMessage(json);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void sendCellSlide(int x, int y)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("cmd", "cslide");
			json.put("x", x);
			json.put("y", y);
			sendMessage(json);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void sendCellUp(int x, int y)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("cmd", "cup");
			json.put("x", x);
			json.put("y", y);
			sendMessage(json);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * pnum carries the player id the logic reported with the word, taken from arr[4] in update.
	 */
	void sendFoundWord(int playerId, String word, int points)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("cmd", "foundword");
			json.put("word", word);
			json.put("points", points);
			json.put("pnum", playerId);
			sendMessage(json);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void sendGameOver()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("cmd", "gameover");
			sendMessage(json);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Full snapshot that the server sends in reply to hello. applyRemoteState on the client starts
	 * a game with the same size, time and seed, then copies the type, state and elapsed time.
	 */
	void sendGameState()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("cmd", "gamestate");
			json.put("type", logic.gameType);
			json.put("state", logic.gameState);
			json.put("size", logic.boardWidth);
			json.put("time", logic.timeLimit);
			json.put("seed", logic.seed);
			json.put("elapsed", logic.getElapsed());
			sendMessage(json);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Always opens the forfeit dialog (id 3), which only shows a toast when no game is running.
	 */
	public void abortPressed(View v)
	{
		showDialog(3);
	}

	/**
	 * startGameNow sends elapsed as 0. Clients start the game the same way as for gamestate but
	 * keep their own type and state.
	 */
	void sendNewGame(int size, int timeLimit, int seed, int elapsed)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("cmd", "newgame");
			json.put("size", size);
			json.put("time", timeLimit);
			json.put("seed", seed);
			json.put("elapsed", elapsed);
			sendMessage(json);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void sendMessage(JSONObject json)
	{
		// Does nothing while networking is off. With it on, this relies on startNetwork having
		// created the connection: the server broadcasts to every client, and a client sends only
		// to the server.
		if (!AppUtil.networkEnabled) return;

		if (AppUtil.isServer)
			connection.broadcastJson(json);
		else
			connection.sendToServerJson(json);
	}

	/**
	 * A known connection id reuses its existing PlayerSlot object, but a slot number is always
	 * taken fresh. findFreeSlot still sees that player's old number as taken, so a reconnecting
	 * player moves to another free slot. When all 8 slots are taken, the slot becomes 0.
	 */
	public PlayerSlot addPlayer(PlayerType type, int connectionId)
	{
		PlayerSlot player = findPlayerByConnection(connectionId);

		if (player == null)
			player = new PlayerSlot();

		player.slot = findFreeSlot();
		player.active = true;
		player.type = type;
		player.connectionId = connectionId;
		if (!players.contains(player)) players.add(player);
		return player;
	}

	void sendShake()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("cmd", "shake");
			sendMessage(json);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true here. Every new-game path checks it, so overriding it to return false blocks
	 * game starts.
	 */
	public boolean canStartGame()
	{
		return true;
	}

	/**
	 * With an existing logic, only the observer and the dictionary are rewired. Otherwise a new
	 * logic gets the saved Language, restores the save file if there is one, and only then loads
	 * the dictionary, so loadWordList reads logic.language as the restore left it.
	 */
	void attachLogic(GameLogic logic)
	{
		if (logic != null)
		{
			// Reloading activity
			this.logic = logic;
			logic.addObserver(this);
			loadWordList();
		} else
		{
			this.logic = new GameLogic();
			this.logic.addObserver(this);

			String prefLanguage = AppUtil.prefs.getString("Language","en");
			this.logic.setLanguage(prefLanguage);
			restoreSavedGame();

			loadWordList();
			refreshWordList();
		}

	}

	public void onWordFound(String word, int source, int score){}

	/**
	 * The games-played badges fire only on the exact counts 10, 100 and 1000, so each is reached
	 * once. update increments GamesPlayed just before this call.
	 */
	public void awardWordAchievements()
	{
		// games played achievements
		int gamesPlayed = AppUtil.prefs.getInt("GamesPlayed",0);
		if (gamesPlayed == 10)
			awardAchievement("play10", 100);
		else if (gamesPlayed == 100)
			awardAchievement("play100", 100);
		else if (gamesPlayed == 1000) awardAchievement("play1000", 100);

		int score = logic.getBestWordScore();
		// Only the highest band reached is awarded. For example, a best word of 260 earns word250
		// but not word200, and a score under 50 earns none.
		if (score >= 300)
			awardAchievement("word300", 100);
		else if (score >= 250)
			awardAchievement("word250", 100);
		else if (score >= 200)
			awardAchievement("word200", 100);
		else if (score >= 150)
			awardAchievement("word150", 100);
		else if (score >= 100)
			awardAchievement("word100", 100);
		else if (score >= 50) awardAchievement("word50", 100);

		// Awarded when the found count equals the total; this also holds when both are 0.
		if (logic.getTotalWordCount() == logic.getFoundWordCount())
		{
			awardAchievement("allwords", 100);
		}
	}

	/**
	 * The listener added to AdsEvents reuses onDeviceShake, so it only acts when shaking is
	 * enabled, the window is focused and the game is not finished.
	 */
	protected void initAds()
	{
		AdsManager.instance.init(getApplication());

		AdsEvents.events.addListener(new AdsListener()
			{

				@Override
				public void onAdsReady()
				{
					WordShakerActivity.this.onDeviceShake();
				}
			});
	}

	protected void initAnalytics()
	{
		new AnalyticsLogger().onTrackScreenNamed(this, null);
	}

	/**
	 * Marks the device slow if the display is under 480 px wide, or exactly 600 px wide with a
	 * height of 1024 or 1004. The flag is only ever set here, never cleared.
	 */
	void detectSlowDevice()
	{
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();

		if (w < 480) AppUtil.slowDevice = true;

		if (w == 600 && (h == 1024 || h == 1004)) AppUtil.slowDevice = true;
	}

	/*
	 * Shake is called when button shake is pressed or device is shaken. It
	 * shuffles and resets the wordlist if playing, otherwise it offers a new
	 * game.
	 */
	public void shake()
	{
        // Debounce: a shake less than 2000 ms after the last accepted one is refused and does not
        // move the timestamp. For example, with a shake accepted at t=0, one at 1500 ms is refused
        // and one at 2000 ms is accepted.
        if (lastShakeTime != 0 && lastShakeTime + 2000 > (System.currentTimeMillis()))
        {
            // Count 2 shakes in 2 seconds as 1.
            if (!AppUtil.hasOption) SoundManager.playSound(SoundIds.refuse);
            return;
        }

        lastShakeTime = System.currentTimeMillis();
		if (logic != null && logic.isPlaying())
		{
			// Challenge games (gameType 1) never allow shaking. In other games, shuffle() reports
			// whether a shake was left.
			if (logic.gameType == 1)
			{
				Toast.makeText(this, StringIds.noShakeInChallenge, Toast.LENGTH_SHORT).show();
				SoundManager.playSound(SoundIds.refuse);
				return;
			}

			if (logic.shuffle())
			{
				AnalyticsLogger.logEvent("Shake");

				// The real board is hidden and rebound to the new letters, and the fake board
				// animates the shuffle over it.
				boardView.setVisibility(View.INVISIBLE);
				boardView.setLogic(logic);

				FakeBoardView fakeBoard = (FakeBoardView) findViewById(ViewIds.fakeBoard);
				fakeBoard.animateShuffle(logic, boardView);

				refreshWordList();

				Toast.makeText(this, "Shake " + logic.getShakeProgress(), Toast.LENGTH_SHORT)
						.show();
				SoundManager.playSound(SoundIds.shake);

				// Tells peers about the shake. On the server, a received shake command runs this
				// same method.
				sendShake();
			} else
			{
				Toast.makeText(this, StringIds.noShakesLeft, Toast.LENGTH_SHORT).show();
				SoundManager.playSound(SoundIds.refuse);
			}
		} else if (canStartGame())
		{
			// Outside a running game, a shake offers a new game through dialog 2.
			showDialog(2);
		}
	}

	/**
	 * Button path: it logs the event, vibrates, and then goes through the same debounce as a
	 * device shake.
	 */
	public void shakePressed(View view)
	{
        AnalyticsLogger.logEvent("ShakeBtn");
		vibrateFeedback();

		this.shake();
	}

	public void openLeaderboard()
	{
		startActivity(new Intent(this, LeaderboardActivity.class));
	}


	// Handle text to speech and settings results.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.log("Admob req=" + requestCode + " res=" + resultCode);

		// Request 123 is the voice-data check started by startSpeechCheck. A pass creates the
		// engine with this activity as its init listener. Any other result launches the data
		// installer and leaves tts null.
		if (requestCode == 123)
		{
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			{
				// success, create the TTS instance
				tts = new TextToSpeech(this, this);
				Logger.log("TTS OK");
                AnalyticsLogger.logEvent("TTS:Ok");
			} else
			{
                AnalyticsLogger.logEvent("TTS:Install");

				// missing data, install it
				Logger.log("TTS MISSING");
				try
				{
					Intent installIntent = new Intent();
					installIntent
							.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(installIntent);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// Request 124 is the settings screen. Preferences may have changed there, so the speech
		// check and the theme are applied again, and result code 3131 also asks for the consent
		// form.
		if (requestCode == 124)
		{
			startSpeechCheck();
			applyTheme();

			if (resultCode == 3131)
			{
				showConsentForm();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Logger.log("ConfigChanged: " + newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Must run before super.onCreate and setContentView, otherwise the no-title window feature
		// cannot be requested.
		configureWindow();

		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Sounds are registered here by resource id so that the later playSound calls can find
		// them.
		sound = new SoundManager();
		SoundManager.setContext(this);
		SoundManager.playLooped(SoundIds.music);
		SoundManager.loadSound(SoundIds.music);
		SoundManager.loadSound(SoundIds.boardIn);
		SoundManager.loadSound(SoundIds.refuse);
		SoundManager.loadSound(SoundIds.tileDown);
		SoundManager.loadSound(SoundIds.tileUp);
		SoundManager.loadSound(SoundIds.wordRejected);
		SoundManager.loadSound(SoundIds.wordFound);
		SoundManager.loadSound(SoundIds.shake);
		SoundManager.loadSound(SoundIds.wordDuplicate);
		SoundManager.loadSound(SoundIds.timeWarning);
		SoundManager.loadSound(SoundIds.gameOver);
		SoundManager.loadSound(SoundIds.highScore);
		SoundManager.loadSound(SoundIds.buttonClick);
		SoundManager.loadSound(SoundIds.letterPop);
		SoundManager.loadSound(SoundIds.applause);
		SoundManager.loadSound(SoundIds.countdown);
		SoundManager.loadSound(SoundIds.bonusWord);
		SoundManager.loadSound(SoundIds.whoosh);
		SoundManager.loadSound(SoundIds.chime);
		SoundManager.loadSound(SoundIds.lastTick);

		typeface = Typeface.createFromAsset(getAssets(), "fonts/Anja.ttf");

		// AppUtil is initialised before the code below, which reads AppUtil.prefs and related
		// flags.
		AppUtil.init(this);

		detectSlowDevice();

		Logger.log("Starting; AndroidID: "
				+ Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

		// The order matters here. Fonts and device tweaks need the inflated views, and the logic
		// must exist before the board and the list adapter are bound to it.
		setContentView(LayoutIds.main);
		applyFonts();
		adaptToDevice();

		// Only a GameLogic or null is expected here; attachLogic creates a fresh logic and
		// restores the save file when this is null.
		Object state = getLastNonConfigurationInstance();
		attachLogic((GameLogic) state);

		initAds();

		refreshScoreboard();

		boardView = (BoardView) findViewById(ViewIds.board);
		// Layouts without a board stop here and skip the list, the timers and the listeners below.
		if (boardView == null) return;

        boardView.setLogic(logic);
        boardView.activity = this;

		final ListView list = (ListView) findViewById(ViewIds.wordList);
		LayoutInflater inflater = LayoutInflater.from(this);
		// addHeaderView passes no data for the header, so a click on the header returns null from
		// getItemAtPosition and is ignored.
		View header = inflater.inflate(LayoutIds.wordListHeader, null);
		list.addHeaderView(header);
		wordAdapter = new WordListAdapter(this, ViewIds.wordText, logic.foundWords);
		list.setAdapter(wordAdapter);
		list
				.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id)
						{
							if (list == null || list.getCount() == 0) return;
							Object o = list.getItemAtPosition(position);
							if (o == null) return;
							String word = o.toString();
							openDefinition(word);
						}
					});

		TextView foundLabel = (TextView) findViewById(ViewIds.foundLabel);
		if (foundLabel != null)
		{
			foundLabel.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						startActivity(new Intent(WordShakerActivity.this, ReportActivity.class));
					}
				});
		}

		refreshWordList();

		ImageButton shakeButton = (ImageButton) findViewById(ViewIds.shakeButton);
		if (shakeButton != null) shakeButton.setOnTouchListener(new TouchHighlighter(shakeButton));

		if (AppUtil.prefs.getBoolean("SpeakWords", false)) startSpeechCheck();

		applyTheme();

		Logger.log("Config: " + getResources().getConfiguration());

		// Clock task: during play it turns getTimeUsedPercent (0-100) into a 0-1 fraction every
		// 200 ms; otherwise it polls every 500 ms. It keeps rescheduling itself until onDestroy
		// clears the handler.
		handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (logic.isPlaying())
					{
						float p = logic.getTimeUsedPercent();
						WordShakerActivity.this.setTimeProgress(p / 100);

						handler.postDelayed(this, 200);
					} else
					{
						handler.postDelayed(this, 500);
					}
				}
			}, 100L);

		// QuickstartShown stores the time the guide was first shown. Zero means never, so the
		// guide appears only while this preference is unset.
		if (AppUtil.prefs.getLong("QuickstartShown", 0) == 0)
		{
			showQuickstart();
			AppUtil.prefs.edit().putLong("QuickstartShown", System.currentTimeMillis()).apply();
		}

		// The board is bound to the logic once more, one second after creation.
		handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					boardView.setLogic(logic);
				}
			}, 1000L);
		
		handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					onResumeCheck();
				}
			}, 100L);

		// Repeating 1 s tick: it reschedules itself first, then calls onPeriodicTick.
		handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					handler.postDelayed(this,1000);
					onPeriodicTick();
				}
			}, 100L);

		final View contentView = findViewById(android.R.id.content);
	    // One-shot layout listener: it removes itself on the first layout pass and then applies
	    // the gesture exclusion, by which point the views have their sizes.
	    contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		    {
		        @Override
		        public void onGlobalLayout()
		        {
		            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            AppUtil.setGestureExclusion(WordShakerActivity.this);
		        }
		    });
	}

	/**
	 * The clock shows the time remaining, so the used fraction is inverted. For example, 0.25 used
	 * becomes a progress of 0.75.
	 */
	public void setTimeProgress(float progress)
	{
		TimeProgressView clock = (TimeProgressView) findViewById(ViewIds.clock);
		if (clock!= null) clock.setProgress(1 - progress);
	}

	/**
	 * Show quickstart document on the screen
	 */
	void showQuickstart()
	{
		// English uses help/quickstart.txt and any other language help/quickstart_<lang>.txt, for
		// example quickstart_fr.txt.
		String lang = AppUtil.getDeviceLanguage();

		String filename = "quickstart";
		filename = filename + (!"en".equals(lang) ? "_" + lang : "") + ".txt";

		String instr = readAssetText("help/" + filename);
		if (instr == null) return;

		new AlertDialog.Builder(this, StyleIds.dialogTheme).setMessage(instr)
				.setTitle(StringIds.quickstartTitle).setCancelable(false).setPositiveButton(StringIds.quickstartOk,
						new DialogInterface.OnClickListener()
						{

							public void onClick(DialogInterface dialog, int which)
							{
								// Confirming starts the first game through restartGame (a demo
								// board when the language is English) and then calls onGameReady.
								restartGame();
								onGameReady();
								dialog.cancel();
							}
						}).show();

	}

	/**
	 * Callers may be on any thread. ScorePopup, which also refreshes the list and the scoreboard,
	 * always runs on the UI thread.
	 */
	void showScorePopup(final Point point, final int points)
	{
		this.runOnUiThread(new ScorePopup(point, points));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog ids are 0 username, 1 end of game, 2 new game or forfeit warning, and 3 forfeit
		// while playing. These are managed dialogs; 1, 2 and 3 drop their cached copy when
		// dismissed, so each request chooses again.
		if (id == 0) return createUsernameDialog();

		if (id == 1) return createEndOfGameDialog();

		if (id == 2)
		{
			Logger.log("logic state=" + logic.gameState);

			// Without a score there is nothing to lose, so a new game is offered directly.
			// Otherwise the player is warned first, unless the warning was switched off.
			if (!logic.hasScore() || AppUtil.prefs.getBoolean("DontShowAbandonWarning", false))
				return removedOnDismiss(2, createNewGameDialog());
			else
				return removedOnDismiss(2, createDontShowForfeitDialog());
		}

		if (id == 3) return removedOnDismiss(3, createForfeitDialogIfPlaying());

		return null;
	}

	/**
	 * Drops the cached dialog for id when it is dismissed, so the next request builds a new one.
	 */
	Dialog removedOnDismiss(final int id, Dialog dialog)
	{
		// A null dialog, as the forfeit builder returns when no game is running, is returned
		// without a listener.
		if (dialog != null) dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface d)
				{
					removeDialog(id);
				}
			});
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.main, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// Same teardown as shutdownTts.
		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
			tts = null;
		}

		// onCleanup is empty here; it runs before the handler is cleared and before
		// super.onDestroy.
		onCleanup();

		// Ends the clock and periodic tick posted in onCreate.
		handler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	protected void onCleanup()
	{
	}

	/**
	 * text to speech init hook
	 */
	@Override
	public void onInit(int result)
	{
		// Language availability is only logged.
		if (tts != null)
		{
			Logger.log("US: " + tts.isLanguageAvailable(Locale.US));
			Logger.log("UK: " + tts.isLanguageAvailable(Locale.UK));
			Logger.log("FR: " + tts.isLanguageAvailable(Locale.FRANCE));
			Logger.log("NL: " + tts.isLanguageAvailable(new Locale("nld_NLD")));
		}

		// After a successful init, an empty utterance is queued. A failure only shows a toast and
		// leaves tts set.
		if (result == TextToSpeech.SUCCESS)
		{
			if (tts != null)
			{
				Logger.log("Current Lang: " + tts.getLanguage());
				tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
			}
		} else if (result == TextToSpeech.ERROR)
		{
			Toast.makeText(this, "Error occurred while initializing Text-To-Speech engine",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Menu option selected handler.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if (item.getItemId() == ViewIds.menuNewGame)
		{
            AnalyticsLogger.logEvent("PshNew");
			// Without a score, a new game is offered directly (if allowed); with one, the forfeit
			// dialog (id 3) comes first.
			if (!logic.hasScore())
			{
				if (canStartGame()) showDialog(2);
			} else
				showDialog(3);
		} else if (item.getItemId() == ViewIds.menuChallenge)
		{
            AnalyticsLogger.logEvent("PshChallenge");
			startActivity(new Intent(this, MatchListActivity.class));
		} else if (item.getItemId() == ViewIds.menuLeaderboard)
		{
            AnalyticsLogger.logEvent("PshLeader");
			openLeaderboard();
		} else if (item.getItemId() == ViewIds.menuSettings)
		{
            AnalyticsLogger.logEvent("PshSettings");
			// Request code 124 makes onActivityResult reapply speech and the theme when the
			// settings screen returns.
			startActivityForResult(new Intent(this, SettingsActivity.class), 124);
		} else if (item.getItemId() == ViewIds.menuReport)
		{
            AnalyticsLogger.logEvent("PshReport");
			startActivity(new Intent(this, ReportActivity.class));
		} else if (item.getItemId() == ViewIds.menuHelp)
		{
            AnalyticsLogger.logEvent("PshHelp");
			startActivity(new Intent(this, HelpActivity.class));
		} else
			Logger.log("unhandled menu item: " + item.toString());

		// Returns false even for handled items; showPopup passes this value on to the popup menu.
		return false;
	}

	protected void onPause()
	{
		super.onPause();

		// The game is saved before the logic is paused. saveGame skips match games, but the logic
		// is paused in either case.
		saveGame();
		logic.pause();

		Logger.log("onPause");
		releaseContext();
	}

	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		dialog.getWindow().getAttributes().windowAnimations = StyleIds.dialogAnimation;

		// Runs on every show of the managed dialog, so the new-game title always shows the current
		// saved language, for example "New game [fr]".
		if (id == 2)
		{
			String language = AppUtil.getSavedLanguage();
			dialog.setTitle(getString(StringIds.newGame) + " [" + language + "]");
		}
	}

	protected void onResume()
	{
		super.onResume();

		logic.resume();

		Logger.log("onResume");

		// A pending JoinMatch id in prefs ends the current game, is copied into logic.matchId and
		// is removed before joining, so a later resume does not join again.
		if (AppUtil.prefs.getString("JoinMatch", null) != null)
		{
			Logger.log("JoinMatch");
			logic.endGame();

			JoinMatchDialog joinMatchDialog = new JoinMatchDialog(this, "Match");
			joinMatchDialog.matchId = AppUtil.prefs.getString("JoinMatch", null);
			joinMatchDialog.activity = this;
			logic.matchId = joinMatchDialog.matchId;
			AppUtil.prefs.edit().remove("JoinMatch").commit();
			joinMatchDialog.show();
			joinMatchDialog.join();
		}

		// Runs on every resume. The connection object is created only once, but registration or
		// discovery is started again each time.
		startNetwork();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	protected void onStart()
	{
		super.onStart();

		initAnalytics();
		rateApp();

		guardStart();

        // Pairs with SoundManager.pauseAll in onStop.
        SoundManager.resumeAll();
	}

	protected void onStop()
	{
		super.onStop();

		// Saved again on stop, in addition to onPause.
		saveGame();

		AnalyticsLogger.trackScreen(this);

		if (sensorManager != null) sensorManager.unregisterListener((SensorEventListener) null);

		guardStop();

		SoundManager.pauseAll();
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params)
	{
		super.onWindowAttributesChanged(params);

		Logger.log("Layout " + params);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		Logger.log("onWindowFocusChanged: " + hasFocus);
		// Losing focus (for example, to a dialog) calls setPaused(true); setPaused is empty here.
		setPaused(!hasFocus);
	}

	/**
	 * Returns a free slot number (1-8) in the scoreboard, or 0 if none is free.
	 */
	public int findFreeSlot()
	{
		// The first gap wins. For example, with slots 1 and 3 taken this returns 2, and with all
		// of 1-8 taken it returns 0.
		for (int slot = 1; slot <= 8; slot++)
		{
			PlayerSlot player = findPlayerBySlot(slot);
			if (player == null) return slot;
		}
		return 0;
	}

	/**
	 * Returns the first match. addPlayer reuses the existing entry for an id, so each id appears
	 * at most once through that path.
	 */
	public PlayerSlot findPlayerByConnection(int connectionId)
	{
		for (Iterator iter = players.iterator(); iter.hasNext();)
		{
			PlayerSlot player = (PlayerSlot) iter.next();
			if (player.connectionId == connectionId) return player;
		}
		return null;
	}

	/**
	 * Shared start path for the menu, replay, remote newgame/gamestate and challenge starts.
	 */
	public void startGameNow(int size, int timeLimit, int seed)
	{
		Logger.log("startGame sz=" + size + " tl=" + timeLimit + " seed=" + seed);

		// The gate is checked first, so nothing is reset when starting is blocked.
		if (!canStartGame()) return;

		// Boards are always square; playAgain relies on this and reads boardWidth back as the
		// size.
		logic.setBoardSize(size, size);

		// The board and its solver follow the Language setting, which may have changed since.
		String prefLanguage = AppUtil.prefs.getString("Language","en");
		logic.setLanguage(prefLanguage);

		// Load dictionary
		loadWordList();

		// A time limit of 0 or less starts an untimed game.
		if (timeLimit > 0)
			logic.startTimedGame(timeLimit, seed);
		else
			logic.startUntimedGame(seed);

		refreshScoreboard();
		refreshWordList();

		// The server announces the seed the logic ended up with, so clients can build the same
		// board.
		if (AppUtil.isServer) sendNewGame(size, timeLimit, logic.seed, 0);

		// Paused in state 4 until startGame, called directly or through onPreGameAdDone, moves it
		// to state 2 and resumes.
		logic.pause();
		logic.setGameState(4);

		// A package name containing "Free" sets the free-version flag; it is never cleared here.
		if (AppUtil.getPackageName().contains("Free")) AppUtil.freeVersion = true;

		Logger.log("showAdBeforeGame " + AppUtil.getPackageName() + "=" + AppUtil.showAdBeforeGame);

		// without a pre-game ad the game starts right away
		if (!AppUtil.showAdBeforeGame) startGame();

		onBeginOfGame();
	}

	/**
	 * Returns null when the slot is free, which is exactly what findFreeSlot tests for.
	 */
	public PlayerSlot findPlayerBySlot(int slot)
	{
		for (Iterator iter = players.iterator(); iter.hasNext();)
		{
			PlayerSlot player = (PlayerSlot) iter.next();
			if (player.slot == slot) return player;
		}
		return null;
	}

	/**
	 * Zero means no icon. The word list shows a player icon only for a non-zero drawable id.
	 */
	public int getWordIcon(int playerId)
	{
		return 0;
	}

	/**
	 * The match flags are set after startGameNow returns. From then on saveGame skips this game,
	 * and game over submits the score to the match and opens its leaderboard.
	 */
	public void startGameChallenge(int size, int timeLimit, int seed, String matchId)
	{
		Logger.log("startGameChallenge: size=" + size + " time=" + timeLimit + " seed=" + seed);

		startGameNow(size, timeLimit, seed);

		logic.matchGame = true;
		logic.matchId = matchId;
	}

	/**
	 * Server side: each client drives its own cursor on the board, keyed by connection id.
	 * Messages without cmd and unknown commands are ignored, and a missing field throws
	 * JSONException to the caller, which prints it.
	 */
	void handleRemoteCommand(int connectionId, JSONObject json) throws JSONException
	{
		if (json.has("cmd"))
		{
			String cmd = json.getString("cmd");

			if (cmd.equals("hello"))
			{
				// register user
				sendGameState();
			} else if (cmd.equals("cmoveto"))
			{
				int x = json.getInt("x");
				int y = json.getInt("y");
				boardView.setTilePosition(connectionId, x, y);
			} else if (cmd.equals("cmove"))
			{
				int xd = json.getInt("xd");
				int yd = json.getInt("yd");
				boardView.nudgeTile(connectionId, xd, yd);
			} else if (cmd.equals("cdown"))
			{
				int x = json.getInt("x");
				int y = json.getInt("y");
				boardView.beginDrag(connectionId, x, y);
			} else if (cmd.equals("cup"))
			{
				// cup ends a drag by submitting the dragged word at the given cell.
				int x = json.getInt("x");
				int y = json.getInt("y");
				boardView.submitDragWord(connectionId, x, y);
			} else if (cmd.equals("cslide"))
			{
				// cslide is passed to endDrag at the given cell.
				int x = json.getInt("x");
				int y = json.getInt("y");
				boardView.endDrag(connectionId, x, y);
			} else if (cmd.equals("cback"))
			{
				boardView.releaseTile(connectionId);
			} else if (cmd.equals("ctap"))
			{
				boardView.submitTapWord(connectionId);
			} else if (cmd.equals("shake"))
			{
				shake();
			}
		}
	}

	void restartGame()
	{
		logic.setLanguage(AppUtil.getSavedLanguage());

		// Any language other than English gets a normal 4x4, 180 s game.
		if (!"en".equals(logic.language))
		{
			startGameWithTime(4, 180);

		} else
		{
			// English gets the demo board, animated in directly without the paused state-4 step of
			// startGameNow.
			logic.startDemoGame();

			boardView = (BoardView) findViewById(ViewIds.board);
			boardView.setLogic(logic);

			refreshScoreboard();
			refreshWordList();

			FakeBoardView fakeBoard = (FakeBoardView) findViewById(ViewIds.fakeBoard);
			fakeBoard.animateBoardIn(logic, boardView);

			SoundManager.playSound(SoundIds.boardIn);
		}
	}

	/**
	 * Client-side counterpart to handleRemoteCommand; a JSON error is printed and the message is
	 * dropped.
	 */
	void dispatchOnUiThread(final JSONObject json)
	{
		this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						applyRemoteState(json);
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
	}

	protected void rateApp()
	{
		// Skipped entirely when AppUtil.hasOption is set.
		if (AppUtil.hasOption) return;

		AppRater.f();

		AppRater.i(10);
		AppRater.h(2);

		// Amazon and google marketplace
		AppRater.app_launched(this, 5, 20);

		// The market object is chosen by device type, so the rating prompt points to the store
		// that device uses.
		if (AppUtil.isAmazonDevice())
			AppRater.setMarket(new AmazonMarket());
		else
			AppRater.setMarket(new GoogleMarket());
	}

	/**
	 * Accepts 4 up to 3 plus the number of board-size entries. For example, with three entries,
	 * sizes 4, 5 and 6 pass and 7 is rejected.
	 */
	private boolean isOfferedBoardSize(int size)
	{
		// board sizes start at 4, one per entry of the board size list
		int count = getResources().getStringArray(ArrayIds.boardSizes).length;
		return size >= 4 && size < 4 + count;
	}

	void applyRemoteState(JSONObject json) throws JSONException
	{
		if (json.has("cmd"))
		{
			String cmd = json.getString("cmd");

			if (cmd.equals("newgame"))
			{
				int size = json.getInt("size");
				int time = json.getInt("time");
				int seed = json.getInt("seed");
				// A size outside the offered range is dropped before anything about the current
				// game changes.
				if (!isOfferedBoardSize(size)) return;
				startGameNow(size, time, seed);
			} else if (cmd.equals("gamestate"))
			{
				int size = json.getInt("size");
				int time = json.getInt("time");
				int seed = json.getInt("seed");
				if (!isOfferedBoardSize(size)) return;

				// The game is restarted locally from size, time and seed. Type, state and elapsed
				// time then overwrite what startGameNow set, so a client that joins late continues
				// from the server's point.
				startGameNow(size, time, seed);

				int type = json.getInt("type");
				int state = json.getInt("state");
				float elapsed = (float) json.getDouble("elapsed");

				logic.gameType = type;
				logic.gameState = state;
				logic.setElapsed(elapsed);
			}
		}
	}

	/**
	 * Start a new game with the same settings;
	 */
	public void playAgain()
	{
		// Starts a new game with the last width and time limit and seed 0.
		startGameWithTime(logic.boardWidth, logic.timeLimit);
	}

	protected void guardStart()
	{
		if (unsupported) throw null;
	}

	protected void guardStop()
	{
		if (unsupported) throw null;
	}

	/**
	 * Called when the shake button is held down
	 * 
	 * @param v
	 */
	public void shakeLongPressed(View v)
	{
		Logger.log("shakeLongPressed");

        AnalyticsLogger.logEvent("PshNew2");

		// In a running challenge game the long press offers the forfeit dialog; otherwise it
		// offers dialog 2 (a new game, or the forfeit warning first).
		if (logic.isPlaying() && logic.gameType == 1)
			showDialog(3);
		else if (canStartGame()) showDialog(2);
	}

	/**
	 * Opens the same menu as the options menu, anchored to the pressed view.
	 */
	public void menuPressed(View view)
	{
		showPopup(view);
	}

	/**
	 * Created for each scored word and run on the UI thread; it also listens to the popup's fade
	 * animation to hide the label afterwards.
	 */
	class ScorePopup implements Runnable, Animation.AnimationListener
	{
		Point point;
		int value;
		TextView label;

		ScorePopup(Point p, int value)
		{
			this.point = p;
			this.value = value;
		}

		/**
		 * Finds the label through popupAnimations using the finished Animation.
		 */
		public void onAnimationEnd(Animation animation)
		{
			View label = (View) popupAnimations.get(animation);

			if (label != null) label.setVisibility(View.INVISIBLE);
		}

		public void run()
		{
			// The list and the scoreboard are refreshed even when no point is given; only the
			// popup is skipped then.
			refreshWordList();
			refreshScoreboard();

			// Popup text based on point

			if (point == null) return;

			// The three labels are built once, on the first popup, inside popupContainer. A layout
			// without that container shows no popups.
			if (scorePopups == null)
			{
				ViewGroup container = (FrameLayout) findViewById(ViewIds.popupContainer);
				if (container == null) return;

				scorePopups = new MagicTextView[3];
				for (int i = 0; i < scorePopups.length; i++)
				{
					MagicTextView popup = new MagicTextView(AppUtil.context);
					popup.setTypeface(typeface);
					popup.setTextColor(0xFFFFEE55);
					popup.setTextColor(getResources().getColor(ColorIds.scorePopup));
					popup.setText("23");
					if (AppUtil.isTablet())
						popup.setStroke(3.0f, 0xCC000000);
					else
						popup.setStroke(5.0f, 0xCC000000);

					popup.setVisibility(View.INVISIBLE);

					popup.setPadding(10, 0, 10, 0);
					popup.setPivotX(0.5f);
					popup.setPivotY(0.5f);
					popup.setLayoutParams(new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT));
					container.addView(popup);

					scorePopups[i] = popup;
				}
			}

			// Round robin: popupIndex 0, 1, 2, 3 picks labels 0, 1, 2, 0. The index only ever
			// grows.
			label = scorePopups[popupIndex++ % scorePopups.length];
			if (label == null) return;

			if (boardView == null) return;

			if (boardView.getWidth() <= 480) 
			{
				label.setTextSize(50);
			}
			else
			{
				int textSize = boardView.getWidth() / 4;
				label.setTextSize(textSize);
			}

			// Final size in pixels: a seventh of the board width on tablets and a fifth elsewhere.
			// For example, a 700 px board on a phone gives 140 px text.
			if (AppUtil.isTablet())
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, boardView.getWidth() / 7);
			else
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, boardView.getWidth() / 5);

			label.setText("" + value);

			// The height comes from the label's last layout.
			int th = label.getHeight();

			// Width is estimated at a fifth of the board width per character. For example, 3
			// digits on a 500 px board gives 300 px.
			int estimatedTextWidth = boardView.getWidth() / 5 * label.getText().length();

			// Keep word on screen
			int xr = boardView.getWidth() - (estimatedTextWidth + point.x);
			// If the text would run past the right or bottom edge, the point moves back by the
			// overflow. For example, with width 500, text 300 and x 350, xr is -150 and x becomes
			// 200. The caller's Point is changed in place.
			if (xr < 0) point.x += xr;

			int yr = boardView.getHeight() - (th + point.y);
			if (yr < 0) point.y += yr;

			Animation popupAnim = AnimationUtils.loadAnimation(AppUtil.context, AnimIds.scorePopup);
			popupAnim.setAnimationListener(this);
			popupAnim.setStartOffset(5);
			// A zero-length property animation places the label at the point. Its end callback
			// shows the label and attaches the popup Animation, whose end hides it again.
			label.animate().setDuration(0).x(point.x).y(point.y)
					.setListener(new Animator.AnimatorListener()
						{
							public void onAnimationCancel(Animator animation)
							{
							}

							public void onAnimationEnd(Animator animation)
							{
								label.setVisibility(View.VISIBLE);
								label.setAnimation(popupAnim);
							}

							public void onAnimationRepeat(Animator animation)
							{
							}

							public void onAnimationStart(Animator animation)
							{
							}
						});
			popupAnimations.put(popupAnim, label);

		}

		public void onAnimationRepeat(Animation animation)
		{

		}

		public void onAnimationStart(Animation animation)
		{

		}

	}

	/**
	 * Called by GameLogic as an Observable, on whatever thread notifies. Array data carries an
	 * event name in arr[0] and is handled immediately. String events are handled on the UI thread
	 * below.
	 */
	@Override
	public void update(Observable observable, final Object data)
	{
		if (data.getClass().isArray())
		{
			Object[] arr = (Object[]) data;

			if (arr[0].equals("foundword"))
			{
				// Play sound
				String word = (String) arr[1];
				// foundword payload: [1] word, [2] points, [4] player id.
				word = word.toLowerCase();

				// Speech replaces the chime when it is enabled and the engine exists. Otherwise
				// the pitch rises with word length by 0.05 per letter, so a 6-letter word plays at
				// 1.3.
				if (AppUtil.prefs.getBoolean("SpeakWords", false) && tts != null)
					tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
				else
				{
					float factor = 1.0f + (word.length() * 0.05f);

					SoundManager.playSoundWithPan(SoundIds.wordFound, factor, 0.5f);
				}
				
				int points = (Integer) arr[2];
				// The popup appears at the board's last touch point.
				showScorePopup(boardView.getLastPoint(), points);

				vibrateFeedback();

				// Peers are told about the word; sendMessage does nothing while offline.
				sendFoundWord((Integer) arr[4], word, points);

				onWordFound(word, 2, points);
			}

			// selectedword payload: [1] word and [2] source, reported to onWordFound with 0
			// points.
			if (arr[0].equals("selectedword"))
			{
				String word = (String) arr[1];
				word = word.toLowerCase();

				onWordFound(word, (Integer) arr[2], 0);
			}
		}

		// For array data none of the string checks below match, so this runnable does nothing in
		// that case.
		runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Game over: tiles are reset, the game is saved and peers are told, then
					// either the match path or the local score path runs.
					if ("gameover".equals(data))
					{
						boardView.resetTiles();
						saveGame();
						sendGameOver();

						if (logic.matchGame)
						{
							// The match score is submitted off the UI thread, with the found-word
							// and shake counts as a note. The match leaderboard opens without
							// waiting for the submission.
							AppUtil.runInBackground(new Runnable()
								{
									public void run()
									{
										String shakes = "Shakes: " + logic.getShakes();
										String found = "Found: " + logic.getFoundWordCount();
										MatchClient matchClient = new MatchClient(AppConfig.packageName);
										matchClient.submitScore(logic.matchId, logic.getScore(), found + ", " + shakes);
									}
								});

							Intent matchIntent = new Intent(WordShakerActivity.this, MatchLeaderboardActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("umid", logic.matchId);
							matchIntent.putExtras(bundle);
							startActivity(matchIntent);
						} else
						{
							boolean autoSubmitScores = AppUtil.prefs.getBoolean("AutoSubmitScores",
									false);

							// The score is logged first, then GamesPlayed is incremented, so
							// awardWordAchievements sees the new count.
							submitScore(logic.getTimeLimitKey(), logic.getScore());

							// Report achievements
							AppUtil.prefs.edit().putInt("GamesPlayed",
									AppUtil.prefs.getInt("GamesPlayed", 0) + 1).commit();
							awardWordAchievements();

							if (autoSubmitScores)
							{
								String name = AppUtil.prefs.getString("Username",null);
								// With auto-submit on, a missing name or one outside 3-16
								// characters asks for a name first (dialog 0); that dialog's
								// submit opens the game-over dialog 500 ms later.
								if (name == null || name.length() < 3 || name.length() > 16)
									showDialogSafely(0);
								else
									showDialogSafely(1);
							} else
								showDialogSafely(1);
						}
					}

					// 
					// TICK
					// 

					if ("tick".equals(data))
					{
						TextView timeText = (TextView) findViewById(ViewIds.timeText);
						if (timeText != null)
						{
							// Untimed games show the untimed text unless ShowUntimedTimer is on.
							boolean showUntimed = logic.isUntimed() && !AppUtil.prefs.getBoolean("ShowUntimedTimer", false);
							if (showUntimed)
							{
								timeText.setText(StringIds.untimed);
							} else
								timeText.setText(logic.getTimeString());
						}

						// Save game every minute
						int sec = (int) logic.getElapsed();
						// Autosaves when the whole elapsed seconds are a positive multiple of 60.
						// For example, 120.4 s is cut to 120 and saves, while 0 does not.
						if (sec > 0 && sec % 60 == 0)
						{
							saveGame();
						}
					}

					if ("wordlist".equals(data))
					{
						refreshScoreboard();
						refreshWordList();
					}
				}
			});
	}

	/**
	 * Applies the color scheme to the board and panels.
	 */
	public void applyTheme()
	{
		// Needs boardView to be set already. The landscape flag only affects the board background.
		ColorScheme.load();
		boardView.setLettersResource(ColorScheme.getLettersResource());

		boolean landscape = AppUtil.isLandscape(this);

		View boardBg = findViewById(ViewIds.boardBackground);
		if (boardBg != null) boardBg.setBackgroundResource(ColorScheme
				.getBoardBackground(landscape));

		View panel = findViewById(ViewIds.wordList);
		if (panel != null) panel.setBackgroundResource(ColorScheme
				.getPanelBackground());

		panel = findViewById(ViewIds.infoPanel);

		if (panel == null) panel = findViewById(ViewIds.infoPanelAlt);
		if (panel != null) panel.setBackgroundResource(ColorScheme
				.getPanelBackground());
	}

	/**
	 * Opens the definition of a word in a web view.
	 * 
	 * @param word
	 */
	public void openDefinition(String word)
	{
		// The dictionary page follows the Language preference: nl and fr have their own sites and
		// every other language uses the English pages. The word is lowercased into the path, and
		// JavaScript is turned off for the web view.
		String lang = AppUtil.prefs.getString("Language","en");

		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("disablejs", true);
		String title = getString(StringIds.definitionTitle, word);

		intent.putExtra("title", title);

		if ("nl".equals(lang))
		{
			intent.putExtra("url",
					"https://www.woorden.org/woord/" + word.toLowerCase() + "#Woorden.org-Mobile-300x250-Top");
		} else if ("fr".equals(lang))
		{
			intent.putExtra("url",
					"https://fr.wiktionary.org/wiki/" + word.toLowerCase() + "#Fran\u00e7ais");
		} else
			intent.putExtra("url",
					"https://en.wiktionary.org/wiki/" + word.toLowerCase() + "#English");
		startActivity(intent);
	}

	/**
	 * Only 100 percent records anything, as an analytics message; every call in this class passes
	 * 100.
	 */
	public void awardAchievement(String achievementId, float percent)
	{
		if (percent >= 100)
		{
            AnalyticsLogger.getInstance().logMessage(achievementId);
		}
	}

	/**
	 * Called after a game ended and score is submitted.
	 */
	public void submitScore(String timeKey, long score)
	{
		// The score is cast to int and logged together with the board width and time limit.
		AnalyticsLogger.getInstance().logStat((int) score, timeKey, logic.boardWidth,
				logic.timeLimit);
	}


	/**
	 * Show warning loosing score dialog.
	 */
	Dialog createForfeitDialog()
	{
		// Confirming calls logic.finishGame; Cancel only closes the dialog.
		return new AlertDialog.Builder(this, StyleIds.dialogTheme).setIcon(
				android.R.drawable.ic_dialog_alert).setMessage(StringIds.forfeitMessage).setTitle(StringIds.forfeitTitle)
				.setPositiveButton(getResources().getString(StringIds.forfeit),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								logic.finishGame();

                                AnalyticsLogger.logEvent("PshAbandon");
							}
						}).setNegativeButton(getResources().getString(StringIds.cancel), null).create();
	}

	/**
	 * Show warning loosing score challenge dialog.
	 */
	Dialog createForfeitChallengeDialog()
	{
		// Same actions as createForfeitDialog; only the message differs.
		return new AlertDialog.Builder(this, StyleIds.dialogTheme).setIcon(
				android.R.drawable.ic_dialog_alert).setMessage(StringIds.forfeitChallengeMessage).setTitle(StringIds.forfeitTitle)
				.setPositiveButton(getResources().getString(StringIds.forfeit),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								logic.finishGame();

                                AnalyticsLogger.logEvent("PshAbandon");
							}
						}).setNegativeButton(getResources().getString(StringIds.cancel), null).create();
	}

	/**
	 * Create a forfeit warning dialog that can be switched off.
	 */
	Dialog createDontShowForfeitDialog()
	{
		// NagDialog is given the key DontShowAbandonWarning, the same preference onCreateDialog
		// checks to skip this warning.
		NagDialog dialog = new NagDialog(this, "DontShowAbandonWarning");
		dialog.setTitle(StringIds.forfeitTitle);

		String msg;
		// The message follows the game type: gameType 1 gets the challenge text, any other type
		// the normal text.
		if (logic.gameType == 1)
			msg = getResources().getString(StringIds.forfeitChallengeMessage);
		else
			msg = getResources().getString(StringIds.forfeitMessage);
		dialog.setMessage(msg);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{
					Logger.log("onButton " + which);
					logic.finishGame();

                    AnalyticsLogger.logEvent("PshAbandon");
				}
			});

		return dialog;
	}

	/**
	 * Updates the found/total, best word, time and score fields.
	 */
	void refreshScoreboard()
	{
		// Each field is optional in a layout and is skipped when absent.
		TextView field = (TextView) findViewById(ViewIds.foundCount);
		if (field != null)
		{
			field.setText(logic.getFoundOfTotal());
		}

		field = (TextView) findViewById(ViewIds.bestWord);
		if (field != null)
		{
			if (logic.getBestWord() != null)
			{
				field.setText(logic.getBestWord() + " (" + logic.getBestWordScore() + ")");
			} else
				field.setText(StringIds.noBestWord);
		}

		field = (TextView) findViewById(ViewIds.timeText);
		if (field != null)
		{
			boolean showUntimed = logic.isUntimed() && !AppUtil.prefs.getBoolean("ShowUntimedTimer", false);
			if (showUntimed)
			{
				field.setText(getString(StringIds.untimed));
			} else
				field.setText(logic.getTimeString());
		}

		field = (TextView) findViewById(ViewIds.scoreText);
		if (field != null)
		{
			// The score is shown bare in landscape and through scoreFormat in portrait.
			if (AppUtil.isLandscape(this))
				field.setText("" + logic.score);
			else
				field.setText(getString(StringIds.scoreFormat,logic.score));
		}

		Logger.log("updateScore()");
	}

	/**
	 * Create a dialog that asks the username for the high score board.
	 */
	Dialog createUsernameDialog()
	{
		// Shown as dialog 0 from the game-over path when auto-submit needs a username first.
		final View containerView = LayoutInflater.from(this).inflate(LayoutIds.usernameDialog, null);

		return new AlertDialog.Builder(this, StyleIds.dialogTheme)
				.setIcon(android.R.drawable.btn_star_big_off).setView(containerView)
				.setTitle(StringIds.enterUsername)
				.setPositiveButton(getResources().getString(StringIds.submit),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								EditText usernameInput = (EditText) containerView
										.findViewById(ViewIds.usernameInput);
								String value = usernameInput.getText().toString().trim();

								// The board is laid out again and rebound one second later,
								// whatever name was entered.
								Handler handler = new Handler();
								handler.postDelayed(new Runnable()
									{
										public void run()
										{
											View boardBackground = findViewById(ViewIds.boardBackground);
											if (boardBackground != null) boardBackground.requestLayout();

											{
												boardView.requestLayout();
												boardView.setLogic(logic);
											}
										}
									}, 1000);

								// Accepted names are 3-16 characters after trimming, the same
								// range update checks. A valid name is saved and the game-over
								// dialog follows 500 ms later. An invalid name only shows a toast,
								// and the game-over dialog does not appear.
								if (value.length() >= 3 && value.length() <= 16)
								{
									AppUtil.prefs.edit().putString("Username",value).commit();

									Handler handler2 = new Handler();
									handler2.postDelayed(new Runnable()
										{
											public void run()
											{
												try
												{
													showDialog(1);
												} catch (Exception e)
												{
													e.printStackTrace();
												}
											}
										}, 500L);
								} else
									Toast.makeText(AppUtil.context, StringIds.invalidUsername,
											Toast.LENGTH_LONG).show();
							}
						}).setNegativeButton(getResources().getString(StringIds.cancel), null).create();
	}

	/**
	 * Start speech check
	 */
	public void startSpeechCheck()
	{
		// Does nothing if an engine already exists or speaking is off. Otherwise the check result
		// arrives in onActivityResult as request 123.
		if (tts != null) return;

		if (!AppUtil.prefs.getBoolean("SpeakWords",false))
			return;

		try
		{
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, 123);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Call the appropriate shutdown() method on the TTS engine.
     */
    public void shutdownTts()
    {
        // Stops and releases the engine and clears the static field, so a later startSpeechCheck
        // can run the check again.
        if (tts != null)
        {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

	/**
	 * Client side: shown for each resolved service. Yes connects through the existing connection,
	 * and onConnectedToServer then sends hello.
	 */
	void showJoinPartyDialog(final ServiceInfo service, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Party game found");

		String btnJoinText = "Yes!";
		String btnJoinNoText = "No";

		builder.setMessage("Would you like to join the Word Shaker party at " + message);

		builder.setPositiveButton(btnJoinText, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					connection.connectToServer(service);
					dialog.dismiss();
				}
			});

		builder.setNegativeButton(btnJoinNoText, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});

		builder.create().show();
	}

	void applyFonts()
	{
		typeface = Typeface.createFromAsset(getAssets(), "fonts/Anja.ttf");
		// Two layout families. With timeLabel present, every label gets the typeface (the time and
		// score fields must exist, the rest are optional); otherwise only the time and score texts
		// get it.
		if (findViewById(ViewIds.timeLabel) != null)
		{
			((TextView) findViewById(ViewIds.timeLabel)).setTypeface(typeface);
			((TextView) findViewById(ViewIds.scoreLabel)).setTypeface(typeface);
			if (findViewById(ViewIds.foundCountLabel) != null)
                ((TextView) findViewById(ViewIds.foundCountLabel)).setTypeface(typeface);
			if (findViewById(ViewIds.bestWordLabel) != null)
                ((TextView) findViewById(ViewIds.bestWordLabel)).setTypeface(typeface);
			((TextView) findViewById(ViewIds.timeText)).setTypeface(typeface);
			((TextView) findViewById(ViewIds.scoreText)).setTypeface(typeface);
			if (findViewById(ViewIds.foundCount) != null)
                ((TextView) findViewById(ViewIds.foundCount)).setTypeface(typeface);
			if (findViewById(ViewIds.bestWord) != null)
                ((TextView) findViewById(ViewIds.bestWord)).setTypeface(typeface);
		} else if (findViewById(ViewIds.timeText) != null)
		{
			((TextView) findViewById(ViewIds.timeText)).setTypeface(typeface);
			((TextView) findViewById(ViewIds.scoreText)).setTypeface(typeface);

			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			AppUtil.isTablet();
		}
	}

	/**
	 * The dictionary is static on GameLogic, shared by every logic, and rebuilt on each call.
	 */
	void loadWordList()
	{
		if (logic == null) return; // not ready

		String dic;
		// nl and fr have their own lists, and every other language uses the enable list; for
		// example, "de" loads enable.
		if ("nl".equals(logic.language))
			dic = "dutch";
		else if ("fr".equals(logic.language))
			dic = "french";
		else
			dic = "enable";
		GameLogic.dictionary = new WordListNative(this, dic);

		Logger.log("wordlist " + dic + " gameLangId " + logic.language);
	}

    /**
     * Each row shows the word in lowercase and its points, plus the finder's icon when there are
     * several players. Words on the current board get the on-board colour.
     */
    private class WordListAdapter extends ArrayAdapter
    {
        public List words;

        public WordListAdapter(Context context, int textViewResourceId, List objects)
        {
            super(context, textViewResourceId, objects);
            this.words = objects;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            // Inflates a row only when no recycled view is passed in.
            if (v == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(LayoutIds.wordListItem, null);
            }

            String word = (String) words.get(position);
            if (word != null)
            {
                // With several players, the finder is looked up by the uppercase word and shown
                // through getWordIcon. A single player hides the icon.
                if (logic.getPlayerCount() > 1)
                {
                    int playerId = logic.getWordPlayer(word.toUpperCase(Locale.US));
                    int drawableId = getWordIcon(playerId);

                    if (drawableId != 0)
                    {
                        ImageView playerIcon = (ImageView) v.findViewById(ViewIds.playerIcon);
                        Drawable d = getResources().getDrawable(drawableId);
                        playerIcon.setImageDrawable(d);
                        playerIcon.setVisibility(View.VISIBLE);
                        playerIcon.invalidate();
                    }
                } else
                {
                    ImageView playerIcon = (ImageView) v.findViewById(ViewIds.playerIcon);
                    playerIcon.setImageResource(0);
                    playerIcon.setVisibility(View.GONE);
                }

                TextView wordText = (TextView) v.findViewById(ViewIds.wordText);
                wordText.setText(word.toLowerCase());

                TextView score = (TextView) v.findViewById(ViewIds.wordScore);
                // Points are computed each time the row is drawn, from the lowercase word.
                int points = logic.scoreWord(word.toLowerCase(Locale.US));
                score.setText("" + points);

                // Board membership is tested on the uppercase form of the word.
                if (logic.currentBoard.allWords.contains(word.toLowerCase(Locale.US).toUpperCase(Locale.US)))
                {
                    wordText.setTextColor(getResources().getColor(ColorIds.wordOnBoard));
                    score.setTextColor(getResources().getColor(ColorIds.wordOnBoard));
                } else
                {
                    wordText.setTextColor(getResources().getColor(ColorIds.wordDefault));
                    score.setTextColor(getResources().getColor(ColorIds.wordDefault));
                }
            }

            return v;
        }
    }

	/**
	 * Receives GameConnection callbacks, which may arrive off the UI thread, so anything that
	 * touches the UI is posted with runOnUiThread.
	 */
	class NetworkListener implements GameConnectionListener
	{
		@Override
		public void onClientConnected(int connectionId)
		{
			Logger.logWithTag("GameServer", "onClientConnected: " + connectionId);

			// Each new client gets a Network player slot and a hello that names its slot number.
			PlayerSlot player = addPlayer(PlayerType.Network, connectionId);

			connection.sendToClientJson(connectionId, buildHelloMessage("Hello client " + connectionId + " (player "
                    + player.slot + ")"));
		}

		@Override
		public void onServiceResolved(final ServiceInfo service)
		{
			Logger.logWithTag("GameClient", "Server found: " + service.getQualifiedName()
					+ "  address: " + service.getAddress() + ":" + service.getPort());

			// The join dialog is a UI action, so it is posted to the UI thread.
			WordShakerActivity.this.runOnUiThread(new Runnable()
				{
					public void run()
					{
						showJoinPartyDialog(service, service.getNiceTextString());
					}
				});
		}

		@Override
		public void onConnectedToServer()
		{
			Logger.logWithTag("GameClient", "onConnectedToServer");
			// The client greets the server, which answers with its game state.
			connection.sendToServerJson(buildHelloMessage("Hello mr. server!"));
		}

		@Override
		public void onClientJsonMessage(final int connectionId, final JSONObject json)
		{
			// The server replays commands with handleRemoteCommand; clients apply state messages
			// with applyRemoteState.
			Logger.logWithTag("GameConnection", "onMessageJSON from " + connectionId + " "
					+ json.toString());
			// Commands touch views, toasts and dialogs, so they run on the UI thread; a failing one is dropped.
			if (AppUtil.isServer)
				runOnUiThread(new Runnable()
					{
						public void run()
						{
							try
							{
								handleRemoteCommand(connectionId, json);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});
			else
				dispatchOnUiThread(json);
		}

		@Override
		public void onClientMessage(int connectionId, String message)
		{
			Logger.logWithTag("GameConnection", "onMessage from " + connectionId + ": " + message);
		}

		@Override
		public void onDisconnected()
		{
			Logger.logWithTag("GameConnection", "onDisconnected");
		}
	}

    public void showPopup(View v)
    {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(MenuIds.main, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Popup items go through onOptionsItemSelected, so both menus behave the same.
                return onOptionsItemSelected(item);
            }
        });
        popup.show();
    }

}
