/*
 * Gives the game's sounds int constants named by role, each copying an id from R.raw, so several
 * roles share one raw file.
 */
package res;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * Sound resource ids (res/raw); several names share one sound.
 */
public class SoundIds {
    public static final int LETTER_TONE_0 = R.raw.letter_0;
    public static final int LETTER_TONE_1 = R.raw.letter_1;
    public static final int LETTER_TONE_2 = R.raw.letter_2;
    public static final int LETTER_TONE_3 = R.raw.letter_3;
    public static final int LETTER_TONE_4 = R.raw.letter_4;
    public static final int LETTER_TONE_5 = R.raw.letter_5;
    public static final int LETTER_TONE_6 = R.raw.letter_6;
    public static final int LETTER_TONE_7 = R.raw.letter_7;
    public static final int LETTER_TONE_8 = R.raw.letter_8;
    public static final int LETTER_TONE_9 = R.raw.letter_9;
    /**
     * LETTER_TONE_DEFAULT holds the same id as LETTER_TONE_9, so the default tone and the tenth
     * tone always play alike; replacing letter_9 changes both.
     */
    public static final int LETTER_TONE_DEFAULT = R.raw.letter_9;
    public static final int SELECTION_TONE = R.raw.select;
    public static final int TICK = R.raw.tick;
    /**
     * From here the names switch to mixed styles, and each group that shares a raw file (tick,
     * warning, game_over, good, fanfare, bad, shake, click) plays one sound. To give a single role
     * its own sound, point only that constant at a new file and leave the others alone.
     */
    public static final int lastTick = R.raw.tick;
    public static final int countdown = R.raw.tick;
    public static final int timeWarning = R.raw.warning;
    public static final int GAME_OVER = R.raw.game_over;
    public static final int gameOver = R.raw.game_over;
    public static final int endSound = R.raw.game_over;
    public static final int wordFound = R.raw.good;
    public static final int bonusWord = R.raw.good;
    public static final int chime = R.raw.good;
    public static final int highScore = R.raw.fanfare;
    public static final int applause = R.raw.fanfare;
    public static final int refuse = R.raw.bad;
    public static final int wordRejected = R.raw.bad;
    public static final int wordDuplicate = R.raw.bad;
    public static final int shake = R.raw.shake;
    public static final int boardIn = R.raw.shake;
    public static final int whoosh = R.raw.shake;
    public static final int tileDown = R.raw.click;
    public static final int tileUp = R.raw.click;
    public static final int buttonClick = R.raw.click;
    public static final int letterPop = R.raw.click;
    public static final int music = R.raw.music;
}
