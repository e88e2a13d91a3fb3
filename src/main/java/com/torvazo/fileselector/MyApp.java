/*
 * Application class that keeps itself in a static field on creation and initializes FileRef with
 * the application.
 */
package com.torvazo.fileselector;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.torvazo.common.FileRef;

public class MyApp extends MultiDexApplication {
    private static MyApp instance;

    public static Context getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment runs.
        instance = this;
        FileRef.init(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
