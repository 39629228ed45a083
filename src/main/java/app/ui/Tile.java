/*
 * Plain holder of a tile's position and letter; moveTo updates the three position fields together.
 */
package app.ui;

/**
 * One letter tile of a board: its cell index, column and row, and its letter (letter minus 'A',
 * which is also its cell in the letter sheet).
 */
public class Tile {
	public int index;
	public int col;
	public int row;
	public int letter;

	public void moveTo(int index, int col, int row) {
		this.index = index;
		this.col = col;
		this.row = row;
	}

	/**
	 * The tile's text: its letter, or "QU" for a Q.
	 */
	public String getLetter() {
		// letter 16 gives 'Q' and so "QU"; letter 0 gives "A".
		char c = (char) (letter + 'A');
		return c == 'Q' ? "QU" : String.valueOf(c);
	}
}
