package app.game;

import java.util.HashMap;

/**
 * A saved game's values by key; Serializable, so it is written with ObjectOutputStream.
 */
public class SettingsMap extends HashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    public void putBoolean(String key, boolean value) { put(key, value); }

    public void putInt(String key, int value) { put(key, value); }

    public void putFloat(String key, float value) { put(key, value); }

    public void putLong(String key, long value) { put(key, value); }

    public void putString(String key, String value) { put(key, value); }

    public boolean getBooleanOr(String key, boolean def)
    {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public int getIntOr(String key, int def)
    {
        Object v = get(key);
        return v instanceof Integer ? (Integer) v : def;
    }

    public float getFloatOr(String key, float def)
    {
        Object v = get(key);
        return v instanceof Float ? (Float) v : def;
    }

    public long getLongOr(String key, long def)
    {
        Object v = get(key);
        return v instanceof Long ? (Long) v : def;
    }

    public String getStringOr(String key, String def)
    {
        Object v = get(key);
        return v instanceof String ? (String) v : def;
    }
}
