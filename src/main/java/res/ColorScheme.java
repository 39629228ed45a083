/*
 * Keeps the theme name in one static field and answers each resource query from it, so callers see
 * a new theme only after load runs. Any value other than "blue" gets the classic resources.
 */
package res;

import app.game.AppUtil;

/**
 * The chosen theme ("blue" or "classic", the "Theme" preference): its letter sheet, board and
 * panel backgrounds and the colours of alternate list rows. load() reads the preference again;
 * until it first runs the theme is "blue".
 */
public class ColorScheme {
	static String theme = "blue";

	public static void load() {
		// Needs AppUtil.prefs to be set before it is called.
		theme = AppUtil.prefs.getString("Theme", "blue");
	}

	static boolean isBlue() {
		return "blue".equals(theme);
	}

	public static int getLettersResource() {
		return isBlue() ? DrawableIds.lettersBlue : DrawableIds.lettersClassic;
	}

	public static int getBoardBackground(boolean landscape) {
		if (isBlue()) {
			return landscape ? DrawableIds.boardBlueLandscape : DrawableIds.boardBlue;
		}
		return landscape ? DrawableIds.boardClassicLandscape : DrawableIds.boardClassic;
	}

	public static int getPanelBackground() {
		return isBlue() ? DrawableIds.panelBlue : DrawableIds.panelClassic;
	}

	/**
	 * Row colours are dark, for the light text of the list rows.
	 */
	public static int evenRowColor() {
		return isBlue() ? 0xff17324f : 0xff3b3026;
	}

	public static int oddRowColor() {
		return isBlue() ? 0xff214569 : 0xff4d4034;
	}
}
