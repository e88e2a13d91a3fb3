package com.torvazo.fileselector;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.api.services.drive.DriveScopes;
import com.torvazo.stubs.AppServer;
import com.torvazo.stubs.DriveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, not a test of it: MainActivity from its launcher intent, with the
 * storage permission granted as a user would grant it, and the app's server and the Drive server
 * stand-ins running on loopback. Prints the first screen's visible texts and
 * saves a screenshot (start.png in the build folder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer appServer = AppLauncher.startAppServer(new File(System.getProperty("buildDir", "target"), "app-server"));
        Application app = AppLauncher.prepareDevice(true);
        // The Drive stand-in, with the device's Google account signed up on it.
        DriveServer drive = new DriveServer(new File(System.getProperty("buildDir", "target"), "drive-server"), 0);
        drive.addAccount("start-token", "user@example.com", "User", 15L << 30);
        drive.start();
        System.setProperty("torvazo.drive.url", drive.getUrl());
        Account account = new Account("user@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2: " + DriveScopes.DRIVE, "start-token");
        Activity activity = AppLauncher.launchMain().get();
        AppLauncher.idle();
        View root = AppLauncher.layout(activity);
        System.out.println("First screen:\n" + AppLauncher.texts(root));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("buildDir", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        AppLauncher.stopAppServer(appServer);
        drive.stop();
    }
}
