/*
 * Builds a dialog that collects a match name, board size and time limit, then creates the match on
 * a server. The Create button reads the inflated views, maps the two spinner positions to numbers
 * through fixed arrays and hands the values to CreateMatchTask, which calls MatchClient off the UI
 * thread. When the task finishes, onMatchCreated asks listActivity to fetch matches again, if a
 * caller has set it.
 */
package com.soltenix.WordShakerBase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.game.AppConfig;
import app.game.Logger;
import app.game.MatchClient;

import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

public class CreateMatchDialog extends AlertDialog {
  /**
   * Set from outside; while it is null, a finished create refreshes no list.
   */
  MatchListActivity listActivity;

  public CreateMatchDialog(Context context) {
    super(context);
    LayoutInflater inflater =getLayoutInflater();
    View view = inflater.inflate(LayoutIds.createMatch, (ViewGroup) this.getCurrentFocus());
    this.setView(view);
    this.setTitle("Create Match");
    this.setIcon(DrawableIds.matchIcon);
    this.setButton(AlertDialog.BUTTON_POSITIVE, "Create", new OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        EditText nameBox = (EditText)findViewById(ViewIds.matchName);
        Spinner boardSpin = (Spinner)findViewById(ViewIds.boardSize);
        Spinner timeSpin = (Spinner)findViewById(ViewIds.timeLimit);
        String name = nameBox.getText().toString();
        int boardIdx = boardSpin.getSelectedItemPosition();
        int timeLimitIdx = timeSpin.getSelectedItemPosition();
        // Spinner positions index fixed arrays, so the board spinner may hold at most five entries
        // and the time spinner eight, in this order; e.g. positions 2 and 3 give board 6 and time
        // limit 300.
        int board = new int[] {4,5,6,7,8}[boardIdx];
        int timeLimit = new int[] {60,120,180,300,600,900,1800,3600}[timeLimitIdx];
        Logger.log("CreateMatch: " + name + " sz=" + board + " tm=" + timeLimit);
        // The dialog closes before validation, so a rejected name shows its toast after the dialog
        // is gone.
        dialog.dismiss();
        if (name.length()<3) {
          Toast.makeText(getContext(), "Match name too short", Toast.LENGTH_SHORT).show();
        } else {
          CreateMatchTask task = new CreateMatchTask();
          task.matchName = name;
          task.timeLimit = timeLimit;
          // Sent as a square size string, e.g. board 6 gives "6x6".
          task.boardSize = "" + board + "x" + board;
          task.execute();
        }
      }});
    this.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dismiss();
      }});
  }
  private class CreateMatchTask extends AsyncTask<Void, Void, JSONObject> {
    String matchName;
    int timeLimit;
    String boardSize;
    String refusal;
    @Override protected JSONObject doInBackground(Void... empty) {
      Logger.log("Create: " + matchName);
      MatchClient client = new MatchClient(AppConfig.packageName);
      JSONObject response = client.createMatch(matchName, timeLimit, boardSize);
      try {
        if (response.has("status") && "ok".equals(response.getString("status"))) {
          return response;
        }
        // Reached when status is missing or not "ok"; a response without "msg" throws here, which
        // leaves refusal null and returns null with no toast.
        refusal = response.getString("msg");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return null;
    }
    /**
     * A refusal closes the dialog and shows the server's message on the UI thread.
     */
    @Override protected void onPostExecute(JSONObject result) {
      if (refusal != null) {
        dismiss();
        Toast.makeText(getContext(), refusal, Toast.LENGTH_SHORT).show();
      }
      onMatchCreated(result);
    }
    /**
     * Runs after both success and refusal, so the list is fetched again even when result is null.
     */
    protected void onMatchCreated(JSONObject result) {
      if (listActivity!=null) {
        listActivity.fetchMatches();
      }
    }
  }
}
