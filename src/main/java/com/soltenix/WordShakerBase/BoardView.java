/*
 * Draws a square letter grid from a cached bitmap and paints translucent selection paths over it
 * for up to seven cursor slots, kept in the tiles array. Slot 0 is driven by onTouchEvent. Any
 * slot can be driven by beginDrag, endDrag, submitDragWord, submitTapWord and nudgeTile. Each slot
 * grows a SnakePath over grid cells, and every change runs checkWord, which picks the path colour
 * from dictionary and duplicate rules and reports the word to GameLogic. On submit, tryWord
 * decides the outcome: an accepted word fades out as a widening green stroke, and a rejected one
 * is removed one letter per frame by a LetterRemover posted to the view's queue. setLogic must run
 * before touches or draws reach the board, since those paths dereference logic.
 */
package com.soltenix.WordShakerBase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.game.Logger;
import app.game.AppUtil;
import app.game.SoundManager;

import com.soltenix.WordShakerAndroidFree.R;

import java.util.Arrays;
import java.util.List;

import res.DrawableIds;
import res.SoundIds;
import app.ui.Tile;

public class BoardView extends View {
	
	/**
	 * Stays null until setLogic runs; makeBoardBitmap logs and returns null while it is absent.
	 */
	GameLogic logic;
	public WordShakerActivity activity;
	/**
	 * Pixel size of one cell: the view size divided by the cell count, with integer division, so a
	 * 500px view with 6 columns gives 83px cells and leaves 2px unused.
	 */
	int tileWidth;
	int tileHeight;
	/**
	 * Defaults to 5 by 5 until setLogic copies logic.boardWidth and logic.boardHeight.
	 */
	int columns;
	int rows;	
	/**
	 * Cached image of all letters; it is set to null whenever size, logic or letters change, so
	 * the next onDraw rebuilds it.
	 */
	Bitmap boardBitmap;
	/**
	 * Holds the decoded resource only for the moment it is scaled in updateLettersBitmap.
	 */
	Bitmap lettersSource;
	/**
	 * Letter sheet scaled to 6 cells wide by 5 cells high.
	 */
	Bitmap lettersBitmap;
	public static int lettersResId = DrawableIds.DEFAULT_LETTERS_RES;
	Paint pathPaint;
	/**
	 * Latest LetterRemover posted; ACTION_DOWN removes it from the queue so an unwind does not eat
	 * a fresh selection.
	 */
	Runnable pendingRunnable;
	private Point lastPoint;
	/**
	 * One colour per slot index; drawHighlights reads only the first four.
	 */
	public final static int[] highlightColors = { 0xff83ba42, 0xff359de6, 0xfff4af14, 0xffff2a00, 0xffffffff, 0xffff7f2a, 0xffd42aff };
	
	/**
	 * Target interval in ms between animation steps of SoundTicker and LetterRemover.
	 */
	final long frameDelay;
	
	/**
	 * Posted while an accepted path fades, so the fade advances without further input.
	 */
	class RedrawTask implements Runnable {
		public void run() {
			invalidate();
		}
		
	}
	
	/**
	 * Runs while its tile is selecting, plays tones for newly added letters and reposts itself
	 * each frame.
	 */
	class SoundTicker implements Runnable {
		int played = 0;
		TileState tile;
		long lastTime = System.currentTimeMillis();
		public SoundTicker(TileState tile) {
			this.tile = tile;
		}
		public void run() {
			if (!tile.selecting) return;
			long now = System.currentTimeMillis();
			long elapsed = now-lastTime;
			long delay = frameDelay;
			// Shortens the next wait by the overshoot: 55ms elapsed against 40 gives 40-15=25ms;
			// 90ms elapsed gives -10, which is clamped to 1.
			if (elapsed>delay) {
				delay = delay-(elapsed-delay);
			}
			if (delay<0) delay = 1;
			lastTime = now;
			SnakePath path = tile.selection;
			int count = path.getGridPoints().size();
			// A tap can add several cells at once, so only one tone plays, for the first new
			// letter, and the counter jumps to the full count.
			if (tile.tapMode) {
				if (played<count) {
					playLetterTone(played);
				}
				played = count;
				
				postInvalidate();
			} else if (played<count) {
				playLetterTone(played);
				played++;
				postInvalidate();
			}
			if (tile.selecting) {
				postDelayed(this,delay);
			}
		}
	}
	

	/**
	 * Unwinds a rejected selection by popping its last grid point each frame until none remain,
	 * and re-checks the word after each pop so the colour follows.
	 */
	class LetterRemover implements Runnable {
		
		long lastTime = System.currentTimeMillis();
		TileState tile;
		
		public LetterRemover(TileState tile) {
			this.tile = tile;
		}
		
		public void run() {
			if (tile==null) return;
			SnakePath path = tile.selection;
			if (path==null) return;
			
			long now = System.currentTimeMillis();
			long elapsed = now-lastTime;
			long delay = frameDelay;
			if (elapsed>delay) {
				delay = delay-(elapsed-delay);
			}
			if (delay<0) delay = 1;
			lastTime = now;
			// The tone is picked from the length before the pop, so the pitch steps down as
			// letters vanish.
			playTileTone(tile);			
			List<Point> points = path.getGridPoints();
			if (points.size()>0) {
				points.remove(points.size()-1);
				postInvalidate();
				if (points.size()>0) {
					postDelayed(this,delay);
				} 
				
			}
			// Re-evaluates the word of the tile this remover was built for.
			checkWord(Arrays.asList(tiles).indexOf(tile));
		}
		
	}
	
	
	/**
	 * Maps letter counts 0 to 9 to their own tones and every other value, negatives included, to
	 * the default tone; it plays only when the SoundTicks preference is on.
	 */
	void playLetterTone(int n) {
		int sound = 0;
		switch(n) {
		case 0: sound = SoundIds.LETTER_TONE_0; break;
		case 1: sound = SoundIds.LETTER_TONE_1; break;
		case 2: sound = SoundIds.LETTER_TONE_2; break;
		case 3: sound = SoundIds.LETTER_TONE_3; break;
		case 4: sound = SoundIds.LETTER_TONE_4; break;
		case 5: sound = SoundIds.LETTER_TONE_5; break;
		case 6: sound = SoundIds.LETTER_TONE_6; break;
		case 7: sound = SoundIds.LETTER_TONE_7; break;
		case 8: sound = SoundIds.LETTER_TONE_8; break;
		case 9: sound = SoundIds.LETTER_TONE_9; break;
		default: sound = SoundIds.LETTER_TONE_DEFAULT; break;
		}
		boolean ticks = AppUtil.prefs.getBoolean("SoundTicks", false);
		if (ticks)
			SoundManager.playSound(sound);
	}
	
	
	/**
	 * One selection cursor: its path, colour state, fading snapshot and cell position.
	 */
	class TileState {
		SnakePath selection;
		/**
		 * 1 marks a valid word, 0 not yet valid, -1 a duplicate or refused word; drawTile picks
		 * the path colour from it.
		 */
		int state;
		String word;
		/**
		 * Snapshot of an accepted word's path, drawn while alpha falls from 1 by 0.1 per frame.
		 */
		Path path;
		float alpha;
		boolean selecting;
		Point anchor;
		/**
		 * When set, the next touch or tap extends the existing path instead of starting a new one.
		 */
		public boolean tapMode;
		public Point touchStart;
		/**
		 * Cell coordinates of a cursor not driven by touch; -1 hides it from drawHighlights.
		 */
		int x;
		int y;
		
		public TileState() {
			state = 0;
			word = null;
			path = null;
			alpha = 0;
			selecting = false;
			anchor = null;
			tapMode = false;
			touchStart = null;
		}
		
	}
	
	/**
	 * Filled lazily by tileAt; an index outside 0 to 6 throws.
	 */
	TileState[] tiles = new TileState[7];

	public BoardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BoardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		logic = null;
		
		tileWidth = 64;
		tileHeight = 64;
		columns = 5;
		rows = 5;
		
		frameDelay = 40;  //ms target frame delay

		boardBitmap = null;
		lettersSource = null;
		lettersBitmap = null;
		pathPaint = null;
		pendingRunnable = null;
		
		lastPoint = null;
		
		setDrawingCacheEnabled(true);
		invalidate();
		setFocusable(true);
	    requestFocus();
	}

	/**
	 * Plays the tone matching the current selection length.
	 */
	void playTileTone(TileState tile) {
		int size = tile.selection.getGridPoints().size();
		playLetterTone(size);
	}
	

	/**
	 * Converts a pixel point to a row-major cell index: with 64px cells, (130,70) gives column 2,
	 * row 1, index 1*5+2=7 on a 5-wide board; null gives -1.
	 */
	int tileIndexAt(Point point) {
		if (point==null) return -1;
		int width = logic.boardWidth;
		int sx = point.x/tileWidth;
		int sy = point.y/tileHeight;
		return sy*width + sx;
	}

	/**
	 * Rebuilds the word from the path's cells, then sets the state in two passes: first valid when
	 * long enough, not already on the board and in the dictionary; then a duplicate check that can
	 * override a 1 with -1. Without duplicates allowed, both board words and already found words
	 * count; with them, only board words do.
	 */
	void checkWord(int tindex) {
		TileState tile = tileAt(tindex);
		String word = wordFromPath(tile.selection.getGridPoints());
		tile.word = word;
		
		boolean onboard = logic.isFoundOnBoard(word);
		if ((word.length()>=logic.minWordLength) && !onboard && logic.dictionary.lookup(word)) {
			tile.state = 1;  //valid word
		} else {
			tile.state = 0;  //non valid word
		}
		
		if (!logic.allowDuplicates) { 
			if (onboard || logic.isWordFound(word)) {
				tile.state = -1;
			}
		} else {
			if (onboard) tile.state = -1; //duplicate
		}
		
		logic.selectWord(word,tile.state);
		postInvalidate();
	}

	/**
	 * Ends an external cursor's selection; an empty path also hides the cursor, and the path is
	 * then unwound by a LetterRemover.
	 */
	public void releaseTile(int tindex) {
		if (!logic.isPlaying()) return;
		TileState tile = tileAt(tindex);		
		if ((tile==null) || (tile.selection==null)) return;
		SnakePath path = tile.selection;
		
		if (path.getGridPoints().isEmpty()) {
			tile.x = -1;
			tile.y = -1;
			postInvalidate();
		}
		
		tile.tapMode = false;
		pendingRunnable = new LetterRemover(tile);
		postDelayed(pendingRunnable, 40);
	}

	/**
	 * Moves the cursor and starts a new path at its cell centre, unless tap mode is still holding
	 * an earlier path.
	 */
	public void beginDrag(int tindex,int x,int y) {
		if (!logic.isPlaying()) return;
		setTilePosition(tindex,x,y);
		
		TileState tile = tileAt(tindex);				
		Point point = tileCenter(tile);
		SnakePath path = tile.selection;
		
		if (!tile.tapMode) {
			tile.word = null;
			tile.state = 0;
			path = new SnakePath(columns,rows,tileWidth,tileHeight);
			path.startPath(point);
			tile.selection = path;
		}
		
		tile.selecting = true;
		
		tile.tapMode = false;
		tile.touchStart = point;
	}
	
	/**
	 * Adds the cursor's cell to the path if it is adjacent to the last cell, otherwise leaves tap
	 * mode, then submits the path straight away with tryWord.
	 */
	public void submitTapWord(int tindex) {
		if (!logic.isPlaying()) return;
		TileState tile = tileAt(tindex);				
		Point point = tileCenter(tile);
		SnakePath path = tile.selection;
		
		if (!tile.tapMode) {
			tile.word = null;
			tile.state = 0;
			path = new SnakePath(columns,rows,tileWidth,tileHeight);
			path.startPath(point);
			tile.selection = path;
		}
		
		tile.selecting = true;
		
		tile.tapMode = true;
		tile.touchStart = point;
		Point gridxy = path.toGridPoint(point);
		Logger.log("SNAKE AJACENT "+gridxy+" "+path.isAdjacent(gridxy));
		if (path.isAdjacent(gridxy)) {			
			path.addInterpolated(point);
			checkWord(tindex);
		} else {
			tile.tapMode = false;
		}
		tile.selecting = false;
		
		// The tone is louder for longer selections.
		playSelectionTone(tile);
		
		String word = wordFromPath(path.getGridPoints());
		Logger.log("word="+word);
		int result = logic.tryWord(tindex,word);
		// Result 0 means accepted: the path is copied for the fade, and the live selection is
		// cleared.
		if (result==0) {
			tile.path = path.toPath();
			tile.alpha = 1;
			path.reset();
			tile.tapMode = false;
			postInvalidate();
		} else {
			// Results -3 and -4 turn the path red before it is unwound.
			if ((result==-3) || (result==-4)) {
				tile.state = -1;
			}
			
			postInvalidate();
			// While tap mode stays on, the letters stay in place so more can be tapped onto them.
			if (!tile.tapMode) {
				pendingRunnable = new LetterRemover(tile);
				postDelayed(pendingRunnable, 40);
			} else postInvalidate();
		}
	}

	/**
	 * Volume grows by 0.05 per letter, with the count capped at 15: 4 letters give 1.2, and 20
	 * letters give 1.75.
	 */
	void playSelectionTone(TileState tile) {
		float volume = 1;
		int size = tile.selection.getGridPoints().size();
		if (size>15) size = 15;
		volume = 1+(size*0.05f);
		boolean ticks = AppUtil.prefs.getBoolean("SoundTicks", false);
		if (ticks)
			SoundManager.playSoundWithVolume(SoundIds.SELECTION_TONE, volume);
	}
	
	/**
	 * Submits the path as it stands, without adding the final cell; the outcome handling matches
	 * submitTapWord.
	 */
	public void submitDragWord(int tindex, int x, int y) {
		if (!logic.isPlaying()) return;
		setTilePosition(tindex,x,y);
		
		TileState tile = tileAt(tindex);				
		tileCenter(tile);
		SnakePath path = tile.selection;
		
		String word = wordFromPath(path.getGridPoints());
		Logger.log("word="+word);
		int result = logic.tryWord(tindex,word);
		if (result==0) {
			tile.path = path.toPath();
			tile.alpha = 1;
			path.reset();
			tile.tapMode = false;
			postInvalidate();
		} else {
			if ((result==-3) || (result==-4)) {
				tile.state = -1;
			}
			
			if (!tile.tapMode) {
				pendingRunnable = new LetterRemover(tile);
				postDelayed(pendingRunnable, 40);
			} else postInvalidate();			
		}
	}	

	
	/**
	 * Adds the release cell if it is adjacent to the path's last cell and re-checks the word; it
	 * does not submit.
	 */
	public void endDrag(int tindex,int x,int y) {
		if (!logic.isPlaying()) return;
		setTilePosition(tindex,x,y);
		
		TileState tile = tileAt(tindex);				
		Point point = tileCenter(tile);
		SnakePath path = tile.selection;
		Point gridxy = path.toGridPoint(point);
		if (path.isAdjacent(gridxy)) {
			path.addInterpolated(point);
			checkWord(tindex);
		} else {
			tile.tapMode = false;
		}
		
		tile.selecting = false;
	}
	
	/**
	 * Pixel centre of the cursor cell: x=2 with 64px cells gives 2*64+32=160.
	 */
	Point tileCenter(TileState tile) {
		int fx = tile.x*tileWidth+tileWidth/2;
		int fy = tile.y*tileHeight+tileHeight/2;
		return new Point(fx,fy);
	}

	/**
	 * drawTile ends with drawHighlights, so the highlights are repainted after each slot's path.
	 */
	void drawTiles(Canvas canvas) {
		for (int i=0; i<tiles.length; i++) {
			TileState tile = tiles[i];
			if (tile==null) continue;
			drawTile(canvas,tile,i);
		}
	}
	
	/**
	 * Draws rounded boxes on cursor cells, only when AppUtil.hasOption is on and only for slots 0
	 * to 3.
	 */
	void drawHighlights(Canvas canvas) {
		if (!AppUtil.hasOption) return;
		for (int i=0; i<4; i++) {
			TileState tile = tiles[i];
			if (tile==null) continue;
			if ((tile.x<0) || (tile.y<0)) continue;
			int color = highlightColors[i];
			// Adding to an alpha of 0xff wraps the top byte: 0xff+0x60 leaves 0x5f, roughly 37%
			// opacity.
			color = 0x60000000+color;
			Paint paint = new Paint();
			paint.setColor(color);
			paint.setStrokeWidth(2);
			int left = tile.x*tileWidth;
			int top = tile.y*tileHeight;
			RectF r = new RectF(left+5, top+5, left+tileWidth-4, top+tileHeight-4);
			int radius = 30;
			// Smaller corner radius on denser boards: 25 at 5 columns down to 10 at 8; any other
			// count keeps 30.
			switch(columns) {
			case 8: radius = 10; break;
			case 7: radius = 15; break;
			case 6: radius = 20; break;
			case 5: radius = 25; break;
			} 
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(r, radius, radius, paint);
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			canvas.drawRoundRect(r, radius, radius, paint);
		}
	}
	
	public Point getLastPoint() {
		return lastPoint;
	}

	/**
	 * Paints the fading accepted path, if any, then the live selection in its state colour, with
	 * the shared pathPaint created on first use.
	 */
	void drawTile(Canvas canvas,TileState tile,int tindex) {
		SnakePath path = tile.selection;
		
		if (pathPaint==null) {
			pathPaint = new Paint();
			pathPaint.setStrokeCap(Paint.Cap.ROUND);
			pathPaint.setStrokeJoin(Paint.Join.ROUND);
			pathPaint.setStyle(Paint.Style.STROKE);
			pathPaint.setColor(0x800000ff);
		}
		
		// fade out the path of an accepted word
		if ((tile.path!=null) && (tile.alpha>0)) {
			// Opacity falls with alpha while the stroke widens from half a cell to a full one:
			// with 64px cells and alpha 0.5, the width is 32+32*0.5=48.
			int alpha = (int)(128 * tile.alpha);
			pathPaint.setColor((alpha<<24)|0x00aa00);
			float base = (tileWidth*2)/4;
			int width = (int)(base+base*(1-tile.alpha));
			pathPaint.setStrokeWidth(width);
			canvas.drawPath(tile.path,pathPaint);
			tile.alpha -= 0.1f;
			postDelayed(new RedrawTask(),15);
		}
		
		pathPaint.setStrokeWidth((tileWidth*2)/4);
		
		if (tile.state==0) {
			pathPaint.setColor(0x600000ff);
		} else if (tile.state==-1) {
			pathPaint.setColor(0x80ff0000);
		} else pathPaint.setColor(0x80007700);
		
		if (path!=null) {		
			canvas.drawPath(path.toPath(),pathPaint);
		}
		
		drawHighlights(canvas);
	}
	
	/**
	 * Creates a slot's state on first access, so callers never get null.
	 */
	TileState tileAt(int tindex) {
		TileState tile = tiles[tindex];
		if (tile==null) {
			tile = new TileState();
			tiles[tindex] = tile;
		}
		return tile;
	}
	
	/**
	 * Recycles all bitmaps and nulls them, so later draws rebuild them instead of touching
	 * recycled memory.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Logger.log("board onDetachedFromWindow");
		if (lettersSource!=null) {
			lettersSource.recycle();
			lettersSource = null;
		}
		if (lettersBitmap!=null) {
			lettersBitmap.recycle();
			lettersBitmap = null;
		}
		if (boardBitmap!=null) {
			boardBitmap.recycle();
			boardBitmap = null;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Skips drawing until layout has given the view and its cells a size.
		if ((this.getWidth()==0) || (tileWidth==0)) return;
		
		if (boardBitmap==null) {
			boardBitmap = makeBoardBitmap();
		}
		// makeBoardBitmap returns null while logic, board or letters are missing; such frames draw
		// nothing.
		if ((boardBitmap==null) || boardBitmap.isRecycled()) return;
		
		try {
			canvas.drawBitmap(boardBitmap,0,0,null);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		drawTiles(canvas);
	}
	
	
	Bitmap makeBoardBitmap() {
		if (logic==null) {
			Logger.log("makeBoardBitmap missing logic");
			return null;
		}
		if (logic.getCurrentBoard()==null) {
			Logger.log("makeBoardBitmap missing logic.board");
			return null;
		}
		if (lettersBitmap==null) {
			Logger.log("makeBoardBitmap missing letters");
			return null;
		}
		
		boolean opaque = AppUtil.slowDevice;
		int width = getWidth();
		int height = getHeight();
	
		Logger.log("BoardView makeBoardBitmap size="+width+","+height+" tiles="+columns+","+rows+" slow="+opaque);
		Bitmap bitmap = null; 
		Canvas canvas = null; 
		Paint paintBrush = new Paint();
		// On a slow device the board is an opaque RGB_565 bitmap filled with a background color.
		// Otherwise it is ARGB_8888 and left transparent under the letters.
		if (opaque) {
			bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.RGB_565);
			canvas = new Canvas(bitmap);
			paintBrush.setColor(0xff70b8ea);
			Rect paintRect = new Rect(0,0,width,height);
			canvas.drawRect(paintRect, paintBrush);
		}
		else {
			bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}
		
		paintBrush.setColor(Color.WHITE);
		
		Rect dst,tsrc;
		Tile t;
		
		// A null sheet has already returned above, so this only catches a recycled one.
		if ((lettersBitmap==null) || lettersBitmap.isRecycled()) {
			System.out.println("Error: Recycled letters bitmap!!!!");
			updateLettersBitmap();
		}  
		
		for (int y=0; y<rows; y++) {
	    	
			for (int x=0; x<columns; x++) {
				int left = x*tileWidth;
				int top = y*tileHeight;
				int w = tileWidth;
				int h = tileHeight;
				dst = new Rect(left,top,left+w,top+h);
				
	 			// Empty cells are left blank.
	 			t = logic.getCurrentBoard().cellAt(x, y);
				
				if (t!=null) {
					// the letters bitmap holds 6 letters per row
					int tlettercol = t.letter%6;
					// Letter 13 maps to column 1, row 2 of the sheet, so its source starts one
					// cell in and two cells down.
					int tletterrow = t.letter/6;
					int lw = tileWidth;
					int lh = tileHeight;
					int lleft = tlettercol*lw;
					int ltop = tletterrow*lh;
					tsrc = new Rect(lleft,ltop,lleft+lw,ltop+lh);
					canvas.drawBitmap(lettersBitmap,tsrc, dst, paintBrush);
				}
			}
	    }
		
	    return bitmap;
	}

	/**
	 * Moves a cursor by a cell offset and clamps it to the board: x=4 plus 1 on 5 columns stays 4.
	 */
	public void nudgeTile(int tindex,int offx,int offy) {
		if (!logic.isPlaying()) return;
		TileState tile = tileAt(tindex);				
		tile.x += offx;
		if (tile.x<0) tile.x = 0;
		if (tile.x>=columns) {
			tile.x = columns-1;
		}
		tile.y += offy;
		if (tile.y<0) tile.y = 0;
		if (tile.y>=rows) {
			tile.y = rows-1;
		}
		postInvalidate();
	}
	
	/**
	 * Places a cursor without clamping; negative values hide it.
	 */
	public void setTilePosition(int tindex,int x,int y) {
		if (!logic.isPlaying()) return;
		TileState tile = tileAt(tindex);				
		tile.x = x;
		tile.y = y;
		postInvalidate();
	}
	
    //return the actual bitmap of the letter     
    public Bitmap getLetterBitmap(Tile t) {
    	// Cuts the cell for the tile's letter from the scaled sheet, using the same 6-per-row
    	// layout as makeBoardBitmap.
    	if (t==null) return null;
		int tlettercol = t.letter%6;
		int tletterrow = t.letter/6;
		int lw = tileWidth;
		int lh = tileHeight;
		int lleft = tlettercol*lw;
		int ltop = tletterrow*lh;
		Rect src = new Rect(lleft,ltop,lleft+lw,ltop+lh);
		return Bitmap.createBitmap(lettersBitmap, src.left, src.top, tileWidth, tileHeight);
	}
	
	/**
	 * Drives slot 0 from touch: DOWN starts or continues a path, MOVE extends it cell by cell, UP
	 * adds the tap cell or finishes the drag, then submits the word.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		TileState tile = tileAt(0);				
		SnakePath path = tile.selection;
		if (!logic.isPlaying()) {
			
			// After a game ends, a touch opens the options menu once at least 3 seconds have
			// passed.
			if (logic.getSecondsSinceEnd()>=3) {
				activity.openOptionsMenu();
			}
			
			return false;
		}
		if ((this.getWidth()==0) || (tileWidth==0)) {
			invalidate();
			return false;
		}
		
		// The mask strips the pointer index, so multi-touch actions compare as their base action.
		int action = ev.getAction()&MotionEvent.ACTION_MASK;
		Point point = new Point((int)ev.getX(),(int)ev.getY());
		
		int tindex = 0;
		
		if (action==MotionEvent.ACTION_DOWN) {
			// Cancels an unwind still running from the last rejected word.
			this.removeCallbacks(pendingRunnable);
			pendingRunnable = null;
			
			if (!tile.tapMode) {
				tile.word = null;
				tile.state = 0;
				path = new SnakePath(columns,rows,tileWidth,tileHeight);
				path.startPath(point);
				tile.selection = path;
				
				if (AppUtil.sendCellEvents) {
					Point last = path.getLastGridPoint();
					if (last!=null) activity.sendCellDown(last.x, last.y);
				}
			}
			
			tile.selecting = true;
			
			// with the TapMode pref on, letters can be picked by single taps
			if (AppUtil.prefs.getBoolean("TapMode", false))
				tile.tapMode = true;
			else tile.tapMode = false;
			tile.touchStart = point;
			
			// A new ticker starts with each DOWN and stops once selecting is cleared.
			Runnable soundTicker = new SoundTicker(tile);
			postDelayed(soundTicker, 40);			
		}
		if (action==MotionEvent.ACTION_MOVE) {
			int previouscount = path.getGridPoints().size();
			// Sliding out of the start cell ends tap mode, so the gesture becomes a drag.
			boolean out = tileIndexAt(point)!=tileIndexAt(tile.touchStart);
			if (tile.tapMode && out) {
				Logger.log("tapSelect reset");
				tile.tapMode = false;
				tile.touchStart = null;
			} 
			if (!tile.tapMode) path.addInterpolated(point);
			
			// The word is checked only when the cell count changed, not on every move event.
			if (path.getGridPoints().size()!=previouscount) {
				checkWord(tindex);
				if (AppUtil.sendCellEvents) {
					Point last = path.getLastGridPoint();
					if (last!=null) activity.sendCellSlide(last.x, last.y);
				}
			}
		}
		if (action==MotionEvent.ACTION_UP) {
			if (tile.tapMode) {
				Point gridxy = path.toGridPoint(point);
				if (path.isAdjacent(gridxy)) {
					path.addInterpolated(point);
					checkWord(tindex);
				} else {
					tile.tapMode = false;
				}
				tile.selecting = false;
			} else {  
				tile.selecting = false;
				// A drag finishes the path itself; a tap adds only an adjacent cell.
				path.finish();
			}
			
			if (AppUtil.sendCellEvents) {
				Point last = path.getLastGridPoint();
				if (last!=null) activity.sendCellUp(last.x, last.y);
			}
			String word = wordFromPath(path.getGridPoints());
			Logger.log("word="+word);
			int result = logic.tryWord(tindex,word);
			if (result==0) {
				tile.path = path.toPath();
				tile.alpha = 1;
				path.reset();
				tile.tapMode = false;
				invalidate();
			} else {
				if ((result==-3) || (result==-4)) {
					tile.state = -1;
				}
				
				// A drag's rejected path is unwound; a tap-mode path stays for further taps.
				if (!tile.tapMode) {
					pendingRunnable = new LetterRemover(tile);
					postDelayed(pendingRunnable, 40);
				} else invalidate();
			}
		}
		
		this.lastPoint = point;
		
		return true;
	}
	
	/**
	 * Concatenates the letters under each grid point, writing "0" for an empty cell.
	 */
	String wordFromPath(List<Point> points) {
		StringBuffer buf = new StringBuffer();
		for (Point g : points) {
			Tile t = logic.getCurrentBoard().cellAt(g.x, g.y);
			buf.append(t==null ? "0" : t.getLetter());
		}
		return buf.toString();
	}
	
	/**
	 * Clears each slot's selection, fade and tap mode and hides its cursor.
	 */
	public void resetTiles() {
		for (int i=0; i<tiles.length; i++) {
			TileState tile = tiles[i];
			if (tile==null) continue;
			tile.tapMode = false;
			tile.alpha = 0;
			tile.path = null;
			if (tile.selection!=null) {
				tile.selection.reset();
			}
			tile.x = -1;
			tile.y = -1;
		}
		postInvalidate();
	}
	
	/**
	 * Changes the shared resource id and drops both bitmaps, so the sheet is decoded from the new
	 * resource and the board is redrawn with it.
	 */
	public void setLettersResource(int rid) {
		lettersResId = rid;
		boardBitmap = null;
		if (lettersBitmap!=null) {
			lettersBitmap.recycle();
			lettersBitmap = null;
		}
		updateLettersBitmap();
	}
	
	/**
	 * Takes the board size from the new logic and derives cell size from the current view size;
	 * before layout this gives 0, so updateLettersBitmap returns and onSizeChanged fills the sizes
	 * in later.
	 */
	public void setLogic(GameLogic theLogic) {
		Logger.log("setLogic: "+theLogic);
		logic = theLogic;
		if (boardBitmap!=null) {
			boardBitmap.recycle();
			boardBitmap = null;
		}
		columns = logic.boardWidth;
		rows = logic.boardHeight;
		tileWidth = getWidth()/columns;
		tileHeight = getHeight()/rows;
		updateLettersBitmap();
		postInvalidate();
	}
	
	/**
	 * Builds a sheet 6 cells by 5 cells at the current cell size, for example 480x400 for 80px
	 * cells, and keeps the old sheet if the size has not changed.
	 */
	void updateLettersBitmap() {
		if (tileWidth<=0) return;
		if (tileHeight<=0) return;
		
		int width = tileWidth*6;
		int height = tileHeight*5;
		
		if ((lettersBitmap!=null) && (lettersBitmap.getWidth()==width) && (lettersBitmap.getHeight()==height)) return;
		
		Logger.log("BoardView sizeUpdated letters bitmap="+width+"x"+height);
		
		if (lettersBitmap!=null) {
			lettersBitmap.recycle();
		}
		
		if (lettersSource==null) {
			lettersSource = BitmapFactory.decodeResource(this.getContext().getResources(),lettersResId);
		}
		
		if (lettersSource!=null)
			lettersBitmap = Bitmap.createScaledBitmap(lettersSource, width, height, true);
		
		// The source is recycled once scaled, so each rebuild decodes the resource again.
		if (lettersSource!=null) {
			lettersSource.recycle();
			lettersSource = null;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		Logger.log("BoardView onSizeChanged size="+w+"x"+h+" old="+oldw+"x"+oldh);
		
		tileWidth = w/columns;
		tileHeight = h/rows;
		if (boardBitmap!=null) {
			boardBitmap.recycle();
			boardBitmap = null;
		}
		
		updateLettersBitmap();
		
		invalidate();
		
		Logger.log("BoardView onSizeChanged boardSize="+this.getWidth()+"x"+this.getHeight()+"  tileSize="+tileWidth+"x"+tileHeight);
    }

	/**
	 * Forces a square view using the smaller side offered: 720x1100 becomes 720x720.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int specwidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int specheight = View.MeasureSpec.getSize(heightMeasureSpec);
		int size = Math.min(specwidth, specheight);
		setMeasuredDimension(size, size);
		
		Logger.log("onMeasure: "+widthMeasureSpec+","+heightMeasureSpec + 
				"  parent="+specwidth+"x"+specheight +
				" self="+getWidth()+"x"+getHeight() +
				" sz="+size);
		
		if (getWidth()==size) {
			getHeight();
		}
	}

}
