package com.torvazo.fileselector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvazo.common.beans.FileItem;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.DisplayStyle;
import com.torvazo.fileselector.chooser.explorer.ChooserFragment;
import com.torvazo.fileselector.operations.AppSettings;
import com.torvazo.fileselector.screens.FolderFragment;
import com.torvazo.fileselector.screens.MediaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Browse, selection, new file and folder, rename and delete on real files, from the
 * drawer's Local -> Root and from a folder opened by a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest extends LocalScreen {

    /** The drawer's Root opens "/", folders open by tapping, path tags and back walk up. */
    @Test
    public void browseFromDrawer() throws Exception {
        File docs = dir("Docs");
        file(new File(docs, "sub"), "inner.txt", "x", 1000);
        file(docs, "a.txt", "hello", 2000);
        file(docs, ".hidden", "h", 3000);
        ChooserView v = openRoot();
        assertEquals("/", v.getCurrentItem().getPath());
        List<String> walked = new ArrayList<>();
        for (File f = docs; f.getParentFile() != null; f = f.getParentFile()) walked.add(0, f.getName());
        for (String name : walked) {
            waitUntil(() -> listed().contains(name));
            click(name);
        }
        waitListed("sub", "a.txt");
        assertEquals(Arrays.asList("sub", "a"), shownTitles());
        // the path tags: "/" and each folder down to this one
        String screen = AppLauncher.texts(layout());
        assertTrue(screen, screen.contains("/\n" + String.join("\n", walked) + "\n"));
        click("sub");
        waitListed("inner.txt");
        tap(layout(), "Docs");
        waitListed("sub", "a.txt");
        a.onBackPressed();
        waitListed("inner.txt");
        a.onBackPressed();
        waitListed("sub", "a.txt");
    }

    /** Every order of the sort popup sorts the list, folders first, and is kept in the settings. */
    @Test
    public void sortOrders() throws Exception {
        File d = dir("Sort");
        new File(d, "sub").mkdirs();
        file(d, "a.pdf", "1234", 3000);
        file(d, "b.csv", "12345", 1000);
        file(d, "c.txt", "1", 2000);
        ChooserView v = openByIntent(d);
        String[][] expected = {
                {"sub", "a.pdf", "b.csv", "c.txt"}, {"sub", "b.csv", "c.txt", "a.pdf"},
                {"sub", "c.txt", "a.pdf", "b.csv"}, {"sub", "b.csv", "a.pdf", "c.txt"},
                {"sub", "c.txt", "b.csv", "a.pdf"}, {"sub", "a.pdf", "c.txt", "b.csv"},
                {"sub", "b.csv", "a.pdf", "c.txt"}, {"sub", "c.txt", "a.pdf", "b.csv"}};
        waitListed(expected[5]);
        for (int i = 0; i < 8; i++) {
            header(1);
            List<View> entries = popupEntries();
            assertEquals(8, entries.size());
            entries.get(i).performClick();
            AppLauncher.idle();
            assertEquals(Arrays.asList(expected[i]), listed());
            assertEquals(v.getOrder(), AppSettings.getInstance(a).getExpOrder());
        }
        a.finish();
        openByIntent(d);
        waitListed(expected[7]);
    }

    /** The view popup (on the media screens) sets list, details or grid; the folders follow that setting. */
    @Test
    public void viewModes() throws Exception {
        File d = dir("Views");
        file(d, "a.txt", "hello", 2000);
        ChooserView v = openByIntent(d);
        waitListed("a.txt");
        assertTrue(v.getCurrentAbsListView() instanceof GridView);
        // the popup's first three entries: list, list with details, grid
        for (int style : new int[] {1, 0, 2}) {
            drawer(s(R.string.images));
            waitUntil(() -> ((MainActivity) a).getFragment() instanceof MediaFragment);
            header(1);
            assertEquals(11, popupEntries().size());
            popupEntries().get(style).performClick();
            AppLauncher.idle();
            a.onBackPressed();
            settle();
            waitUntil(() -> ((MainActivity) a).getFragment() instanceof FolderFragment && listed().size() == 1);
            AbsListView list = view().getCurrentAbsListView();
            View detail = row(0).findViewById(R.id.textViewTitleDetail);
            assertEquals(style == 2, list instanceof GridView);
            assertEquals(style == 1, detail != null && detail.getVisibility() == View.VISIBLE);
            assertEquals(DisplayStyle.values()[style], AppSettings.getInstance(a).getExpDesign());
        }
    }

    /** Long-press starts the selection, taps add to it, the header counts, the footer follows getItemActions. */
    @Test
    public void selection() throws Exception {
        File d = dir("Sel");
        new File(d, "sub").mkdirs();
        file(d, "a.txt", "1", 2000);
        file(d, "b.zip", "2", 1000);
        ChooserView v = openByIntent(d);
        waitListed("sub", "a.txt", "b.zip");
        longClick("a.txt");
        assertEquals(1, v.getSelectionCount());
        assertNotNull(AppLauncher.findText(layout(), s(R.string.selection) + " (1/3)"));
        assertEquals(Arrays.asList(s(R.string.open), s(R.string.details), s(R.string.share), s(R.string.copy), s(R.string.more)), footer());
        click("sub");
        assertEquals(2, v.getSelectionCount());
        assertEquals(d.getAbsolutePath(), v.getCurrentItem().getPath());
        assertEquals(Arrays.asList(s(R.string.share), s(R.string.copy), s(R.string.cut), s(R.string.move_to), s(R.string.more)), footer());
        // the item popup: long-press while selecting lists the enabled actions for that item
        longClick("b.zip");
        String popup = dialogTexts();
        assertTrue(popup, popup.contains(s(R.string.uncompress)) && popup.contains(s(R.string.rename)));
        dialog().dismiss();
        tap(layout(), s(R.string.selection) + " (2/3)");
        clickPopup(s(R.string.select_all));
        assertEquals(3, v.getSelectionCount());
        tap(layout(), s(R.string.selection) + " (3/3)");
        assertNull(AppLauncher.findText(layout(popup().getContentView()), s(R.string.select_all)));
        clickPopup(s(R.string.deselect_all));
        assertEquals(0, v.getSelectionCount());
        a.onBackPressed();
        assertNull(AppLauncher.findText(layout(), s(R.string.selection) + " (0/3)"));
        assertEquals(Collections.emptyList(), footer());
    }

    /** Add new, file or folder, from the more menu; bad names are refused as FileOperations checks them. */
    @Test
    public void newFileAndFolder() throws Exception {
        File d = dir("New");
        file(d, "a.txt", "1", 1000);
        openByIntent(d);
        waitListed("a.txt");
        more(s(R.string.add_new));
        tap(dialogView(), s(R.string.folder));
        assertFalse(answer("Stuff").isShowing());
        waitListed("Stuff", "a.txt");
        assertTrue(new File(d, "Stuff").isDirectory());
        more(s(R.string.add_new));
        tap(dialogView(), s(R.string.file));
        for (String bad : new String[] {"x/y.txt", "", "a:b"}) {
            assertTrue(answer(bad).isShowing());
            assertTrue(toast(), toast().startsWith(s(R.string.invalid_file_name_avoids_these_chars)));
        }
        assertTrue(answer("a.txt").isShowing());
        assertTrue(toast(), toast().startsWith(s(R.string.exists_file_with_same_name)));
        assertFalse(answer("b.md").isShowing());
        waitListed("Stuff", "b.md", "a.txt");
        assertTrue(new File(d, "b.md").isFile());
        assertEquals(0, new File(d, "Stuff").list().length);
    }

    /** Rename from the footer; bad names and taken names are refused. */
    @Test
    public void rename() throws Exception {
        File d = dir("Ren");
        file(d, "a.txt", "hello", 2000);
        file(d, "b.txt", "b", 1000);
        openByIntent(d);
        waitListed("a.txt", "b.txt");
        longClick("a.txt");
        footerAction(s(R.string.rename));
        assertEquals("a.txt", input().getText().toString());
        assertTrue(answer("b.txt").isShowing());
        assertTrue(toast(), toast().startsWith(s(R.string.exists_file_with_same_name)));
        assertTrue(answer("c?.txt").isShowing());
        assertFalse(answer("c.txt").isShowing());
        waitUntil(() -> listed().contains("c.txt"));
        assertEquals(Arrays.asList("b.txt", "c.txt"), new ArrayList<>(new TreeSet<>(Arrays.asList(d.list()))));
        assertEquals("hello", read(new File(d, "c.txt")));
    }

    /** Remove asks first; Cancel keeps the files, Accept deletes them and the list follows. */
    @Test
    public void delete() throws Exception {
        File d = dir("Del");
        file(new File(d, "sub"), "in.txt", "1", 1000);
        file(d, "a.txt", "1", 2000);
        file(d, "b.txt", "1", 1000);
        openByIntent(d);
        waitListed("sub", "a.txt", "b.txt");
        longClick("a.txt");
        footerAction(s(R.string.remove));
        assertTrue(dialogTexts(), dialogTexts().contains(s(R.string.sure_delete_file) + "\n" + new File(d, "a.txt")));
        tap(dialogView(), s(R.string.cancel));
        assertTrue(new File(d, "a.txt").exists());
        footerAction(s(R.string.remove));
        tap(dialogView(), s(R.string.accept));
        waitListed("sub", "b.txt");
        assertFalse(new File(d, "a.txt").exists());
        longClick("sub");
        click("b.txt");
        footerAction(s(R.string.remove));
        assertTrue(dialogTexts(), dialogTexts().contains(s(R.string.sure_delete_selected_files)));
        tap(dialogView(), s(R.string.accept));
        waitListed();
        assertEquals(0, d.list().length);
        assertNotNull(AppLauncher.findText(layout(), s(R.string.empty)));
    }

    /** A removed file leaves the MediaStore; one already gone is only dropped from it. */
    @Test
    public void deleteCleansMediaStore() throws Exception {
        File d = dir("DelMedia");
        File a1 = file(d, "a.mp3", "a", 2000);
        File b1 = file(d, "b.txt", "b", 1000);
        openByIntent(d);
        scanned(a1);
        scanned(b1);
        waitListed("a.mp3", "b.txt");
        longClick("a.mp3");
        footerAction(s(R.string.remove));
        tap(dialogView(), s(R.string.accept));
        waitListed("b.txt");
        assertEquals(Arrays.asList(b1.getAbsolutePath()), mediaPaths());
        assertTrue(b1.delete());
        longClick("b.txt");
        Dialog before = dialog();
        footerAction(s(R.string.remove));
        assertSame(before, dialog());
        waitListed();
        assertEquals(Collections.emptyList(), mediaPaths());
    }
}

/** Drives MainActivity's local explorer the way a user does: drawer, taps, menus, dialogs. */
abstract class LocalScreen {

    Activity a;
    ActivityController<MainActivity> controller;

    /** MainActivity from the launcher, then the drawer's Local -> Root. */
    ChooserView openRoot() {
        AppLauncher.prepareDevice(true);
        controller = AppLauncher.launchMain();
        a = controller.get();
        drawer(s(R.string.root));
        waitUntil(() -> view().getCount() > 0);
        return view();
    }

    /** MainActivity opened by a VIEW intent of type resource/folder. */
    ChooserView openByIntent(File target) {
        AppLauncher.prepareDevice(true);
        controller = AppLauncher.view(target, "resource/folder");
        a = controller.get();
        settle();
        waitUntil(() -> ((MainActivity) a).getFragment() instanceof ChooserFragment && view().getCurrentItem() != null);
        return view();
    }

    void drawer(String entry) {
        AppLauncher.drawer((MainActivity) a, entry);
    }

    /** The explorer of MainActivity's screen, or the picker's. */
    ChooserView view() {
        return a instanceof MainActivity ? ((ChooserFragment) ((MainActivity) a).getFragment()).getChooserView()
                : a.findViewById(R.id.chooserView);
    }

    void waitUntil(Callbacks.Check check) {
        AppLauncher.waitUntil(check, 10000);
    }

    /** The file names of the listed items. */
    List<String> listed() {
        List<String> names = new ArrayList<>();
        for (FileItem item : view().getItems()) names.add(new File(item.getPath()).getName());
        return names;
    }

    /** Waits until the list shows exactly these files, in this order. */
    void waitListed(String... names) {
        List<String> want = Arrays.asList(names);
        try {
            waitUntil(() -> listed().equals(want));
        } catch (AssertionError e) {
            assertEquals(want, listed());
        }
    }

    /** The titles of the rows on screen. */
    List<String> shownTitles() {
        layout();
        List<String> titles = new ArrayList<>();
        AbsListView list = view().getCurrentAbsListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    /** The row of a listed file, scrolled into view. */
    View row(int pos) {
        AbsListView list = view().getCurrentAbsListView();
        list.setSelection(pos);
        layout();
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    int position(String name) {
        int pos = listed().indexOf(name);
        assertTrue(name + " not in " + listed(), pos >= 0);
        return pos;
    }

    void click(String name) {
        int pos = position(name);
        AbsListView list = view().getCurrentAbsListView();
        list.performItemClick(row(pos), pos, list.getItemIdAtPosition(pos));
        AppLauncher.idle();
    }

    void longClick(String name) {
        int pos = position(name);
        AbsListView list = view().getCurrentAbsListView();
        list.getOnItemLongClickListener().onItemLongClick(list, row(pos), pos, list.getItemIdAtPosition(pos));
        AppLauncher.idle();
    }

    /** Taps a header icon: 0 the more menu, 1 the sort (or view and sort) menu. */
    void header(int index) {
        ((MainActivity) a).getIconView(index).performClick();
        AppLauncher.idle();
    }

    /** Taps an entry of the header's more menu. */
    void more(String label) {
        header(0);
        clickPopup(label);
    }

    /** The labels of the footer's actions. */
    List<String> footer() {
        layout();
        List<String> labels = new ArrayList<>();
        for (View v : described(a.findViewById(R.id.footerLayout), new ArrayList<>())) {
            labels.add(v.getContentDescription().toString());
        }
        return labels;
    }

    /** Taps a footer action, through its More menu when it has no place of its own. */
    void footerAction(String label) {
        View action = AppLauncher.findDescribed(a.findViewById(R.id.footerLayout), label);
        if (action == null) {
            footerAction(s(R.string.more));
            clickPopup(label);
            return;
        }
        action.performClick();
        AppLauncher.idle();
    }

    private static List<View> described(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v.getContentDescription() != null) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) described(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    PopupWindow popup() {
        return shadowOf(a.getApplication()).getLatestPopupWindow();
    }

    void clickPopup(String text) {
        assertTrue(popup().isShowing());
        tap(popup().getContentView(), text);
    }

    /** The entries of the popup that take a tap, in order. */
    List<View> popupEntries() {
        return clickable(popup().getContentView(), new ArrayList<>());
    }

    private static List<View> clickable(View v, List<View> out) {
        if (v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickable(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    View dialogView() {
        return AppLauncher.layoutWindow(dialog().getWindow().getDecorView());
    }

    String dialogTexts() {
        return AppLauncher.texts(dialogView());
    }

    /** Types into the dialog's text field (unless null) and presses its Accept button. */
    Dialog answer(String text) {
        Dialog d = dialog();
        if (text != null) input().setText(text);
        tap(d.getWindow().getDecorView(), s(R.string.accept));
        return d;
    }

    /** The text field of the dialog. */
    EditText input() {
        return AppLauncher.find(dialogView(), EditText.class);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String s(int id) {
        return a.getString(id);
    }

    /** Taps the visible text of a laid out screen, dialog or popup. */
    void tap(View in, String text) {
        AppLauncher.tap(layout(in), text);
    }

    View layout() {
        return AppLauncher.layout(a);
    }

    /** Lays out the activity, or a dialog's or popup's own window. */
    View layout(View root) {
        if (root.getRootView() != a.getWindow().getDecorView()) return AppLauncher.layoutWindow(root);
        layout();
        return root;
    }

    /** Lets animations (the drawer's) run: time passes and the screen is drawn. */
    void settle() {
        AppLauncher.frames(a);
    }

    File dir(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /** A file with the given text and modification time (seconds). */
    static File file(File dir, String name, String text, long seconds) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        f.setLastModified(seconds * 1000);
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Adds the file to the MediaStore as the device's scanner does. */
    static void scanned(File f) {
        ContentValues row = new ContentValues();
        row.put("_data", f.getAbsolutePath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), row);
    }

    static List<String> mediaPaths() {
        List<String> paths = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[] {"_data"}, null, null, null)) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        return paths;
    }
}
