/*
 * Shows the end-of-game dialog: a trophy icon chosen from the score, a summary of score, time,
 * found percentage and best word, a four-row rank table when more than one player took part, and a
 * message line that ends with an online rank or a notice. All game state is read from a GameLogic,
 * which onCreate and onStart replace with WordShakerActivity.logic. On start the dialog does one
 * of three things: it submits the score in a background task while a text animation plays, it
 * shows a sign-in prompt, or it polls preferences for a daily rank. Each loop reposts itself on
 * one Handler every 100 ms. A loop stops once showRank or showMessage sets resultShown, or once
 * the dialog is no longer showing.
 */
package com.soltenix.WordShakerBase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.game.AppConfig;
import app.game.Logger;
import app.game.AppUtil;
import app.game.ScorePoster;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ThemeIds;
import res.ViewIds;

public class GameOverDialog extends AlertDialog
{
		/**
		 * Each row pairs a message with seven score thresholds, one column per time limit.
		 * trophyPercent reads column timeLimitIndex + 1 and stops at the first row whose value
		 * there exceeds the score. The count of 42 rows also sets the scale of the percentage.
		 */
		Object[][] messageTable =
	{
		{ "Thanks for playing!", new int[] {0, 0, 0, 0,0,0,0}},
		{ "You can do it!", new int[] {6, 12, 25, 37, 45, 75, 50}},
		{ "Don't give up!", new int[] {12, 25, 50, 75, 85, 150, 100}},
		{ "Keep smiling!", new int[] {25, 50, 100, 125, 135, 225, 150}},
		{ "Yay! Keep practicing.", new int[] {37, 75, 150, 200, 225, 375, 250}},
		{ "Yay! Keep it up.", new int[] {50, 100, 200, 275, 320, 525, 350}},
		{ "Good try!", new int[] {62, 125, 250, 350, 400, 675, 450}},
		{ "Good! Try again.", new int[] {75, 150, 300, 425, 490, 825, 550}},
		{ "Good! Keep trying.", new int[] {87, 175, 350, 500, 575, 975, 650}},
		{ "Good! Aim high.", new int[] {100, 200, 400, 600, 675, 1125, 750}},
		{ "You're improving!",  new int[] {112, 225, 450, 700, 775, 1275, 850}},
		{ "Good going!", new int[] {125, 250, 500, 800, 900, 1500, 1000}},
		{ "Nice work.", new int[] {137, 275, 550, 900, 1050, 1800, 1200}},
		{ "An \"A\" for effort!", new int[] {150, 300, 600, 1000, 1200, 2100, 1400}},
		{ "Good job!", new int[] {162, 375, 650, 1100, 1350, 2400, 1600}},
		{ "Not bad! Keep going.", new int[] {175, 450, 700, 1200, 1500, 2700, 1800}},
		{ "You're getting there!",  new int[] {237, 525, 750, 1300, 1650, 3000, 2000}},
		{ "Well done! Keep it up.", new int[] {300, 600, 800, 1400, 1800, 3300, 2200}},
		{ "Yay! You did well.", new int[] {375, 675, 900, 1600, 2000, 3600, 2400}},
		{ "Good game!", new int[] {450, 750, 1000, 1800, 2200, 3900, 2600}},
		{ "High five!", new int[] {525, 825, 1100, 2000, 2400, 4200, 2800}},
		{ "Great game. Encore!", new int[] {600, 900, 1200, 2200, 2600, 4500, 3000}},
		{ "Hip, hip, hooray!", new int[] {675, 975, 1300, 2400, 2950, 5250, 3500}},
		{ "Excellent!",  new int[] {750, 1050, 1400, 2600, 3300, 6000, 4000}},
		{ "You worked hard!", new int[] {825, 1150, 1500, 2800, 3650, 6750, 4500}},
		{ "Most excellent!", new int[] {900, 1250, 1600, 3000, 4000, 7500, 5000}},
		{ "Awesome!", new int[] {975, 1350, 1700, 3200, 3850, 8250, 5500}},
		{ "Hats off to you!", new int[] {1050, 1450, 1800, 3400, 4200, 9000, 6000}},
		{ "Outstanding!",  new int[] {1125, 1550, 1900, 3600, 4800, 10500, 7000}},
		{ "Dynamite!", new int[] {1200, 1650, 2000, 3800, 4900, 12000, 8000}},
		{ "Congratulations!", new int[] {1300, 1750, 2200, 4000, 6500, 13500, 9000}},
		{ "Shoot for the moon!", new int[] {1400, 1850, 2400, 4200, 7100, 15000, 10000}},
		{ "Fantastic!",  new int[] {1500, 1950, 2600, 4400, 9900, 22500, 15000}},
		{ "Sensational job!", new int[] {1600, 2050, 2800, 4600, 12300, 30000, 20000}},
		{ "Bravo!", new int[] {1700, 2200, 3000, 4800, 14900, 37500, 25000}},
		{ "Incredible game!", new int[] {1800, 2400, 3200, 5000, 17500, 45000, 30000}},
		{ "Magnificent!",  new int[] {1900, 2600, 3400, 5500, 25500, 60000, 40000}},
		{ "Beyond incredible!", new int[] {2000, 2800, 3600, 6000, 28500, 75000, 50000}},
		{ "Truly amazing game!", new int[] {2250, 3000, 3800, 6500, 33300, 90000, 60000}},
		{ "Perfect game!",  new int[] {2500, 3200, 4000, 7000, 38500, 105000, 70000}},
		{ "Top notch!", new int[] {2750, 3400, 4500, 8500, 48500, 120000, 80000}},
		{ "Off the charts!", new int[] {3000, 3600, 5000, 10000, 50000, 145000, 90000}}
	};
	
	int updateCount = 0;
	/**
	 * Ordered from best trophy to worst: updateTrophyIcon maps percent 100 to index 0 and percent
	 * 0 to index 9.
	 */
	int[] trophyIcons;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the dialog, so both
	 * loops run there and can update views.
	 */
	Handler handler = new Handler();
	/**
	 * Never reset, so a second animation run continues mid-cycle; the modulo in the runnable keeps
	 * the index in range.
	 */
	int animFrame = 0;
	/**
	 * Stop flag for both 100 ms loops. showRank and showMessage set it, and each loop clears it
	 * when it starts.
	 */
	boolean resultShown = false;
		
	/**
	 * onCreate and onStart replace this field. The button listeners capture the constructor
	 * argument instead, so their flags go to that object.
	 */
	GameLogic logic;
	
	private View rootView;
	
	protected GameOverDialog(Context context, final GameLogic logic)
	{
		// A touch outside the dialog does not close it.
		super( context, ThemeIds.dialogTheme );
		setCanceledOnTouchOutside(false);
		
		this.trophyIcons = new int[] { 
				DrawableIds.trophy0, 
				DrawableIds.trophy1, 
				DrawableIds.trophy2, 
				DrawableIds.trophy3, 
				DrawableIds.trophy4, 
				DrawableIds.trophy5, 
				DrawableIds.trophy6, 
				DrawableIds.trophy7, 
				DrawableIds.trophy8, 
				DrawableIds.trophy9};

		this.logic = logic;
		// Set the Icon for the Dialog
		setIcon( DrawableIds.dialogIcon );
		
		setTitle( context.getString( StringIds.title ) );
		// AlertDialog closes itself after any of these buttons. The negative one does nothing
		// more, while the other two set flags on the logic passed in here.
		setButton( DialogInterface.BUTTON_NEGATIVE, context.getString( StringIds.negativeButton ), new OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
			}
		} );
		setButton( DialogInterface.BUTTON_POSITIVE, context.getString( StringIds.positiveButton ), new OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				logic.playAgainRequested = true;
			}
		} );
		setButton( DialogInterface.BUTTON_NEUTRAL, context.getString( StringIds.neutralButton ), new OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				logic.finished = true;
			}
		} );
		
		// Must come after logic is assigned because trophyPercent reads it. The trophy icon it
		// sets replaces the dialogIcon set above.
		updateTrophyIcon();
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view;
		
		// Only the multi-player layout contains the rank table, which populateTopRows looks up.
		if (logic.getPlayerCount() > 1)
			view = inflater.inflate( LayoutIds.dialogLayoutWithRanks, null);
		else
			view = inflater.inflate( LayoutIds.dialogLayout, null);
		
		setView(view);
		
		// Must be set before populateTopRows and refreshScoreViews, because both find their views
		// through it.
		this.rootView = view;
		
		if (logic.getPlayerCount() > 1)
			populateTopRows();
		
		refreshScoreViews();
	}
	
	/**
	 * Always adds four rows numbered 1. to 4., each with its medal. When getPlayer(i) is null, the
	 * row keeps its number and medal but gets no points or words, so fewer players still give four
	 * rows.
	 */
	void populateTopRows()
	{
		TableLayout ranksTable = (TableLayout)rootView.findViewById(ViewIds.rankTable);
		
		for (int i=0; i<4; i++)
		{
			View tableRow = LayoutInflater.from(getContext()).inflate( LayoutIds.rankRowLayout, null);
			TextView positionView = (TextView)tableRow.findViewById(ViewIds.rankPosition);
			positionView.setText((i+1) + ".");
					
			ImageView rankImageView = (ImageView)tableRow.findViewById(ViewIds.rankImage);
			if (i==0)
				rankImageView.setImageResource(DrawableIds.rankMedal1);
			if (i==1)
				rankImageView.setImageResource(DrawableIds.rankMedal2);
			if (i==2)
				rankImageView.setImageResource(DrawableIds.rankMedal3);		
			if (i==3)
				rankImageView.setImageResource(DrawableIds.rankMedal4);
			
			ScoreEntry entry = logic.getPlayer(i);
			if (entry != null)
			{
				((TextView)tableRow.findViewById(ViewIds.rankPointsView)).setText(getContext().getResources().getString(StringIds.rankLabelFormat, entry.points));
				((TextView)tableRow.findViewById(ViewIds.rankWordsView)).setText(getContext().getResources().getString(StringIds.wordsLabelFormat, entry.wordCount));
			}

			ranksTable.addView(tableRow);
		}
	}
	
	/**
	 * For gameType 1 the found percentage is returned as is. Otherwise, with i the first row above
	 * the score, the result is (int)((i-1)/42*100)*3/2, capped at 100. For example, column 1 with
	 * score 200 stops at i = 10 (225): 9/42 gives 21, and 21*3/2 = 31. The cap applies from row 30
	 * on, where 29/42 gives 69 and 69*3/2 = 103. A score of 0 passes row 0's zero limit, stops at
	 * i = 1 and gives 0.
	 */
	int trophyPercent()
	{
		if (logic.gameType == 1)
		{
			return logic.getFoundPercent();
		}
		int timeLimitIndex = logic.getTimeLimitIndex();
		
		for (int i=0; i<messageTable.length; i++)
		{
			int limit = ((int[])messageTable[i][1])[timeLimitIndex+1];
			if (limit > logic.getScore())
			{
				int percent = (int)((i-1) / (float)messageTable.length * 100) * 3/2;
				if (percent > 100)
					percent = 100;
				return percent;
			}
		}
		
		// No row's limit exceeds the score, so it is at or above the top of the column.
		return 100;
	}
	
	/**
	 * Waits for a rank stored under LastDailyRank, showing pollingText meanwhile. Clearing
	 * resultShown first lets the loop run again after an earlier result.
	 */
	public void startDailyRankPoll()
	{
		resultShown = false;
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (resultShown || !isShowing())
					return;
				
				// A stored rank of 0 means no daily rank has arrived yet. Polling repeats every
				// 100 ms until a nonzero rank appears, another path sets resultShown or the dialog closes.
				int rank = AppUtil.prefs.getInt("LastDailyRank", 0);
				if (rank != 0)
				{
					showRank(rank);
					resultShown = true;
				}
				else
				{
					String message = getContext().getResources().getString(StringIds.pollingText);
					((TextView)rootView.findViewById(ViewIds.messageView)).setText(message);
					handler.postDelayed(this, 100);
				}
			}
		};
		handler.postDelayed(runnable, 100);
	}
	
	/**
	 * Starts the background submission and, alongside it, a text animation in the message view.
	 * The animation ends when onPostExecute reaches showRank or showMessage.
	 */
	public void submitWithAnimation()
	{
		resultShown = false;
		new SubmitScoreTask().execute();
		
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (resultShown || !isShowing())
					return;
				
				// chosenFrames is picked once per runnable, so one run keeps a single style. For
				// example, with the four spinner frames, animFrame 6 shows frame 2.
				String frame = chosenFrames[ animFrame++ % chosenFrames.length ];
				String text = getContext().getResources().getString(StringIds.pollingFrameFormat, frame);
				((TextView)rootView.findViewById(ViewIds.messageView)).setText(text);
				handler.postDelayed(this, 100);
			}
			
			String[] dotFrames = { 
					"o.........",
					".o........",
					"..o.......",
					"...o......",
					"....o.....",
					".....o....",
					"......o...",
					".......o..",
					"........o.",
					".........o",
					"........o.",
					".......o..",
					"......o...",
					".....o....",
					"....o.....",
					"...o......",
					"..o.......",
					".o........"
					};
			
			String[] spinnerFrames = { 
					"-",
					"\\",
					"|",
					"/"
					};
			
			String[] arrowFrames = { 
					"=>",
					" =>",
					"  =>",
					"   =>",
					"    =>",
					"     =>",
					"      =>"
					};
			
			String[] barFrames = { 
					"[|-----]",
					"[-|----]",
					"[--|---]",
					"[---|--]",
					"[----|-]",
					"[-----|]",
					"[----|-]",
					"[---|--]",
					"[--|---]",
					"[-|----]"
					};
			
			String[] smileFrames = { 
					"(:",
					" (:",
					"  (:",
					"   (:",
					"    (:",
					"    :)",
					"   :)",
					"  :)",
					" :)",
					":)"
					};
			
			String[] fishFrames = { 
					"o<",
					" o-",
					"  o<",
					"   o-",
					"    o<",
					"     o-",
					"      o<",
					"       o-",
					"       >o",
					"      -o",
					"     >o",
					"    -o",
					"   >o",
					"  -o",
					" >o",
					"-o"
					};
			
			String[] sparkFrames = { 
					"zzzzzzzz",
					"Zzzzzzzz",
					"ZZzzzzzz",
					"ZZZzzzzz",					
					"zZZZzzzz",
					"zzZZZzzz",
					"zzzZZZzz",
					"zzzzZZZz",
					"zzzzzZZZ",
					"zzzzzzZZ",
					"zzzzzzzZ"
					};
			
			// declared after the frame arrays so they are already initialized here
			String[][] allFrames = {dotFrames, spinnerFrames, arrowFrames, barFrames, smileFrames, fishFrames, sparkFrames };
			
			String[] chosenFrames = allFrames[GameLogic.random.nextInt(allFrames.length)];
		};
		handler.postDelayed(runnable, 100);
	}
	
	/**
	 * Runs the posts off the UI thread and returns the rank from the last one, or 0 when nothing
	 * was ranked. errorMessage holds text for the refusals that should show a message instead of a
	 * rank.
	 */
	private class SubmitScoreTask extends AsyncTask<Void, Void, Integer>
	{
		String errorMessage = null;
		
		@Override
		protected Integer doInBackground(Void... args)
		{
			// The pause comes before any check, so even a refused submission keeps the animation
			// visible for at least a second.
			try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }

			if (logic == null) 
				return 0;		
			// A zero or negative score returns 0 with no message, so showResult falls through to
			// showRank(0) and the no-rank text.
			if (logic.score <= 0) 
				return 0;
			
			// submitted is set only after all posts finish, so a second submission of the same
			// game shows alreadySubmitted.
			if (logic.submitted)
			{
				errorMessage = getContext().getResources().getString(StringIds.alreadySubmitted);
				return 0;
			}
			
			final String nickname = AppUtil.prefs.getString("Username", null);
			// The name must be 3 to 16 characters, measured before any trimming.
			if (nickname == null || nickname.length() < 3 || nickname.length() > 16)
			{
				errorMessage = "Invalid nickname, score not submitted";
				return 0;
			}
						
			// Posts go in order: the best word to its own category, the score to totalscore, then
			// the score to the time-limit category, with 500 ms between them. Only the last post's
			// rank is returned. An exception returns 0 with no message and leaves submitted false,
			// so a later call posts again.
			try {
				if (logic.bestWordScore > 0 && logic.bestWord != null)
				{
					postBestWord(nickname);
					try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
				}
				
				postScore(nickname, "totalscore");
				
				try { Thread.sleep(500); } catch (InterruptedException e) {}
				
				int result = postScore(nickname, logic.getTimeLimitKey());
				logic.submitted = true;
				return result;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}
		
		@Override
		protected void onPostExecute(Integer rank)
		{
			showResult(rank);
		}
		
		/**
		 * Rank 0 with a message shows the message. Every other case, including rank 0 without a
		 * message, goes to showRank.
		 */
		protected void showResult(Integer rank)
		{
			if (rank == 0 && errorMessage != null)
				showMessage(errorMessage);
			else
				showRank(rank);
		}
		
		void postBestWord(String nickname)
		{
			// Language nl posts to bestwords_nl and fr to bestwords_fr. Any other language uses
			// bestwords.
			String category = "bestwords";
			if ("nl".equals(logic.language))
				category += "_nl";
			else if ("fr".equals(logic.language))
				category += "_fr";

			Map<String, String> params = new HashMap<String, String>();
			params.put("cc_flags", "0");
			params.put("cc_category", category);
			params.put("cc_score", "" + logic.getBestWordScore());
			params.put("cc_playername", nickname.trim());
			params.put("cc_device_id", AppUtil.deviceId.toString());
			params.put("usr_seed", "" + logic.seed);
			params.put("usr_word", logic.getBestWord());
			
			new ScorePoster(AppConfig.packageName, AppConfig.signingHash).postScore(params);
		}
		
		int postScore(String nickname, String category)
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("cc_flags", "0");
			params.put("cc_category", category);
			params.put("cc_score", "" + logic.score);
			params.put("cc_playername", nickname);
			
			// Sends userAgent when it is set and falls back to deviceId, unlike postBestWord,
			// which always sends deviceId.
			if (AppUtil.userAgent != null)
				params.put("cc_device_id", AppUtil.userAgent);
			else
				params.put("cc_device_id", AppUtil.deviceId.toString());
		
			params.put("usr_bestword", logic.getBestWord());
			params.put("usr_bestwordscore", "" + logic.getBestWordScore());
			params.put("usr_playtime", "" + (int)logic.getElapsed());
			params.put("usr_seed", "" + logic.seed);
			params.put("usr_shakes", "" + logic.getShakes());
			params.put("usr_size", "" + logic.boardWidth);
			// beginTime is divided by 1000, and the two durations are truncated to int before
			// being sent as text.
			params.put("usr_time", "" + logic.beginTime / 1000L);
			params.put("usr_timelimit", "" + logic.timeLimit);
			params.put("usr_walltime", "" + (int)logic.getTimeSinceStart());
			params.put("usr_wfound", "" + logic.getFoundWordCount());
			params.put("usr_wtotal", "" + logic.getTotalWordCount());
						
			ScorePoster.ScoreResult result = new ScorePoster(AppConfig.packageName, AppConfig.signingHash).postScore(params);
			// A null result from ScorePoster counts as no rank.
			if (result == null)
				return 0;
			return result.rank;
		}	
	}
	
	/**
	 * Fills the summary views from logic and resets the message line to left-aligned
	 * emptyRankText, clearing any earlier rank or prompt.
	 */
	void refreshScoreViews()
	{
		updateCount++;
		
		View view = rootView;
		
		((TextView)view.findViewById(ViewIds.headerView)).setText(getContext().getResources().getString(StringIds.scoreLabel, logic.getScore()));
		((TextView)view.findViewById(ViewIds.gameInfoView)).setText(logic.getElapsedString());
		((TextView)view.findViewById(ViewIds.foundView)).setText(logic.getFoundPercentString());
		String bestWord = logic.getBestWord();
		int bestWordScore = logic.getBestWordScore();
		// A null best word shows noBestWord. Otherwise the word is upper-cased and shown with its
		// score, so cat worth 12 shows CAT (12).
		if (bestWord == null)
			((TextView)view.findViewById(ViewIds.bestWordView)).setText(StringIds.noBestWord);
		else
			((TextView)view.findViewById(ViewIds.bestWordView)).setText(bestWord.toUpperCase() + " (" + bestWordScore + ")");
		
		((TextView)view.findViewById(ViewIds.messageView)).setText(StringIds.emptyRankText);
		((TextView)view.findViewById(ViewIds.messageView)).setGravity(Gravity.LEFT);

		((TextView)view.findViewById(ViewIds.headerView)).setText(getContext().getResources().getString(StringIds.scoreLabel, logic.getScore()));
	}
	
	/**
	 * Ranks are kept per time limit under preference keys ending in the time-limit label. A lower
	 * rank number is better.
	 */
	void showRank(int rank)
	{
		if (rootView == null)
			return;
		
		String keySuffix = "_" + logic.getTimeLimitLabel();
		int date = AppUtil.getDateKey();
		int lastDate = AppUtil.prefs.getInt("BestRankDay" + keySuffix, 0);
		// A best rank from another day is reset to 0 before today's date is stamped, so the
		// comparison covers only today. apply updates the in-memory preferences at once, so the
		// read below already sees the reset.
		if (lastDate > 0 && lastDate != date)
			AppUtil.prefs.edit().putInt("BestRank" + keySuffix, 0).apply();
		AppUtil.prefs.edit().putInt("BestRankDay" + keySuffix, date).apply();
		int bestRank = AppUtil.prefs.getInt("BestRank" + keySuffix, 0);
		String compare = "";
		// With a best of 10, rank 7 adds a green +3 and rank 12 adds a red -2. Equal ranks add
		// nothing.
		if (rank > 0 && bestRank > 0)
		{
			if (bestRank > rank)
				compare= " (<font color='green'>+" + (bestRank - rank) + "</font>)";			
			else if (bestRank < rank)
				compare= " (<font color='red'>-" + (rank - bestRank) + "</font>)";
		}
		
		// Stores a new rank when there is no best yet or it beats the stored one; 0 is no rank.
		if (rank > 0 && (bestRank == 0 || rank < bestRank))
			AppUtil.prefs.edit().putInt("BestRank" + keySuffix, rank).apply();
		
		String rankText = getContext().getResources().getString(StringIds.rankText, rank);

		TextView messageView = (TextView)rootView.findViewById(ViewIds.messageView);
		// Html.fromHtml renders the font tags in compare. Rank 0 shows noRankText instead.
		if (rank > 0)
			messageView.setText(Html.fromHtml(rankText + compare), TextView.BufferType.SPANNABLE);
		else
			messageView.setText(StringIds.noRankText);
		messageView.setGravity(Gravity.CENTER);
		
		// Stops whichever loop is still running.
		resultShown = true;
	}
	
	/**
	 * Centers plain text in the message line and, like showRank, sets resultShown so running loops
	 * stop.
	 */
	void showMessage(String text)
	{
		if (rootView == null)
			return;
		
		TextView messageView = (TextView)rootView.findViewById(ViewIds.messageView);
		messageView.setText(text);
		messageView.setGravity(Gravity.CENTER);

		resultShown = true;
	}

	/**
	 * Maps the percentage to an icon in reverse. For example, 31 gives 3, then 9 - 3 = 6; 100
	 * gives 10 and then -1, which is clamped to 0. The clamps keep any percentage above 100 or
	 * below -9 within the ten icons.
	 */
	void updateTrophyIcon()
	{
		int trophyIndex = trophyPercent() / 10;
		Logger.log("trophy percent " + trophyIndex);
		
		trophyIndex = 9 - trophyIndex;

		if (trophyIndex >= trophyIcons.length)
			trophyIndex = trophyIcons.length-1;
		if (trophyIndex < 0)
			trophyIndex = 0;
		
		setIcon(trophyIcons[trophyIndex]);
	}
	
	@Override
	protected void onCreate(Bundle bundle) 
	{
		super.onCreate(bundle);
		logic = WordShakerActivity.logic;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Fetched again on every start, so each showing reads the activity's current logic.
		logic = WordShakerActivity.logic;

		// Runs first so its reset of the message line is then overwritten by the submission,
		// prompt or poll below.
		refreshScoreViews();
		
		Logger.log("GameOverDialog start: logic=" + logic);
				
		// With AppUtil.scoreSubmissionEnabled set, scores are auto-submitted only when
		// AutoSubmitScores is on, which defaults to off. Otherwise a sign-in prompt is shown.
		// Without it, the daily rank poll starts only when flagM or flagN is set.
		if (AppUtil.scoreSubmissionEnabled)
		{
			boolean autoSubmit = AppUtil.prefs.getBoolean("AutoSubmitScores", false);
			if (autoSubmit)
				submitWithAnimation();
			else
				showMessage( getContext().getString(StringIds.signInPrompt));
		}
		else
		{
			if (AppUtil.flagM || AppUtil.flagN)
				startDailyRankPoll();
		}
	}
}
