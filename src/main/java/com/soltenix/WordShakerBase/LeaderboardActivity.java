/*
 * Shows an online leaderboard in a table and lets the player filter it by category, time scope and
 * board size with three spinners. onCreate picks the starting category from saved state or the
 * running game's time-limit key, wires up the spinners and calls loadScores. loadScores shows a
 * progress dialog, clears the table and starts LoadScoresTask. The task fetches on a background
 * thread into the shared scores and category fields; back on the UI thread, showScores draws one
 * row per entry, choosing the row builder by category. The loaded flag stops spinner callbacks
 * from starting fetches until the first result has been shown.
 */
package com.soltenix.WordShakerBase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.game.Logger;
import app.game.AppUtil;
import app.game.FlagAtlas;
import app.game.ScoreApi;
import app.game.AppConfig;

import res.ColorScheme;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class LeaderboardActivity extends Activity
{
	/**
	 * The background fetch writes this and showScores reads it on the UI thread; it is null after
	 * a failed request or an unreadable reply.
	 */
	JSONArray scores = null;
	FlagAtlas flagLoader = null;

	private ProgressDialog progressDialog;

	/**
	 * This is the category sent to the server; a spinner choice can replace it, and so can the
	 * category the server returns.
	 */
	protected String category = "timed01m";
	/**
	 * The scope is 1 to 4, mapped from the scope spinner's position.
	 */
	protected int timeScope = 1;
	/**
	 * The board size filter is 0 for spinner position 0, otherwise 4 to 8.
	 */
	protected int boardSize = 0;

	/**
	 * This stays false until showScores first runs; spinner changes before then only update the
	 * filter fields.
	 */
	private boolean loaded = false;

	/**
	 * Each task does one fetch: doInBackground calls fetchScores off the UI thread, then
	 * onPostExecute calls onScoresLoaded on the UI thread, which is the only place the table is
	 * touched.
	 */
	private class LoadScoresTask extends AsyncTask<Void,Void,String>
	{
		protected String fetchScores( Void... args )
		{
			ScoreApi api = new ScoreApi( AppConfig.packageName );
			// The category is remembered so the reply can be checked against the choice that is
			// current when it arrives.
			String requested = category;
			// Requests at most 25 entries for the current scope, board size and category.
			JSONObject reply = api.fetchScores( timeScope, 25, 0, boardSize, category );

			// A choice made during the fetch started its own; this stale reply is dropped.
			if( !requested.equals( category ) )
				return null;

			// With no reply the scores are cleared, so showScores prints the empty-table message.
			if( reply == null )
			{
				LeaderboardActivity.this.scores = null;
				return null;
			}

			try {
				LeaderboardActivity.this.scores = reply.getJSONArray( "scores" );
				// The server's category replaces the local one, and showScores uses it to pick a
				// row layout.
				category = reply.getString( "category" );
			}
			catch( JSONException e ) {
				// A reply that fails to parse is treated like no reply.
				e.printStackTrace();
				LeaderboardActivity.this.scores = null;
			}

			return null;
		}

		/**
		 * This draws the table even after a dropped or failed fetch, so the message row replaces
		 * the progress dialog.
		 */
		protected void onScoresLoaded( String result )
		{
			hideProgress();

			try {
				showScores();
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground( Void... arg0 )
		{
			return fetchScores( arg0 );
		}

		@Override
		protected void onPostExecute( String result )
		{
			onScoresLoaded( result );
		}
	}

	/**
	 * This builds a row for the bestwords categories from the reply's cc_ and usr_ fields.
	 * getString and getInt throw JSONException when a key is missing, except usr_word, which falls
	 * back to "???".
	 */
	private void addBestWordsRow( TableLayout layout, int row, JSONObject rowObj ) throws JSONException
	{
		String name = rowObj.getString( "cc_playername" );
		String country = rowObj.getString( "cc_country" );

		String word = "???";
		if( rowObj.has( "usr_word" ) )
			word = rowObj.getString( "usr_word" );

		int score = rowObj.getInt( "cc_score" );

		Bitmap flagBitmap = flagLoader.getFlagBitmap( country );
		// Inflate a row layout
		LayoutInflater inflater = LayoutInflater.from( this );
		View rowView = inflater.inflate( LayoutIds.rowLayout, null );

		// Rows are striped by their 0-based index: row 0 takes the even colour and row 1 the odd.
		int color = (row % 2 == 0 ?
				ColorScheme.evenRowColor() : ColorScheme.oddRowColor() );

		rowView.setBackgroundColor( color );

		// Set the text and flag image
		ImageView iv = (ImageView)rowView.findViewById( ViewIds.flagImage );
		iv.setImageBitmap( flagBitmap );

		TextView tv = (TextView)rowView.findViewById( ViewIds.rankText );
		// The rank is shown 1-based with a leading space, so row 0 reads " 1.".
		tv.setText( " " + (row+1) + "." );

		tv = (TextView)rowView.findViewById( ViewIds.nameText );
		tv.setText( name );

		tv = (TextView)rowView.findViewById( ViewIds.scoreText );
		tv.setText( score + " points" );

		tv = (TextView)rowView.findViewById( ViewIds.detailText );
		tv.setText( word );

		// Add to the table
		layout.addView( rowView );
	}

	/**
	 * Game rows are built here: the detail text goes into the score column and the bare score into
	 * the detail column.
	 */
	private void addScoreRow( TableLayout layout,
								int row, String name,
								int score, String country,
								String detail )
	{
		Bitmap flagBitmap = flagLoader.getFlagBitmap( country );
		// Inflate a row layout
		LayoutInflater inflater = LayoutInflater.from( this );
		View rowView = inflater.inflate( LayoutIds.rowLayout, null );

		int color = (row % 2 == 0 ?
				ColorScheme.evenRowColor() : ColorScheme.oddRowColor() );

		rowView.setBackgroundColor( color );

		// Set the text and flag image
		ImageView iv = (ImageView)rowView.findViewById( ViewIds.flagImage );
		iv.setImageBitmap( flagBitmap );

		TextView tv = (TextView)rowView.findViewById( ViewIds.rankText );
		tv.setText( " " + (row+1) + "." );

		tv = (TextView)rowView.findViewById( ViewIds.nameText );
		tv.setText( name );

		tv = (TextView)rowView.findViewById( ViewIds.scoreText );
		tv.setText( detail );

		tv = (TextView)rowView.findViewById( ViewIds.detailText );
		tv.setText( score + "" );

		// Add to the table
		layout.addView( rowView );
	}
	
	/**
	 * This builds a row for a timed or untimed category; a board of size 5 with 12 of 40 words
	 * found gives "5x5 ", then year-month-day, then " 12/40".
	 */
	private void addGameRow( TableLayout layout, int row, JSONObject rowObj ) throws JSONException
	{
		String name = rowObj.getString( "cc_playername" );
		String country = rowObj.getString( "cc_country" );
		int score = rowObj.getInt( "cc_score" );

		int size = rowObj.getInt( "usr_size" );
		int found = rowObj.getInt( "usr_wfound" );
		int total = rowObj.getInt( "usr_wtotal" );
		int time = rowObj.getInt( "usr_time" );

		// usr_time is in seconds; casting it to long before multiplying by 1000 keeps the
		// milliseconds from overflowing an int.
		Date d = new Date( 1000 * (long)time );
		// The Date getters count the year from 1900 and the month from 0, hence +1900 and +1; the
		// month and day are not zero-padded.
		String detail = String.format(
				"%dx%d %d-%d-%d %d/%d", size, size,
				1900 + d.getYear(), 1 + d.getMonth(), d.getDate(),
				found, total );
		
		// A player count is added only when it is above 1, for example " (3 players)".
		if( rowObj.has("usr_players") )
		{
			int players = rowObj.getInt( "usr_players" );
			if( players > 1 )
			{
				detail += " (" + players + " players)";
			}
		}
		
		addScoreRow( layout, row, name, score, country, detail );
	}

	/**
	 * This builds a row for totalscore with the same column swap as addScoreRow, using the game
	 * count as the detail.
	 */
	private void addTotalScoreRow( TableLayout layout, int row, JSONObject rowObj ) throws JSONException
	{
		String name = rowObj.getString( "cc_playername" );
		String country = rowObj.getString( "cc_country" );
		int score = rowObj.getInt( "cc_score" );
		int count = rowObj.getInt( "cc_count" );
		
		// The detail reads "1 game" for one game and, for example, "0 games" or "7 games"
		// otherwise.
		String detail = "" + count + ((count == 1) ? " game" : " games");
		
		Bitmap flagBitmap = flagLoader.getFlagBitmap( country );
		// Inflate a row layout
		LayoutInflater inflater = LayoutInflater.from( this );
		View rowView = inflater.inflate( LayoutIds.rowLayout, null );

		int color = (row % 2 == 0 ?
				ColorScheme.evenRowColor() : ColorScheme.oddRowColor() );

		rowView.setBackgroundColor( color );

		// Set the text and flag image
		ImageView iv = (ImageView)rowView.findViewById( ViewIds.flagImage );
		iv.setImageBitmap( flagBitmap );

		TextView tv = (TextView)rowView.findViewById( ViewIds.rankText );
		tv.setText( " " + (row+1) + "." );

		tv = (TextView)rowView.findViewById( ViewIds.nameText );
		tv.setText( name );

		tv = (TextView)rowView.findViewById( ViewIds.scoreText );
		tv.setText( detail );

		tv = (TextView)rowView.findViewById( ViewIds.detailText );
		tv.setText( score + "" );

		// Add to the table
		layout.addView( rowView );
	}


	private void showScores() throws JSONException
	{
		// The flag is set first, so later spinner changes fetch again even if drawing returns
		// early below.
		loaded = true;
		setProgressBarIndeterminateVisibility( false );
		hideProgress();

		TableLayout layout = (TableLayout)findViewById( ViewIds.scoreTable );
		// Nothing is drawn when the content view has no score table.
		if( layout == null )
			return;

		// Old rows are cleared first so repeated loads do not stack rows.
		layout.removeAllViews();

		if( scores == null || scores.length() == 0 )
		{
			TableRow tr = new TableRow( this );

			TextView tv = new TextView( this );
			tv.setText( StringIds.noScoresMessage );
			tv.setPadding( 15, 3, 15, 3 );
			tv.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );

			// The message goes into column 1 of its own row.
			tr.addView( tv, new TableRow.LayoutParams( 1 ) );
			layout.addView( tr, new TableLayout.LayoutParams() );
			return;
		}

		for( int i = 0;  i < scores.length();  i++ )
		{
			JSONObject rowObj = scores.getJSONObject( i );
			// totalscore must match exactly; the startsWith check also covers bestwords_nl and
			// bestwords_fr.
			if( category.equals( "totalscore" ) ) {
				addTotalScoreRow( layout, i, rowObj );
			}
			else if( category.startsWith("bestwords") )
				addBestWordsRow( layout, i, rowObj );
			else
				addGameRow( layout, i, rowObj );
		}
	}

	/**
	 * This runs at start-up and for every spinner change once loaded; each call starts a new task
	 * and does not cancel earlier ones.
	 */
	void loadScores()
	{
		setProgressBarIndeterminateVisibility( true );
		showProgress();

		TableLayout layout = (TableLayout)findViewById( ViewIds.scoreTable );
		// Clearing here removes the old rows while the new fetch is pending.
		layout.removeAllViews();

		new LoadScoresTask().execute();
	}

	void hideProgress()
	{
		// Any exception is swallowed, including the one from a null dialog when progress was never
		// shown.
		try
		{
			if( progressDialog.isShowing() )
			    progressDialog.dismiss();
		} catch(Exception e) {
		}
	}

	void showProgress()
	{
		// The dialog is created once, indeterminate and cancelable, then shown again on later
		// loads.
		if( progressDialog == null )
			progressDialog = ProgressDialog.show(
		    this, null, this.getString( StringIds.loadingMessage ), true, true );
		else
			progressDialog.show();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Window features must be requested before setContentView.
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		this.requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
		setContentView( LayoutIds.leaderboardLayout );

		flagLoader = new FlagAtlas( this );

		findViewById( ViewIds.closeButton ).setOnClickListener( new View.OnClickListener()
			{	public void onClick( View v ) { finish(); } } );

		// On a fresh start the category follows the current game's time limit when a game exists;
		// on a restore, the category and time scope come from the bundle.
		if( savedInstanceState == null || savedInstanceState.getString( "category" ) == null )
		{
			GameLogic logic = WordShakerActivity.logic;
			if( logic != null )
				category = logic.getTimeLimitKey();
		}
		else
		{
			category = savedInstanceState.getString( "category" );
			timeScope = savedInstanceState.getInt( "timeScope" );
		}

		loaded = false;

		Spinner spinner = (Spinner)findViewById( ViewIds.timeLimitSpinner );
		// Until the first load has been shown, a callback from this spinner only sets category,
		// because loaded is false.
		spinner.setSelection( AppUtil.prefs.getInt( "SelectedTimeLimit", 0 ) );
		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected( AdapterView parent, View view, int position, long id )
				{
					Logger.log( "timelimit pos=" + position );
					String categories[] = {
							"timed01m", "timed03m", "timed05m", "timed10m",
							"timed15m", "timed30m", "untimed", "bestwords", "totalscore"
					};

					// Positions map to categories in spinner order; position 7, for example, is
					// "bestwords".
					category = categories[ position ];
					// Best-word lists are kept per language: "nl" and "fr" get a suffix, and any
					// other language uses the plain category.
					if( "bestwords".equals( category ) )
					{
						String language = AppUtil.prefs.getString( "Language", "en" );
						if( "nl".equals( language ) )
							category = category + "_nl";
						else if( "fr".equals( language ) )
							category = category + "_fr";
					}
					if( loaded )
						loadScores();
				}

				@Override
				public void onNothingSelected( AdapterView<?> parent )
				{
				}
			} );

		spinner = (Spinner)findViewById( ViewIds.timeScopeSpinner );
		spinner.setSelection( AppUtil.prefs.getInt( "SelectedTimeScope", 0 ) );
		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected( AdapterView parent, View view, int position, long id )
				{
					Logger.log( "timescope pos=" + position );
					// Positions 0 to 3 send scopes 1 to 4, and the position is stored so the
					// spinner reopens on it.
					int scopes[] = { 1, 2, 3, 4 };

					AppUtil.prefs.edit().putInt( "SelectedTimeScope", position ).commit();
					timeScope = scopes[ position ];
					if( loaded )
						loadScores();
				}

				@Override
				public void onNothingSelected( AdapterView<?> parent )
				{
				}
			} );

		spinner = (Spinner)findViewById( ViewIds.boardSizeSpinner );
		spinner.setSelection( AppUtil.prefs.getInt( "LeaderboardBoardSize", 0 ) );
		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected( AdapterView parent, View view, int position, long id )
				{
					Logger.log( "boardsize pos=" + position );
					// Position 0 sends 0 and positions 1 to 5 send sizes 4 to 8, so position 2
					// gives 5.
					int sizes[] = { 0,
										4, 5, 6, 7, 8
									 };

					AppUtil.prefs.edit().putInt( "LeaderboardBoardSize", position ).commit();
					boardSize = sizes[ position ];
					if( loaded )
						loadScores();
				}

				@Override
				public void onNothingSelected( AdapterView<?> parent )
				{
				}
			} );


		// This is the first load, started while loaded is still false.
		loadScores();
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// The board size is not saved here; it returns through the stored spinner position.
		outState.putString( "category", category );
		outState.putInt( "timeScope", timeScope );
	}
}
