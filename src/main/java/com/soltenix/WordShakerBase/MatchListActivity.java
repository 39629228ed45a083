/*
 * Shows a table of online matches and refreshes it on a 5-second poll that starts 100 ms after
 * creation and stops once onDestroy sets destroyed. FetchMatchesTask fills the shared matches
 * field on a background thread. On the UI thread it then hides the progress dialog and rebuilds
 * the table through populateMatches and addMatchRow. Choosing Join stores the match id under
 * "JoinMatch" in prefs and finishes the activity. In debuggable builds, a long press on a row
 * deletes that match with RemoveMatchTask.
 */
package com.soltenix.WordShakerBase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.game.AppConfig;
import app.game.AppUtil;
import app.game.FlagAtlas;
import app.game.Logger;
import app.game.MatchClient;

import res.ColorScheme;
import res.LayoutIds;
import res.ViewIds;

public class MatchListActivity extends Activity {
	/**
	 * Written by the background fetch and read by populateMatches; null means the last fetch got
	 * no response or no "matches" array.
	 */
	JSONArray matches = null;
	FlagAtlas flagLoader = null;
	
	private ProgressDialog progressDialog;
	private boolean loaded = false;
	private boolean destroyed = false;
	
	private class FetchMatchesTask extends AsyncTask<Void, Void, String> {
		/**
		 * Runs off the UI thread and reports only through the matches field; its return value is
		 * always null.
		 */
		protected String doFetch(Void ...args) {
			MatchClient client = new MatchClient(AppConfig.packageName);
			JSONObject root = client.listMatches();
			if (root == null) {
				matches = null;
				return null;
			}
			try {
				matches = root.getJSONArray("matches");
			} catch (JSONException e) {
				e.printStackTrace();
				matches = null;
			}
			return null;
		}

		/**
		 * Runs on the UI thread after doFetch, so it is the point where the table can be rebuilt.
		 */
		protected void onFetchDone(String result) {
			hideProgress();
			try {
				populateMatches();
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return doFetch(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onFetchDone(result);
		}
		
	}

    private class RemoveMatchTask extends AsyncTask<Void, Void, Void> {
    	String matchId;
    	
    	protected Void sendRemove(Void ...args) {
    		MatchClient client = new MatchClient(AppConfig.packageName);
    		client.deleteMatch(matchId);
			return null;
    	}
    	
		@Override
		protected Void doInBackground(Void... args) {
			return sendRemove(args);
		}
    }
    
	void hideProgress() {
		// Any exception from checking or dismissing the dialog is swallowed, so onFetchDone still
		// goes on to populateMatches.
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			// Ignore failures when the dialog cannot be dismissed
			return;
		}
	}

	/**
	 * Each call starts a new task, so the poll and the refresh button can run fetches that
	 * overlap.
	 */
	void fetchMatches() {
		setProgressBarIndeterminateVisibility(true);
		new FetchMatchesTask().execute();
	}
	
	private void addMatchRow(TableLayout tl, int i, JSONObject match) throws JSONException {
		String status = match.getString("status");
		final String umid = match.getString("umid");
		String name = match.getString("name");
		int timeLimit = match.getInt("timelimit");
		int nPlayers = match.getInt("players");
		// timelimit is divided by 60 as an integer, so category "Classic", 150 and 4 players give
		// "Classic 2m, 4 players".
		String subtitle = match.getString("category") + " " +
				         (timeLimit/60) + "m, " + nPlayers + " players";
		
		View row = LayoutInflater.from(this).inflate(LayoutIds.matchRow, null);
		row.setBackgroundColor(i % 2 == 0? ColorScheme.evenRowColor() :
			                               ColorScheme.oddRowColor());

		ImageView iview = (ImageView) row.findViewById(ViewIds.rowIcon);
		// The icon and rank views are hidden, although the rank text is still set.
		iview.setVisibility(View.GONE);
		TextView txView = ((TextView) row.findViewById(ViewIds.rowRank));
		txView.setText(" " + (i + 1) + ".");
		txView.setVisibility(View.GONE);
		((TextView) row.findViewById(ViewIds.rowTitle)).setText(name);
		((TextView) row.findViewById(ViewIds.rowSubtitle)).setText(subtitle);
		
		if (AppUtil.isDebuggable()) {
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					RemoveMatchTask task = new RemoveMatchTask();
					task.matchId = umid;
					task.execute();
					// Returns false, so the long press is not reported as consumed; the removed
					// match disappears only on the next fetch.
					return false;
				}
			});
		}
		
		Button statusButton = (Button) row.findViewById(ViewIds.rowButton);
		statusButton.setText(status);
		statusButton.setTextColor(Color.WHITE);
		// Only "Waiting" and "Prepare" matches become a Join button. Any other status shows its
		// raw text on a faint background with no click handler.
		if ("Waiting".equals(status) || "Prepare".equals(status)) {
			statusButton.setText("Join");
			statusButton.setTextColor(0xffffff66);
            statusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.log("Join: " + umid);
					// commit writes the id synchronously before finish, so whatever reads
					// "JoinMatch" after this screen closes sees it.
					AppUtil.prefs.edit().putString("JoinMatch", umid).commit();
					finish();
				}
            });
		} else {
            statusButton.setBackgroundColor(0x11ffffff);
		}
		tl.addView(row);
	}

	private void populateMatches() throws JSONException {
		loaded = true;
		// A fetch running meanwhile may replace the field; this pass keeps the list it started with.
		JSONArray matches = this.matches;
		setProgressBarIndeterminateVisibility(false);
		TableLayout tl = (TableLayout) findViewById(ViewIds.matchTable);
		// Without the table view there is nothing to fill, so the fetched data is dropped.
		if (tl == null) {
			return;
		}
		
		tl.removeAllViews();
		// Null and empty results both show a single placeholder row instead of match rows.
		if ((matches == null) || (matches.length() == 0)) {
			TableRow tr = new TableRow(this);
			TextView box = new TextView(this);
			box.setText("No matches available");
			box.setPadding(15, 3, 15, 3);
			box.setGravity(Gravity.CENTER);
			// The int constructor sets the column index, so the message sits in column 1.
			tr.addView(box, new TableRow.LayoutParams(1));
			tl.addView(tr, new TableLayout.LayoutParams());
			return;
		}
		
		for (int i = 0; i < matches.length(); i++) {
			JSONObject match = matches.getJSONObject(i);
			addMatchRow(tl, i, match);
		}
	}

	public void onCreateMatchClicked(View ignored) {
		CreateMatchDialog dialog = new CreateMatchDialog(this);
		// Gives the dialog a reference back to this list activity.
		dialog.listActivity = this;
		dialog.show();
	}

	public void onRefreshClicked(View ignored) {
		fetchMatches();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(LayoutIds.matchList);
		flagLoader = new FlagAtlas(this);

	    findViewById(ViewIds.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MatchListActivity.this.finish();
			}
	    });
		
		if (savedInstanceState != null) {
			savedInstanceState.getString("category");
		}
		
		loaded = false;
		final Handler handler = new Handler();
		// The runnable reposts itself every 5000 ms. The destroyed flag is its only stop, checked
		// at the next tick after onDestroy.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				
				// Fetch refresh
				fetchMatches();
				
				// Poll again in 5 seconds
				handler.postDelayed(this, 5000);
			}
		}, 100);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Read by the polling runnable, which stops rescheduling once this is set.
		destroyed = true;
	}
}
