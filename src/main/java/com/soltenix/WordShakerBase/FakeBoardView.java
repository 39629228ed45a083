/*
 * Animates a copy of the game board on top of the real one. Each animate call hides the real
 * BoardView and copies its column count, row count and width into the fields. It then fills this
 * view group with one ImageView per cell, shows that cell's letter bitmap and starts an animation
 * on each. onLayout uses the same fields to place child i at grid cell (i % columns, i / columns).
 * When the one cell given a listener finishes, onAnimationEnd hides this view and shows the real
 * board again.
 */
package com.soltenix.WordShakerBase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.Random;

import app.game.AppUtil;
import app.ui.Tile;

public class FakeBoardView extends ViewGroup implements Animation.AnimationListener
{
	/**
	 * These are defaults until an animate call sets them from the board; tiles are square, so the
	 * height is always copied from the width.
	 */
	int tileWidth = 96;
	int tileHeight = 96;
	int columns = 5;

	/**
	 * Each animate call sets this, and onAnimationEnd reads it, so it must be non-null by then.
	 */
	BoardView boardView = null;

	public FakeBoardView( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		removeAllViews();
	}

	public void animateBoardIn( GameLogic logic, BoardView boardView )
	{
		this.boardView = boardView;

		// The real board is hidden so only the animated copies are seen.
		boardView.setVisibility( View.INVISIBLE );

		// Clearing the children here makes getChildAt below return null for every index, so each
		// cell gets a new ImageView.
		removeAllViews();
		invalidate();

		// Prepare the views for animation
		final BoardState board = logic.getCurrentBoard();

		columns = boardView.columns;
		int rows = boardView.rows;
		int cells = columns * rows;

		tileWidth = boardView.getWidth() / columns;
		tileHeight = tileWidth;

		// i walks the cells row by row; with 5 columns, i = 7 is column 2, row 1.
		for( int i = 0;  i < cells;  i++ )
		{
			int col = i % columns;
			int row = i / columns;

			ImageView letterView = (ImageView)getChildAt( i );
			if( letterView == null )
			{
				letterView = new ImageView( this.getContext() );
				addView( letterView );
			}

			Tile tile = board.cellAt( col, row );

			int x = (tile.col * tileWidth);
			int y = (tile.row * tileHeight);

			int w = boardView.getWidth();
			// Even indexes start rotated -45 degrees and offset to the right, odd ones +45 degrees
			// and to the left; with a board width of 480, tx is 720 or -720.
			int rotDir = (i%2==0 ? 1 : -1);
			int xDir = (i%2==0 ? 1 : -1);
			int tx = (int)(w*1.5 * xDir);

			letterView.setImageBitmap( boardView.getLetterBitmap( tile ) );
			letterView.layout( x, y, x+tileWidth, y+tileHeight );

			// The rotation waits 100 ms, so tiles start sliding before they turn.
			Animation rot = new RotateAnimation( rotDir * -45, 0 );
			rot.setStartOffset( 100 );

			Animation move = new TranslateAnimation( tx, 0, 0, 0 );

			// Passing false lets each child keep its own interpolator instead of sharing the
			// set's.
			AnimationSet set = new AnimationSet( false );
			set.addAnimation( rot );
			set.addAnimation( move );

			// Lower rows take longer: row 0 runs 800 ms and row 4 runs 1600 ms, so the top row
			// settles first.
			set.setDuration( 800 + tile.row * 200 );
			set.setFillEnabled( true );
			
			// Only one cell reports its end; on a 5 by 5 board the index is 24, the last cell,
			// which is in the bottom row and so has the longest duration.
			if( i == columns*columns-1 )
				set.setAnimationListener( this );

			letterView.startAnimation( set );
		}

		// The overlay becomes visible only after every animation has been started.
		this.setVisibility( View.VISIBLE );
	}

	public void animateShuffle( GameLogic logic, BoardView boardView )
	{
		this.boardView = boardView;
		boardView.setVisibility( View.INVISIBLE );

		// Each cell starts with the letter from logic.getBoard(-1) and is moved according to the
		// tile at the same cell of getCurrentBoard().
		final BoardState oldBoard = logic.getBoard( -1 );
		final BoardState newBoard = logic.getCurrentBoard();

		Random rnd = new Random();

		columns = boardView.columns;
		int rows = boardView.rows;
		int cells = columns * rows;

		tileWidth = boardView.getWidth() / columns;
		tileHeight = tileWidth;

		for( int i = 0;  i < cells;  i++ )
		{
			int col = i % columns;
			int row = i / columns;

			// No views are removed in this method, so children left from an earlier call are
			// reused and only missing ones are created.
			ImageView letterView = (ImageView)getChildAt( i );
			if( letterView == null )
			{
				letterView = new ImageView( this.getContext() );
				addView( letterView );
			}

			Tile tile = oldBoard.cellAt( col, row );

			int x = (tile.col * tileWidth);
			int y = (tile.row * tileHeight);

			letterView.setImageBitmap( boardView.getLetterBitmap( tile ) );

			// This is the tile at the same cell in the current board; its grid position gives the
			// animation's end offset.
			Tile newTile = newBoard.cellAt( col, row );
			float tx = x;
			float txo = (newTile.col * tileWidth);

			float ty = y;
			float tyo = (newTile.row * tileHeight);

			int halfTile = tileWidth/2;
			int r = halfTile + rnd.nextInt( halfTile );
			r *= 2;
			// This gives a random start offset up to one tile up and to the left. With tileWidth
			// 96, halfTile is 48 and r runs from 48 to 95, then 96 to 190 after doubling, so
			// startOffset runs from -96 to -2.
			final float startOffset = r - halfTile*4;

			// Deltas are relative to where onLayout put child i; a tile with old column 1 and new
			// column 3 at width 96 ends at an x delta of 96 - 288 = -192.
			Animation move = new TranslateAnimation( startOffset, tx-txo, startOffset, ty-tyo );
			move.setDuration( 1000 );
			// fillAfter keeps each tile at its end offset after the 1000 ms run until
			// onAnimationEnd shows the real board.
			move.setFillAfter( true );

			// A tension of 4 makes each tile pull back before it moves and overshoot before it
			// settles.
			move.setInterpolator( new AnticipateOvershootInterpolator( 4f ) );

			if( i == columns*columns-1 )
				move.setAnimationListener( this );

			letterView.startAnimation( move );
		}

		this.setVisibility( View.VISIBLE );
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		// This uses the column count and tile size from the latest animate call, or the defaults
		// of 5 and 96 before any call.
		int cols = columns;

		final int count = getChildCount();
		for( int i = 0;  i < count;  i++ )
		{
			ImageView child = ((ImageView)getChildAt( i ));

			int col = i % cols;
			int x = (col * tileWidth);

			int row = i / cols;
			int y = (row * tileHeight);

			child.layout( x, y, x+tileWidth, y+tileHeight );
		}
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		int wsz = MeasureSpec.getSize( widthMeasureSpec );
		int hsz = MeasureSpec.getSize( heightMeasureSpec );
		// The measure mode is ignored, and both sides take the smaller size, so 480 by 800 gives
		// 480 by 480.
		int size = Math.min( wsz, hsz );
		this.setMeasuredDimension( size, size );
	}
	
	public FakeBoardView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		
		// On slow devices a solid background colour is painted behind the tiles.
		if( AppUtil.slowDevice )
			setBackgroundColor( 0xFF70B8EA );
		
		setDrawingCacheEnabled( true );
	}

	@Override
	public void onAnimationEnd( Animation animation )
	{
		// The animated copy is swapped back for the real board.
		setVisibility( View.INVISIBLE );
		boardView.setVisibility( View.VISIBLE );
		postDelayed( new Runnable()
			{	@Override public void run()
				{

				}
			}, 100 );
	}

	@Override
	public void onAnimationRepeat( Animation animation )
	{
	}

	@Override
	public void onAnimationStart( Animation animation )
	{
	}
}
