/*
 * Collects app-wide state and device helpers in static fields and methods: one context, the
 * default preferences, a persistent device UUID and flags such as test mode and low-end device.
 * init must run first with an Activity context, because nearly every method reads the stored
 * context and the display helpers cast it to Activity. init sets up state in a fixed order, seeds
 * defaults on first run, and starts a background install registration whose server reply is saved
 * in preferences. The remaining helpers report build, display, version and date details that
 * appear in logs and in the registration request.
 */
package app.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import res.StringIds;

public abstract class AppUtil {
    public static boolean allowDup = true;
    public static boolean modeEnabled;
    public static boolean extraEnabled;
    public static boolean customEnabled;
    public static boolean altEnabled;
    public static boolean specialEnabled;
    public static Context context;
    public static SharedPreferences prefs;
    public static UUID deviceId;
    public static boolean testMode;
    public static boolean slowDevice;
    public static boolean lowEndDevice;
    public static boolean hasFeature;
    public static boolean hasOption;
    public static String userAgent;
    public static boolean firstRun;
    public static boolean versionChanged;
    public static boolean scoreSubmissionEnabled = true;
    public static boolean networkEnabled;
    public static boolean isServer;
    public static boolean freeVersion;
    public static boolean showAdBeforeGame;
    public static boolean preGameAds;
    public static boolean flagM;
    public static boolean flagN;
    public static boolean sendCellEvents;
    public static boolean fullAdAllowedDefault;
    static Handler handler = new Handler();
    /**
     * A fixed zone makes getDateKey agree across devices, whatever each one's local zone is.
     */
    static TimeZone timeZone = TimeZone.getTimeZone("EST");
    static Locale locale = Locale.US;
    /**
     * Reused by every setGestureExclusion call; it is cleared first so rectangles from earlier
     * calls do not pile up.
     */
    static List exclusionRects = new ArrayList();

    /**
     * Joins name, version, device, form factor, OS and screen into a single descriptive line, for
     * example "Name 1.2 on Brand Model P Android 30 (11) xxhdpi:normal".
     */
    public static String buildSubject() {
        Resources r = context.getResources();
        String appName = r.getString(StringIds.appNameId);
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String formFactor = AppUtil.isTablet() ? "T" : "P";
        String androidVersion = AppUtil.getAndroidVersion();
        String screenSize = getDensityBucket() + ":" + getScreenSizeName();

        String version = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // The " Free" suffix depends on the package name, not the string resource, so one
            // resource can serve both package variants.
            if (packageInfo.packageName.contains("Free"))
                appName = appName + " Free";
            version = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String subject = appName + " " + version + " on " + brand + " " + model + " " + formFactor + " " + androidVersion + " " + screenSize;
        Logger.log("Subject: " + subject);
        return subject;
    }

    /**
     * The UUID persists in its own private preference file, so once created it is reused on later
     * launches; the class lock keeps concurrent callers from both generating and saving different
     * ids.
     */
    private static void loadDeviceId() {
        synchronized (AppUtil.class) {
            if (deviceId == null) {
                SharedPreferences prefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
                String id = prefs.getString("device_id", null);

                if (id != null) {
                    deviceId = UUID.fromString(id);
                } else {
                    final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                    try {
                        // A null ANDROID_ID, or the one fixed value excluded here, falls back to a
                        // random UUID; otherwise the name-based UUID is deterministic, so the same
                        // ANDROID_ID always maps to the same id.
                        if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                            deviceId = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                        } else {
                            deviceId = UUID.randomUUID();
                        }
                    } catch (UnsupportedEncodingException e) {
                        // The "utf8" charset is always present on Android, so this wrap only turns
                        // a checked exception into an unchecked one.
                        throw new RuntimeException(e);
                    }
                    prefs.edit().putString("device_id", deviceId.toString()).apply();
                }
            }
        }
    }

    /**
     * Returns the asset's lines joined by "\n" with no trailing newline; if opening or reading
     * fails, the stack trace is printed and whatever was read so far is returned ("" if open
     * failed).
     */
    public static String readAsset(AssetManager am, String filename) {
        String result = "";
        InputStream is = null;
        BufferedReader rd = null;

        try {
            is = am.open(filename);
            rd = new BufferedReader(new InputStreamReader(is));
            result = rd.readLine();
            while (true) {
                String line = rd.readLine();
                if (line == null)
                    break;
                result = result + "\n" + line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close sits in its own try, so a failure closing the stream still lets the
            // reader be closed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                }
            }
        }
        return result;

    }

    /**
     * Below API 29 the exclusion API is missing, so the call is skipped; otherwise a strip 16 dp
     * wide along the left edge, the full screen height, is shielded from system edge gestures.
     */
    public static void setGestureExclusion(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        exclusionRects.clear();

        Rect r = new Rect(0, 0, dpToPx(activity, 16), getScreenHeight(activity));
        exclusionRects.add(r);

        activity.findViewById(android.R.id.content).setSystemGestureExclusionRects(exclusionRects);
    }

    /**
     * Runs its choice only once: after the key exists, later launches keep whatever value is
     * stored, including user changes.
     */
    private static void initSoundTicks() {
        if (prefs.contains("SoundTicks"))
            return;

        // Devices that match this manufacturer or model string start with tick sounds off; all
        // others start with them on.
        if ("Amazon".equals(Build.MANUFACTURER) || "Kindle Fire".equals(Build.MODEL)) 
        {
            prefs.edit().putBoolean("SoundTicks", false).apply();
            Logger.log("SoundTicks disabled");
        } else {
            prefs.edit().putBoolean("SoundTicks", true).apply();
            Logger.log("SoundTicks enabled");            
        }
    }

    public static boolean isDebuggable() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        boolean isDebuggable = false;

        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Reads the FLAG_DEBUGGABLE bit of the installed application's flags; a missing
            // package leaves the result false.
            isDebuggable = (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isDebuggable;
    }

    /**
     * A zero FirstRun timestamp marks a fresh install, which gets the full default set and
     * triggers registration exactly once; the contains checks below fill in keys that older
     * installs may not have.
     */
    private static void initPreferences() {
        SharedPreferences.Editor editor = prefs.edit();

        if (prefs.getLong("FirstRun", 0L) == 0L) {
            AppUtil.firstRun = true;
            editor.putLong("FirstRun", System.currentTimeMillis());
            editor.putInt("Version", 1);
            editor.putBoolean("Sound", true);
            editor.putBoolean("ShakeDevice", true);
            editor.putBoolean("Vibrate", true);
            editor.putBoolean("AutoSubmitScores", true);
            editor.putInt("SelectedTimeLimit", 1);
            editor.putString("Theme", "blue");
            editor.putBoolean("ShowFullAds", true);
            editor.putLong("FullAdsTime", System.currentTimeMillis());
            editor.putBoolean("FullAdsNew", true);
            // deviceId must already be loaded here, so loadDeviceId has to run before this method.
            editor.putString("UUID", deviceId.toString());
            editor.apply();

            new RegisterTask().execute();
        } else {
            AppUtil.firstRun = false;
            long fullAdsTime = prefs.getLong("FullAdsTime", 0);
            editor.apply();
        }
        // apply updates the in-memory preferences at once, so on a fresh install "Theme" is
        // already "blue" here and the "classic" default only reaches older installs that lack the
        // key.
        if (!prefs.contains("TapMode"))
            editor.putBoolean("TapMode", true);

        if (!prefs.contains("AllowDup"))
            editor.putBoolean("AllowDup", true);

        if (!prefs.contains("Theme"))
            editor.putString("Theme", "classic");

        // Only Dutch and French device languages are kept; any other language is saved as "en".
        if (!prefs.contains("Language")) {
            Locale loc = Locale.getDefault();
            String lang = loc.getLanguage();

            if ("nl".equals(lang))
                editor.putString("Language", "nl");
            else if ("fr".equals(lang))
                editor.putString("Language", "fr");
            else
                editor.putString("Language", "en");
        }
        editor.apply();
    }

    private static void logMemoryInfo() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Bytes are divided by 1024 twice to give MB, so 67108864 bytes logs as 64.000000.
        float maxHeap = ((float) Runtime.getRuntime().totalMemory()) / 1024 / 1024;
        Logger.log(String.format("Max heap size: %f MB", maxHeap));
        Logger.log(String.format("Memory class: %d MB", am.getMemoryClass()));
        Logger.log(String.format("Large memory class: %d MB", am.getLargeMemoryClass()));
        // %h prints the packed GLES version in hex, major in the upper 16 bits and minor in the
        // lower, so 0x30002 logs as "30002" for 3.2.
        Logger.log(String.format("GLES Version: %h", am.getDeviceConfigurationInfo().reqGlEsVersion));
    }

    /**
     * The flag is only ever set to true here, never cleared, for one specific model string and one
     * board string.
     */
    private static void checkDeviceModel() {
        if ("KFJWI".equals(Build.MODEL))
            AppUtil.lowEndDevice = true;
        if ("blaze_tablet".equals(Build.BOARD))
            AppUtil.lowEndDevice = true;
    }

    private static void initTestGroup() {
        if (!prefs.contains("TestGroup")) {
            SharedPreferences.Editor e = prefs.edit();
            // Draws a bucket from 0 to 99 once and persists it, so a device stays in the same
            // group across launches; the registration request sends it as "tg".
            e.putInt("TestGroup", new Random().nextInt(100));
            e.apply();
        }

        Logger.log("TestGroup " + prefs.getInt("TestGroup", 0));
    }

    private static void checkVersionChange() {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;

            Logger.log("BuildConfig pkg " + versionName + " " + versionCode);
            // The stored code defaults to 0, so a fresh install also counts as a version change; a
            // downgrade or same version leaves versionChanged false.
            if (versionCode > prefs.getInt("VersionCode", 0)) {
                versionChanged = true;
                prefs.edit().putLong("VersionFirstRun", System.currentTimeMillis()).apply();
                prefs.edit().putInt("VersionCode", versionCode).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Multiplies by the density and truncates toward zero, so 10 dp at density 1.33 gives 13.3 and
     * returns 13.
     */
    public static int dpToPx(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density;
        return (int) px;
    }

    private static void logBuildInfo() {
        Logger.log("Fingerprint: " + Build.FINGERPRINT);
        Logger.log("Board: " + Build.BOARD);
        Logger.log("Brand: " + Build.BRAND);
        Logger.log("CPUABI: " + Build.CPU_ABI);
        Logger.log("Device: " + Build.DEVICE);
        Logger.log("Display: " + Build.DISPLAY);
        Logger.log("Host: " + Build.HOST);
        Logger.log("ID: " + Build.ID);
        Logger.log("Manufacturer: " + Build.MANUFACTURER);
        Logger.log("Model: " + Build.MODEL);
        Logger.log("Product: " + Build.PRODUCT);
        Logger.log("Tags: " + Build.TAGS);
        Logger.log("Type: " + Build.TYPE);
        Logger.log("User: " + Build.USER);
        Logger.log("Time: " + Build.TIME);
    }


    /**
     * A new AsyncTask is made for each call because an AsyncTask instance can be executed only
     * once; the runnable runs off the main thread.
     */
    public static void runInBackground(Runnable task) {
        RunTask asyncTask = new RunTask();
        asyncTask.task = task;
        asyncTask.execute();
    }

    static class RunTask extends AsyncTask<Void, Void, Void> {
        Runnable task;

        protected Void runTask(Void... params) {
            // A null runnable is skipped, so the task just finishes.
            if (task != null) {
                task.run();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runTask(params);
        }
    }

    /**
     * Produces text such as "Android 30 (11)": the API level, then the release name.
     */
    public static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        return "Android " + Build.VERSION.SDK_INT + " (" + release + ")";
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getVersionName() {
        String version = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Throws a NullPointerException unless loadDeviceId has already set deviceId.
     */
    public static String getDeviceId() {
        return deviceId.toString();
    }

    /**
     * Builds a compact key such as "sw1080:sh1920:normal:xxhdpi:d3.0:xy..." from the current
     * window metrics; it is also sent as "xdpy" during registration.
     */
    public static String getDisplayInfo() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        String densityBucket = AppUtil.getDensityBucket();
        String screenSize = AppUtil.getScreenSizeName();
        float xDensity = metrics.xdpi;
        float yDensity = metrics.ydpi;

        String s = "sw" + w + ":sh" + h + ":" + screenSize + ":" + densityBucket + ":d" + metrics.density + ":xy" + xDensity + "," + yDensity;
        Log.d("AppUtil", "DisplayInfo: " + s);
        return s;
    }

    public static String getDensityBucket() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        String densityName = "";
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                densityName = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityName = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityName = "hdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                densityName = "tvdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                densityName = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                densityName = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                densityName = "xxxhdpi";
                break;
            default:
                // Densities without a named bucket fall back to the raw value, so 420 gives
                // "420dpi".
                densityName = metrics.densityDpi + "dpi";
                break;
        }
        return densityName;
    }

    public static String getSavedLanguage() {
        return prefs.getString("Language", "en");
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static String getScreenSizeName() {
        // The mask keeps only the size bits of screenLayout; undefined or unknown sizes map to
        // "nosize".
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String sizeName = "";

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sizeName = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sizeName = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sizeName = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sizeName = "xlarge";
                break;
            default:
                sizeName = "nosize";
                break;
        }
        return sizeName;
    }

    /**
     * Year times 1000 plus day of year, so day 45 of year Y gives Y*1000+45; keys sort by date,
     * and days 1 to 366 never spill into the year digits.
     */
    public static int getDateKey() {
        GregorianCalendar calendar = new GregorianCalendar(timeZone, locale);
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    public static int getUnixTime() {
        // Seconds since the epoch, truncated to an int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * The order matters: context first, then testMode so Logger output is enabled, then prefs,
     * which the following steps read, and loadDeviceId plus initTestGroup before initPreferences,
     * whose registration task reads both.
     */
    public static void init(Context context) {
        AppUtil.context = context;

        AppUtil.testMode = AppUtil.isDebuggable();
        AppUtil.prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Logger.log("init alang=" + AppUtil.getDeviceLanguage() + " glang=" + AppUtil.getSavedLanguage());

        checkVersionChange();

        logMemoryInfo();

        checkDeviceModel();
        loadDeviceId();
        AppUtil.initTestGroup();
        initPreferences();
        AppUtil.initSoundTicks();
        // Called here only for its logged subject line; it needs an Activity context, because
        // getDensityBucket casts the context.
        buildSubject();

        if (AppUtil.testMode) {
            logBuildInfo();
            getDisplayInfo();
        }
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equals(Build.MANUFACTURER) || Build.PRODUCT.contains("Kindle");
    }

    public static boolean isLandscape(Activity activity) {
        // Compares display width to height, so a square display counts as not landscape.
        return activity.getWindowManager().getDefaultDisplay().getWidth() > activity.getWindowManager().getDefaultDisplay().getHeight();
    }

    public static boolean isTablet() {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and xlarge screen layouts count as tablets; small, normal and undefined do not.
        return (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) || (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    static class RegisterTask extends AsyncTask<Void, Void, Void> {

        /**
         * Posts install details as a URL-encoded form to the configured register server and saves
         * the response body under "Hello"; any failure is only printed, with no retry.
         */
        protected Void registerInstall(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost(AppConfig.registerServer);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("cmd", "install"));
                nameValuePairs.add(new BasicNameValuePair("devid", AppUtil.getDeviceId()));
                nameValuePairs.add(new BasicNameValuePair("udid", AppUtil.getDeviceId()));
                nameValuePairs.add(new BasicNameValuePair("appid", AppUtil.getPackageName()));
                nameValuePairs.add(new BasicNameValuePair("appver", AppUtil.getVersionName()));

                nameValuePairs.add(new BasicNameValuePair("reg", "0"));
                nameValuePairs.add(new BasicNameValuePair("dmodel", Build.DEVICE));
                nameValuePairs.add(new BasicNameValuePair("dver", Build.VERSION.RELEASE));
                nameValuePairs.add(new BasicNameValuePair("hwinfo", Build.FINGERPRINT));
                nameValuePairs.add(new BasicNameValuePair("xdpy", AppUtil.getDisplayInfo()));

                // The "test" field is added only for debuggable builds.
                if (AppUtil.testMode)
                    nameValuePairs.add(new BasicNameValuePair("test", "true"));

                nameValuePairs.add(new BasicNameValuePair("tg", "" + AppUtil.prefs.getInt("TestGroup", 0)));

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(post);
                String body = EntityUtils.toString(response.getEntity());
                Logger.log("Hello=" + body);
                AppUtil.prefs.edit().putString("Hello", body).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return registerInstall(params);
        }
    }
}
