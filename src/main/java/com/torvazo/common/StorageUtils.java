package com.torvazo.common;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.Html;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.torvazo.common.task.ByteUnit;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the app: text checks, formatting, time and free space, app and
 * package calls, and small view and resource shortcuts.
 */
public class StorageUtils {

    /** Fraction digits shown by FileUtils.formatSize. */
    public static final int DECIMAL_PLACES = 2;

    /** Unit of the sizes shown side by side in progress and storage texts. */
    public static final ByteUnit SIZE_UNITS = ByteUnit.MB;

    /** Bytes copied between two updates of a progress dialog. */
    public static final long DIALOG_UPDATE_INTERVAL = 256 * 1024L;

    /** Bytes copied between two updates of a progress notification. */
    public static final long NOTIFY_UPDATE_INTERVAL = 2 * 1024 * 1024L;

    /** Percent step at which progress notifications are updated. */
    public static final int NOTIFY_STEP = 5;

    private static final String DEFAULT_SERVER_URL = "http://localhost:8765";

    /** Made once per process; the requests carry it as their token parameter. */
    private static final String TOKEN = UUID.randomUUID().toString();

    // ---- text

    public static boolean isNullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Case-insensitive, as search queries are matched.
     */
    public static boolean contains(String text, String part) {
        Locale locale = Locale.getDefault();
        return text.toLowerCase(locale).contains(part.toLowerCase(locale));
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidDomain(String domain) {
        return Patterns.DOMAIN_NAME.matcher(domain).matches();
    }

    /**
     * Decodes nothing: the value is returned as given.
     */
    public static String decode(String value) {
        return value;
    }

    /**
     * Decodes nothing: returns the UTF-8 bytes of the value as given.
     */
    public static byte[] decodeToken(String value) {
        return value.getBytes(Charset.forName("UTF-8"));
    }

    // ---- formatting

    /**
     * Milliseconds as m:ss, or h:mm:ss when there are hours or showHours is set. For example
     * 65000 gives "1:05", or "0:01:05" with showHours.
     */
    public static String formatDuration(long millis, boolean showHours) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0 || showHours) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * The error report text carries HTML line breaks.
     */
    public static CharSequence formatError(String html) {
        return Html.fromHtml(html);
    }

    /**
     * Medium date and short time of the current locale; the year has four digits, which
     * FileUtils.formatDate relies on to spot 1970.
     */
    public static DateFormat getDateFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    }

    // ---- time, space and network

    /** Whole minutes since the given time in milliseconds. */
    public static long getMinutesSince(long timeMillis) {
        return (System.currentTimeMillis() - timeMillis) / 60000L;
    }

    /** Whole days since the given time in milliseconds. */
    public static long getDaysSince(long timeMillis) {
        return (System.currentTimeMillis() - timeMillis) / 86400000L;
    }

    /**
     * Bytes missing to write the given amount under path; zero or less means there is room.
     */
    public static long getMissingSpace(String path, long bytes) {
        return bytes - new FileRef(path).getUsableSpace();
    }

    /** The Content-Length header as a long, or -1 when it is missing. */
    public static long getContentLength(HttpURLConnection connection) {
        try {
            return Long.parseLong(connection.getHeaderField("Content-Length"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The server's base URL comes from the system property torvazo.server.url.
     */
    private static String getBaseUrl() {
        return System.getProperty("torvazo.server.url", DEFAULT_SERVER_URL);
    }

    public static String getApiUrl() {
        return getBaseUrl() + "/api";
    }

    public static String getServerUrl() {
        return getBaseUrl() + "/report";
    }

    /**
     * A random id made once per process; it holds no secret.
     */
    public static String getToken() {
        return TOKEN;
    }

    /** Language of the resources' locale, or def when it has none. */
    public static String getLanguage(Resources res, String def) {
        String lang = res.getConfiguration().locale.getLanguage();
        return isNullOrEmpty(lang) ? def : lang;
    }

    /** The app's store page. */
    public static String getShareLink(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    /**
     * A requestCode of -1 opens the page without waiting for a result.
     */
    public static void openUrl(Activity activity, String url, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
    }

    // ---- app and packages

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The activity the context is or wraps, or null. */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static void putLocale(Configuration config, String lang) {
        // A code such as zh_CN names the language and the country.
        String[] parts = lang.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(lang);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
    }

    /**
     * A context whose resources use the given language. Before API 17 the context's own
     * resources are switched and the context itself is returned.
     */
    public static Context createLanguageContext(Context context, String lang) {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        putLocale(config, lang);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return context.createConfigurationContext(config);
        }
        res.updateConfiguration(config, res.getDisplayMetrics());
        return context;
    }

    /**
     * Switches the activity's resources to the language; call it before inflating views.
     */
    public static void setLocale(Activity activity, String lang) {
        Resources res = activity.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        putLocale(config, lang);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The label of an installed app, or null when there is no such package. */
    public static String getAppLabel(PackageManager pm, String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static List<ApplicationInfo> getInstalledApps(PackageManager pm) {
        return pm.getInstalledApplications(0);
    }

    /** Activities that can view the file at path. */
    public static List<ResolveInfo> queryActivitiesForFile(PackageManager pm, String path) {
        FileRef file = new FileRef(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), FileUtils.getFileMimeType(file));
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /** Activities that can view files of the type of the given extension. */
    public static List<ResolveInfo> queryActivitiesForType(PackageManager pm, String extension) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(FileUtils.getMimeType(extension));
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Opens the system screen of the package, where the user can stop it or clear its data.
     */
    public static void showAppDetails(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        context.startActivity(intent);
    }

    public static void startApp(Context context, String packageName, int flags) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    public static void exitApp() {
        System.exit(0);
    }

    public static void shareText(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        showChooser(context, subject, intent, new String[0]);
    }

    /**
     * Shows the system chooser for the intent. Apps of the excluded packages are left out (the
     * system honours this from API 24).
     */
    public static void showChooser(Context context, String title, Intent intent, String[] excludedPackages) {
        Intent chooser = Intent.createChooser(intent, title);
        if (excludedPackages.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            List<String> packages = Arrays.asList(excludedPackages);
            List<ComponentName> excluded = new ArrayList<>();
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
                if (packages.contains(info.activityInfo.packageName)) {
                    excluded.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                }
            }
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excluded.toArray(new ComponentName[0]));
        }
        context.startActivity(chooser);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    // ---- views and resources

    public static void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static int dpToPx(Resources res, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    /** Size of the default display in pixels. */
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /** True on screens at least 600dp wide on their shortest side. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** True when the current locale is written right to left. */
    public static boolean isRightToLeft(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return TextUtilsCompat.getLayoutDirectionFromLocale(locale) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * A mutated copy, so a tint or color set on it leaves other uses of the resource alone.
     */
    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId).mutate();
    }

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void setViewBackground(View view, Drawable background) {
        ViewCompat.setBackground(view, background);
    }

    /**
     * Sets the view's layout direction: right to left when true, left to right when false.
     */
    public static void setRightToLeft(View view, boolean rightToLeft) {
        ViewCompat.setLayoutDirection(view, rightToLeft ? ViewCompat.LAYOUT_DIRECTION_RTL : ViewCompat.LAYOUT_DIRECTION_LTR);
    }
}
