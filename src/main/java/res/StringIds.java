/*
 * Collects string resource ids as int constants, each a plain copy of the matching R.string id.
 */
package res;

import com.soltenix.WordShakerAndroidFree.R;

/**
 * String resource ids.
 */
public class StringIds {
    /**
     * Every constant is an id, not text; code that needs the words must resolve the id through a
     * Context or Resources before showing or comparing them.
     */
    public static final int alreadySubmitted = R.string.alreadySubmitted;
    /**
     * appNameId is the only name here that differs from its resource, app_name, so search for the
     * resource name when tracing it.
     */
    public static final int appNameId = R.string.app_name;
    public static final int autoSubmitOff = R.string.autoSubmitOff;
    /**
     * The names ending in Format are ids like the rest; the arguments their texts expect are
     * decided by the strings resource, not by anything in this class.
     */
    public static final int bestWordFormat = R.string.bestWordFormat;
    public static final int boardLinkFormat = R.string.boardLinkFormat;
    public static final int boardSizeLabel = R.string.boardSizeLabel;
    public static final int boardTitle = R.string.boardTitle;
    public static final int cancel = R.string.cancel;
    /**
     * consentPreferenceKey is also only a string resource id; any code that uses its text as a key
     * depends on that string staying unchanged.
     */
    public static final int consentPreferenceKey = R.string.consentPreferenceKey;
    public static final int definitionTitle = R.string.definitionTitle;
    public static final int elapsedLabel = R.string.elapsedLabel;
    public static final int emptyRankText = R.string.emptyRankText;
    public static final int emptyReport = R.string.emptyReport;
    public static final int enterUsername = R.string.enterUsername;
    public static final int forfeit = R.string.forfeit;
    public static final int forfeitChallengeMessage = R.string.forfeitChallengeMessage;
    public static final int forfeitMessage = R.string.forfeitMessage;
    public static final int forfeitTitle = R.string.forfeitTitle;
    public static final int foundProgressFormat = R.string.foundProgressFormat;
    public static final int invalidUsername = R.string.invalidUsername;
    public static final int loadingMessage = R.string.loadingMessage;
    public static final int negativeButton = R.string.negativeButton;
    public static final int neutralButton = R.string.neutralButton;
    public static final int newGame = R.string.newGame;
    public static final int noBestWord = R.string.noBestWord;
    public static final int noRankText = R.string.noRankText;
    public static final int noScoresMessage = R.string.noScoresMessage;
    public static final int noShakeInChallenge = R.string.noShakeInChallenge;
    public static final int noShakesLeft = R.string.noShakesLeft;
    public static final int notPlaying = R.string.notPlaying;
    public static final int pollingFrameFormat = R.string.pollingFrameFormat;
    public static final int pollingText = R.string.pollingText;
    public static final int positiveButton = R.string.positiveButton;
    public static final int quickstartOk = R.string.quickstartOk;
    public static final int quickstartTitle = R.string.quickstartTitle;
    public static final int rankLabelFormat = R.string.rankLabelFormat;
    public static final int rankText = R.string.rankText;
    public static final int scoreFormat = R.string.scoreFormat;
    public static final int scoreLabel = R.string.scoreLabel;
    public static final int shakesFormat = R.string.shakesFormat;
    public static final int signInPrompt = R.string.signInPrompt;
    public static final int specialWordFormat = R.string.specialWordFormat;
    public static final int startGame = R.string.startGame;
    public static final int submit = R.string.submit;
    /**
     * title is its own resource, separate from boardTitle, definitionTitle, forfeitTitle and
     * quickstartTitle.
     */
    public static final int title = R.string.title;
    public static final int untimed = R.string.untimed;
    public static final int wordsByLengthFormat = R.string.wordsByLengthFormat;
    public static final int wordsFoundFormat = R.string.wordsFoundFormat;
    public static final int wordsLabelFormat = R.string.wordsLabelFormat;
}
