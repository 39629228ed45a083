/*
 * Picks a score table by language code, using English for any code other than "nl" or "fr", null
 * included. generate ignores the language and always draws from the Dutch letter string with the
 * Random it is given, so a seeded Random repeats a board.
 */
package board;

import java.util.Random;

/**
 * A language's letter scores and, for Dutch boards, its letter frequencies.
 */
public class LanguageTiles {
	//                                    a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z
	static final int[] EN_SCORES =      { 1, 4, 4, 2, 1, 4, 3, 3, 1,10, 5, 2, 4, 2, 1, 4, 8, 1, 1, 1, 2, 5, 5,10, 4,10 };
	/**
	 * Each table has 26 entries indexed by letter minus 'a'; all three must keep that order.
	 */
	static final int[] NL_SCORES =      { 1, 3, 5, 2, 1, 4, 3, 4, 1, 4, 3, 3, 3, 1, 1, 3,10, 2, 2, 2, 4, 4, 5, 8, 8, 4 };
	static final int[] FR_SCORES =      { 1, 3, 3, 2, 1, 4, 2, 4, 1, 8,10, 1, 2, 1, 1, 3, 8, 1, 1, 1, 1, 4,10,10,10,10 };

	static final String NL_LETTERS =
			"AAAAAABBCCDDDDDEEEEEEEEEEEEEEEEEFFGGGHHIIIIJJKKKLLLMMMNNNNNNNNNNOOOOOOPPQRRRRRSSSSSTTTTTUUUVVWWXYZZ";

	int[] scores;

	public LanguageTiles(String lang) {
		if ("nl".equals(lang)) {
			scores = NL_SCORES;
		} else if ("fr".equals(lang)) {
			scores = FR_SCORES;
		} else {
			scores = EN_SCORES;
		}
	}

	/**
	 * width * height upper-case letters drawn by Dutch letter frequency.
	 */
	public String generate(Random random, int width, int height) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < width * height; i++) {
			// Each draw is uniform over the string, so letters that appear in it more often come
			// up more.
			buf.append(NL_LETTERS.charAt(random.nextInt(NL_LETTERS.length())));
		}
		return buf.toString();
	}

	/**
	 * i is the letter minus 'a'.
	 */
	public int letterScore(int i) {
		// An index outside 0 to 25 throws ArrayIndexOutOfBoundsException.
		return scores[i];
	}
}
