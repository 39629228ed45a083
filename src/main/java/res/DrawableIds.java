/*
 * Maps the names the game code uses to generated drawable ids, so screens refer to these fields
 * rather than to R. Several names share one drawable: the three dialog icons, the trophy and rank
 * sets, and the medal and rank icons for places 1 to 4. Pointing one name of a pair at a new
 * drawable changes only that use.
 */
package res;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * Drawable resource ids.
 */
public class DrawableIds {
    /**
     * Same drawable as lettersBlue, which matches ColorScheme's blue default.
     */
    public static final int DEFAULT_LETTERS_RES = R.drawable.letters_blue;
    public static final int lettersBlue = R.drawable.letters_blue;
    public static final int lettersClassic = R.drawable.letters_classic;
    public static final int boardBlue = R.drawable.board_blue;
    public static final int boardBlueLandscape = R.drawable.board_blue_land;
    public static final int boardClassic = R.drawable.board_classic;
    public static final int boardClassicLandscape = R.drawable.board_classic_land;
    public static final int panelBlue = R.drawable.panel_blue;
    public static final int panelClassic = R.drawable.panel_classic;

    public static final int dialogIcon = R.drawable.dialog_icon;
    /**
     * Same drawable as dialogIcon, as is matchIcon.
     */
    public static final int newGameIcon = R.drawable.dialog_icon;
    public static final int matchIcon = R.drawable.dialog_icon;

    /** Game over ratings, 0 the best. */
    public static final int trophy0 = R.drawable.trophy_0;
    public static final int trophy1 = R.drawable.trophy_1;
    public static final int trophy2 = R.drawable.trophy_2;
    public static final int trophy3 = R.drawable.trophy_3;
    public static final int trophy4 = R.drawable.trophy_4;
    public static final int trophy5 = R.drawable.trophy_5;
    public static final int trophy6 = R.drawable.trophy_6;
    public static final int trophy7 = R.drawable.trophy_7;
    public static final int trophy8 = R.drawable.trophy_8;
    public static final int trophy9 = R.drawable.trophy_9;
    /**
     * rank0 to rank9 reuse the trophy drawables with the same number.
     */
    public static final int rank0 = R.drawable.trophy_0;
    public static final int rank1 = R.drawable.trophy_1;
    public static final int rank2 = R.drawable.trophy_2;
    public static final int rank3 = R.drawable.trophy_3;
    public static final int rank4 = R.drawable.trophy_4;
    public static final int rank5 = R.drawable.trophy_5;
    public static final int rank6 = R.drawable.trophy_6;
    public static final int rank7 = R.drawable.trophy_7;
    public static final int rank8 = R.drawable.trophy_8;
    public static final int rank9 = R.drawable.trophy_9;

    /** Places in a ranking, 1 the first. */
    public static final int rankMedal1 = R.drawable.place_1;
    public static final int rankMedal2 = R.drawable.place_2;
    public static final int rankMedal3 = R.drawable.place_3;
    public static final int rankMedal4 = R.drawable.place_4;
    /**
     * rankIcon1 to rankIcon4 share the drawables of rankMedal1 to rankMedal4; the rankIcon set
     * goes on to place 10.
     */
    public static final int rankIcon1 = R.drawable.place_1;
    public static final int rankIcon2 = R.drawable.place_2;
    public static final int rankIcon3 = R.drawable.place_3;
    public static final int rankIcon4 = R.drawable.place_4;
    public static final int rankIcon5 = R.drawable.place_5;
    public static final int rankIcon6 = R.drawable.place_6;
    public static final int rankIcon7 = R.drawable.place_7;
    public static final int rankIcon8 = R.drawable.place_8;
    public static final int rankIcon9 = R.drawable.place_9;
    public static final int rankIcon10 = R.drawable.place_10;
    public static final int defaultRankIcon = R.drawable.place_none;

    /**
     * Four player drawables, numbered 0 to 3.
     */
    public static final int playerIcon0 = R.drawable.player_0;
    public static final int playerIcon1 = R.drawable.player_1;
    public static final int playerIcon2 = R.drawable.player_2;
    public static final int playerIcon3 = R.drawable.player_3;

    /** The flag sheet (FlagAtlas), 16 x 16 flags of 64 x 48. */
    public static final int flags = R.drawable.flags;
}
