package com.torvazo.fileselector;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torvazo.fileselector.download.tasks.TaskClipboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Job 30: the task panel, its clipboard and the task notifications. */
@RunWith(RobolectricTestRunner.class)
public class TaskPanelTest extends LocalScreen {

    @Test
    public void clipboardAndPaste() throws Exception {
        File src = dir("Src");
        file(src, "a.txt", "a", 3000);
        file(src, "b.txt", "b", 2000);
        file(src, "c.txt", "c", 1000);
        File dst = dir("Dst");
        dst.mkdirs();
        openByIntent(src);
        waitListed("a.txt", "b.txt", "c.txt");
        longClick("a.txt");
        click("b.txt");
        click("c.txt");
        footerAction(s(R.string.copy));
        openPanel();
        System.out.println("PANEL:\n" + AppLauncher.texts(panel()));
        View grid = panel().findViewById(R.id.gridView);
        System.out.println("grid " + grid + " " + ((ViewGroup) grid).getChildCount());
        ((ViewGroup) grid).getChildAt(2).performLongClick();
        AppLauncher.idle();
        System.out.println("DIALOG:\n" + dialogTexts());
        tap(dialogView(), s(R.string.remove));
        System.out.println("PANEL:\n" + AppLauncher.texts(panel()));
        ((ViewGroup) grid).getChildAt(1).performClick();
        AppLauncher.idle();
        System.out.println("PANEL:\n" + AppLauncher.texts(panel()));
        tap(panel(), s(R.string.select_all));
        System.out.println("PANEL:\n" + AppLauncher.texts(panel()));
        tap(panel(), s(R.string.deselect_all));
        System.out.println("PANEL:\n" + AppLauncher.texts(panel()));
        tap(panel(), s(R.string.paste));
        System.out.println("TOAST " + toast());
        ((ViewGroup) grid).getChildAt(0).performClick();
        tap(layout(), Environment.getExternalStorageDirectory().getName());
        waitUntil(() -> listed().contains("Dst"));
        click("Dst");
        waitListed();
        openPanel();
        tap(panel(), s(R.string.paste));
        waitUntil(() -> listed().size() == 1);
        AppLauncher.idle();
        openPanel();
        System.out.println("PANEL:\n" + AppLauncher.texts(panel()));
        tap(panel(), s(R.string.clipboard));
        System.out.println("CLIP:\n" + AppLauncher.texts(panel()));
        tap(panel(), s(R.string.tasks));
        tap(layout(), Environment.getExternalStorageDirectory().getName());
        waitUntil(() -> listed().contains("Dst"));
        openPanel();
        panel().findViewById(R.id.imageViewGoTo).performClick();
        AppLauncher.idle();
        System.out.println("GOTO:\n" + AppLauncher.texts(layout()) + listed() + view().getItems()[0].isHighlighted());
        openPanel();
        tap(panel(), s(R.string.clear));
        System.out.println("CLEARED:\n" + AppLauncher.texts(layout()));
        System.out.println(TaskClipboard.getInstance().getTaskArray().length);
    }

    @Test
    public void deleteAndCompress() throws Exception {
        File d = dir("Work");
        file(d, "a.txt", "a", 4000);
        file(d, "b.txt", "b", 3000);
        file(d, "c.txt", "c", 2000);
        file(d, "d.txt", "d", 1000);
        openByIntent(d);
        waitListed("a.txt", "b.txt", "c.txt", "d.txt");
        longClick("a.txt");
        click("b.txt");
        footerAction(s(R.string.compress));
        answer(null);
        waitUntil(() -> listed().size() == 5);
        longClick("c.txt");
        click("d.txt");
        footerAction(s(R.string.remove));
        tap(dialogView(), s(R.string.accept));
        waitUntil(() -> listed().size() == 3);
        AppLauncher.idle();
        System.out.println("LIST " + listed());
        openPanel();
        System.out.println("PANEL:\n" + AppLauncher.texts(panel()));
    }

    @Test
    public void cancel() throws Exception {
        File src = dir("Src");
        for (int i = 0; i < 5; i++) file(src, "abcde".charAt(i) + ".txt", "x", 5000 - i * 1000);
        File dst = dir("Dst");
        file(dst, "c.txt", "old", 1000);
        openByIntent(src);
        waitListed("a.txt", "b.txt", "c.txt", "d.txt", "e.txt");
        longClick("a.txt");
        tap(layout(), s(R.string.selection) + " (1/5)");
        clickPopup(s(R.string.select_all));
        footerAction(s(R.string.copy));
        tap(layout(), Environment.getExternalStorageDirectory().getName());
        waitUntil(() -> listed().contains("Dst"));
        click("Dst");
        waitListed("c.txt");
        openPanel();
        tap(panel(), s(R.string.paste));
        waitUntil(() -> dialog() != null && dialog().isShowing() && dialogTexts().contains("c.txt\n"));
        System.out.println("DIALOG:\n" + dialogTexts());
        openPanel();
        System.out.println("PANEL:\n" + AppLauncher.texts(panel()));
        tap(panel(), s(R.string.cancel));
        tap(dialogView(), s(R.string.overwrite));
        waitUntil(() -> TaskClipboard.getInstance().getTaskArray()[0].isOnline());
        AppLauncher.idle();
        System.out.println("PANEL:\n" + AppLauncher.texts(panel()));
        System.out.println(java.util.Arrays.asList(dst.list()) + read(new File(dst, "c.txt")));
    }

    @Test
    public void notification() throws Exception {
        File src = dir("Src");
        file(src, "a.txt", "new", 2000);
        file(src, "b.txt", "new", 1000);
        File dst = dir("Dst");
        file(dst, "b.txt", "old", 1000);
        AppLauncher.prepareDevice(true);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(src), "resource/folder");
        ActivityController<MainActivity> controller = AppLauncher.launch(MainActivity.class, view);
        a = controller.get();
        settle();
        drawer(s(R.string.config));
        tap(layout(), s(R.string.use_notification_with_tasks));
        a.onBackPressed();
        settle();
        waitListed("a.txt", "b.txt");
        longClick("a.txt");
        click("b.txt");
        footerAction(s(R.string.copy));
        tap(layout(), Environment.getExternalStorageDirectory().getName());
        waitUntil(() -> listed().contains("Dst"));
        click("Dst");
        waitListed("b.txt");
        openPanel();
        tap(panel(), s(R.string.paste));
        waitUntil(() -> dialog() != null && dialog().isShowing() && dialogTexts().contains("b.txt\n"));
        Application app = RuntimeEnvironment.getApplication();
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("N " + n.extras + " " + n.contentIntent);
        }
        Intent svc;
        while ((svc = shadowOf(app).getNextStartedService()) != null) System.out.println("SVC " + svc);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        controller.pause().stop();
        n.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        System.out.println("TAPPED " + tapped + " " + tapped.getExtras());
        controller.newIntent(tapped);
        controller.restart().resume();
        AppLauncher.idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("D " + d.isShowing() + " " + AppLauncher.texts(layout(d.getWindow().getDecorView())));
        tap(dialogView(), s(R.string.skip));
        waitUntil(() -> TaskClipboard.getInstance().getTaskArray()[0].isOnline());
        AppLauncher.idle();
        for (Notification m : shadowOf(nm).getAllNotifications()) {
            System.out.println("N " + m.extras + " " + m.contentIntent);
        }
        while ((svc = shadowOf(app).getNextStartedService()) != null) System.out.println("SVC " + svc);
    }

    @Test
    public void failedExtract() throws Exception {
        File d = dir("Bad");
        file(d, "bad.zip", "not a zip", 2000);
        AppLauncher.prepareDevice(true);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(d), "resource/folder");
        ActivityController<MainActivity> controller = AppLauncher.launch(MainActivity.class, view);
        a = controller.get();
        settle();
        drawer(s(R.string.config));
        tap(layout(), s(R.string.use_notification_with_tasks));
        a.onBackPressed();
        settle();
        waitListed("bad.zip");
        longClick("bad.zip");
        footerAction(s(R.string.uncompress));
        answer(null);
        waitUntil(() -> TaskClipboard.getInstance().getTaskArray().length == 1 && TaskClipboard.getInstance().getTaskArray()[0].isOnline());
        AppLauncher.idle();
        Application app = RuntimeEnvironment.getApplication();
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("N " + n.extras + " " + n.contentIntent + " " + n.flags);
        }
        System.out.println("PANELOPEN " + AppLauncher.texts(panel()));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        controller.pause().stop().destroy();
        n.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        controller = AppLauncher.launch(MainActivity.class, tapped);
        a = controller.get();
        settle();
        System.out.println("REOPEN " + AppLauncher.texts(layout()));
        System.out.println("ISOPEN " + ((View) a.findViewById(R.id.tabLayout).getParent().getParent()).getWidth());
    }

    /** The task panel's content. */
    View panel() {
        return layout((View) a.findViewById(R.id.tabLayout).getParent());
    }

    /** Drags the panel's tab across the screen, as a user opens the panel. */
    void openPanel() {
        View tab = a.findViewById(R.id.imageViewTab);
        long t = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, 500, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 0, 500, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, 500, 0));
        AppLauncher.idle();
    }
}
