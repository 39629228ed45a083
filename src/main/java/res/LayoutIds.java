/*
 * Maps layout names to generated layout ids for the screens and dialogs. Each field reads its
 * value from R, so when a layout file is removed, R loses the field and compilation stops here.
 */
package res;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * Layout resource ids.
 */
public class LayoutIds {
    public static final int main = R.layout.main;
    public static final int newGameDialog = R.layout.new_game_dialog;
    public static final int usernameDialog = R.layout.username_dialog;
    public static final int wordListHeader = R.layout.word_list_header;
    public static final int wordListItem = R.layout.word_list_item;
    public static final int nagDialog = R.layout.nag_dialog;
    public static final int createMatch = R.layout.create_match;
    public static final int dialogLayout = R.layout.dialog_layout;
    public static final int dialogLayoutWithRanks = R.layout.dialog_layout_with_ranks;
    public static final int rankRowLayout = R.layout.rank_row_layout;
    public static final int gameOver = R.layout.game_over;
    public static final int gameOverMulti = R.layout.game_over_multi;
    public static final int rankRow = R.layout.rank_row;
    public static final int leaderboardLayout = R.layout.leaderboard_layout;
    public static final int rowLayout = R.layout.row_layout;
    public static final int matchLeaderboardLayout = R.layout.match_leaderboard_layout;
    public static final int matchList = R.layout.match_list;
    public static final int matchRow = R.layout.match_row;
    public static final int report = R.layout.report;
    /** HelpActivity's screen. */
    public static final int help = R.layout.help;
    /** WebActivity's screen. */
    public static final int web = R.layout.web;
    /** SplashActivity's screen. */
    public static final int splash = R.layout.splash;
}
