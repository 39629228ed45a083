/*
 * Shows a nag dialog with a checkbox whose state is loaded from a preference key in the
 * constructor and saved back under the same key in onStop, so the choice persists however the
 * dialog closes. Both buttons have empty handlers and simply let the dialog close.
 */
package com.soltenix.WordShakerBase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import app.game.AppUtil;
import app.game.Logger;

import res.LayoutIds;
import res.ViewIds;

public class NagDialog extends AlertDialog {
  String prefKey;
  CheckBox checkBox;
  protected NagDialog(Context context, String key) {
    super(context);
    this.prefKey = key;
    LayoutInflater inflater =LayoutInflater.from(context);
    View view = inflater.inflate(LayoutIds.nagDialog, null);
    checkBox = (CheckBox)view.findViewById(ViewIds.nagCheck);
    setView(view);
    // A key that was never stored starts the box unchecked.
    checkBox.setChecked(AppUtil.prefs.getBoolean(key,false));
    this.setTitle("Title here");
    this.setMessage(Html.fromHtml("Just a test <b>nag</b> message"));
    this.setIcon(android.R.drawable.ic_dialog_alert);
    this.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
      }});
    this.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
      }});
  }
  @Override protected void onStop() {
    super.onStop();
    boolean checked = checkBox.isChecked();
    // apply writes the preference in the background without blocking onStop.
    AppUtil.prefs.edit().putBoolean(prefKey, checked).apply();
    Logger.log("onStop " + checked);
  }
}
