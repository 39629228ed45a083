/*
 * Holds one board as a row-major list of Tile objects, sized from the shared GameLogic's width and
 * height. It also keeps that board's word results: foundWords, allWords and the best word.
 * fillCells builds tiles from a letter string, and toString turns them back into one.
 * randomPermutation and applySwaps reorder the tiles while keeping each tile's stored index,
 * column and row matched to its slot.
 */
package com.soltenix.WordShakerBase;

import java.util.ArrayList;

import app.game.Logger;

import app.ui.Tile;

public class BoardState {
	ArrayList cells;
	ArrayList foundWords = new ArrayList();
	ArrayList allWords = new ArrayList();
	String bestWord = null;
	int bestWordScore = 0;
	GameLogic logic;

	public BoardState(GameLogic logic) {
		this.logic = logic;
		cells = new ArrayList();
	}

	public void resetCells() {
		cells.clear();
		for (int i = 0; i < (logic.boardWidth * logic.boardHeight); i++) {
			cells.add(new Tile());
		}		
	}
	
	/**
	 * The string needs one letter from 'A' upward per cell, row by row, and at least width times
	 * height of them, or charAt throws. Letters are stored as offsets from 'A': 'A' becomes 0 and
	 * 'C' becomes 2.
	 */
	public void fillCells(String str) {
		Tile cell;
		resetCells();
		
		for (int y = 0; y < logic.boardHeight; y++) {
			for (int x = 0; x < logic.boardWidth; x++) {
				int pos = y * logic.boardWidth + x;
				cell = new Tile();
				cell.index = pos;
				cell.col = x;
				cell.row = y;
				cell.letter = str.charAt(pos) - 'A';
				cells.set(pos, cell);
			}
		}
	}
	
	public Tile cellAt(int x, int y) {
		// An out-of-range coordinate returns null instead of throwing, so callers must handle
		// null.
		if ((x < 0) || (y < 0) || (x >= logic.boardWidth) || (y >= logic.boardHeight)) {
			return null;
		}
		return (Tile) cells.get(y * logic.boardWidth + x);
	}
	
	public BoardState copy() {
		BoardState clone = new BoardState(logic);
		// setCells copies the list but not the Tile objects, so the clone and this board share
		// tiles, and moving a tile on one board moves it on the other.
		clone.setCells(cells);
		return clone;
	}
	
	public int[] randomPermutation() {
		int total = logic.boardWidth * logic.boardHeight;
		int[] p = new int[total];
		
		for (int index = 0; index < total; index++) {
			p[index] = index;
		}
		shuffle(p);
		String all = "";
		// Builds a log line such as "0=2 1=0 2=1 " that maps each slot to the slot it will swap
		// with.
		for (int i = 0; i < total; i++) {
			all += i + "=" + p[i] + " ";
		}
		Logger.log("swaps " + all);
		return p;
	}
	
	void shuffle(int[] array) {
		for (int i = 0; i < array.length - 1; i++) {
			// j is always drawn from i+1 to length-1, so no element stays in place at its own
			// step. For length 4 at i=0, floor(nextDouble*3) gives 0..2, and adding 1 gives 1..3.
			int j = (int) Math.floor(GameLogic.random.nextDouble() * (array.length - i - 1)) + 1 + i;
			int temp = array[j];
			array[j] = array[i];
			array[i] = temp;
		}
	}

	public void setCells(ArrayList cells) {
		this.cells = new ArrayList(cells);
	}

	public void applySwaps(int[] swaps) {
		int total = logic.boardWidth * logic.boardHeight;
		// Swaps run in slot order and each one exchanges whatever tiles currently sit in slots i
		// and swaps[i]. A later swap can therefore move a tile an earlier swap already placed.
		// When swaps[i] equals i, both moveTo calls hit the same tile and nothing changes.
		for (int i = 0; i < total; i++) {
			int x1 = i % logic.boardWidth;
			int y1 = i / logic.boardWidth;
			
			// Swap the tile at i with the tile at swaps[i], updating
			// the stored position of both tiles
			int p = swaps[i];
			int x2 = p % logic.boardWidth;
			int y2 = p / logic.boardWidth;
			
			Tile t1 = (Tile) cells.get(i);
			Tile t2 = (Tile) cells.get(p);
			t2.moveTo(i, x1, y1);
			t1.moveTo(p, x2, y2);

			cells.set(i, t2);
			cells.set(p, t1);
		}
	}
	
	@Override
	public String toString() {
		// One letter per cell, row by row, with no delimiters.
		StringBuffer buf = new StringBuffer();
		
		for (int i = 0; i < (logic.boardWidth * logic.boardHeight); i++) {
			Tile cell = (Tile) cells.get(i);
			buf.append((char) (cell.letter + 'A'));
		}
		return buf.toString();
	}
}
