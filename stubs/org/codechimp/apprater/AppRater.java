package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

// Stand-in for the AppRater library: counts launches and the days since the first launch in the
// SharedPreferences file "apprater"; app_launched(context, days, launches) asks for a rating once there have
// been at least `launches` launches and `days` days. Rate opens the market's page (ACTION_VIEW) and stops the
// asking; Later starts the count again with the remind limits.
//   f()  : the dialog also offers "No thanks", which stops the asking for good.
//   i(n) : after Later, ask again once n more launches have passed (0 until set).
//   h(n) : after Later, ask again once n more days have passed (0 until set).
public class AppRater
{
	private static final String LAUNCHES = "launches";
	private static final String FIRST_LAUNCH = "first_launch";
	private static final String REMIND = "remind";
	private static final String DONE = "done";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static boolean noThanksButton;
	private static int remindLaunches;
	private static int remindDays;
	private static Market market = new GoogleMarket();

	public static void f()
	{
		noThanksButton = true;
	}

	public static void i(int launches)
	{
		remindLaunches = launches;
	}

	public static void h(int days)
	{
		remindDays = days;
	}

	public static void setMarket(Market market)
	{
		AppRater.market = market;
	}

	public static void app_launched(Context context, int days, int launches)
	{
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONE, false))
			return;

		long now = System.currentTimeMillis();
		int count = prefs.getInt(LAUNCHES, 0) + 1;
		long firstLaunch = prefs.getLong(FIRST_LAUNCH, now);
		prefs.edit().putInt(LAUNCHES, count).putLong(FIRST_LAUNCH, firstLaunch).apply();

		if (prefs.getBoolean(REMIND, false))
		{
			days = remindDays;
			launches = remindLaunches;
		}
		if (count >= launches && now - firstLaunch >= days * DAY)
			showRateDialog(context, prefs);
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle("Rate this game")
				.setMessage("If you enjoy playing, please take a moment to rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						prefs.edit().putBoolean(DONE, true).apply();
						try
						{
							context.startActivity(new Intent(Intent.ACTION_VIEW, market.getPageUri(context.getPackageName())));
						}
						catch (ActivityNotFoundException e)
						{
							Log.w("AppRater", "no market app", e);
						}
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						prefs.edit().putInt(LAUNCHES, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis())
								.putBoolean(REMIND, true).apply();
					}
				});
		if (noThanksButton)
		{
			builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					prefs.edit().putBoolean(DONE, true).apply();
				}
			});
		}
		builder.show();
	}
}
