package app.ui;

import android.graphics.Color;

/**
 * Colours set from code.
 */
public class Colors {
	/**
	 * The report page's background, black as the empty report's page.
	 */
	public static final int background = Color.BLACK;
}
