/*
 * Static helpers used across the app. They read theme attributes into color resource ids and cache
 * those ids in static fields, then tint drawables with them. They also build the intents for the
 * chooser screen, the main screen and the background service, and assemble the memory and disk
 * thumbnail caches. The version check and the app language go through the AppSettings singleton,
 * and the no-ads state lives in QuickAccessDb under an AdsMode code. No instance is ever created,
 * so the cached ids and the version flag last for the whole process.
 */
package com.torvazo.fileselector.operations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;

import com.torvazo.common.Logger;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.BitmapMemoryCache;
import com.torvazo.common.MediaPathResolver;
import com.torvazo.common.MediaThumbnailCache;
import com.torvazo.common.ThumbnailStore;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.task.BitmapStore;
import com.torvazo.common.task.DrawableCache;
import com.torvazo.common.task.Settings2;
import com.torvazo.common.beans.NamedValue;
import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.fileselector.BackService;
import com.torvazo.fileselector.ChooserActivity;
import com.torvazo.fileselector.MainActivity;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.ChooserRequest;
import com.torvazo.fileselector.model.AdsMode;
import com.torvazo.fileselector.model.ServiceAction;
import com.torvazo.fileselector.database.QuickAccessDb;
import com.torvazo.fileselector.database.ThumbnailDb;

import java.io.File;

/**
 * app helper
 */
public class AppHelper {

    private static final String TAG = AppHelper.class.getName();

    /**
     * Resource ids read from the theme. A value of 0 means not resolved yet, and each getter
     * retries the lookup until it finds a non-zero id. Once found, an id is kept for the rest of
     * the process, even if a later context uses another theme.
     */
    private static int tintHeaderIconId;
    private static int tintBodyIconId;
    private static int tintFooterIconId;
    private static int itemCheckBackgroundId;
    private static int textColor3Id;
    /**
     * Boxed so that null can mean "not computed yet". It is set once per process by
     * hasVersionChanged.
     */
    private static Boolean versionChanged;

    /**
     * Returns StorageUtils.decode applied to a fixed constant. The two ad unit getters below work
     * the same way, each with its own constant.
     */
    public static String getEncodedToken() {
        return StorageUtils.decode("NjYsNjUsODEsNjUsNjgsNzMsMTE5LDgxLDU1LDQzLDEwMCw4MCw0Myw0Nyw3NywxMDcsOTcsODcsMTExLDcxLDgwLDU1LDQzLDc3LDQzLDEwMSwxMDAsMTE3LDgxLDY5LDEwMyw5OSw3MiwxMDQsMTA5LDcxLDEyMiw2NSwxMTAsMTE1LDkwLDExNiwxMTksOTAsNTYsMTA3LDQ4LDUzLDExNCwxMTIsMTAzLDg2LDUxLDExMSwxMTQsNjcsNjcsNTcsMTEyLDU0LDU2LDExOSwxMDYsMTAwLDgwLDExMSwxMTksNzksMTEzLDExMiwxMTMsOTAsMTAyLDY2LDczLDQ4LDcxLDUyLDEyMiwxMDcsNzksMTAwLDEyMiw4MCw4MCwxMTQsODAsMTIwLDEyMiwxMTIsNzIsNTQsODksODAsMTExLDY4LDcxLDczLDY3LDEwNyw2OSwxMTgsODksNjYsODQsOTAsNzYsMTAxLDcyLDQ5LDk3LDg3LDExNyw2Nyw0Myw5OCwxMDgsNzksNDcsMTAyLDEwMSwxMDEsNzEsMTExLDEyMiw5Nyw2OCwxMjEsNTAsODEsOTgsNTEsNzEsMTIxLDEyMiwxMTYsNjgsNTEsMTE2LDExNCw4Miw3NSw3OSw2OCw5OCw2NywxMDYsNTEsNDMsMTAzLDY2LDgxLDkwLDc1LDc1LDExNCw1Niw4MSw4MSw5OCw3NSw1Myw0Nyw3NCw3MCw5NywxMDUsNTEsMTIyLDU3LDEwMiwxMTgsODAsNzEsODksODYsNTAsNjUsODEsNTMsNzAsNTUsNjksMTE3LDg3LDcwLDg4LDU1LDEwMyw1NCw4NSwxMDUsNTQsOTgsMTA3LDY2LDU3LDEwMiwxMTYsNjYsMTEzLDUwLDEwOSw1Myw2NiwxMDMsNTYsOTgsMTAzLDY1LDUxLDEyMCw1NiwxMDEsMTAwLDU2LDEwNiwxMDUsNTYsNTIsODQsMTEzLDU2LDEwNyw1Nyw1Miw2OSw2Niw4Myw2Niw5Nyw4Myw3NiwxMDYsNzcsODQsMTE3LDExMCw4MCw4MSw1Miw3NCw1Nyw4Nyw3NCwxMDksNTYsNzIsODgsODksMTE4LDQ3LDEwMywxMTUsMTAyLDgwLDExMCw2NSwxMTIsODcsMTE4LDEyMCwxMTUsNTYsNTMsMTA2LDEyMSw0NywxMTksOTgsNTAsNzUsODIsMTAxLDEyMSw0Myw1MSwxMjAsNDgsNTYsNjgsMTIyLDc2LDExOSw3OSw1NCw1Niw0Nyw4NiwxMDUsMTA2LDU3LDEyMCw4MywxMjIsNTcsNjUsODQsNjcsMTE3LDU0LDg0LDEyMiwxMTksMTEwLDc2LDg3LDc4LDc2LDEwOCw1NSwxMTIsMTA4LDY4LDY1LDEwOCwxMDUsNTIsMTA4LDU3LDc3LDExMyw2NywxMTYsNjUsNzAsODAsMTAyLDExMyw4NSwxMjIsNjcsNjcsNTYsMTE2LDU2LDk4LDc5LDExOCw4NCw5OSw1Myw1Nyw4MywxMTgsMTIwLDU1LDQ5LDY1LDY5LDgxLDY1LDY3LDc1LDEwMyw2Nyw2Niw3Myw3Myw3Nyw2NSw1Niw4MSw2NSw2Nyw3OSw2NSw2NSw3MCw2OSw4MSw2NSw2Niw0OCwxMTksNTcsNzEsMTA1LDEwNywxMDQsMTEzLDEwNywxMDMsNjYsNzgsNjUsMTA2LDczLDY2LDczLDczLDc3");
    }

    public static String getBannerAdUnitId() {
        return StorageUtils.decode("NTAsNTYsNTEsNDksNTAsNTQsNTIsNTIsNTAsNTYsNDcsNDgsNDksNDksNTMsNTEsNDksNTAsNTMsNTAsNTEsNDgsNDksNDgsNTYsNTEsNTcsNDUsOTgsMTE3LDExMiw0NSwxMTIsMTEyLDk3LDQ1LDk3LDk5");
    }

    public static String getInterstitialAdUnitId() {
        return StorageUtils.decode("NTcsNTYsNDksNDgsNTMsNTQsNTUsNTEsNTYsNTQsNDcsNDgsNDksNDksNTMsNTEsNDksNTAsNTMsNTAsNTEsNDgsNDksNDgsNTYsNTEsNTcsNDUsOTgsMTE3LDExMiw0NSwxMTIsMTEyLDk3LDQ1LDk3LDk5");
    }

    /**
     * @return tinted header icon resource
     */
    public static int getTintHeaderIconRes(Context ctx) {
        // Lazy lookup: the theme is only queried while the cached id is still 0.
        if (tintHeaderIconId == 0) {
            TypedArray a = ctx.obtainStyledAttributes(new int[]{R.attr.tintHeaderIcon});
            tintHeaderIconId = a.getResourceId(0, 0);
            // The TypedArray has to be recycled once read, because it is a pooled framework
            // object.
            a.recycle();

            // A missing attribute leaves the field at 0 and returns a fallback color without
            // caching it, so the next call queries the theme again. The four getters below follow
            // the same pattern, each with its own fallback color.
            if (tintHeaderIconId == 0) {
                Logger.verbose(TAG, "getTintHeaderIcon failed!");
                return R.color.white;
            }
        }

        return tintHeaderIconId;
    }

    /**
     * @return tinted body icon resource
     */
    public static int getTintBodyIconRes(Context ctx) {
        if (tintBodyIconId == 0) {
            TypedArray a = ctx.obtainStyledAttributes(new int[]{R.attr.tintBodyIcon});
            tintBodyIconId = a.getResourceId(0, 0);
            a.recycle();

            if (tintBodyIconId == 0) {
                Logger.verbose(TAG, "getTintBodyIcon failed!");
                return R.color.gray;
            }
        }
        return tintBodyIconId;
    }

    /**
     * @return tinted footer icon resource
     */
    public static int getTintFooterIconRes(Context ctx) {
        if (tintFooterIconId == 0) {
            TypedArray a = ctx.obtainStyledAttributes(new int[]{R.attr.tintFooterIcon});
            tintFooterIconId = a.getResourceId(0, 0);
            a.recycle();

            if (tintFooterIconId == 0) {
                Logger.verbose(TAG, "getTintFooterIcon failed!");
                return R.color.black;
            }
        }
        return tintFooterIconId;
    }

    /**
     * @return item check background resource
     */
    public static int getItemCheckBackgroundRes(Context ctx) {
        if (itemCheckBackgroundId == 0) {
            TypedArray a = ctx.obtainStyledAttributes(new int[]{R.attr.itemCheckBackground});
            itemCheckBackgroundId = a.getResourceId(0, 0);
            a.recycle();

            if (itemCheckBackgroundId == 0) {
                Logger.verbose(TAG, "getItemCheckBackground failed!");
                return R.color.transparent;
            }
        }

        return itemCheckBackgroundId;
    }

    /**
     * @return text color 3 resource
     */
    public static int getTextColor3Res(Context ctx) {
        if (textColor3Id == 0) {
            TypedArray a = ctx.obtainStyledAttributes(new int[]{R.attr.textColor3});
            textColor3Id = a.getResourceId(0, 0);
            a.recycle();

            if (textColor3Id == 0) {
                Logger.verbose(TAG, "getTextColor3 failed!");
                return R.color.black;
            }
        }

        return textColor3Id;
    }

    /**
     * @return true if version has changed
     */
    public static boolean hasVersionChanged(Context ctx) {
        // Computed only on the first call of the process; later calls return the cached answer.
        if (versionChanged == null) {
            AppSettings prefs = AppSettings.getInstance(ctx);
            int current = StorageUtils.getVersionCode(ctx);

            // A stored code the settings have never saved reads as 0. For example, stored 0 and
            // current 12 gives true, while stored 12 and current 12 gives false.
            versionChanged = prefs.getVersionCode() != current;
            // The current code is written and committed right away. So only the first process
            // after an update sees true, and later processes compare against the new code.
            prefs.setVersionCode(current);
            prefs.commit2();
        }

        return versionChanged;
    }

    /**
     * @return tinted drawable
     */
    public static Drawable tintDrawable(Context ctx, Drawable dw, int colorResId) {
        // A null drawable passes through untouched, so callers can chain this after a failed load.
        if (dw == null) return null;
        // The tint is applied to the drawable object passed in, which is then returned as the same
        // instance.
        DrawableCompat.setTintList(dw, AppCompatResources.getColorStateList(ctx, colorResId));
        return dw;
    }

    /**
     * @param colorResId color resource id
     * @return tinted drawable
     */
    public static Drawable getTintedDrawable(Context ctx, int resId, int colorResId) {
        // A resource id of 0 means "no icon" and returns null without loading anything.
        if (resId == 0) return null;
        Drawable dw = StorageUtils.getDrawable(ctx, resId);
        return tintDrawable(ctx, dw, colorResId);
    }

    /**
     * @return header icon drawable
     */
    public static Drawable getHeaderIconDrawable(Context ctx, int resId) {
        // The color comes from the theme attribute cached above, or from its fallback color if the
        // theme has none.
        return getTintedDrawable(ctx, resId, getTintHeaderIconRes(ctx));
    }

    /**
     * @return body icon drawable
     */
    public static Drawable getBodyIconDrawable(Context ctx, int resId) {
        return getTintedDrawable(ctx, resId, getTintBodyIconRes(ctx));
    }

    /**
     * @return footer icon drawable
     */
    public static Drawable getFooterIconDrawable(Context ctx, int resId) {
        return getTintedDrawable(ctx, resId, getTintFooterIconRes(ctx));
    }

    /**
     * @return folder icon drawable
     */
    public static Drawable getFolderIconDrawable(Context ctx, int resId) {
        // Folder, file, image and audio icons all share the body tint, so changing the body
        // attribute changes all four.
        return getBodyIconDrawable(ctx, resId);
    }

    /**
     * @return file icon drawable
     */
    public static Drawable getFileIconDrawable(Context ctx, int resId) {
        return getBodyIconDrawable(ctx, resId);
    }

    /**
     * @return image icon drawable
     */
    public static Drawable getImageIconDrawable(Context ctx, int resId) {
        return getBodyIconDrawable(ctx, resId);
    }

    /**
     * @return audio icon drawable
     */
    public static Drawable getAudioIconDrawable(Context ctx, int resId) {
        return getBodyIconDrawable(ctx, resId);
    }

    /**
     * @return drawable tinted with text color 3
     */
    public static Drawable getTextColor3Drawable(Context ctx, int resId) {
        return getTintedDrawable(ctx, resId, getTextColor3Res(ctx));
    }

    /**
     * start chooser
     */
    public static void startChooser(Activity activity, ChooserRequest req, int requestCode) {
        // The request is flattened into the intent. The mime type becomes the intent type, the
        // source code goes under "chooser-type", and the titles and paths go under their own
        // extras. Any field that is null is simply left out.
        Intent intent = new Intent(activity, ChooserActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);

        if (req.getMimeType() != null) {
            intent.setType(req.getMimeType());
        } else {
            Logger.verbose(TAG, "No mime type for choose files!");
        }

        if (req.getSource() != null) {
            intent.putExtra(
                    "chooser-type",
                    req.getSource().code
            );
        } else {
            Logger.verbose(TAG, "No chooser type for choose files!");
        }

        if (req.getTitle() != null) {
            intent.putExtra(Intent.EXTRA_TITLE, req.getTitle());
        }
        if (req.getCallerTitle() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, req.getCallerTitle());
        }
        if (req.getRootPath() != null) {
            intent.putExtra("chooser-root", req.getRootPath());
        }
        if (req.getCurrentPath() != null) {
            intent.putExtra("chooser-current", req.getCurrentPath());
        }

        // add extras
        if (req.getExtras() != null) {
            // The caller's extras are merged last, so a key already set above, such as
            // "chooser-root", is overwritten by the caller's value.
            intent.putExtras(req.getExtras());
        }

        // The picked result comes back to the activity's onActivityResult with the same
        // requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * @return source file from intent
     */
    public static FileRef getSourceFromIntent(Context ctx, Intent data) {
        // The intent itself must not be null. The data Uri is tried first, and the extras are only
        // consulted if that gives no file.
        FileRef fr = null;
        if (data.getData() != null) {
            fr = MediaPathResolver.resolveFile(ctx, data.getData());
        }

        // try to find source file inside extras
        if (fr == null && data.getExtras() != null) {
            // Only Uri and File extras are used, and any other type is ignored.
            Object extra = data.getExtras().get(Intent.EXTRA_STREAM);
            // An EXTRA_STREAM of any type other than Uri or File leaves the result null.
            if (extra != null) {
                if (extra instanceof Uri) {
                    fr = MediaPathResolver.resolveFile(ctx, (Uri) extra);
                } else if (extra instanceof File) {
                    fr = FileRef.fromFile((File) extra);
                }
            }
        }
        return fr;
    }

    /**
     * @return localized context based on app language
     */
    public static Context getLocalizedContext(Context ctx) {
        Context context;
        String lang = AppSettings.getInstance(ctx).getAppLang();

        // A null or empty language keeps the context passed in, so the system locale stays in
        // effect.
        if (!StorageUtils.isNullOrEmpty(lang)) {
            context = StorageUtils.createLanguageContext(ctx, lang);
        } else {
            context = ctx;
        }

        return context;
    }

    /**
     * disk cache
     */
    public static BitmapStore createDiskCache(Context ctx) {
        // The disk store is backed by the ThumbnailDb singleton, so every cache built here shares
        // the same database.
        ThumbnailDb tdb = ThumbnailDb.getInstance(ctx);
        return new ThumbnailStore(ctx, tdb);
    }

    /**
     * memory cache
     */
    public static DrawableCache createMemoryCache(Context ctx) {
        // memory cache
        BitmapStore diskCache = createDiskCache(ctx);
        // The memory budget is one fourteenth of the heap limit. With maxMemory of 268435456 bytes
        // this gives 19173961 bytes.
        int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 14); // bytes
        return new BitmapMemoryCache(memCacheSize, diskCache);
    }

    /**
     * fallback memory cache
     */
    public static DrawableCache createFallbackMemoryCache(Context ctx) {
        // memory cache
        BitmapStore diskCache = createDiskCache(ctx);
        // The fallback variant passes a MediaThumbnailCache, built over the disk store, to the
        // memory cache. It also gets a larger budget: for a 268435456-byte heap, one tenth gives
        // 26843545 bytes.
        BitmapStore fallbackCache = new MediaThumbnailCache(ctx, diskCache);
        int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 10); // bytes
        return new BitmapMemoryCache(memCacheSize, fallbackCache);
    }

    /**
     * check no ads state
     */
    public static boolean isNoAdsPurchased(Context ctx) {
        QuickAccessDb qdb = QuickAccessDb.getInstance(ctx);
        // The stored value must equal this device's ANDROID_ID, so a value saved on another device
        // does not count as purchased. A missing config value is passed as null to equals, which
        // then returns false.
        return Settings.Secure.getString(
                ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID
        ).equals(qdb.loadConfig(AdsMode.NO_ADS.code).valueOrDefault(null));
    }

    /**
     * change no ads state
     */
    public static void setNoAdsPurchased(Context ctx, boolean b) {
        QuickAccessDb qdb = QuickAccessDb.getInstance(ctx);
        // Only true is written, as the device id under the NO_ADS code. Passing false writes
        // nothing and leaves any stored value in place.
        if (b) {
            String id = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            qdb.saveConfig(new NamedValue(AdsMode.NO_ADS.code, id));
        }
    }

    /**
     * @return true if network is connected
     */
    public static boolean isNetworkConnected(Context ctx) {
        // check connectivity
        ConnectivityManager cn = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as not connected.
        NetworkInfo info = cn.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * create edit intent
     */
    public static Intent createEditIntent(Context ctx, String processId) {
        // NEW_TASK lets this be started from a non-activity context such as a service. CLEAR_TOP
        // brings an existing MainActivity to the front, removing the activities above it.
        // MainActivity receives the process id under "process-id" with the action "edit-process".
        return new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction("edit-process")
                .putExtra("process-id", processId);
    }

    /**
     * @param sets the settings to check
     * @return true if the filter is done or a max size is set
     */
    public static boolean isSelectable(Settings2 sets) {
        TaskResult res = sets.getResult();
        // Returns true when the result exists and is done, or, independently of that, when at
        // least one success has been counted.
        return (res != null && res.isDone()) ||
                sets.getSuccessCount() > 0;
    }

    /**
     * @return truncated string to max chars
     */
    public static String truncate(String str, int max) {
        // Keeps the first max characters and adds "..." only if some were dropped. For example,
        // "abcdef" with max 3 gives "abc...", and "abc" with max 3 gives "abc". With a max of 0 or
        // less, the break is never reached and the whole string is copied. A null string gives "".
        String str0 = "";
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                str0 += str.charAt(i);
                if (i == max - 1) {
                    if (str.length() > max) {
                        str0 += "...";
                    }
                    break;
                }
            }
        }
        return str0;
    }

    /**
     * @return the notification builder ready to show the warning message
     */
    public static NotifyBuilder buildWarningNotification(
            NotifyBuilder builder, String title, String msg) {
        // The ticker joins title and message on two lines, or is just the title when there is no
        // message. The message also becomes the builder's tag.
        String str = msg != null ? title + "\n" + msg : title;
        builder
                .setIcon(0)
                .setAllTexts(title)
                .setContentText(msg)
                .setTicker(str)
                .setDialogIcon(R.drawable.ic_warning)
                .setWarningIcon(R.drawable.ic_notif_alert)
                .setTaskBarWarningIcon(R.drawable.ic_warning)
                .setTag(msg);
        return builder;
    }

    /**
     * set total size text
     */
    public static void setTotalSizeText(NotifyBuilder builder, long size) {
        // The sub text reads as the localized "total size" label, then ": ", then the size
        // formatted with StorageUtils.DECIMAL_PLACES decimals.
        builder.setSubText(builder.getContext().getString(R.string.total_size)
                + ": "
                + FileUtils.formatSize(size, null, StorageUtils.DECIMAL_PLACES));
    }

    /**
     * start back service
     */
    public static void startBackService(Context ctx) {
        // Start and stop both go through startService with the same component. BackService tells
        // them apart only by the ServiceAction value set as the action.
        Intent intent = new Intent(ctx, BackService.class);
        intent.setAction(ServiceAction.START_FOREGROUND.action);
        ctx.startService(intent);
    }

    /**
     * stop back service
     */
    public static void stopBackService(Context ctx) {
        Intent intent = new Intent(ctx, BackService.class);
        intent.setAction(ServiceAction.STOP_FOREGROUND.action);
        ctx.startService(intent);
    }

}
