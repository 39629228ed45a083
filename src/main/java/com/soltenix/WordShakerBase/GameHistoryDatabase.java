/*
 * Records each finished game as one row in a local SQLite table that has the same name as the
 * database. The helper creates the table in onCreate the first time the database is opened.
 * saveGame reads the score, word counts, timing and board settings from a GameLogic, opens the
 * writable database, inserts one row and then closes the connection.
 */
package com.soltenix.WordShakerBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.game.AppUtil;
import app.game.Logger;

public class GameHistoryDatabase extends SQLiteOpenHelper
{
    static private int version = 1;
    static private String databaseName = "GameHistory";


    public GameHistoryDatabase(Context context)
    {
        super(context, databaseName, null, version);
    }

    public void saveGame(GameLogic game)
    {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();

        // Stored in whole seconds since the Unix epoch and narrowed to int to fit the integer
        // column.
        int timeStamp = (int) (System.currentTimeMillis() / 1000);
        int flags = 0;
        values.put("time", timeStamp);
        values.put("flags", flags);
        values.put("seed", game.seed);

        values.put("score", game.getScore());
        values.put("wfound", game.getFoundWordCount());
        values.put("wtotal", game.getTotalWordCount());

        values.put("timelimit", game.timeLimit);
        values.put("size", game.boardWidth);
        values.put("playtime", (int) game.getElapsed());
        values.put("walltime", (int) game.getTimeSinceStart());
        values.put("dict", "enable");
        // Null when no Username preference is set, which stores SQL NULL in the column.
        values.put("username", AppUtil.prefs.getString("Username", null));
        // Holds a label such as timed03m for a 180-second game, or null for a limit outside the
        // known set.
        values.put("category", game.getTimeLimitKey());
        values.put("bestword", game.getBestWord());
        values.put("bestwordscore", game.getBestWordScore());
        values.put("minlength", game.minWordLength);
        values.put("shakes", game.getShakes());

        // insert returns the new row id, or -1 if the insert failed; either way the result is only
        // logged.
        long id = db.insert(databaseName, null, values);
        db.close();
        Logger.log("db insert " + values + " = " + id);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String gameTable =
                "id integer primary key, " +
                "time integer, " +
                "flags integer, " +
                "seed integer, " +
                "score integer, " +
                "wfound integer, " +
                "wtotal integer, " +
                "timelimit integer, " +
                "size integer, " +
                "playtime integer, " +
                "walltime integer, " +
                "dict varchar(16), " +
                "username varchar(32), " +
                "category varchar(16), " +
                "bestword varchar(20), " +
                "bestwordscore integer, " +
                "minlength integer, " +
                "shakes integer";

        // Runs only when the database file is first created, and IF NOT EXISTS leaves an existing
        // table untouched.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + databaseName + " (" + gameTable + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
