/*
 * Draws each cell independently and uniformly from LETTERS, so a letter's chance is its share of
 * that string.
 */
package board;

import com.soltenix.WordShakerBase.GameLogic;

/**
 * Makes an English (and French) board: size * size upper-case letters drawn by letter frequency
 * with GameLogic.random, so one seed gives one board on every device.
 */
public class BoardGenerator {
	/**
	 * Repeating a letter raises its chance: add or remove copies to change how often it appears.
	 */
	static final String LETTERS =
			"AAAAAAAABBCCCDDDDEEEEEEEEEEEFFGGHHHHHIIIIIIIJKLLLLLMMMNNNNNNNOOOOOOOPPQRRRRRRSSSSSSTTTTTTTTTUUUVVWWXYYZ";

	int size;

	public BoardGenerator(int size) {
		this.size = size;
	}

	public String generate() {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < size * size; i++) {
			buf.append(LETTERS.charAt(GameLogic.random.nextInt(LETTERS.length())));
		}
		return buf.toString();
	}
}
