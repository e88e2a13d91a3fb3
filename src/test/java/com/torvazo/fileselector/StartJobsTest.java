/*
 * Robolectric tests that drive MainActivity as a user would. They cover launching with and without
 * the storage permission, every drawer entry, the back key and the title's history popup, VIEW
 * intents, the Home cards and quick accesses, the settings screen with its restarts, the About
 * screen and two themed screenshots. Most tests start from main(), which launches with the
 * permission granted and plays frames so the first screen is laid out. Background work is awaited
 * by polling a check through AppLauncher.waitUntil with a limit of 10000, and most checks play
 * frames so posted results reach the views. Screens are read as newline-joined text, while
 * settings and quick accesses are also read straight from preferences and app.db.
 */
package com.torvazo.fileselector;

import static com.torvazo.fileselector.AppLauncher.dialog;
import static com.torvazo.fileselector.AppLauncher.drawer;
import static com.torvazo.fileselector.AppLauncher.frames;
import static com.torvazo.fileselector.AppLauncher.layout;
import static com.torvazo.fileselector.AppLauncher.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.torvazo.common.CrashHandler;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.comps.ExpanderLayout;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.MediaType;
import com.torvazo.fileselector.chooser.BaseChooserFragment;
import com.torvazo.fileselector.chooser.ConfigFragment;
import com.torvazo.fileselector.chooser.ContentFragment;
import com.torvazo.fileselector.chooser.HomeFragment;
import com.torvazo.fileselector.chooser.explorer.ChooserFragment;
import com.torvazo.fileselector.gdrive.GoogleDriveExplorer;
import com.torvazo.fileselector.model.FolderColor;
import com.torvazo.fileselector.model.ThemeStyle;
import com.torvazo.fileselector.screens.AppsFragment;
import com.torvazo.fileselector.screens.FolderFragment;
import com.torvazo.fileselector.screens.MediaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Launch, drawer, back and history, VIEW intents, Home, Config, About. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {

    /**
     * Holds the last controller launched through main() or by hand, so a test can pause, stop and
     * destroy that activity and then launch a fresh one.
     */
    private static ActivityController<MainActivity> controller;

    /**
     * The permission is granted before launch so MainActivity goes straight to Home without
     * asking; frames(a) then attaches and lays out that fragment before the caller reads it.
     */
    private static MainActivity main() {
        AppLauncher.prepareDevice(true);
        controller = AppLauncher.launchMain();
        MainActivity a = controller.get();
        frames(a);
        return a;
    }

    /** Plays frames until the activity's screen shows the text (work done by background threads). */
    private static void waitFor(final Activity a, final String text) {
        // Each poll plays frames first so views updated from background threads are drawn; a
        // non-null findText on the activity's layout means the text is on screen.
        AppLauncher.waitUntil(new Callbacks.Check() {
            @Override
            public boolean check() {
                frames(a);
                return AppLauncher.findText(layout(a), text) != null;
            }
        }, 10000);
    }

    /**
     * All texts of the activity's layout, one per line, which is the form the contains checks
     * match, such as "Local storage\nInternal storage\n".
     */
    private static String screen(MainActivity a) {
        return AppLauncher.texts(layout(a));
    }

    /**
     * Valid only while the current fragment is a BaseChooserFragment; its pending arguments carry
     * keys such as explorer-root, media-title and media-type.
     */
    private static Bundle args(MainActivity a) {
        return ((BaseChooserFragment) a.getFragment()).getPendingArgs();
    }

    @Test
    public void drawerEntries() {
        MainActivity a = main();
        // Each row pairs a drawer label with the fragment class it must show; several labels share
        // FolderFragment or MediaFragment, so their arguments are checked below, and Home comes
        // last so the loop ends on the start screen.
        Object[][] entries = {{"Root", FolderFragment.class}, {"Apps", AppsFragment.class},
                {"Images", MediaFragment.class}, {"Videos", MediaFragment.class}, {"Music", MediaFragment.class},
                {"Documents", MediaFragment.class}, {"Downloads", FolderFragment.class},
                {"Internal storage", FolderFragment.class}, {"Google Drive", GoogleDriveExplorer.class},
                {"Settings", ConfigFragment.class}, {"About", ContentFragment.class}, {"Home", HomeFragment.class}};
        for (Object[] e : entries) {
            drawer(a, (String) e[0]);
            Fragment f = a.getFragment();
            // The label is the assertion message, so a failure names the entry.
            assertEquals((String) e[0], e[1], f.getClass());
            assertTrue(f.isVisible());
        }
        // Downloads is a FolderFragment whose root argument must be the public downloads
        // directory, not the storage root.
        drawer(a, "Downloads");
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                args(a).getString("explorer-root"));
        drawer(a, "Images");
        assertEquals("Images", args(a).getString("media-title"));

        // The started activity is a chooser wrapping the ACTION_SEND intent in EXTRA_INTENT; its
        // text must end with a newline and the store link.
        drawer(a, "Share the app");
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("\nhttps://play.google.com/store/apps/details?id=com.torvazo.fileselector"));

        // Exit finishes the activity rather than only closing the drawer.
        drawer(a, "Exit");
        assertTrue(a.isFinishing());
    }

    @Test
    public void launchAsksStoragePermission() {
        // Without the write permission the launch requests it and shows no fragment until an
        // answer arrives.
        AppLauncher.prepareDevice(false);
        MainActivity a = AppLauncher.launchMain().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(a.getFragment());
        // The user allows: the app starts on Home, with its crash handler installed and its theme.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is set on the shadow application first and the result is then delivered by
        // hand with request code 12, so permission checks made by the activity during the callback
        // see it granted.
        a.onRequestPermissionsResult(12, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        frames(a);
        assertTrue(a.getFragment() instanceof HomeFragment);
        assertTrue(screen(a).contains("Local storage\nInternal storage\n"));
        // After the grant the startup work runs: the default uncaught exception handler becomes a
        // CrashHandler, the dark theme is the default, and BackService is started.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(a.darkTheme);
        assertEquals(BackService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());

        // Another start where the user refuses: a toast, and the app closes.
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A second launch while the permission is denied, answered with PERMISSION_DENIED.
        a = AppLauncher.launchMain().get();
        a.onRequestPermissionsResult(12, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial shows the required-permissions toast and finishes the activity with no
        // fragment.
        assertEquals(a.getString(R.string.this_app_can_not_work_without_required_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertNull(a.getFragment());
    }

    /** The explorer's current folder once it has loaded. */
    private static String explorerFolder(final MainActivity a) {
        // Folder loading is asynchronous, so this polls until the current fragment is a
        // ChooserFragment whose ChooserView has a current item, then returns that item's path.
        AppLauncher.waitUntil(new Callbacks.Check() {
            @Override
            public boolean check() {
                frames(a);
                return a.getFragment() instanceof ChooserFragment
                        && ((ChooserFragment) a.getFragment()).getChooserView().getCurrentItem() != null;
            }
        }, 10000);
        return ((ChooserFragment) a.getFragment()).getChooserView().getCurrentItem().getPath();
    }

    @Test
    public void backAndHistory() {
        MainActivity a = main();
        // A child folder in Downloads gives the explorer a level to enter and a parent to go back
        // to.
        File sub = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sub");
        sub.mkdirs();
        // With no history the title's popup says so.
        ((ViewGroup) a.findViewById(R.id.toolBarTitleContainer)).getChildAt(0).performClick();
        View empty = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("History is empty\n", AppLauncher.texts(empty));
        tap(empty, "History is empty");
        drawer(a, "Settings");
        drawer(a, "About");
        // Settings and About were both opened from Home, so the history holds two entries and the
        // Home screen of About shows "History (2)".
        assertTrue(screen(a).contains("History (2)"));
        // The title's popup lists the history, newest first; choosing an entry goes there.
        ((ViewGroup) a.findViewById(R.id.toolBarTitleContainer)).getChildAt(0).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The screen being shown, About, is not listed; the older entries come newest first:
        // Settings, then Home.
        assertEquals("Settings\nHome\n", AppLauncher.texts(popup));
        tap(popup, "Settings");
        frames(a);
        assertTrue(a.getFragment() instanceof ConfigFragment);
        drawer(a, "Downloads");
        // The folder's contents load in the background, so the tap waits until "sub" is listed.
        waitFor(a, "sub");
        tap(layout(a), "sub");
        assertEquals(sub.getAbsolutePath(), explorerFolder(a));
        // An open drawer closes first, then the screen goes back by itself (the explorer's parent folder),
        // then the history: Settings, About, Home, and back from Home closes the app.
        a.findViewById(R.id.toolBarMenu).performClick();
        frames(a);
        a.onBackPressed();
        frames(a);
        assertFalse(((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        assertEquals(sub.getAbsolutePath(), explorerFolder(a));
        // While inside sub, back moves the explorer to its parent folder before the screen history
        // is used.
        a.onBackPressed();
        assertEquals(sub.getParent(), explorerFolder(a));
        // From the explorer's root, back walks the history in reverse: Settings (reached from the
        // popup), then About, then Home.
        a.onBackPressed();
        frames(a);
        assertTrue(a.getFragment() instanceof ConfigFragment);
        a.onBackPressed();
        frames(a);
        assertTrue(a.getFragment() instanceof ContentFragment);
        a.onBackPressed();
        frames(a);
        assertTrue(a.getFragment() instanceof HomeFragment);
        // Back from Home with no history left finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void viewIntents() throws Exception {
        AppLauncher.prepareDevice(true);
        File dir = new File(Environment.getExternalStorageDirectory(), "Inbox");
        dir.mkdirs();
        File note = new File(dir, "note.txt"), other = new File(dir, "other.txt");
        note.createNewFile();
        other.createNewFile();
        // The last-modified time of 1000000 ms makes other.txt older than the just-created
        // note.txt, so note.txt sorts first.
        other.setLastModified(1000000);
        // A VIEW intent on a file with MIME type "resource/folder" opens FolderFragment on the
        // file's parent.
        MainActivity a = AppLauncher.view(note, "resource/folder").get();
        assertTrue(a.getFragment() instanceof FolderFragment);
        assertEquals(dir.getAbsolutePath(), explorerFolder(a));
        // The file is highlighted (listed first, the newest) and its row shows it.
        ChooserView explorer = ((ChooserFragment) a.getFragment()).getChooserView();
        // Only the viewed file is highlighted, and the first row view of the list is activated to
        // show it.
        assertEquals(note.getAbsolutePath(), explorer.getItems()[0].getPath());
        assertTrue(explorer.getItems()[0].isHighlighted() && !explorer.getItems()[1].isHighlighted());
        assertTrue(explorer.getCurrentAbsListView().getChildAt(0).isActivated());

        // Viewing a file that does not exist shows the invalid_file toast and falls back to Home.
        a = AppLauncher.view(new File(dir, "gone.txt"), "text/plain").get();
        assertEquals(a.getString(R.string.invalid_file), ShadowToast.getTextOfLatestToast());
        assertTrue(a.getFragment() instanceof HomeFragment);
    }

    @Test
    public void homeCardsAndQuickAccesses() {
        AppLauncher.prepareDevice(true);
        File primary = Environment.getExternalStorageDirectory();
        // 1000 blocks of 4096 bytes, 250 available: 750 used.
        ShadowStatFs.registerStats(primary, 1000, 300, 250);
        controller = AppLauncher.launchMain();
        MainActivity a = controller.get();
        frames(a);
        // With 4096-byte blocks, 1000 blocks are 4,096,000 bytes, shown as 3.91 MB after dividing
        // by 1,048,576, and the 750 used blocks are 3,072,000 bytes, shown as 2.93 MB; used is
        // total minus available, so the free count of 300 plays no part.
        assertTrue(screen(a), screen(a).contains("Internal storage\n2.93 MB/3.91 MB\n"));
        // Tapping the storage card opens FolderFragment rooted at the primary storage directory.
        tap(layout(a), "2.93 MB/3.91 MB");
        frames(a);
        assertTrue(a.getFragment() instanceof FolderFragment);
        assertEquals(primary.getAbsolutePath(), args(a).getString("explorer-root"));
        a.onBackPressed();
        frames(a);
        // The local and cloud tiles open their screens.
        tap(layout(a), "Documents");
        frames(a);
        assertEquals(MediaFragment.class, a.getFragment().getClass());
        assertEquals(MediaType.DOC.code, args(a).getInt("media-type"));
        a.onBackPressed();
        frames(a);
        tap(layout(a), "Google Drive");
        frames(a);
        assertEquals(GoogleDriveExplorer.class, a.getFragment().getClass());
        a.onBackPressed();
        frames(a);
        assertTrue(a.getFragment() instanceof HomeFragment);

        // Add a quick access: the Local section's menu, the name and path dialog, its folder picker.
        final File folder = new File(primary, "Projects");
        // The folder must exist before the picker opens, so that it can be listed and chosen.
        folder.mkdirs();
        HomeFragment home = (HomeFragment) a.getFragment();
        ((ExpanderLayout) home.getView().findViewById(R.id.expanderLayoutLocal)).getImageViewMenu().performClick();
        tap(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), a.getString(R.string.add_fast_access));
        View input = dialog();
        // The edit-path icon starts ChooserActivity for a result instead of taking a typed path.
        input.findViewById(R.id.imageViewEditPath).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ChooserActivity.class.getName(), pick.getComponent().getClassName());
        // The picker, as the user uses it: open the folder, Done; its result comes back to the dialog.
        ChooserActivity chooser = AppLauncher.launch(ChooserActivity.class, pick).get();
        waitFor(chooser, "Projects");
        tap(layout(chooser), "Projects");
        final ChooserView picker = chooser.findViewById(R.id.chooserView);
        // Entering the folder loads in the background; Done is pressed only once the picker's
        // current item is Projects, otherwise the result would carry the storage root.
        AppLauncher.waitUntil(new Callbacks.Check() {
            @Override
            public boolean check() {
                return folder.getAbsolutePath().equals(picker.getCurrentItem().getPath());
            }
        }, 10000);
        chooser.findViewById(R.id.footBarDone).performClick();
        // The picker's result code and intent are handed back to MainActivity as the system would,
        // and the dialog then shows the folder's name and path.
        shadowOf(a).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        frames(a);
        input = dialog();
        assertEquals("Projects", ((TextView) input.findViewById(R.id.editTextName)).getText().toString());
        assertEquals(folder.getAbsolutePath(), ((TextView) input.findViewById(R.id.editTextPath)).getText().toString());
        tap(input, a.getString(R.string.accept));
        frames(a);
        // The accepted dialog stores one row in app.db, listed as "name path".
        assertEquals("[Projects " + folder + "]", quickAccesses(a, folder.getParent()));
        assertNotNull(AppLauncher.findText(layout(a), "Projects"));
        // The Local drawer entry lists the quick access too; the back press that follows closes
        // the drawer.
        drawer(a, "Local");
        assertNotNull(AppLauncher.findText(a.findViewById(R.id.nav_view), "Projects"));
        a.onBackPressed();

        // Edit its name, then remove it, from the tile's long press.
        longPress(layout(a), "Projects");
        tap(dialog(), a.getString(R.string.update));
        input = dialog();
        ((TextView) input.findViewById(R.id.editTextName)).setText("Work");
        tap(input, a.getString(R.string.accept));
        frames(a);
        // Renaming changes only the stored name; the path stays the same.
        assertEquals("[Work " + folder + "]", quickAccesses(a, folder.getParent()));
        longPress(layout(a), "Work");
        tap(dialog(), a.getString(R.string.remove));
        // Remove asks for a confirmation before the row and the tile go away.
        tap(dialog(), a.getString(R.string.accept));
        frames(a);
        assertEquals("[]", quickAccesses(a, folder.getParent()));
        assertNull(AppLauncher.findText(layout(a), "Work"));

        // A collapsed section stays collapsed at the next start.
        tap(layout(a), a.getString(R.string.local));
        controller.pause().stop().destroy();
        a = AppLauncher.launchMain().get();
        frames(a);
        assertNull(AppLauncher.findText(layout(a), "Root"));
        assertNotNull(AppLauncher.findText(layout(a), "Google Drive"));
    }

    /** The quick accesses stored in app.db under the folder, as "name path". */
    private static String quickAccesses(MainActivity a, String under) {
        // Opens app.db read-only; the LIKE pattern under + "/%" matches paths below the folder, so
        // the result is "[Projects /…/Projects]" for one row and "[]" for none.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("app.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("select name, path from quick_access where path like ?", new String[] {under + "/%"})) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1));
        }
        db.close();
        return rows.toString();
    }

    /** A long press on the list row showing the text. */
    private static void longPress(View in, String text) {
        // Climbs from the text view to the direct child of its nearest AdapterView ancestor, which
        // is the row whose position the listener needs.
        View v = AppLauncher.findText(in, text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        // The long-click listener is called directly with the row's position and id; true means it
        // handled the press, and idle() then lets the dialog it opens show.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos)));
        AppLauncher.idle();
    }

    @Test
    public void configSettingsKept() {
        MainActivity a = main();
        drawer(a, "Settings");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // Each row holds a title resource, a preference key and its default; one tap must flip the
        // stored value from that default.
        Object[][] switches = {{R.string.show_hidden, "exp-show-hid", false}, {R.string.show_extension, "exp-show-ext", false},
                {R.string.use_lower_menu_bar, "exp-use-lower-menu-bar", true}, {R.string.auto_go_to_dest_task, "exp-auto-goto-dest-task", true},
                {R.string.self_cleaning_clipboard, "tb-self-cleaning-clipboard", true},
                {R.string.use_notification_with_tasks, "use-notif-with-tasks", false}};
        for (Object[] row : switches) {
            String title = a.getString((Integer) row[0]);
            tap(layout(a), title);
            boolean expected = !(Boolean) row[2];
            // The fallback passed to getBoolean is the opposite of the expected value, so a key
            // that was never written fails the check.
            assertEquals(title, expected, prefs.getBoolean((String) row[1], !expected));
            // Climbs from the title until an ancestor holds the switch of that row, whose checked
            // state must match the preference.
            View rowView = (View) AppLauncher.findText(layout(a), title).getParent();
            while (rowView.findViewById(R.id.switchCompat) == null) rowView = (View) rowView.getParent();
            assertEquals(title, expected, ((Checkable) rowView.findViewById(R.id.switchCompat)).isChecked());
        }
        // Folder colour: chosen in its dialog, kept, shown on the row.
        String red = FolderColor.RED.getLabel(a);
        tap(layout(a), a.getString(R.string.folder_icon));
        tap(dialog(), red);
        // The chosen colour's code is stored under folder-icon; the fallback of 0 makes a missing
        // key fail against RED's code.
        assertEquals(FolderColor.RED.code, prefs.getInt("folder-icon", 0));
        assertNotNull(AppLauncher.findText(layout(a), red));
    }

    /**
     * Confirms the restart prompt; the app relaunches itself and ends its process. The relaunch intent
     * then starts MainActivity in a new process.
     */
    private static MainActivity confirmRestart(final MainActivity a) {
        AppLauncher.exitStatus(new Runnable() {
            @Override
            public void run() {
                // Accepting the prompt ends the app's process, so the tap is made inside
                // AppLauncher.exitStatus.
                tap(dialog(), a.getString(R.string.accept));
            }
        });
        Intent relaunch = shadowOf(a).getNextStartedActivity();
        // The relaunch intent must carry FLAG_ACTIVITY_CLEAR_TASK; newProcess then lets it start
        // MainActivity afresh, which must reopen on Settings.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        AppLauncher.newProcess();
        MainActivity next = AppLauncher.launch(MainActivity.class, relaunch).get();
        frames(next);
        assertTrue(next.getFragment() instanceof ConfigFragment);
        return next;
    }

    @Test
    public void configThemeLanguageRestore() {
        MainActivity a = main();
        drawer(a, "Settings");
        tap(layout(a), a.getString(R.string.app_style));
        // The light style takes effect only after the restart, which turns darkTheme off and shows
        // the style's label on its row.
        tap(dialog(), ThemeStyle.LIGHT.getLabel(a));
        a = confirmRestart(a);
        assertFalse(a.darkTheme);
        assertNotNull(AppLauncher.findText(layout(a), ThemeStyle.LIGHT.getLabel(a)));

        tap(layout(a), a.getString(R.string.language));
        // The language takes effect after the restart as the locale tag zh-CN, and the light theme
        // chosen before is kept.
        tap(dialog(), "中文（简体）");
        a = confirmRestart(a);
        assertEquals("zh-CN", a.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        assertNotNull(AppLauncher.findText(layout(a), "中文（简体）"));
        assertFalse(a.darkTheme);

        // Show-hidden is switched on so that the restore has a third stored key to remove.
        tap(layout(a), a.getString(R.string.show_hidden));
        tap(layout(a), a.getString(R.string.restore_settings));
        a = confirmRestart(a);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // Restore removes the theme, app-lang and exp-show-hid keys, so the dark theme and the
        // device's default language come back.
        for (String key : new String[] {"theme", "app-lang", "exp-show-hid"}) assertFalse(key, prefs.contains(key));
        assertTrue(a.darkTheme);
        assertEquals(Locale.getDefault().getLanguage(), a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Back from the relaunched Settings screen goes to Home.
        a.onBackPressed();
        frames(a);
        assertTrue(a.getFragment() instanceof HomeFragment);
    }

    @Test
    public void about() {
        MainActivity a = main();
        drawer(a, "About");
        assertTrue(a.getFragment() instanceof ContentFragment);
        assertTrue(screen(a).contains("File Selector\nVersion 1.0\n" + a.getString(R.string.app_info) + "\n\u00a9 "
                + a.getString(R.string.copyright_year) + " " + a.getString(R.string.company_name) + "\n"));
    }

    /** Luminance of a colour, 0 to 1. */
    private static double luminance(int color) {
        // Weights of 0.299, 0.587 and 0.114 over 255 give white 1.0 and black 0; pure red, for
        // example, gives 0.299.
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    /**
     * The first screen in the light and the dark theme (saved as home-light.png and home-dark.png):
     * the title and the home texts stand out from what is behind them.
     */
    @Test
    public void screenshots() throws Exception {
        // Each theme gets a freshly prepared device, and its id is committed to the preferences
        // before launch so the activity starts in it.
        for (ThemeStyle theme : new ThemeStyle[] {ThemeStyle.LIGHT, ThemeStyle.DARK}) {
            Application app = AppLauncher.prepareDevice(true);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("theme", theme.id).commit();
            MainActivity a = AppLauncher.launchMain().get();
            Bitmap bitmap = frames(a);
            // frames returns the rendered screen, which is saved as a PNG in the buildDir system
            // property's folder or, without it, in "target".
            File png = new File(System.getProperty("buildDir", "target"), "home-" + theme.name().toLowerCase() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            for (String text : new String[] {"File Selector", "History (0)", "Local storage", "Root", "Google Drive"}) {
                TextView view = AppLauncher.findText(layout(a), text);
                int[] at = new int[2];
                view.getLocationInWindow(at);
                // The pixel one step inside each text view's top-left corner stands for its
                // background; the text colour's luminance must differ from it by more than 0.4, as
                // white on black differs by 1.0.
                double behind = luminance(bitmap.getPixel(at[0] + 1, at[1] + 1));
                assertTrue(theme + " " + text, Math.abs(luminance(view.getCurrentTextColor()) - behind) > 0.4);
            }
        }
    }
}
