/*
 * Shows the end-of-game summary: score, time, found words, best word, a medal picked from a
 * percent rating and, in multiplayer games, a ranked player table and winner icon. The constructor
 * and onStart both bind the views from a GameLogic, and onStart switches to
 * WordShakerActivity.logic first. onStart then submits the score through SubmitScoreTask while a
 * Handler animates the rank text, shows a notice that auto-submit is off, or polls preferences for
 * a cached daily rank. The rankShown flag is shared by these paths: showRank and showRankText set
 * it, and the animation and polling loops stop once it is true.
 */
package com.soltenix.WordShakerBase;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.game.AppConfig;
import app.game.AppUtil;
import app.game.Logger;
import app.game.ScorePoster;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class GameOverDialog2 extends Dialog {
  GameLogic logic;
  private View contentView;
  /**
   * Order matters here: rankImages and the contentView field must be set before addRankRows,
   * bindScores and updateMedal run, since all three read them; the local contentView shadows the
   * field until it is copied in.
   */
  protected GameOverDialog2(Context context, GameLogic logic) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setCanceledOnTouchOutside(false);

    this.logic = logic;
    rankImages = new int[] {
            DrawableIds.rank0, DrawableIds.rank1, DrawableIds.rank2, DrawableIds.rank3,
            DrawableIds.rank4, DrawableIds.rank5, DrawableIds.rank6, DrawableIds.rank7,
            DrawableIds.rank8, DrawableIds.rank9
    };
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View contentView = null;
    if (logic.getPlayerCount()>1) contentView = inflater.inflate(LayoutIds.gameOverMulti, null);
    else contentView = inflater.inflate(LayoutIds.gameOver, null);
    setContentView(contentView);
    this.contentView = contentView;
    if (logic.getPlayerCount()>1) {
      addRankRows();
      ImageView medal = (ImageView)contentView.findViewById(ViewIds.winnerIcon);
      // Indexes 0 to 3 pick a player icon; any other value leaves the layout's default image.
      int bestPlayerIndex = logic.getBestPlayerIndex();
      if (bestPlayerIndex == 0) medal.setImageResource(DrawableIds.playerIcon0);
      if (bestPlayerIndex == 1) medal.setImageResource(DrawableIds.playerIcon1);
      if (bestPlayerIndex == 2) medal.setImageResource(DrawableIds.playerIcon2);
      if (bestPlayerIndex == 3) medal.setImageResource(DrawableIds.playerIcon3);
    }
    bindScores();
    updateMedal();
  }
  void addRankRows() {
    TableLayout layout = (TableLayout) this.contentView.findViewById(ViewIds.playerTable);
    // Rows are numbered by position in this array, while the icon follows the player index, so an
    // array of {2, 0} shows "1." with icon 2 and "2." with icon 0.
    Integer[] idxs = logic.getActivePlayerIndices();
    for(int i=0; i<idxs.length; ++i) {
      int idx = idxs[i];
      ScoreEntry entry = logic.getPlayer(idx);
      LayoutInflater inflater = LayoutInflater.from(getContext());
      View rankView = inflater.inflate(LayoutIds.rankRow, null);
      ((TextView)rankView.findViewById(ViewIds.rowNumber)).setText(""+(i+1)+".");
      ImageView medal = (ImageView) rankView.findViewById(ViewIds.rowIcon);
      if (idx == 0) medal.setImageResource(DrawableIds.playerIcon0);
      if (idx == 1) medal.setImageResource(DrawableIds.playerIcon1);
      if (idx == 2) medal.setImageResource(DrawableIds.playerIcon2);
      if (idx == 3) medal.setImageResource(DrawableIds.playerIcon3);

      // A missing entry leaves the points and words text as inflated.
      if (entry!=null) {
        ((TextView) rankView.findViewById(ViewIds.rowPoints)).setText("" + entry.points + " points");
        ((TextView) rankView.findViewById(ViewIds.rowWords)).setText("" + entry.wordCount + " words");
      }
      layout.addView(rankView);
    }
  }
  // Rating in percent, taken from the score table column of the current time limit
  int rankPercent() {
    // Game type 1 returns the found-word percent directly, skipping the 3/2 scaling below.
    if (logic.gameType==1) {
      return logic.getFoundPercent();
    }
    // Column timeLimitIndex+1 is read, so the index must be 0 to 3; column 0 is never read.
    int timeLimitIndex = logic.getTimeLimitIndex();
    // A score at or above every threshold keeps the top rating.
    int percent = 100;
    for(int i=0; i<rankTable.length; ++i) {
      int[] thresholds = (int[])rankTable[i][1];
      // The first row whose threshold exceeds the score decides; e.g. timeLimitIndex 0 and score
      // 100 stop at row 6, giving (5/42)*100 = 11.
      if (thresholds[timeLimitIndex+1] > logic.getScore()) {
        percent = (int)(((float)(i-1))/rankTable.length * 100);
        break;
      }
    }
    // Scaling by 3/2 lifts mid ratings: the 11 from the example above becomes 16, and 67 or more
    // gives 100. A score of 0 with timeLimitIndex 0 stops at row 1 and gives 0.
    percent = percent * 3 / 2;
    if (percent>100) return 100; else return percent;
  }
  public void checkDailyRank() {
    // Reset so that a rank shown earlier does not stop the new polling loop at once.
    this.rankShown = false;
    // Polls every 100 ms for a cached daily rank; a stored 0 means none yet, and polling repeats
    // until rankShown is set or the dialog closes.
    handler.postDelayed(new Runnable() {
      // Get daily ranking
      @Override public void run() {
        if (rankShown || !isShowing()) return;
        int cachedRank = AppUtil.prefs.getInt("LastDailyRank",0);
        if (cachedRank!=0) {
          showRank(cachedRank);
          rankShown = true;
          return;
        }
        ((TextView)contentView.findViewById(ViewIds.rankText)).setText("Checking rank...");
        handler.postDelayed(this, 100);
      }
    }, 100);
  }
  boolean rankShown = false;
  public void submitAndAnimate() {
    // Cleared first; showRank or showRankText, called when the task finishes, sets it again and so
    // ends the animation loop below.
    this.rankShown = false;
    // Submit score in the background.
    new SubmitScoreTask().execute();
    handler.postDelayed(new Runnable() {
      // Animate the rank text until the result arrives
      String[] spinFrames = {"o.........", ".o........", "..o.......", "...o......", "....o.....", ".....o....", "......o...",
              ".......o..", "........o.", ".........o", "........o." , ".......o..", "......o...", ".....o....", "....o.....",
              "...o......", "..o.......", ".o........"};
      String[] slashFrames = {"-", "\\", "|", "/"};
      String[] arrowFrames = {"=>", " =>", "  =>", "   =>", "    =>", "     =>", "      =>"};
      String[] barFrames = {"[|-----]", "[-|----]", "[--|---]", "[---|--]", "[----|-]", "[-----|]", "[----|-]", "[---|--]", "[--|---]", "[-|----]"};
      String[] smileFrames = {"(:", " (:", "  (:", "   (:", "    (:", "    :)", "   :)", "  :)", " :)", ":)"};
      String[] runnerFrames = {"o<", " o-", "  o<", "   o-", "    o<", "     o-", "      o<", "       o-", "       >o",
                               "      -o", "     >o", "    -o", "   >o", "  -o", " >o", "-o"};
      String[][] frameSets = { spinFrames, slashFrames, arrowFrames, barFrames, smileFrames, runnerFrames };
      // One frame set is chosen at random when the Runnable is created and kept for all of its
      // frames.
      String[] frames = frameSets[GameLogic.random.nextInt(frameSets.length)];
      @Override public void run() {
        if (rankShown) return;
        // frameIndex is a dialog field that is never reset, so each call continues where the last
        // one left off; e.g. with the four slash frames, index 5 shows a backslash.
        String text = "Checking rank   " + frames[frameIndex++%frames.length];
        ((TextView)contentView.findViewById(ViewIds.rankText)).setText(text);
        handler.postDelayed(this, 100);
      }
    }, 100);
  }

  void bindScores() {
    int rankPercent = rankPercent();
    // The font is loaded from assets on each call, and bindScores runs from both the constructor
    // and onStart.
    Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Anja.ttf");
    View cv = this.contentView;
    ((TextView) cv.findViewById(ViewIds.scoreText)).setText("Score: " + logic.getScore());
    ((TextView) cv.findViewById(ViewIds.scoreText)).setTypeface(myTypeface);
    ((TextView) cv.findViewById(ViewIds.timeText)).setText(logic.getElapsedString());
    ((TextView) cv.findViewById(ViewIds.wordsText)).setText(logic.getFoundOfTotal());
    String bestWord = logic.getBestWord();
    if (bestWord == null) {
      bestWord = "<none>";
    } else {
      bestWord = bestWord.toLowerCase();
    }
    ((TextView) cv.findViewById(ViewIds.bestWordText)).setText(bestWord);
    ((TextView)cv.findViewById(ViewIds.rankText)).setText("Checking ranking...");
    ((TextView)cv.findViewById(ViewIds.rankText)).setGravity(Gravity.LEFT);
    ((TextView)cv.findViewById(ViewIds.rankText)).setTypeface(myTypeface);
  }

  /**
   * Set at the end of onStart; while it is 0 the key guard is skipped.
   */
  int startTime;
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Ignore key presses shortly after the dialog was shown
    if (startTime>0 && (startTime+2)>AppUtil.getUnixTime()) return true;
    switch(keyCode) {
      case KeyEvent.KEYCODE_BUTTON_A:
        Logger.log("OK");
        break;
      case KeyEvent.KEYCODE_BUTTON_X:
        Logger.log("SHOW REPORT");
        break;
    }
    // Any key past the guard closes the dialog; A and X only add a log line first.
    this.cancel();
    return true;
  }
  int frameIndex = 0;
  Handler handler = new Handler();
  /**
   * Runs the submission off the UI thread and hands the rank, or 0, to onPostExecute; error is
   * written in the background and read there.
   */
  private class SubmitScoreTask extends AsyncTask<Void, Void, Integer> {
    @Override protected Integer doInBackground(Void... values) {
      // The one-second pause comes before any check, so it delays every outcome, including the
      // early returns.
      try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
      // No logic or a non-positive score returns 0 with error still null, which shows "No
      // ranking".
      if (logic==null) return 0;
      if (logic.score<=0) return 0;
      // The submitted flag is set only after a full score post returns, so it blocks a second
      // submission of the same game.
      if (logic.submitted) {
        error = "Already submitted";
        return 0;
      }
      String name = AppUtil.prefs.getString("Username", null);
      // Nicknames must be 3 to 16 characters long, counted before any trimming.
      if (name==null || name.length()<3 || name.length()>16) {
        error = "Invalid nickname, score not submitted";
        return 0;
      }
      try {
        // The best word goes first under its own category, with a one-second pause before the full
        // score.
        if (logic.bestWordScore>0 && logic.bestWord!=null) {
          postBestWord(name);
          try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        int rank = postFullScore(name);
        logic.submitted = true;
        return rank;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return 0;
    }
    @Override
    protected void onPostExecute(Integer result) {
      showSubmitResult(result);
    }
    protected void showSubmitResult(Integer value) {
      // Only a zero result with a message shows that message; a positive rank or a silent 0 goes
      // to showRank.
      if (value==0 && error!=null) {
        showRankText(error);
      } else {
        showRank(value);
      }
    }
    String error = null;

    void postBestWord(String playerName) {
      Map<String, String> params = new HashMap<>();
      params.put("cc_flags", "0");
      params.put("cc_category", "bestwords");
      params.put("cc_score", "" + logic.getBestWordScore());
      // The name is trimmed here but sent untrimmed in postFullScore; the device id prefers
      // userAgent when it is set.
      params.put("cc_playername", playerName.trim());
      if (AppUtil.userAgent!=null) params.put("cc_device_id", AppUtil.userAgent);
      else params.put("cc_device_id", AppUtil.deviceId.toString());
      params.put("usr_seed", "" + logic.seed);
      params.put("usr_word", logic.getBestWord());
      ScorePoster poster = new ScorePoster(AppConfig.packageName, AppConfig.signingHash);
      poster.postScore(params);
    }
    int postFullScore(String playerName) {
      Map<String, String> params = new HashMap<>();
      params.put("cc_flags", "0");
      // Scores are posted under a category taken from the time limit, and the returned rank, or 0
      // when the post returns null, becomes the task result.
      params.put("cc_category", logic.getTimeLimitKey());
      params.put("cc_score", "" + logic.score);
      params.put("cc_playername", playerName);
      params.put("cc_device_id", AppUtil.deviceId.toString());

      params.put("usr_bestword", logic.getBestWord());
      params.put("usr_bestwordscore", "" + logic.getBestWordScore());
      params.put("usr_playtime", "" + (int) logic.getElapsed());
      params.put("usr_seed", "" + logic.seed);
      params.put("usr_shakes", "" + logic.getShakes());
      params.put("usr_size", "" + logic.boardWidth);
      // beginTime is divided by 1000 before sending.
      params.put("usr_time", "" + logic.beginTime / 1000);
      params.put("usr_timelimit", "" + logic.timeLimit);
      params.put("usr_walltime", "" + (int) logic.getTimeSinceStart());
      params.put("usr_wfound", "" + logic.getFoundWordCount());
      params.put("usr_wtotal", "" + logic.getTotalWordCount());
      params.put("usr_players", "" + logic.getPlayerCount());
      ScorePoster poster = new ScorePoster(AppConfig.packageName, AppConfig.signingHash);
      ScorePoster.ScoreResult scorePost = poster.postScore(params);
      if (scorePost == null) return 0;
      return scorePost.rank;
    }
  }

  protected void showRank(int value) {
    if (contentView==null) return;
    TextView view = (TextView)this.contentView.findViewById(ViewIds.rankText);
    // Values of 0 or below, including failed submissions, read as "No ranking".
    if (value>0) view.setText("Today's Rank: " + value);
    else view.setText("No ranking");
    view.setGravity(Gravity.CENTER);
    // Setting the flag stops any running animation or polling loop on its next tick.
    this.rankShown = true;
  }
  protected void showRankText(String text) {
    if (this.contentView==null) return;
    TextView view = (TextView)this.contentView.findViewById(ViewIds.rankText);
    view.setText(text);
    view.setGravity(Gravity.CENTER);
    this.rankShown = true;
  }
  void updateMedal() {
    int rank = rankPercent();
    // The percent becomes a 0 to 9 image index with the best ratings at 0: 100 gives 10, then -1,
    // clamped to 0; 16 gives 1 and image 8; 0 gives image 9.
    rank /= 10;
    rank = 9 - rank;
    if (rank>=rankImages.length) rank = rankImages.length-1;
    if (rank<0) rank = 0;
    ImageView medal = (ImageView)this.contentView.findViewById(ViewIds.medalImage);
    medal.setImageResource(rankImages[rank]);
  }
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Replaces the logic passed to the constructor with the activity's static one.
    logic = WordShakerActivity.logic;
  }
  @Override protected void onStart() {
    super.onStart();
    logic = WordShakerActivity.logic;
    // Views are bound again because logic may now be a different object from the one the
    // constructor used.
    bindScores();
    updateMedal();
    Logger.log("GameOverDialog start: logic=" + logic);
    // Submitting happens only when AppUtil.scoreSubmissionEnabled and the AutoSubmitScores
    // preference are both on; otherwise flagM or flagN fall back to the cached daily rank.
    if (AppUtil.scoreSubmissionEnabled) {
      if (AppUtil.prefs.getBoolean("AutoSubmitScores",false)) {
        submitAndAnimate();
      } else {
        showRankText(getContext().getString(StringIds.autoSubmitOff));
      }
    } else if (AppUtil.flagM || AppUtil.flagN) {
      checkDailyRank();
    }
    // Recorded last, so the two-unit key guard in onKeyDown counts from the point where the rank
    // path has started.
    this.startTime = AppUtil.getUnixTime();
  }
  /**
   * Ten medal images, ordered from the best rating at index 0 to the worst at 9.
   */
  int[] rankImages;

  /**
   * Each row pairs a message with five score thresholds that rise row by row in each column;
   * rankPercent reads only the thresholds, uses column timeLimitIndex+1, and maps stopping row i
   * to (i-1)/42 of 100.
   */
  Object[][] rankTable = {
          { "Thanks for playing!", new int[] { 0,0,0,0,0} },
          { "You can do it!", new int[] { 6,12,25,37,50} },
          { "Don't give up!", new int[] { 12,25,50,75,100} },
          { "Keep smiling!", new int[] { 25,50,100,125,150} },
          { "Yay! Keep practicing.", new int[] { 37,75,150,200,250} },
          { "Yay! Keep it up.", new int[] { 50,100,200,275,350} },
          { "Good try!", new int[] { 62,125,250,350,450} },
          { "Good! Try again.", new int[] { 75,150,300,425,550} },
          { "Good! Keep trying.", new int[] { 87,175,350,500,650} },
          { "Good! Aim high.", new int[] { 100,200,400,600,750} },
          { "You're improving!", new int[] { 112,225,450,700,850} },
          { "Good going!", new int[] { 125,250,500,800,1000} },
          { "Nice work.", new int[] { 137,275,550,900,1200} },
          { "An \"A\" for effort!", new int[] { 150,300,600,1000,1400} },
          { "Good job!", new int[] { 162,375,650,1100,1600} },
          { "Not bad! Keep going.", new int[] { 175,450,700,1200,1800} },
          { "You're getting there!", new int[] { 237,525,750,1300,2000} },
          { "Well done! Keep it up.", new int[] { 300,600,800,1400,2200} },
          { "Yay! You did well.", new int[] { 375,675,900,1600,2400} },
          { "Good game!", new int[] { 450,750,1000,1800,2600} },
          { "High five!", new int[] { 525,825,1100,2000,2800} },
          { "Great game. Encore!", new int[] { 600,900,1200,2200,3000} },
          { "Hip, hip, hooray!", new int[] { 675,975,1300,2400,3500} },
          { "Excellent!", new int[] { 750,1050,1400,2600,4000} },
          { "You worked hard!", new int[] { 825,1150,1500,2800,4500} },
          { "Most excellent!", new int[] { 900,1250,1600,3000,5000} },
          { "Awesome!", new int[] { 975,1350,1700,3200,5500} },
          { "Hats off to you!", new int[] { 1050,1450,1800,3400,6000} },
          { "Outstanding!", new int[] { 1125,1550,1900,3600,7000} },
          { "Dynamite!", new int[] { 1200,1650,2000,3800,8000} },
          { "Congratulations!", new int[] { 1300,1750,2200,4000,9000} },
          { "Shoot for the moon!", new int[] { 1400,1850,2400,4200,10000} },
          { "Fantastic!", new int[] { 1500,1950,2600,4400,15000} },
          { "Sensational job!", new int[] { 1600,2050,2800,4600,20000} },
          { "Bravo!", new int[] { 1700,2200,3000,4800,25000} },
          { "Incredible game!", new int[] { 1800,2400,3200,5000,30000} },
          { "Magnificent!", new int[] { 1900,2600,3400,5500,40000} },
          { "Beyond incredible!", new int[] { 2000,2800,3600,6000,50000} },
          { "Truly amazing game!", new int[] { 2250,3000,3800,6500,60000} },
          { "Perfect game!", new int[] { 2500,3200,4000,7000,70000} },
          { "Top notch!", new int[] { 2750,3400,4500,8500,80000} },
          { "Off the charts!", new int[] { 3000,3600,5000,10000,90000} }
  };
}
