/*
 * Turns drag positions into a chain of neighbouring grid cells. startPath clears the chain and
 * takes the first cell; addInterpolated fills in every cell between the last one and the finger,
 * so a fast drag skips none. finish freezes the chain, and toPath draws it. The chain never holds
 * a cell twice, and each cell touches the one before it.
 */
package com.soltenix.WordShakerBase;

import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells a finger has selected on the board, in order. Points handed in are pixels in the
 * board view; the list holds grid cells (x is the column, y the row).
 */
public class SnakePath {
	int columns;
	int rows;
	int tileWidth;
	int tileHeight;
	List<Point> points = new ArrayList<Point>();
	/**
	 * Set by finish; while it is true, addInterpolated does nothing.
	 */
	boolean finished = false;

	public SnakePath(int columns, int rows, int tileWidth, int tileHeight) {
		this.columns = columns;
		this.rows = rows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	/**
	 * Starts a new path at the cell under the given pixel.
	 */
	public void startPath(Point point) {
		reset();
		addInterpolated(point);
	}

	/**
	 * The list itself, not a copy: removing from it shortens the path.
	 */
	public List<Point> getGridPoints() {
		return points;
	}

	public Point getLastGridPoint() {
		if (points.isEmpty()) return null;
		return points.get(points.size()-1);
	}

	public Point toGridPoint(Point point) {
		// Floor rather than a cast, so a pixel just left of or above the board maps to -1 and is
		// rejected rather than landing in cell 0. With tiles 64 wide, x -5 gives -1 and x 70 gives
		// 1.
		return new Point((int)Math.floor((float)point.x/tileWidth), (int)Math.floor((float)point.y/tileHeight));
	}

	/**
	 * True when the cell is the last one of the path or touches it, diagonals included; any cell
	 * is adjacent to an empty path.
	 */
	public boolean isAdjacent(Point cell) {
		Point last = getLastGridPoint();
		if (last==null) return true;
		return Math.abs(cell.x-last.x)<=1 && Math.abs(cell.y-last.y)<=1;
	}

	/**
	 * Walks one cell at a time from the last cell towards the cell under the pixel. A step onto
	 * the cell before the last takes the last one off; a step onto any other cell of the path
	 * stops the walk; other cells are added. Pixels off the board are ignored.
	 */
	public void addInterpolated(Point point) {
		if (finished) return;
		Point target = toGridPoint(point);
		if ((target.x<0) || (target.y<0) || (target.x>=columns) || (target.y>=rows)) return;
		
		Point last = getLastGridPoint();
		if (last==null) {
			points.add(target);
			return;
		}
		
		while (!last.equals(target)) {
			// Moves diagonally until one axis lines up: from (1,1) to (3,2) the walk adds (2,2)
			// and then (3,2).
			Point next = new Point(last.x+Integer.signum(target.x-last.x), last.y+Integer.signum(target.y-last.y));
			int size = points.size();
			// Backtracking: with (0,0),(1,0),(2,0) and the finger back on (1,0), (2,0) is dropped.
			if ((size>=2) && points.get(size-2).equals(next)) {
				points.remove(size-1);
			} else if (points.contains(next)) {
				// Stops at the chain's own cell, leaving the chain as far as it was reached rather
				// than crossing itself.
				break;
			} else {
				points.add(next);
			}
			last = next;
		}
	}

	/**
	 * Ends the drag; the path takes no more cells until it is started or reset again.
	 */
	public void finish() {
		finished = true;
	}

	public void reset() {
		points.clear();
		finished = false;
	}

	/**
	 * A line through the centres of the cells; a single cell gives a zero-length line, which a
	 * round cap draws as a dot.
	 */
	public Path toPath() {
		Path path = new Path();
		for (int i=0; i<points.size(); i++) {
			Point p = points.get(i);
			// Centre of the cell: column 2 with 64-pixel tiles gives 160.
			float cx = p.x*tileWidth+tileWidth/2f;
			float cy = p.y*tileHeight+tileHeight/2f;
			if (i==0) path.moveTo(cx, cy);
			// For the first cell this lineTo goes to the point just moved to, which makes the
			// zero-length segment.
			path.lineTo(cx, cy);
		}
		return path;
	}
}
