/*
 * Keeps one app-wide SoundPool for effects and at most one looping MediaPlayer for music, all in
 * static fields. setContext must run first: it stores the application context and creates the
 * pool. Until then soundOn is false, so every play call returns. Effects are loaded into the pool
 * on their first play and remembered by resource id. pauseAll and resumeAll pause and resume every
 * pool stream and the music together.
 */
package app.game;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * The game's sounds by raw resource id: short effects through a SoundPool, music looped through a
 * MediaPlayer. Silent while the "Sound" preference is off.
 */
public class SoundManager
{
    static Context context;
    static SoundPool pool;
    /**
     * Raw resource id to the sample id that pool.load returned.
     */
    static HashMap<Integer, Integer> loaded = new HashMap<Integer, Integer>();
    static MediaPlayer music;

    public static void setContext(Context c)
    {
        // The application context outlives any activity, so keeping it in a static field holds no
        // screen.
        context = c.getApplicationContext();
        if (pool == null) {
            // Built once; later calls only refresh the context. At most eight effects play at the
            // same time.
            pool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        }
    }

    // AppUtil.prefs may not be set yet when the music starts, so the preferences are read here
    static boolean soundOn()
    {
        // A missing preference counts as on.
        return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Sound", true);
    }

    public static void loadSound(int id)
    {
        if (pool != null && !loaded.containsKey(id)) {
            loaded.put(id, pool.load(context, id, 1));
        }
    }

    public static void playSound(int id)
    {
        playSoundWithPan(id, 1.0f, 0.5f);
    }

    /**
     * rate is the playback rate (0.5 to 2), pan 0 left to 1 right.
     */
    public static void playSoundWithPan(int id, float rate, float pan)
    {
        if (!soundOn()) {
            return;
        }
        loadSound(id);
        // Left volume is 1 - pan and right volume is pan, so the default 0.5 plays both sides at
        // 0.5 and pan 1 plays only on the right.
        pool.play(loaded.get(id), 1.0f - pan, pan, 1, 0, rate);
    }

    public static void playSoundWithVolume(int id, float volume)
    {
        if (!soundOn()) {
            return;
        }
        loadSound(id);
        // Caps at 1, and the same value goes to both sides.
        float v = Math.min(volume, 1.0f);
        pool.play(loaded.get(id), v, v, 1, 0, 1.0f);
    }

    public static void playLooped(int id)
    {
        // music is never cleared in this class, so once it is created it is only paused and
        // restarted, never made again.
        if (!soundOn() || music != null) {
            return;
        }
        music = MediaPlayer.create(context, id);
        if (music != null) {
            music.setLooping(true);
            music.start();
        }
    }

    public static void pauseAll()
    {
        if (pool != null) {
            pool.autoPause();
        }
        if (music != null && music.isPlaying()) {
            music.pause();
        }
    }

    public static void resumeAll()
    {
        if (pool != null) {
            pool.autoResume();
        }
        // Music stays paused if the Sound preference was turned off meanwhile.
        if (music != null && soundOn()) {
            music.start();
        }
    }
}
