/*
 * Copies the main menu's id, R.menu.main, into one constant.
 */
package ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.soltenix.WordShakerBase.WordShakerActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.game.AppConfig;
import app.game.AppUtil;
import app.game.Logger;
import app.game.MatchClient;

/**
 * Shows progress while joining the match matchId on the match server, then starts its board in
 * activity. A refusal closes the dialog and shows the server's message.
 */
public class JoinMatchDialog extends ProgressDialog {
	/**
	 * Callers must set both fields before join(): the task reads matchId in the background and
	 * again after the reply, and activity receives the game when the server says ok.
	 */
	public String matchId;
	public WordShakerActivity activity;

	public JoinMatchDialog(Context context, String title) {
		super(context);
		setTitle(title);
		setMessage("Joining match...");
		setIndeterminate(true);
	}

	/**
	 * Each call runs a new task, so calling twice sends two join requests.
	 */
	public void join() {
		new JoinMatchTask().execute();
	}

	private class JoinMatchTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... empty) {
			// An unset username is sent as the empty string.
			String name = AppUtil.prefs.getString("Username", "");
			Logger.log("JoinMatch: " + matchId + " as " + name);
			MatchClient client = new MatchClient(AppConfig.packageName);
			return client.joinMatch(matchId, name);
		}

		/**
		 * The reply carries the match: category "NxN" gives the board size, timelimit the seconds
		 * and seed the board.
		 */
		@Override
		protected void onPostExecute(JSONObject response) {
			// The dialog is dismissed before the reply is inspected, so it closes on success,
			// refusal and no answer alike.
			dismiss();
			try {
				// A null reply means no answer came back. A reply without status fails the ok test
				// and goes to the msg branch, because optString gives an empty string for a
				// missing key.
				if (response == null) {
					Toast.makeText(getContext(), "Could not reach the match server", Toast.LENGTH_LONG).show();
				} else if ("ok".equals(response.optString("status"))) {
					String category = response.getString("category");
					// Takes the digits before the first 'x' of the category: "5x5" gives 5, and
					// only this number goes on to startGameChallenge.
					int size = Integer.parseInt(category.substring(0, category.indexOf('x')));
					int timeLimit = response.getInt("timelimit");
					int seed = response.getInt("seed");
					activity.startGameChallenge(size, timeLimit, seed, matchId);
				} else {
					Toast.makeText(getContext(), response.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				// A reply that lacks a field read with getString or getInt ends here after the
				// dialog has closed; only the stack trace records it.
				e.printStackTrace();
			}
		}
	}
}
