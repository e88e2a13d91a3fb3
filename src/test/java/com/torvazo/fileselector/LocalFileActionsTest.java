/*
 * Drives the file explorer through Robolectric against real files in external storage, using
 * helpers inherited from LocalScreen to create folders and files, open a folder by intent, tap
 * views and wait for the list. Each test builds its own tree, triggers one kind of action through
 * the selection footer, the more menu, the drawer or a dialog, and then checks both the on-screen
 * list and the files on disk. Work that finishes off the main thread is awaited with waitUntil
 * before any assertion. The helpers answerConflict and customRange are reused by the paste and
 * search tests.
 */
package com.torvazo.fileselector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torvazo.common.comps.ChooserView;
import com.torvazo.fileselector.beans.ItemWrapper;
import com.torvazo.fileselector.download.tasks.TaskClipboard;
import com.torvazo.fileselector.model.StorageType;
import com.torvazo.fileselector.screens.FolderFragment;
import com.torvazo.fileselector.screens.MediaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Copy, cut, paste, move, zip, hide, details, open and share, search and go to location on
 * real files, from a folder opened by a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFileActionsTest extends LocalScreen {

    /** Copy to the task clipboard, go to another folder, Paste; each name clash is asked. */
    @Test
    public void copyAndPaste() throws Exception {
        File src = dir("Src");
        // The last argument to file is a time in the same seconds unit the search tests derive
        // from System.currentTimeMillis() / 1000; the sources are newer than the old files in Dst.
        file(new File(src, "f"), "inner.txt", "in", 1000);
        file(src, "a.txt", "new", 4000);
        file(src, "b.txt", "new", 3000);
        file(src, "c.txt", "new", 2000);
        File dst = dir("Dst");
        file(dst, "a.txt", "old", 1300);
        file(dst, "b.txt", "old", 1200);
        file(dst, "c.txt", "old", 1100);
        openByIntent(src);
        // Folders list before files and newer files before older ones, so f comes first, then
        // a.txt (4000), b.txt (3000) and c.txt (2000).
        waitListed("f", "a.txt", "b.txt", "c.txt");
        longClick("f");
        // One of the four entries is selected, so the selection header reads (1/4); its popup then
        // selects all of them.
        tap(layout(), s(R.string.selection) + " (1/4)");
        clickPopup(s(R.string.select_all));
        footerAction(s(R.string.copy));
        assertEquals(s(R.string.copied_to_taskbar), toast());
        // A tap on the storage root's name goes up to the root, where Dst is listed.
        tap(layout(), Environment.getExternalStorageDirectory().getName());
        waitUntil(() -> listed().contains("Dst"));
        click("Dst");
        waitListed("a.txt", "b.txt", "c.txt");
        a.findViewById(R.id.textViewPast).performClick();
        // The three clashes are answered in listing order, one per dialog, each with a different
        // choice, so every branch of the paste is checked.
        answerConflict("a.txt", s(R.string.overwrite));
        answerConflict("b.txt", s(R.string.keep_both));
        answerConflict("c.txt", s(R.string.skip));
        // Five entries: f, a.txt overwritten, b.txt kept alongside the new copy b (1).txt, and
        // c.txt skipped.
        waitUntil(() -> listed().size() == 5);
        assertEquals(new TreeSet<>(Arrays.asList("f", "a.txt", "b.txt", "b (1).txt", "c.txt")), new TreeSet<>(listed()));
        assertEquals("new", read(new File(dst, "a.txt")));
        assertEquals("old", read(new File(dst, "b.txt")));
        assertEquals("new", read(new File(dst, "b (1).txt")));
        assertEquals("old", read(new File(dst, "c.txt")));
        assertEquals("in", read(new File(dst, "f/inner.txt")));
        // Copying leaves the source untouched, so its four entries remain.
        assertEquals(4, src.list().length);
    }

    /** Cut then Paste moves the files: they leave the source folder. */
    @Test
    public void cutAndPaste() throws Exception {
        File src = dir("Src");
        file(new File(src, "f"), "inner.txt", "in", 1000);
        file(src, "a.txt", "a", 2000);
        file(src, "keep.txt", "k", 500);
        File dst = dir("Dst");
        // Dst holds no file, so it is made here for the root to list it.
        dst.mkdirs();
        openByIntent(src);
        waitListed("f", "a.txt", "keep.txt");
        longClick("f");
        click("a.txt");
        footerAction(s(R.string.cut));
        tap(layout(), Environment.getExternalStorageDirectory().getName());
        waitUntil(() -> listed().contains("Dst"));
        click("Dst");
        // With no names, this waits for the empty Dst listing before pasting.
        waitListed();
        a.findViewById(R.id.textViewPast).performClick();
        waitUntil(() -> listed().size() == 2);
        assertEquals(new TreeSet<>(Arrays.asList("f", "a.txt")), new TreeSet<>(listed()));
        assertEquals("in", read(new File(dst, "f/inner.txt")));
        // After the move, only the unselected keep.txt is left in the source.
        assertEquals(Arrays.asList("keep.txt"), Arrays.asList(src.list()));
    }

    /** Move to asks a folder; its browse icon starts the picker, whose answer fills the path. */
    @Test
    public void moveToThroughChooser() throws Exception {
        File src = dir("Mv");
        file(src, "a.txt", "a", 2000);
        file(src, "b.txt", "b", 1000);
        File target = dir("Target");
        file(target, "old.txt", "o", 500);
        openByIntent(src);
        waitListed("a.txt", "b.txt");
        longClick("a.txt");
        footerAction(s(R.string.move_to));
        // The move dialog starts on the external storage root, not on the current folder.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), input().getText().toString());
        dialog().findViewById(R.id.imageViewEditPath).performClick();
        // The browse icon starts ChooserActivity for a result, asking for a folder.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ChooserActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("resource/folder", started.intent.getType());
        // the picker opens at the dialog's path, which is a folder
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), started.intent.getStringExtra("chooser-current"));
        // the picker's answer, as ChooserActivity returns it
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target))
                .putExtra("chooser-type", StorageType.FILE_SYSTEM.code));
        // The returned result is handled on the main looper, so it runs before the path is read.
        AppLauncher.idle();
        assertEquals(target.getAbsolutePath(), input().getText().toString());
        // A null answer accepts the dialog with the path already filled in.
        answer(null);
        // the explorer goes to the destination with the moved file highlighted
        waitListed("a.txt", "old.txt");
        // a.txt is newer than old.txt, so it is listed first, and it is the highlighted item.
        assertTrue(view().getItems()[0].isHighlighted());
        assertEquals(Arrays.asList("b.txt"), Arrays.asList(src.list()));
        assertEquals("a", read(new File(target, "a.txt")));
    }

    /** Move to refuses a path that is no folder and a folder inside the moved one; a cancelled pick changes nothing. */
    @Test
    public void moveToRefusals() throws Exception {
        File src = dir("Self");
        new File(src, "f/inner").mkdirs();
        openByIntent(src);
        waitListed("f");
        longClick("f");
        footerAction(s(R.string.move_to));
        // A path that does not exist keeps the dialog open and shows an invalid path toast.
        assertTrue(answer("/no/such/folder").isShowing());
        assertEquals(s(R.string.invalid_path), toast());
        dialog().findViewById(R.id.imageViewEditPath).performClick();
        // A cancelled pick with no data leaves the typed path as it was.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("/no/such/folder", input().getText().toString());
        // A destination inside the moved folder closes the dialog but opens a warning without an
        // Accept button, so the move cannot go on.
        assertFalse(answer(new File(src, "f/inner").getAbsolutePath()).isShowing());
        String texts = dialogTexts();
        assertTrue(texts, texts.startsWith(s(R.string.warning)) && texts.contains(s(R.string.contains_destination_folder)));
        assertNull(AppLauncher.findText(dialogView(), s(R.string.accept)));
        assertTrue(new File(src, "f/inner").isDirectory());
    }

    /** Copy lists files that are gone and goes on, after asking, with the others. */
    @Test
    public void copyChecksAccess() throws Exception {
        File d = dir("Gone");
        file(d, "a.txt", "a", 2000);
        File gone = file(d, "gone.txt", "g", 1000);
        openByIntent(d);
        waitListed("a.txt", "gone.txt");
        // The file is deleted after the listing, so it is still shown and selectable while missing
        // on disk.
        assertTrue(gone.delete());
        longClick("a.txt");
        click("gone.txt");
        footerAction(s(R.string.copy));
        String texts = dialogTexts();
        // The confirmation names the missing file by its absolute path.
        assertTrue(texts, texts.startsWith(s(R.string.confirmation)) && texts.contains(s(R.string.file_not_found))
                && texts.contains(gone.getAbsolutePath()));
        tap(dialogView(), s(R.string.accept));
        assertEquals(s(R.string.copied_to_taskbar), toast());
        // Only the file that still exists reaches the clipboard.
        ItemWrapper[] clip = TaskClipboard.getInstance().getClipboardItemArray();
        assertEquals(1, clip.length);
        assertEquals(new File(d, "a.txt").getAbsolutePath(), clip[0].getItem().getPath());
    }

    /** Compress puts a zip of the selection in the chosen folder; Extract unpacks it into a new folder. */
    @Test
    public void compressAndExtract() throws Exception {
        File d = dir("Zip");
        file(new File(d, "f"), "inner.txt", "inner", 1000);
        file(d, "a.txt", "hello", 2000);
        openByIntent(d);
        waitListed("f", "a.txt");
        longClick("f");
        click("a.txt");
        footerAction(s(R.string.compress));
        // The compress dialog suggests the current folder as the target.
        assertEquals(d.getAbsolutePath(), input().getText().toString());
        answer(null);
        waitUntil(() -> listed().size() == 3);
        // The zip is read at index 1: the folder lists first and the new zip, being newest, comes
        // before a.txt.
        String zipName = listed().get(1);
        assertTrue(zipName, zipName.endsWith(".zip"));
        File zip = new File(d, zipName);
        List<String> entries = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) entries.add(e.getName());
        }
        assertTrue(entries.toString(), entries.contains("a.txt") && entries.contains("f/inner.txt"));
        // The new zip is highlighted in the list.
        assertTrue(view().getItems()[1].isHighlighted());
        longClick(zipName);
        footerAction(s(R.string.uncompress));
        answer(null);
        // Drops the four characters of ".zip" to get the folder the archive is unpacked into, for
        // example "x.zip" gives "x".
        String folder = zipName.substring(0, zipName.length() - 4);
        // "inner" is five bytes, so a length of 5 shows the last entry has been fully written.
        waitUntil(() -> listed().contains(folder) && new File(d, folder + "/f/inner.txt").length() == 5);
        assertEquals("hello", read(new File(d, folder + "/a.txt")));
        assertEquals("inner", read(new File(d, folder + "/f/inner.txt")));
    }

    /** A zip made outside the app (VIEW intent application/zip) is offered for extraction; entries outside the target are refused. */
    @Test
    public void extractOutsideZip() throws Exception {
        File d = dir("Out");
        File zip = new File(d, "pack.zip");
        d.mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The middle entry climbs out of the target with "../", which would land evil.txt
            // directly in d.
            for (String[] e : new String[][] {{"docs/readme.txt", "read me"}, {"../evil.txt", "evil"}, {"top.txt", "top"}}) {
                out.putNextEntry(new ZipEntry(e[0]));
                out.write(e[1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        AppLauncher.prepareDevice(true);
        // Opening a zip by VIEW intent leads straight to the extraction dialog rather than a
        // folder listing.
        a = AppLauncher.view(zip, "application/zip").get();
        settle();
        waitUntil(() -> dialog() != null && dialog().isShowing());
        assertTrue(dialogTexts(), dialogTexts().startsWith(s(R.string.uncompress_to)));
        assertEquals(d.getAbsolutePath(), input().getText().toString());
        answer(null);
        // top.txt holds the three bytes "top", so its length marks the end of the extraction.
        waitUntil(() -> listed().contains("pack") && new File(d, "pack/top.txt").length() == 3);
        assertEquals("read me", read(new File(d, "pack/docs/readme.txt")));
        assertEquals("top", read(new File(d, "pack/top.txt")));
        assertFalse(new File(d, "evil.txt").exists());
        // Sorting through a TreeSet makes the check independent of the order File.list returns;
        // nothing besides the archive and its folder was written to d.
        assertEquals(Arrays.asList("pack", "pack.zip"), new ArrayList<>(new TreeSet<>(Arrays.asList(d.list()))));
    }

    /** Hide renames to a dot name; Settings' show hidden and show extensions change the list; Make visible. */
    @Test
    public void hideShowAndSettings() throws Exception {
        File d = dir("Hid");
        file(d, "a.txt", "a", 2000);
        file(d, "b.txt", "b", 1000);
        openByIntent(d);
        waitListed("a.txt", "b.txt");
        longClick("a.txt");
        footerAction(s(R.string.hide));
        assertTrue(dialogTexts(), dialogTexts().contains(s(R.string.to_see_hidden_files_go_to_config)));
        tap(dialogView(), s(R.string.accept));
        waitListed("b.txt");
        // Hiding renames the file with a leading dot, and the list drops it.
        assertTrue(new File(d, ".a.txt").isFile());
        // Extensions are not shown yet, so b.txt reads as "b".
        assertEquals(Arrays.asList("b"), shownTitles());
        // Settings: show hidden files and extensions
        drawer(s(R.string.config));
        tap(layout(), s(R.string.show_hidden));
        tap(layout(), s(R.string.show_extension));
        a.onBackPressed();
        settle();
        waitListed(".a.txt", "b.txt");
        // With both settings on, the hidden file is listed and names show their extensions.
        assertEquals(Arrays.asList(".a.txt", "b.txt"), shownTitles());
        longClick(".a.txt");
        // For a file that is already hidden, the footer offers Make visible instead of Hide.
        assertFalse(footer().toString(), footer().contains(s(R.string.hide)));
        footerAction(s(R.string.make_visible));
        waitListed("a.txt", "b.txt");
        assertTrue(new File(d, "a.txt").isFile());
    }

    /** Details of a folder counts its content; of a file, shows its type and size. */
    @Test
    public void details() throws Exception {
        File d = dir("Det");
        file(new File(d, "f/g"), "x.txt", "12345", 1000);
        file(new File(d, "f"), "y.txt", "123", 1000);
        file(d, "a.txt", "hello", 2000);
        openByIntent(d);
        waitListed("f", "a.txt");
        longClick("f");
        footerAction(s(R.string.details));
        // The folder is counted recursively and in the background: x.txt and y.txt make two files,
        // and g is its one folder.
        waitUntil(() -> dialogTexts().contains(s(R.string.files) + ": 2"));
        String texts = dialogTexts();
        assertTrue(texts, texts.contains(s(R.string.folders) + ": 1") && texts.contains(s(R.string.links) + ": 0"));
        dialog().dismiss();
        a.onBackPressed();
        longClick("a.txt");
        footerAction(s(R.string.details));
        texts = dialogTexts();
        // For a file, the details show the MIME type from its extension and the folder holding it.
        assertTrue(texts, texts.contains("text/plain") && texts.contains(d.getAbsolutePath()));
    }

    /** A tap opens a file with ACTION_VIEW and its type; an unknown type asks "open as"; Share sends ACTION_SEND(_MULTIPLE). */
    @Test
    public void openAndShare() throws Exception {
        File d = dir("Open");
        File txt = file(d, "a.txt", "a", 3000);
        File raw = file(d, "data.qqq", "q", 2000);
        File pdf = file(d, "c.pdf", "c", 1000);
        openByIntent(d);
        waitListed("a.txt", "data.qqq", "c.pdf");
        click("a.txt");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(txt), open.getData());
        assertEquals("text/plain", open.getType());
        // The opening intent carries the current folder in the explorer-current extra.
        assertEquals(d.getAbsolutePath(), open.getStringExtra("explorer-current"));
        click("data.qqq");
        // The .qqq extension gives no known type, so the user is asked what to open it as.
        assertTrue(dialogTexts(), dialogTexts().startsWith(s(R.string.open_as)));
        tap(dialogView(), s(R.string.image));
        open = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.fromFile(raw), open.getData());
        assertEquals("image/*", open.getType());
        longClick("a.txt");
        footerAction(s(R.string.share));
        // Share starts a chooser; the actual send intent is wrapped in its EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(txt), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // a.txt is still selected, so tapping c.pdf makes a selection of two, which is shared with
        // ACTION_SEND_MULTIPLE.
        click("c.pdf");
        footerAction(s(R.string.share));
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(txt), Uri.fromFile(pdf)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    /** Search with a query, a scope, a size and a time range, in the folder hierarchy; Back ends it. */
    @Test
    public void searchInHierarchy() throws Exception {
        File d = dir("Find");
        long now = System.currentTimeMillis() / 1000;
        file(d, "report.txt", "r", now);
        file(new File(d, "sub"), "report2.md", "r2", now);
        file(d, "report.jpg", "j", now);
        // A time of 1000 seconds falls outside Today, so this file is dropped by the time filter.
        file(d, "old_report.txt", "o", 1000);
        file(d, "notes.txt", "n", now);
        File big = file(d, "big_report.txt", "", now);
        // The 2 MiB length puts this file outside the 0 - 1 MB range.
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
            r.setLength(2 * 1024 * 1024);
        }
        // setLength changes the modification time, so it is set again; setLastModified takes
        // milliseconds, hence the factor of 1000.
        big.setLastModified(now * 1000);
        ChooserView v = openByIntent(d);
        // Six entries: five files and the sub folder.
        waitUntil(() -> listed().size() == 6);
        more(s(R.string.search));
        Dialog search = dialog();
        input().setText("report");
        search.findViewById(R.id.spinnerScope).performClick();
        tap(dialogView(), s(R.string.document));
        search.findViewById(R.id.spinnerSize).performClick();
        tap(dialogView(), "0 - 1 MB");
        search.findViewById(R.id.spinnerTime).performClick();
        tap(dialogView(), s(R.string.today));
        ((CheckBox) search.findViewById(R.id.checkBoxSearchInHierarchy)).setChecked(true);
        tap(search.getWindow().getDecorView(), s(R.string.accept));
        assertFalse(search.isShowing());
        // Of the names with "report", the jpg fails the document scope, big_report.txt the size,
        // old_report.txt the time, and report2.md is found only through the hierarchy; the query
        // is also shown on screen.
        waitUntil(() -> listed().size() == 2 && AppLauncher.findText(layout(), "report") != null);
        assertEquals(new TreeSet<>(Arrays.asList("report.txt", "report2.md")), new TreeSet<>(listed()));
        // The query is stored on the current item and cleared when Back ends the search.
        assertEquals("report", v.getCurrentItem().getSearch().getQuery());
        a.onBackPressed();
        waitUntil(() -> listed().size() == 6);
        assertNull(v.getCurrentItem().getSearch());

        // Custom ranges reach terabytes and months.
        more(s(R.string.search));
        search = dialog();
        input().setText("report");
        // Only big_report.txt, at 2 MiB, lies between 1 MB and 1 TB; every other file is a few
        // bytes.
        customRange(search, R.id.spinnerSize, "1", "MB", "1", "TB");
        // From zero days to one month keeps the files dated now and again drops old_report.txt.
        customRange(search, R.id.spinnerTime, "0", s(R.string.days), "1", s(R.string.months));
        ((CheckBox) search.findViewById(R.id.checkBoxSearchInHierarchy)).setChecked(true);
        tap(search.getWindow().getDecorView(), s(R.string.accept));
        waitUntil(() -> listed().equals(Arrays.asList("big_report.txt")));
    }

    /** Picks Custom on a search dialog's spinner and enters a from and a to value with units. */
    private void customRange(Dialog search, int spinner, String from, String fromUnit, String to, String toUnit) {
        search.findViewById(spinner).performClick();
        // Custom opens a second dialog, which becomes the current one until it is accepted.
        tap(dialogView(), s(R.string.custom));
        Dialog custom = dialog();
        ((EditText) custom.findViewById(R.id.editTextFrom)).setText(from);
        ((EditText) custom.findViewById(R.id.editTextTo)).setText(to);
        custom.findViewById(R.id.spinnerFrom).performClick();
        tap(dialogView(), fromUnit);
        custom.findViewById(R.id.spinnerTo).performClick();
        tap(dialogView(), toUnit);
        // Accepting must close the custom dialog and return to the search dialog.
        tap(custom.getWindow().getDecorView(), s(R.string.accept));
        assertFalse(custom.isShowing());
    }

    /** Without the hierarchy box, the search asks the MediaStore. */
    @Test
    public void searchMediaStore() throws Exception {
        File d = dir("Media");
        long now = System.currentTimeMillis() / 1000;
        File[] files = {file(d, "song_one.mp3", "m", now), file(d, "one.txt", "t", now),
                file(new File(d, "deep"), "one.jpg", "j", now), file(d, "two.txt", "t", now)};
        openByIntent(d);
        // Each file is registered with the MediaStore, which the non-hierarchy search queries.
        for (File f : files) scanned(f);
        waitUntil(() -> listed().size() == 4);
        more(s(R.string.search));
        answer("one");
        // The MediaStore finds one.jpg in the deep subfolder even without the hierarchy box;
        // two.txt has no "one".
        waitUntil(() -> listed().size() == 3);
        assertEquals(new TreeSet<>(Arrays.asList("song_one.mp3", "one.txt", "one.jpg")), new TreeSet<>(listed()));
        a.onBackPressed();
        waitUntil(() -> listed().size() == 4);
        more(s(R.string.search));
        Dialog search = dialog();
        input().setText("one");
        search.findViewById(R.id.spinnerScope).performClick();
        // The image scope leaves only the jpg.
        tap(dialogView(), s(R.string.image));
        tap(search.getWindow().getDecorView(), s(R.string.accept));
        waitUntil(() -> listed().size() == 1);
        assertEquals(Arrays.asList("one.jpg"), listed());
    }

    /** Go to location, from an image of the Images screen, opens its folder with the image highlighted. */
    @Test
    public void goToLocation() throws Exception {
        AppLauncher.prepareDevice(true);
        File d = dir("Pics");
        file(d, "other.txt", "o", 1000);
        File img = new File(d, "cat.png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            // A real 4x4 PNG is written so that the file is a decodable image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        scanned(img);
        a = AppLauncher.launchMain().get();
        drawer(s(R.string.images));
        // The Images screen first lists a single entry, and tapping it shows the images inside.
        waitUntil(() -> ((MainActivity) a).getFragment() instanceof MediaFragment && listed().size() == 1);
        click(listed().get(0));
        waitUntil(() -> listed().contains("cat.png"));
        longClick("cat.png");
        footerAction(s(R.string.go_to_location));
        waitUntil(() -> ((MainActivity) a).getFragment() instanceof FolderFragment);
        waitListed("cat.png", "other.txt");
        // cat.png is newer than other.txt, so it is first and it alone is highlighted.
        assertTrue(view().getItems()[0].isHighlighted());
        assertFalse(view().getItems()[1].isHighlighted());
    }

    /** Waits for the name clash dialog about this file and presses the button. */
    private void answerConflict(String name, String button) {
        // Waiting for this name's own dialog keeps each answer from going to the previous clash
        // dialog; the newline stops the name from matching a longer one that merely contains it.
        waitUntil(() -> dialog() != null && dialog().isShowing() && dialogTexts().contains(name + "\n"));
        assertTrue(dialogTexts(), dialogTexts().contains(s(R.string.already_exists_file)));
        tap(dialogView(), button);
    }
}
