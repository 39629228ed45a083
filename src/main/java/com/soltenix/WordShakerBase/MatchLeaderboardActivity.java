/*
 * Shows the results of one match and keeps polling while the match is being scored. onCreate reads
 * the match id from the launching intent's "umid" extra and calls startLoading, which shows
 * progress and starts LoadMatchTask. The task fetches results off the UI thread into the shared
 * scores, category, status and nextMatchId fields, then draws the table on the UI thread. While
 * the status is "Scoring" another fetch is scheduled; any other status stops the progress
 * indicators and plays the end sound. onAgainClicked passes the next match id on through the
 * "JoinMatch" preference.
 */
package com.soltenix.WordShakerBase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.game.Logger;
import app.game.AppUtil;
import app.game.FlagAtlas;
import app.game.MatchClient;
import app.game.AppConfig;
import app.game.SoundManager;

import res.ColorScheme;
import res.DrawableIds;
import res.LayoutIds;
import res.SoundIds;
import res.ViewIds;

public class MatchLeaderboardActivity extends Activity
{
	JSONArray scores = null;
	FlagAtlas flagLoader = null;

	private ProgressDialog progressDialog;

	protected String category = "timed01m";
	protected int timeScope = 1;

	private boolean loaded = false;

	public String matchId = null;
	/**
	 * This is set only when a reply includes "nextumid"; otherwise it stays null or keeps the
	 * value from an earlier poll.
	 */
	public String nextMatchId = null;
	
	/**
	 * This holds the last status from the server; "Scoring" keeps polling going and hides ranks.
	 */
	public String status = null;

	private class LoadMatchTask extends AsyncTask<Void,Void,String>
	{
		protected String fetchMatch( Void... args )
		{
			MatchClient api = new MatchClient( AppConfig.packageName );
			// Every poll asks for the same matchId.
			JSONObject reply = api.fetchResults( matchId );

			if( reply == null )
			{
				MatchLeaderboardActivity.this.scores = null;
				return null;
			}

			try {
				MatchLeaderboardActivity.this.scores = reply.getJSONArray( "scores" );
				category = reply.getString( "category" );
				status = reply.getString( "status" );

				if( reply.has("nextumid") )
					nextMatchId = reply.getString( "nextumid" );

			}
			catch( JSONException e ) {
				e.printStackTrace();
				MatchLeaderboardActivity.this.scores = null;
			}

			return null;
		}

		/**
		 * The rows are drawn first, then the status decides whether to poll again.
		 */
		protected void onMatchLoaded( String result )
		{
			try {
				showScores();
			} catch (JSONException e) {

				e.printStackTrace();
			}

			// Each poll schedules the next one 2.6 s after rendering, so polling continues until
			// the status changes or the screen closes. The Handler is created on the UI thread
			// here, so the new task starts there.
			if( "Scoring".equals( status ) )
			{
				new Handler().postDelayed( new Runnable()
					{
						@Override
						public void run()
						{
							// A closed screen polls no more.
							if( !isDestroyed() )
								new LoadMatchTask().execute();
						}
					}, 2600 );
			}
			else
			{
				// This also turns off the title-bar indicator, which stays on through every
				// Scoring poll.
				stopLoading();	
				SoundManager.playSoundWithPan( SoundIds.endSound, 1.5f, 0.5f );
			}
		}

		@Override
		protected String doInBackground( Void... arg0 )
		{
			return fetchMatch( arg0 );
		}

		@Override
		protected void onPostExecute( String result )
		{
			onMatchLoaded( result );
		}
	}

	/**
	 * This builds a match row: rows 0 to 2 show their own rank icon and later rows a default icon.
	 * A negative score marks an unscored entry, shown as "???" with no icon or rank.
	 */
	private void addScoreRow( TableLayout layout,
								int row, String name,
								int score, String country,
								String detail )
	{
		flagLoader.getFlagBitmap( country );
		
		final int[] rankIcons = {
			DrawableIds.rankIcon1, DrawableIds.rankIcon2, DrawableIds.rankIcon3, DrawableIds.rankIcon4,
			DrawableIds.rankIcon5, DrawableIds.rankIcon6, DrawableIds.rankIcon7, DrawableIds.rankIcon8,
			DrawableIds.rankIcon9, DrawableIds.rankIcon10
		};
		
		// Inflate a row layout
		LayoutInflater inflater = LayoutInflater.from( this );
		View rowView = inflater.inflate( LayoutIds.rowLayout, null );

		int color = (row % 2 == 1 ?
				0xFF111111 : 0xFF222222 );
		rowView.setBackgroundColor( color );

		// Rows from index 3 on get defaultRankIcon, which is set just below.
		int resId = rankIcons[ 9 ];
		if( row < 3 ) {
			resId = rankIcons[ row ];
		}
	
		ImageView iv = (ImageView)rowView.findViewById( ViewIds.flagImage );
		iv.setImageResource( resId );
		
		if( row >= 3 ) {
			iv.setImageResource( DrawableIds.defaultRankIcon );
		}

		color = (row % 2 == 0 ?
				ColorScheme.evenRowColor() : ColorScheme.oddRowColor() );
		rowView.setBackgroundColor( color );

		TextView tv = (TextView)rowView.findViewById( ViewIds.nameText );
		tv.setText( name );

		tv = (TextView)rowView.findViewById( ViewIds.scoreText );
		tv.setText( detail );
		
		// A score of 0 counts as scored; only negative scores show "???".
		if( score >= 0 )
		{
			tv = (TextView)rowView.findViewById( ViewIds.rankText );
			tv.setText( " " + (row+1) + "." );
			tv = (TextView)rowView.findViewById( ViewIds.detailText );
			tv.setText( score + "" );
		}
		else
		{
			// Not scored yet
			tv = (TextView)rowView.findViewById( ViewIds.detailText );
			tv.setText( "???" );
			iv.setVisibility( View.INVISIBLE );
			
			tv = (TextView)rowView.findViewById( ViewIds.rankText );
			tv.setText( "" );
		}

		// While the status is Scoring, every row hides its icon and rank, whether scored or not.
		if( "Scoring".equals( status ) )
		{
			iv.setVisibility( View.INVISIBLE );
			tv = (TextView)rowView.findViewById( ViewIds.rankText );
			tv.setText( "" );
		}
		
		// Add to the table
		layout.addView( rowView );
	}

	
	// Add a score
	private void addScoreRowFromJson( TableLayout layout, int row, JSONObject rowObj ) throws JSONException
	{
		// "extra" is optional and becomes the row's detail; name and score are required, and
		// getString or getInt throws JSONException when either is missing.
		String extras = "";
		if( rowObj.has("extra") )
			extras = rowObj.getString("extra");
			
		String name = rowObj.getString( "name" );
		// Every row uses the country "us".
		String country = "us";
		int score = rowObj.getInt( "score" );

		addScoreRow( layout, row, name, score, country, extras );
	}



	private void showScores() throws JSONException
	{
		loaded = true;
		// Nothing is drawn when the content view has no score table.
		TableLayout layout = (TableLayout)findViewById( ViewIds.scoreTable );
		if( layout == null )
			return;

		layout.removeAllViews();
		dismissProgress();
		
		if( scores == null || scores.length() == 0 )
		{
			TableRow tr = new TableRow( this );

			TextView tv = new TextView( this );
			tv.setText( "No scores available" );
			tv.setPadding( 15, 3, 15, 3 );
			tv.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );

			tr.addView( tv, new TableRow.LayoutParams( 1 ) );
			layout.addView( tr, new TableLayout.LayoutParams() );
			return;
		}

		// Rows follow the server's order, and the index drives each row's rank and icon.
		for( int i = 0;  i < scores.length();  i++ )
		{
			JSONObject rowObj = scores.getJSONObject( i );
			addScoreRowFromJson( layout, i, rowObj );
		}
	}

	void stopLoading()
	{
		setProgressBarIndeterminateVisibility( false );
		dismissProgress();	
	}
	
	/**
	 * This is called once from onCreate; later polls start tasks directly without showing the
	 * dialog again.
	 */
	void startLoading()
	{
		setProgressBarIndeterminateVisibility( true );
		showProgress();

		new LoadMatchTask().execute();
	}

	void dismissProgress()
	{
		try
		{
			// Any exception is swallowed, including the one from a null dialog.
			if( progressDialog.isShowing() )
			    progressDialog.dismiss();
		} catch(Exception e) {
		}
	}

	void showProgress()
	{
		// The dialog is created once, indeterminate and cancelable, then shown again on later
		// calls.
		if( progressDialog == null )
			progressDialog = ProgressDialog.show(
		    this, null, "Loading scores...", true, true );
		else
			progressDialog.show();
	}
	
	public void onAgainClicked( View view )
	{
		Logger.log( "Again: " + nextMatchId );
		// Whatever nextMatchId holds is stored under "JoinMatch" before the screen closes; it is
		// null if no reply carried "nextumid".
		AppUtil.prefs.edit().putString( "JoinMatch", nextMatchId ).commit();
		finish();
	}

	public void onDoneClicked( View view )
	{
		finish();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Window features must be requested before setContentView.
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		this.requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
		setContentView( LayoutIds.matchLeaderboardLayout );

		flagLoader = new FlagAtlas( this );

		findViewById( ViewIds.closeButton ).setOnClickListener( new View.OnClickListener()
			{	public void onClick( View v ) { finish(); } } );

		Bundle extra = getIntent().getExtras();
		// The launching intent must carry extras with "umid"; if getExtras returns null, this line
		// throws.
		matchId = extra.getString( "umid" );
		
		loaded = false;

		startLoading();
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		// Nothing extra is saved; a recreated screen reads matchId from the intent again.
		super.onSaveInstanceState( outState );
	}
}
