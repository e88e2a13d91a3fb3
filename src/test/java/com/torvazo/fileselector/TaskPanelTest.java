package com.torvazo.fileselector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torvazo.common.beans.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The task panel's Tasks and Clipboard tabs and the task notifications, with the tasks
 * started from the local explorer (a folder opened by a VIEW intent).
 */
@RunWith(RobolectricTestRunner.class)
public class TaskPanelTest extends LocalScreen {

    /** An elapsed time as the Tasks tab shows it, on a line of its own. */
    private static final String ELAPSED = "(?s).*\n\\d+:\\d\\d:\\d\\d\n.*";

    /** The Clipboard tab selects, removes and pastes what Copy put there; the Tasks tab shows the paste; go to, Clear. */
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
        assertTrue(panelTexts(), panelTexts().contains(s(R.string.selection) + " (3/3)\na\nb\nc\n"));
        cell(2).performLongClick();
        tap(dialogView(), s(R.string.remove));
        assertTrue(panelTexts(), panelTexts().contains(" (2/2)\na\nb\n" + s(R.string.clear) + "\n" + s(R.string.deselect_all)));
        cell(1).performClick();
        assertTrue(panelTexts(), panelTexts().contains(" (1/2)\na\nb\n" + s(R.string.clear) + "\n" + s(R.string.select_all)));
        tap(panel(), s(R.string.select_all));
        assertTrue(panelTexts(), panelTexts().contains(" (2/2)"));
        tap(panel(), s(R.string.deselect_all));
        tap(panel(), s(R.string.paste));
        assertEquals(s(R.string.no_selected_item), toast());
        cell(0).performClick();
        a.onBackPressed();
        tap(layout(), Environment.getExternalStorageDirectory().getName());
        waitUntil(() -> listed().contains("Dst"));
        click("Dst");
        waitListed();
        openPanel();
        tap(panel(), s(R.string.paste));
        waitListed("a.txt");
        assertEquals("a", read(new File(dst, "a.txt")));
        // The panel closed for the paste; opened again it shows the task, done, and its time.
        openPanel();
        String tasks = panelTexts();
        assertTrue(tasks, tasks.startsWith(s(R.string.tasks) + "\n" + s(R.string.clipboard) + "\n"
                + s(R.string.operation_complete) + " (1/1)\n" + s(R.string.to) + ": " + dst + "\n" + s(R.string.paste) + "\n"));
        assertTrue(tasks, tasks.matches(ELAPSED));
        // the self-cleaning clipboard (on by default) dropped what was pasted
        tap(panel(), s(R.string.clipboard));
        assertTrue(panelTexts(), panelTexts().contains(" (0/1)\nb\n"));
        tap(panel(), s(R.string.tasks));
        cell(0).performClick();
        assertEquals(s(R.string.operation_finished), toast());
        a.onBackPressed();
        tap(layout(), Environment.getExternalStorageDirectory().getName());
        waitUntil(() -> listed().contains("Dst"));
        openPanel();
        cell(0).findViewById(R.id.imageViewGoTo).performClick();
        waitListed("a.txt");
        openPanel();
        tap(panel(), s(R.string.clear));
        assertEquals(0, ((ViewGroup) panel().findViewById(R.id.gridView)).getChildCount());
        // with both lists empty the panel goes away
        tap(panel(), s(R.string.clipboard));
        tap(panel(), s(R.string.clear));
        AppLauncher.idle();
        assertNull(AppLauncher.findText(layout(), s(R.string.tasks)));
    }

    /** Paste only works in a folder; with self-cleaning off the clipboard keeps what was pasted. */
    @Test
    public void pasteRules() throws Exception {
        File src = dir("Keep");
        file(src, "a.txt", "a", 1000);
        openByIntent(src);
        drawer(s(R.string.config));
        tap(layout(), s(R.string.self_cleaning_clipboard));
        a.onBackPressed();
        settle();
        waitListed("a.txt");
        longClick("a.txt");
        footerAction(s(R.string.cut));
        a.onBackPressed();
        drawer(s(R.string.images));
        openPanel();
        tap(panel(), s(R.string.paste));
        assertEquals(s(R.string.unsupported_operation_go_to_local_or_external_storage), toast());
        a.onBackPressed();
        AppLauncher.idle();
        a.onBackPressed();
        settle();
        waitListed("a.txt");
        tap(layout(), Environment.getExternalStorageDirectory().getName());
        waitUntil(() -> listed().contains("Keep"));
        openPanel();
        tap(panel(), s(R.string.paste));
        waitUntil(() -> listed().contains("a.txt"));
        assertEquals(0, src.list().length);
        openPanel();
        tap(panel(), s(R.string.clipboard));
        assertTrue(panelTexts(), panelTexts().contains(" (1/1)\na\n"));
    }

    /** Compress, delete, hide and move each show in the Tasks tab with their result. */
    @Test
    public void localTasksInPanel() throws Exception {
        File d = dir("Work");
        file(d, "a.txt", "a", 6000);
        file(d, "b.txt", "b", 5000);
        file(d, "c.txt", "c", 4000);
        file(d, "d.txt", "d", 3000);
        file(d, "e.txt", "e", 2000);
        File sub = dir("Sub");
        sub.mkdirs();
        openByIntent(d);
        waitListed("a.txt", "b.txt", "c.txt", "d.txt", "e.txt");
        longClick("a.txt");
        click("b.txt");
        footerAction(s(R.string.compress));
        answer(null);
        waitListed("Work.zip", "a.txt", "b.txt", "c.txt", "d.txt", "e.txt");
        longClick("c.txt");
        click("d.txt");
        footerAction(s(R.string.remove));
        tap(dialogView(), s(R.string.accept));
        waitListed("Work.zip", "a.txt", "b.txt", "e.txt");
        longClick("e.txt");
        footerAction(s(R.string.hide));
        tap(dialogView(), s(R.string.accept));
        waitListed("Work.zip", "a.txt", "b.txt");
        longClick("a.txt");
        footerAction(s(R.string.move_to));
        answer(sub.getAbsolutePath());
        waitListed("a.txt");
        openPanel();
        String done = s(R.string.operation_complete);
        assertEquals(Arrays.asList(
                done + " (2/2)", s(R.string.to) + ": " + new File(d, "Work.zip"), s(R.string.compress),
                done + " (2/2)", d.getAbsolutePath(), s(R.string.delete_system_files),
                done + " (1/1)", d.getAbsolutePath(), s(R.string.hide),
                done + " (1/1)", s(R.string.to) + ": " + sub, s(R.string.move_to)), rows());
        assertEquals(new TreeSet<>(Arrays.asList("Work.zip", "b.txt", ".e.txt")), new TreeSet<>(Arrays.asList(d.list())));
    }

    /**
     * A running paste, waiting on a name clash, shows its progress; Cancel stops it before
     * the rest; at its end the explorer goes back to the destination with the copied files highlighted.
     */
    @Test
    public void cancelRunningTask() throws Exception {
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
        Dialog clash = clash("c.txt");
        Dialog progress = shownDialogs().get(0);
        tap(progress.getWindow().getDecorView(), s(R.string.hide));
        openPanel();
        assertEquals(Arrays.asList(s(R.string.paste), new File(src, "b.txt").getAbsolutePath(),
                s(R.string.local_storage), "40% - 2/5"), rows());
        // a tap on the running task shows its progress again
        cell(0).performClick();
        AppLauncher.idle();
        assertTrue(progress.isShowing());
        assertFalse(panelExpanded());
        openPanel();
        tap(panel(), s(R.string.cancel));
        a.onBackPressed();
        tap(layout(), Environment.getExternalStorageDirectory().getName());
        waitUntil(() -> listed().contains("Src"));
        tap(clash.getWindow().getDecorView(), s(R.string.skip));
        waitUntil(() -> new TreeSet<>(listed()).equals(new TreeSet<>(Arrays.asList("a.txt", "b.txt", "c.txt"))));
        for (FileItem item : view().getItems()) assertEquals(item.getPath(), !item.getPath().endsWith("c.txt"), item.isHighlighted());
        assertEquals("old", read(new File(dst, "c.txt")));
        openPanel();
        assertEquals(s(R.string.operation_canceled) + " (2/5)", rows().get(0));
    }

    /**
     * With notifications on, a running task has a notification; a tap on it brings
     * MainActivity back with the task's progress; BackService is in the foreground until the task ends.
     */
    @Test
    public void notificationReopensRunningTask() throws Exception {
        File src = dir("Src");
        file(src, "a.txt", "new", 2000);
        file(src, "b.txt", "new", 1000);
        File dst = dir("Dst");
        file(dst, "b.txt", "old", 1000);
        openByIntent(src);
        notificationsWithTasks();
        waitListed("a.txt", "b.txt");
        longClick("a.txt");
        click("b.txt");
        footerAction(s(R.string.copy));
        tap(layout(), Environment.getExternalStorageDirectory().getName());
        waitUntil(() -> listed().contains("Dst"));
        click("Dst");
        waitListed("b.txt");
        serviceActions();
        openPanel();
        tap(panel(), s(R.string.paste));
        Dialog clash = clash("b.txt");
        // the progress dialog, hidden: the task goes on in the panel
        Dialog progress = shownDialogs().get(0);
        tap(progress.getWindow().getDecorView(), s(R.string.hide));
        assertFalse(progress.isShowing());
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals(s(R.string.paste), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(50, n.extras.getInt(Notification.EXTRA_PROGRESS));
        List<Intent> started = serviceActions();
        assertEquals("start-foreground", started.get(0).getAction());
        // The user goes to another app, then taps the notification.
        controller.pause().stop();
        n.contentIntent.send();
        Intent tapped = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("edit-process", tapped.getAction());
        assertNotNull(tapped.getStringExtra("process-id"));
        controller.newIntent(tapped).restart().resume();
        AppLauncher.idle();
        assertTrue(progress.isShowing());
        assertEquals(s(R.string.paste), AppLauncher.texts(layout(progress.getWindow().getDecorView())).split("\n")[0]);
        tap(clash.getWindow().getDecorView(), s(R.string.keep_both));
        waitUntil(() -> listed().size() == 3);
        AppLauncher.idle();
        assertEquals(0, notifications().size());
        // each update of the finished task asks BackService to leave the foreground
        assertEquals(new TreeSet<>(Arrays.asList("stop-foreground")), new TreeSet<>(actions(serviceActions())));
        // BackService as the system runs it with those two intents
        ServiceController<BackService> service = Robolectric.buildService(BackService.class, started.get(0)).create().startCommand(0, 1);
        Notification fg = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(s(R.string.working_in_background), fg.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("edit-process", shadowOf(fg.contentIntent).getSavedIntent().getAction());
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        service.withIntent(new Intent(a, BackService.class).setAction("stop-foreground")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    /**
     * A failed task keeps its notification; a tap on it, with the app in front or closed, opens
     * the Tasks tab with the failure.
     */
    @Test
    public void notificationOpensFailedTask() throws Exception {
        File d = dir("Bad");
        file(d, "bad.zip", "not a zip", 2000);
        openByIntent(d);
        notificationsWithTasks();
        waitListed("bad.zip");
        longClick("bad.zip");
        footerAction(s(R.string.uncompress));
        answer(null);
        waitUntil(() -> notifications().size() == 1
                && s(R.string.operation_failed).equals(notifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
        Notification n = notifications().get(0);
        assertEquals(s(R.string.uncompress), n.extras.getString(Notification.EXTRA_TITLE));
        openPanel();
        tap(panel(), s(R.string.clipboard));
        a.onBackPressed();
        AppLauncher.idle();
        assertFalse(panelExpanded());
        // tapped while the app is in front: Android pauses it, hands over the intent and resumes it
        n.contentIntent.send();
        controller.pause().newIntent(shadowOf(a.getApplication()).getNextStartedActivity()).resume();
        AppLauncher.idle();
        assertTrue(panelExpanded());
        assertEquals(Arrays.asList(s(R.string.operation_failed), s(R.string.operation_failed), s(R.string.uncompress)),
                rows().subList(0, 3));
        // tapped after the app was closed: a new MainActivity starts from the notification's intent
        controller.pause().stop().destroy();
        n.contentIntent.send();
        controller = AppLauncher.launch(MainActivity.class, shadowOf(a.getApplication()).getNextStartedActivity());
        a = controller.get();
        AppLauncher.idle();
        assertTrue(panelExpanded());
    }

    /** Turns on "use notifications with tasks" in the settings screen and comes back. */
    private void notificationsWithTasks() {
        drawer(s(R.string.config));
        tap(layout(), s(R.string.use_notification_with_tasks));
        a.onBackPressed();
        settle();
    }

    /** The task panel: its tabs and the content of the selected one. */
    private View panel() {
        return layout((View) a.findViewById(R.id.tabLayout).getParent());
    }

    /** True when the panel is pulled open, wider than its tab. */
    private boolean panelExpanded() {
        View tab = a.findViewById(R.id.imageViewTab);
        layout();
        return ((View) tab.getParent()).getWidth() > tab.getWidth();
    }

    private String panelTexts() {
        return AppLauncher.texts(panel());
    }

    /** A task row or clipboard item of the panel's selected tab. */
    private View cell(int i) {
        View v = ((ViewGroup) panel().findViewById(R.id.gridView)).getChildAt(i);
        AppLauncher.idle();
        return v;
    }

    /** The texts of the Tasks tab's rows, in order. */
    private List<String> rows() {
        ViewGroup grid = (ViewGroup) panel().findViewById(R.id.gridView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.addAll(Arrays.asList(AppLauncher.texts(grid.getChildAt(i)).split("\n")));
        }
        texts.removeIf(t -> t.matches("\\d+:\\d\\d:\\d\\d"));
        return texts;
    }

    /** Drags the panel's tab across the screen, as a user opens the panel. */
    private void openPanel() {
        View tab = a.findViewById(R.id.imageViewTab);
        long t = SystemClock.uptimeMillis();
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, 500, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 0, 500, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, 500, 0));
        AppLauncher.idle();
    }

    /** Waits for the name clash question about this file, which holds the task. */
    private Dialog clash(String name) {
        waitUntil(() -> dialog() != null && dialog().isShowing() && dialogTexts().contains(name + "\n"));
        return dialog();
    }

    private List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (d.isShowing()) shown.add(d);
        return shown;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The service intents started since the last call. */
    private List<Intent> serviceActions() {
        List<Intent> intents = new ArrayList<>();
        for (Intent i; (i = shadowOf(a.getApplication()).getNextStartedService()) != null; ) intents.add(i);
        return intents;
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent i : intents) actions.add(i.getAction());
        return actions;
    }
}
