/*
 * Runs one word-finding game: it builds a board from a seed or a fixed tile string, starts a
 * one-second timer and a stopwatch, and checks each tried word against the current board, earlier
 * boards and the dictionary before adding its score. Each shake appends a copy of the current
 * board to the boards list, so found and solvable words are tracked both per board and for the
 * whole game. Observers learn of every change through notifyListeners, as a string event or an
 * Object array. A background SolverTask fills the word lists after each start or shake. saveState
 * and restoreState round-trip the game through a SettingsMap, and finishGame writes the result to
 * GameHistoryDatabase.
 */
package com.soltenix.WordShakerBase;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import board.BoardGenerator;
import board.LanguageTiles;
import res.SoundIds;
import board.WordSolver;
import words.WordDictionary;
import app.game.AppUtil;
import app.game.Logger;
import app.game.SettingsMap;
import app.game.SoundManager;
import app.game.Stopwatch;

//========================================================================================================
// Main game board, logic & scoring

public class GameLogic extends Observable
{

    /**
     * Shared by every game; createRandomBoard and shuffle reseed it, so the same seed and shake
     * count give the same draws.
     */
    static public Random random = new Random();
    /**
     * Indexed by letter minus 'a'; getLetterScore uses it only when no language tiles are set.
     */
    static final private int[] letterScores =
            //       a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z
                    { 1, 4, 4, 2, 1, 4, 3, 3, 1,10, 5, 2, 4, 2, 1, 4, 8, 1, 1, 1, 2, 5, 5,10, 4,10 };
    /**
     * ARGB colors, one for each player slot from 0 to 3.
     */
    static final public int[] playerColors =
            // P1        P2        P3        P4
            { 0xff83ba42, 0xff359de6, 0xfff4af14, 0xffff2a00 };

    /**
     * Set by board creation, shuffle and restoreState to the board just added, or to the last
     * board restored.
     */
    BoardState currentBoard;
    /**
     * Every board of this game in order: the first from creation, then one more for each shake.
     */
    ArrayList boards = new ArrayList();

    private Timer timer;

    public static WordDictionary dictionary = null;

    int minWordLength = 3;
    int boardWidth = 4;
    int boardHeight = 4;
    /**
     * Game total, in which a duplicate word's points count twice.
     */
    int score = 0;
    long beginTime = 0;
    long endTime = 0;
    /**
     * Seconds; 0 for untimed games.
     */
    int timeLimit = 0;
    // 1 = untimed, 2 = timed
    int gameType = 0;
    String language = "en";
    public String lastWord;
    LanguageTiles letterTiles;
    // 1 = active, 2 = paused, 3 = finished
    int gameState = 0;
    /**
     * Drives board generation; a 0 passed to a start method is replaced with a time-based seed.
     */
    int seed = 0;
    int shakes = 0;
    /**
     * Free shakes; each shake beyond this number spends a stored credit.
     */
    int maxShakes = 3;
    String bestWord = null;
    int bestWordScore = 0;

    Stopwatch clock = new Stopwatch();

    // Multiplayer / mode
    ScoreEntry[] players = null;
    /**
     * Maps each accepted word to the index of the player who found it.
     */
    HashMap wordPlayers = null;

    int playerLimit = 5;
    boolean paused = false;
    boolean submitted = false;
    boolean playAgainRequested = false;
    boolean matchGame = false;
    String matchId = null;
    boolean flagX = false;
    String statusMessage = null;

    /**
     * Every word the solver found across all boards; it is a set, so a word solvable on several
     * boards counts once.
     */
    HashSet allWords = new HashSet();
    /**
     * Accepted words for the whole game, newest first unless the SortWords preference sorts them;
     * a word can appear twice when duplicates are allowed.
     */
    ArrayList foundWords = new ArrayList();
    /**
     * Words accepted again on a later board, each of which earned double points.
     */
    ArrayList bonusWords = new ArrayList();

    /**
     * Read from the AllowDup preference in beginGame and fixed for the rest of that game.
     */
    boolean allowDuplicates = false;

    public boolean finished = false;

    public boolean hasScore()
    {
        return isPlaying() && score > 0;
    }

    /**
     * Clears per-game state before a new or loaded game, and leaves players as four empty slots.
     * It leaves seed, gameState, gameType, board size and language as they were, so callers set
     * those afterwards.
     */
    public void reset()
    {
        submitted = false;
        score = 0;
        timeLimit = 60;
        clock.reset();
        endTime = 0;
        playerLimit = 5;
        shakes = 0;
        bestWord = null;
        bestWordScore = 0;
        paused = false;
        flagX = false;
        matchGame = false;

        statusMessage = null;
        players = new ScoreEntry[4];
        wordPlayers = new HashMap();
        minWordLength = 3;

        allWords.clear();
        foundWords.clear();
        bonusWords.clear();
        boards.clear();

        notifyListeners("reset");
    }

    /**
     * Joins with ';' and no trailing separator, so [cat, dog] becomes cat;dog, which restoreWords
     * splits back into two words.
     */
    String joinWords(Collection list)
    {
        StringBuilder buf = new StringBuilder();

        for (String w: (Collection<String>) list) {
            if (buf.length() != 0) {
                buf.append(';');
            }
            buf.append(w);
        }
        return buf.toString();
    }

    /**
     * The keys written here must match the ones restoreState reads. Each board i gets its own
     * board-i grid, word-list and best-word entries.
     */
    public Map saveState()
    {
        SettingsMap m = new SettingsMap();
        m.clear();

        m.putBoolean("gameSaved", true);
        m.putBoolean("submitted", submitted);
        m.putInt("gameSeed", seed);
        m.putInt("gameState", gameState);

        m.putInt("gameType", gameType);
        m.putInt("gameTimeLimit", timeLimit);
        m.putFloat("gameElapsed", clock.elapsed());
        m.putInt("gameBoardWidth", boardWidth);
        m.putInt("gameBoardHeight", boardHeight);
        m.putInt("gameScore", score);
        m.putInt("gameShakes", shakes);
        m.putInt("gameMaxShakes", maxShakes);
        m.putLong("gameBeginTime", beginTime);
        m.putLong("gameEndTime", endTime);
        m.putString("gameBestWord", bestWord);
        m.putInt("gameBestWordScore", bestWordScore);

        m.putString("allWords", joinWords(allWords));
        m.putString("allFoundWords", joinWords(foundWords));
        m.putString("bonusWords", joinWords(bonusWords));

        for (int i = 0; i < boards.size(); i++) {
            BoardState boardState = (BoardState) boards.get(i);

            m.putString("board" + i + "Grid", boardState.toString());
            m.putString("board" + i + "AllWords", joinWords(boardState.allWords));
            m.putString("board" + i + "FoundWords", joinWords(boardState.foundWords));

            m.putString("board" + i + "BestWord", boardState.bestWord);
            m.putInt("board" + i + "BestWordScore", boardState.bestWordScore);
        }

        // Stored as objects rather than joined text, and restoreState casts them back.
        m.put("gamePlayers", players);
        m.put("gameWordPlayer", wordPlayers);

        return m;
    }

    /**
     * Empties the collection first, and a null or empty string leaves it empty instead of holding
     * one empty word.
     */
    void restoreWords(Collection collection, String s)
    {
        collection.clear();
        if (s == null || s.length() == 0) {
            return;
        }

        for (String word: s.split(";")) {
            collection.add(word);
        }
    }

    /**
     * Returns false when nothing was saved or when no board grid is found. In the second case the
     * fields have already been overwritten and currentBoard is null.
     */
    public boolean restoreState(SettingsMap m)
    {
        if (! m.getBooleanOr("gameSaved", false)) {
            return false;
        }

        submitted = m.getBooleanOr("submitted", false);
        seed = m.getIntOr("gameSeed", 0);
        gameState = m.getIntOr("gameState", 0);
        gameType = m.getIntOr("gameType", 0);
        timeLimit = m.getIntOr("gameTimeLimit", 60);
        clock.setElapsed(m.getFloatOr("gameElapsed", 0));
        boardWidth = m.getIntOr("gameBoardWidth", 4);
        boardHeight = m.getIntOr("gameBoardHeight", 4);
        score = m.getIntOr("gameScore", 0);
        shakes = m.getIntOr("gameShakes", 0);
        maxShakes = m.getIntOr("gameMaxShakes", 3);
        beginTime = m.getLongOr("gameBeginTime", 0);
        endTime = m.getLongOr("gameEndTime", 0);
        bestWord = m.getStringOr("gameBestWord", null);
        bestWordScore = m.getIntOr("gameBestWordScore", 0);

        restoreWords(allWords, m.getStringOr("allWords", null));
        restoreWords(foundWords, m.getStringOr("allFoundWords", null));
        restoreWords(bonusWords, m.getStringOr("bonusWords", null));

        currentBoard = null;
        boards.clear();
        // Reads board0, board1 and on in order and stops at the first missing grid.
        for (int i =0; ; i++) {
            String boardGrid = m.getStringOr("board" + i + "Grid", null);
            if (boardGrid == null) {
                break;
            }
            BoardState boardState = new BoardState(this);
            boardState.fillCells(boardGrid);
            restoreWords(boardState.allWords, m.getStringOr("board" + i + "AllWords", null));
            restoreWords(boardState.foundWords, m.getStringOr("board" + i + "FoundWords", null));

            boardState.bestWord = m.getStringOr("board" + i + "BestWord", null);
            boardState.bestWordScore = m.getIntOr("board" + i + "BestWordScore", 0);
            boards.add(boardState);
        }

        players = (ScoreEntry[]) m.get("gamePlayers");
        wordPlayers = (HashMap) m.get("gameWordPlayer");

        // The last saved board becomes current, because shakes always append to the list.
        if (boards.size() > 0) {
            currentBoard = (BoardState) boards.get(boards.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Order matters here. reset first clears the lists and players, restoreState then fills them,
     * and start restarts the timer, clock and solver only for an active game, so a paused or
     * finished game stays stopped.
     */
    public boolean loadGame(SettingsMap m)
    {
        reset();
        if (!restoreState(m)) {
            return false;
        }
        if (isPlaying()) {
            start();
        }
        return true;
    }

    public boolean isFinished()
    {
        return gameState == 3;
    }

    /**
     * Reseeds the shared generator with seed and passes it to LanguageTiles for Dutch; every other
     * language uses a BoardGenerator built from the width alone.
     */
    void createRandomBoard()
    {
        random.setSeed(seed);

        LanguageTiles tiles = null;
        String tileString = null;

	    if ("nl".equals(language)) {
	        tiles = new LanguageTiles(language);

		    tileString = tiles.generate(GameLogic.random, boardWidth, boardHeight);
        } else {
            BoardGenerator generator = new BoardGenerator(boardWidth);
            tileString = generator.generate();
        }

        currentBoard = new BoardState(this);
        boards.add(currentBoard);
        currentBoard.fillCells(tileString);
    }

    /**
     * Builds a board from the given tile string without touching the seed or the generator.
     */
    void createBoardFromTiles(String tileString)
    {
        currentBoard = new BoardState(this);
        boards.add(currentBoard);
        currentBoard.fillCells(tileString);

        Logger.log("tiles=" + tileString);
    }

    /**
     * Returns 0 when the word is accepted, or a negative code: -1 game not active, -2 shorter than
     * minWordLength, -3 already found on this board, -4 found on an earlier board with duplicates
     * off, -5 not in the dictionary. The tryword event fires before any check, so listeners see
     * rejected attempts too.
     */
    public int tryWord(int player, String word)
    {
        if (gameState != 1) {
            return -1;
        }
        notifyListeners(new Object[]{"tryword", word, player});

        if (word.length() < minWordLength) {
            return -2;
        }
        if (currentBoard.foundWords.contains(word)) {
            return -3;
        }

        // The player slot is created before the remaining checks, so a word rejected with -4 or -5
        // still adds that player to getPlayerCount.
        ScoreEntry scoreEntry = getOrCreatePlayer(player);
        // Because the word passed the current-board check above, a match here can only come from
        // an earlier board of this game.
        boolean duplicate = foundWords.contains(word);
        if (duplicate && !allowDuplicates) {
            return -4;
        }

        if (!dictionary.lookup(word)) {
            return -5;
        }

        // Inserted at the front so the newest word comes first; the optional sort then replaces
        // that order.
        foundWords.add(0, word);
        if (AppUtil.prefs.getBoolean("SortWords", false)) {
            Collections.sort(foundWords);
        }

        lastWord = word;
        currentBoard.foundWords.add(word);

        int wordScore = scoreWord(word);
        score += wordScore;

        scoreEntry.points += wordScore;
        scoreEntry.wordCount += 1;

        wordPlayers.put(word, player);

        // A duplicate adds its points a second time to the game score only. For a 6-point word the
        // score rises by 12 while the player's points rise by 6.
        if (duplicate) {
            score += wordScore;

            bonusWords.add(word);
        }

        if (wordScore > bestWordScore) {
            bestWord = word;
            bestWordScore = wordScore;
        }
        if (wordScore > currentBoard.bestWordScore) {
            currentBoard.bestWord = word;
            currentBoard.bestWordScore = wordScore;
        }
        if (wordScore > scoreEntry.bonus) {
            scoreEntry.word = word;
            scoreEntry.bonus = wordScore;
        }

        notifyListeners(new Object[]{"foundword", word, wordScore, duplicate, player});
        return 0;
    }

    public void selectWord(String word, int player)
    {
        notifyListeners(new Object[] { "selectedword", word, player });
    }

    /**
     * Counts the filled slots among the four, so players must already exist, as reset ensures.
     */
    public int getPlayerCount()
    {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (players[i] != null) {
                count++;
            }
        }
        return count;
    }

    ScoreEntry getPlayer(int i)
    {
        return players[i];
    }

    ScoreEntry getOrCreatePlayer(int i)
    {
        ScoreEntry p = players[i];
        if (p == null) {
            p = new ScoreEntry();
            players[i] = p;
        }
        return p;
    }

    /**
     * Returns the slot indices of present players, ordered by points from highest to lowest.
     */
    public Integer[] getActivePlayerIndices()
    {
        int count = getPlayerCount();
        Integer[] res = new Integer[count];

        int j = 0;
        for (int i = 0; i < 4; i++) {
            if (players[i] != null) {
                res[j] = Integer.valueOf(i);
                j++;
            }
        }
        Arrays.sort(res, new ScoreComparator());

        return res;
    }

    /**
     * Unknown words return 0, the same value as a word found by player 0.
     */
    public int getWordPlayer(String word)
    {
        Integer val = (Integer) wordPlayers.get(word);
        if (val == null) {
            return 0;
        }
        return val.intValue();
    }

    /**
     * The percentage is rounded down, so 5 found of 40 gives 5/40 (12%); the result is an empty
     * string until the solver has filled allWords.
     */
    public String getFoundPercentString()
    {
        int found = getFoundWordCount();
        int total = getTotalWordCount();

        if (total <= 0) {
            return "";
        }

        int percent = (100 * found) / total;
        return String.format(Locale.US, "%d/%d (%d%%)", found, total, percent);
    }

    public boolean isFoundOnBoard(String s)
    {
        if (currentBoard.foundWords.contains(s)) {
            return true;
        }
        return false;
    }

    public boolean isWordFound(String s)
    {
        return foundWords.contains(s);
    }

    /**
     * i is the letter's offset from 'a'; once setLanguage has run, the language tiles take over
     * from the built-in table.
     */
    public int getLetterScore(int i)
    {
        if (letterTiles != null) {
            return letterTiles.letterScore(i);
        }

        return letterScores[i];
    }

    /**
     * Sums the letter values and multiplies by length minus 2, so longer words gain faster. With
     * the built-in table, cat scores (4+1+1)*1 = 6 and word scores (5+1+1+2)*2 = 18; a word under
     * minWordLength scores 0.
     */
    public int scoreWord(String word)
    {
        word = word.toLowerCase(Locale.US);
        int len = word.length();
        if (len < minWordLength) {
            return 0;
        }

        int total = 0;
        for (int i = 0; i < len; i++) {
            char c = word.charAt(i);
            total += getLetterScore(c - 'a');
        }

        return total * (len - 2);
    }

    /**
     * Only an active game can pause; the timer keeps firing, but onTick ignores any state other
     * than active.
     */
    public void pause()
    {
        if (gameState != 1) {
            return;
        }
        gameState = 2;
        clock.stop();
    }

    public void resume()
    {
        if (gameState != 2) {
            return;
        }

        gameState = 1;
        clock.start();
        start();
    }

    /**
     * Ends the game the same way finishGame does, but with no gameover event, no sound and no
     * history record.
     */
    public void endGame()
    {
        if (gameState != 1) {
            return;
        }
        gameState = 3;
        clock.stop();
        endTime = System.currentTimeMillis();
    }

    /**
     * The state check lets this run only once per game, even though onTick can reach it twice in
     * the same tick. When called from onTick, the history row is written on the timer thread.
     */
    public void finishGame()
    {
        if (gameState != 1) {
            return;
        }
        gameState = 3;
        clock.stop();
        endTime = System.currentTimeMillis();

        notifyListeners("gameover");
        SoundManager.playSound(SoundIds.GAME_OVER);

        GameHistoryDatabase db = new GameHistoryDatabase(AppUtil.context);
        db.saveGame(this);
    }

    public float getElapsed()
    {
        return clock.elapsed();
    }

    public void setElapsed(float sec)
    {
        clock.setElapsed(sec);
    }

    /**
     * The millisecond difference is divided as a long, so the result is whole seconds of wall
     * time, with pauses included.
     */
    public float getTimeSinceStart() {
        return (System.currentTimeMillis() - beginTime) / 1000;
    }

    /**
     * Untimed games count up, so this returns the elapsed time instead.
     */
    public float getTimeRemaining()
    {
        if (gameType == 1) {
            return getElapsed();
        }
        return timeLimit - getElapsed();
    }

    /**
     * Untimed games, with a limit of 0, report 100; 45 seconds of a 180-second limit gives 25.
     */
    public float getTimeUsedPercent()
    {
        if (timeLimit == 0) {
            return 100.0f;
        }
        return (getElapsed() * 100.0f) / timeLimit;
    }

    /**
     * Returns 0 until a game ends, because endTime is only set at that point.
     */
    public int getSecondsSinceEnd() {
        if (endTime == 0) {
            return 0;
        }
        return (int) ((System.currentTimeMillis() - endTime) / 1000);
    }

    /**
     * Hours appear only above 3600 seconds: 3725 gives 1:02:05, while exactly 3600 shows as 60:00.
     */
    public String getElapsedString() {
        int time = (int) getElapsed();
        if (time > 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", time / 3600, (time / 60) % 60, time % 60);
        }
        return String.format(Locale.US, "%02d:%02d", time / 60, time % 60);
    }

    public String getTimeString()
    {
        int time = (int) getTimeRemaining();

        if (time > 3600) {
            return String.format(Locale.US, "%d:%02d:%02d",
                    time / 3600, (time / 60) % 60, time % 60);
        }
        return String.format(Locale.US,"%02d:%02d", time / 60, time % 60);
    }

    public int getTotalWordCount()
    {
        return allWords.size();
    }

    public String getBoardProgress() {
        if (currentBoard == null) {
            return "";
        }
        int found = currentBoard.foundWords.size();
        int total = currentBoard.allWords.size();

        if (total <= 0) {
            return "";
        }

        int percent = (100 * found) / total;
        return String.format(Locale.US,"%d/%d (%d%%)", found, total, percent);
    }

    public int getFoundWordCount()
    {
        // A repeat from an earlier board, with duplicates allowed, is one word found.
        return new HashSet(foundWords).size();
    }

    public int getFoundPercent()
    {
        if (allWords.size() == 0) {
            return 0;
        }

        return (getFoundWordCount() * 100) / allWords.size();
    }

    public String getFoundOfTotal()
    {
        return getFoundWordCount() + "/" + getTotalWordCount();
    }

    /**
     * With language en, a 180-second limit, height 4 and seed -1, this gives en3m4s4294967295.
     */
    public String getGameId()
    {
        // seed is printed as an unsigned 32-bit value
        return String.format(Locale.US, "%s%dm%ds%d",
                language, timeLimit / 60, boardHeight, seed & 0xffffffffL);
    }

    /**
     * The low 32 bits of the current milliseconds; the value may be negative, which getGameId
     * prints as unsigned.
     */
    int getTimeSeed()
    {
        return (int) System.currentTimeMillis();
    }

    /**
     * A seed of 0 means a time-based seed is used. gameState and gameType are set after reset
     * because reset leaves them unchanged.
     */
    public void startUntimedGame(int seed)
    {
        reset();

        this.seed = seed == 0 ? getTimeSeed() : seed;
        gameState = 1;
        gameType = 1;
        timeLimit = 0;
        createRandomBoard();
        beginGame();
    }

    /**
     * Only the six listed limits and 0 have labels, so any other limit gives null here and in
     * getTimeLimitKey, while getTimeLimitIndex falls back to 6, the untimed slot.
     */
    public String getTimeLimitLabel()
    {
        switch (timeLimit) {
        case 60:
            return "1m";
        case 180:
            return "3m";
        case 300:
            return "5m";
        case 600:
            return "10m";
        case 900:
            return "15m";
        case 1800:
            return "30m";
        case 0:
            return "untimed";
        }
        return null;
    }

    public String getTimeLimitKey()
    {
        switch (timeLimit) {
        case 60:
            return "timed01m";
        case 180:
            return "timed03m";
        case 300:
            return "timed05m";
        case 600:
            return "timed10m";
        case 900:
            return "timed15m";
        case 1800:
            return "timed30m";
        case 0:
            return "untimed";
        }
        return null;
    }

    public int getTimeLimitIndex()
    {
        switch (timeLimit) {
        case 60:
            return 0;
        case 180:
            return 1;
        case 300:
            return 2;
        case 600:
            return 3;
        case 900:
            return 4;
        case 1800:
            return 5;
        case 0:
            return 6;
        }
        return 6;
    }

    public void setBoardSize(int width, int height)
    {
        boardWidth = width;
        boardHeight = height;
    }

    /**
     * The letterTiles set here also change scoring through getLetterScore, not only board
     * generation.
     */
    public void setLanguage(String lang)
    {
        Logger.log("setLang(" + lang + ")");

        language = lang;
        letterTiles = new LanguageTiles(lang);
    }

    public void setGameState(int s)
    {
        Logger.logWithTag("GameLogic", "setGameState " + s);
        gameState = s;
    }

    /**
     * timeLimit is in seconds.
     */
    public void startTimedGame(int timeLimit, int seed)
    {
        reset();

        this.seed = seed == 0 ? getTimeSeed() : seed;
        gameState = 1;
        gameType = 2;

        this.timeLimit = timeLimit;
        createRandomBoard();
        beginGame();
    }

    /**
     * Uses a fixed tile string and seed 0, so the demo board is the same every time.
     */
    public void startDemoGame()
    {
        reset();

        seed = 0;
        gameState = 1;
        gameType = 2;
        timeLimit = 180;
        boardWidth = 4;
        boardHeight = 4;

        createBoardFromTiles("ESBAWORDGAMEIGLD");

        beginGame();
    }

    /**
     * Sets up the clock and solver for a newly built board. AllowDup is read here, so changing
     * that preference mid-game has no effect until the next new game.
     */
    private void beginGame()
    {
        gameState = 1;
        notifyListeners("start");
        startTimer();

        clock.reset();
        clock.setElapsed(-1);
        clock.start();

        beginTime = System.currentTimeMillis();

        solveBoard();

        allowDuplicates = AppUtil.prefs.getBoolean("AllowDup", false);

        System.out.println("scoreForWord: " + scoreWord("DATTO"));
    }

    public boolean isPlaying()
    {
        return gameState == 1;
    }

    /**
     * Resumes a loaded or paused game without resetting the clock, unlike beginGame. solveBoard
     * runs the solver only if the current board's list is still empty.
     */
    private void start()
    {
        gameState = 1;
        notifyListeners("start");
        startTimer();
        clock.start();

        solveBoard();
    }

    /**
     * Keeps one timer per GameLogic: a later call returns early while a timer exists, so ticks
     * never double up. Ticks run on the Timer's own thread, starting immediately and then every
     * 1000 ms.
     */
    void startTimer()
    {
        if (timer != null) {
            return;
        }

        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                onTick();
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    public boolean isUntimed()
    {
        return gameType == 1;
    }

    /**
     * In timed games the tick sound plays while 0 to 5.5 seconds remain, and the game finishes
     * once the remaining time reaches 0 or below.
     */
    public void onTick()
    {
        if (gameState != 1) {
            return;
        }

        if (gameType != 1) {
            float remaining = getTimeRemaining();
            if (remaining <= 5.5 && remaining >= 0) {
                SoundManager.playSoundWithPan(SoundIds.TICK, 1.0f, 0.1f);
            }

            if (getTimeRemaining() <= 0) {
                finishGame();
            }
        }

        // Check if all words are found
        if (gameType == 1 || !canShake()) {
            // Requiring allWords.size() > 0 stops the game from ending before the solver has
            // delivered any words. A timed game with shakes left keeps running even after every
            // word is found.
            if (allWords.size() > 0 && getFoundWordCount() == allWords.size()) {
                finishGame();
            }
        }

        notifyListeners("tick");
    }

    /**
     * True while free shakes remain or while at least one credit is stored.
     */
    public boolean canShake() {
        int credits = AppUtil.prefs.getInt("ShakeCredits", 0);
        if (shakes < maxShakes || credits > 0) {
            return true;
        }
        return false;
    }

    /**
     * Spends one credit from the preferences; apply writes the change asynchronously.
     */
    public boolean useShakeCredit()
    {
        int credits = AppUtil.prefs.getInt("ShakeCredits", 0);
        if (credits <= 0) {
            return false;
        }

        SharedPreferences.Editor ed = AppUtil.prefs.edit();
        ed.putInt("ShakeCredits", credits - 1);
        ed.apply();

        return true;
    }

    /**
     * Past maxShakes each shake spends a credit. The shake then appends a copy of the current
     * board and swaps its cells, so earlier boards keep their found words.
     */
    public boolean shuffle()
    {
        if (shakes >= maxShakes && !useShakeCredit()) {
            return false;
        }
        shakes++;

        // Seed plus the shake count, so seed 42 on the second shake gives 44.
        random.setSeed(seed + shakes);

        currentBoard = currentBoard.copy();
        boards.add(currentBoard);

        int[] swaps = currentBoard.randomPermutation();
        currentBoard.applySwaps(swaps);
        solveBoard();

        notifyListeners("shuffle");
        return true;
    }


    // Starts the background solver when the current board has no word list yet
    public void solveBoard() {
        if (currentBoard == null || currentBoard.allWords == null) {
            Logger.log("nothing to solve()");
            return;
        }
        if (currentBoard.allWords.size() == 0) {
            new SolverTask(currentBoard).execute(new Void[0]);
        }
    }

    public BoardState getCurrentBoard() {
        return currentBoard;
    }

    public BoardState getBoard(int index) {
        // A negative index counts back from the last board: -1 is the one before it

        if (index < 0) {
            index = index + (getBoardCount() - 1);
        }

        return (BoardState) boards.get(index);
    }

    public int getBoardCount() {
        return boards.size();
    }

    /**
     * With 3 free shakes, 2 shakes shows 2/3 and 5 shakes shows 3/3 +2; a negative maxShakes shows
     * only the count.
     */
    public String getShakeProgress() {
        if (maxShakes < 0) {
            return "" + getShakes();
        }

        int shakes = getShakes();
        int extra = shakes - maxShakes;

        if (extra > 0) {
            return maxShakes + "/" + maxShakes + " +" + extra;
        }
        return shakes + "/" + maxShakes;
    }

    /**
     * Solves one board off the main thread in doInBackground and merges the result in
     * onPostExecute, which AsyncTask runs on the main thread, so allWords is updated on the main
     * thread.
     */
    class SolverTask extends AsyncTask {
        /**
         * Keeps the board the task was started for, so a late result lands on that board even
         * after a shake.
         */
        BoardState board;

        SolverTask(BoardState board) {
            this.board = board;
        }

        protected List findWords(Void... nothings) {
            WordSolver solver = new WordSolver(dictionary, board.toString(),
                    boardWidth, boardHeight, minWordLength);

            ArrayList list = new ArrayList();
            int count = solver.solve(list);

            Logger.log("solver found " + count + " words");
            return list;
        }

        /**
         * The game-wide set absorbs repeats, while the board's own list is replaced outright.
         */
        protected void applyWords(List list) {
            allWords.addAll(list);
            board.allWords.clear();
            board.allWords.addAll(list);

            notifyListeners("wordlist");
        }

        @Override
        protected Object doInBackground(Object[] nothings)
        {
            return findWords((Void[]) nothings);
        }

        @Override
        protected void onPostExecute(Object list)
        {
            applyWords((List) list);
        }
    }

    public int getBestWordScore()
    {
        return bestWordScore;
    }

    /**
     * Lowercased with the default locale, whereas scoreWord uses Locale.US.
     */
    public String getBestWord()
    {
        if (bestWord != null) {
            return bestWord.toLowerCase();
        }
        return null;
    }

    /**
     * Returns the first slot whose own best word equals the game's best word, or 0 when there is
     * none.
     */
    public int getBestPlayerIndex()
    {
        if (bestWord == null) {
            return 0;
        }

        for (int i = 0; i < 4; i++) {
            if (players[i] != null && bestWord.equals(players[i].word)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Orders player indices by points from highest to lowest; both indices must name players that
     * are present.
     */
    public class ScoreComparator implements Comparator
    {
        public int comparePlayerScores(Integer i, Integer j)
        {
            ScoreEntry a = players[i], b = players[j];
            return b.points - a.points;
        }

        @Override
        public int compare(Object o1, Object o2
        ) {
            return comparePlayerScores((Integer) o1, (Integer) o2);
        }
    }

    /**
     * setChanged is needed before each call, because Observable notifies observers only when its
     * changed flag is set.
     */
    void notifyListeners(Object data)
    {
        setChanged();
        notifyObservers(data);
    }

    public int getScore() {
        return score;
    }

    public int getShakes() {
        return shakes;
    }
}
