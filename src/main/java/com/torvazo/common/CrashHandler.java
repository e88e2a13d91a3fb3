package com.torvazo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.torvazo.common.activities.CrashActivity;
import com.torvazo.common.beans.UnexError;

/**
 * Process-wide handler for uncaught exceptions: it opens CrashActivity with a report of the error,
 * in the theme and language of the activity that installed it, and then ends the crashed process.
 * Android starts a fresh process for the crash screen, from which the app is restarted.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CrashHandler.class.getName();

    private final Context context;
    private final int theme;
    private final String language;

    private CrashHandler(Activity activity, int theme) {
        this.context = activity.getApplicationContext();
        this.theme = theme;
        // The activity's resources carry the app's language, as BaseActivity localizes them.
        this.language = StorageUtils.getLanguage(activity.getResources(), null);
    }

    public static CrashHandler create(Activity activity, int theme) {
        return new CrashHandler(activity, theme);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Intent intent = new Intent(context, CrashActivity.class);
            intent.putExtra("theme-id", theme);
            intent.putExtra("lang-code", language);
            intent.putExtra("unex-error", createError(throwable));
            // A new task, as the crashed one goes away with this process.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            Logger.error(TAG, "crash screen not started", e);
        } finally {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * The report of the error with app and device details.
     */
    private UnexError createError(Throwable throwable) {
        UnexError error = new UnexError();
        error.setMessage(throwable.toString());
        error.setStackTrace(Log.getStackTraceString(throwable));
        if (throwable.getCause() != null) {
            error.setCause(throwable.getCause().toString());
        }
        error.setPackageName(context.getPackageName());
        error.setVersionName(StorageUtils.getVersionName(context));
        error.setVersionCode(StorageUtils.getVersionCode(context));

        error.setBrand(Build.BRAND);
        error.setDevice(Build.DEVICE);
        error.setModel(Build.MODEL);
        error.setId(Build.ID);
        error.setProduct(Build.PRODUCT);
        error.setSdkVersion(Build.VERSION.SDK_INT);
        error.setRelease(Build.VERSION.RELEASE);
        error.setIncremental(Build.VERSION.INCREMENTAL);
        return error;
    }
}
