/*
 * A HashMap of boxed values with typed put and get helpers, so the map can be saved and read back
 * as one serialized object. Each getter goes through getOr, which returns the stored value only
 * when its runtime class matches the asked type, and the default otherwise.
 */
package app.game;

import java.util.HashMap;

/**
 * A saved game's values by key; Serializable, so it is written with ObjectOutputStream.
 */
public class SettingsMap extends HashMap<String, Object>
{
    /**
     * Keep this value: maps saved under it can only be read back while it stays the same.
     */
    private static final long serialVersionUID = 1L;

    public void putBoolean(String key, boolean value) { put(key, value); }

    public void putInt(String key, int value) { put(key, value); }

    public void putFloat(String key, float value) { put(key, value); }

    public void putLong(String key, long value) { put(key, value); }

    public void putString(String key, String value) { put(key, value); }

    /** The value under key when it is of the given type, else def. */
    <T> T getOr(String key, Class<T> type, T def)
    {
        Object v = get(key);
        // isInstance is false for null, so a missing key gives def. An Integer stored by putInt
        // and read with getLongOr also gives def, because there is no widening.
        return type.isInstance(v) ? type.cast(v) : def;
    }

    public boolean getBooleanOr(String key, boolean def) { return getOr(key, Boolean.class, def); }

    public int getIntOr(String key, int def) { return getOr(key, Integer.class, def); }

    public float getFloatOr(String key, float def) { return getOr(key, Float.class, def); }

    public long getLongOr(String key, long def) { return getOr(key, Long.class, def); }

    public String getStringOr(String key, String def) { return getOr(key, String.class, def); }
}
