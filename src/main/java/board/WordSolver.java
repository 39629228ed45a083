/*
 * Runs a depth-first search from every cell, extending a word one neighbour at a time and backing
 * out as soon as the dictionary's boggleSearch rejects the lower-case word so far. Words that
 * reach minLength and that lookup accepts are collected in a set, so a word found along several
 * paths is kept once. used marks the cells on the current path and is cleared on the way back, so
 * one solver can solve again.
 */
package board;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import words.WordDictionary;

/**
 * Finds every word on a board: paths through 8-neighbour cells that use no cell twice, a Q cell
 * reading "QU". Words are upper case and each is listed once.
 */
public class WordSolver {
	WordDictionary dictionary;
	String board;
	int width;
	int height;
	int minLength;
	boolean[] used;
	HashSet<String> found = new HashSet<String>();

	public WordSolver(WordDictionary dictionary, String board, int width, int height, int minLength) {
		this.dictionary = dictionary;
		this.board = board;
		this.width = width;
		this.height = height;
		this.minLength = minLength;
		used = new boolean[width * height];
	}

	/**
	 * Adds the words to out and returns how many there are.
	 */
	public int solve(List out) {
		found.clear();
		for (int i = 0; i < width * height; i++) {
			search(i, "");
		}
		out.addAll(found);
		return found.size();
	}

	void search(int cell, String prefix) {
		char c = board.charAt(cell);
		// A Q adds two letters, so the 3-cell path Q, I, T reads QUIT and counts as length 4
		// against minLength.
		String word = prefix + (c == 'Q' ? "QU" : String.valueOf(c));
		if (!dictionary.boggleSearch(word.toLowerCase(Locale.US))) {
			return;
		}
		if (word.length() >= minLength && dictionary.lookup(word)) {
			found.add(word);
		}
		used[cell] = true;
		// Cells run row by row: on a 4-wide board, cell 6 is x 2, y 1.
		int x = cell % width, y = cell / width;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int nx = x + dx, ny = y + dy;
				// The cell itself comes up when dx and dy are both 0, but used is already set for
				// it, so it is skipped.
				if (nx >= 0 && ny >= 0 && nx < width && ny < height && !used[ny * width + nx]) {
					search(ny * width + nx, word);
				}
			}
		}
		// Unmarking lets other paths pass through this cell later.
		used[cell] = false;
	}
}
