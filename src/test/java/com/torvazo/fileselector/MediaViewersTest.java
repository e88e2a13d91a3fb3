/*
 * Tests that put images, audio, documents and packages on a Robolectric device, launch
 * MainActivity, and drive its drawer, list, header actions and popup menus like a user would. They
 * then check what the screens show and what the app did: clipboard entries, toasts, started
 * intents, files on disk and MediaStore rows. setUp sets the storage root, and every file helper
 * writes under it. The screen helpers look up the current ChooserView from the decor view on each
 * call, because opening a drawer entry replaces it. Work that finishes later is checked by polling
 * a predicate through AppLauncher.waitUntil with a limit of 10000.
 */
package com.torvazo.fileselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.ThumbSet;
import com.torvazo.common.comps.ActionEditText;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.ThumbSize;
import com.torvazo.fileselector.beans.ItemWrapper;
import com.torvazo.fileselector.database.ThumbnailDb;
import com.torvazo.fileselector.download.tasks.TaskClipboard;
import com.torvazo.fileselector.operations.AppSettings;
import com.torvazo.fileselector.operations.StorageDirs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import me.panpf.sketch.SketchImageView;

/**
 * The media screens, Update media, the apps screen, thumbnails, the image gallery and
 * the text editor, each run from MainActivity on files, MediaStore rows and packages made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewersTest {

    /**
     * Root directory for every path given to image() and file(); set again before each test.
     */
    private File storage;

    @Before
    public void setUp() {
        // The device is prepared before the storage directory is read, so all helper paths resolve
        // under that device's external storage.
        AppLauncher.prepareDevice(true);
        storage = Environment.getExternalStorageDirectory();
    }

    /** Images lists its MediaStore buckets with counts, opens one, and a group action takes its files. */
    @Test
    public void imagesListBucketsTheirItemsAndCopyAGroup() throws Exception {
        // a and b share DCIM/Camera, so they form one bucket with two items, while c alone in
        // Pictures/Trips makes a second bucket with one item.
        File a = image("DCIM/Camera/a.png", Color.RED);
        File b = image("DCIM/Camera/b.jpg", Color.BLUE);
        addRows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a, b, image("Pictures/Trips/c.png", Color.GREEN));
        MainActivity main = AppLauncher.launchMain().get();
        View root = main.getWindow().getDecorView();
        openDrawerEntry(main, "Images");
        // List.toString gives "[x, y]", so this also checks the order: Camera before Trips.
        assertEquals("[Camera, Trips]", names(main).toString());
        assertTrue(AppLauncher.texts(root).contains("Camera\n2 elt\nTrips\n1 elt"));

        clickItem(main, "Camera");
        // Bucket contents load later, and item names carry no extension: "a", not "a.png".
        AppLauncher.waitUntil(() -> names(main).containsAll(List.of("a", "b")), 10000);
        // The size label must match the written PNG's exact byte length.
        assertNotNull(AppLauncher.findText(root, a.length() + " bytes"));

        main.onBackPressed();
        AppLauncher.waitUntil(() -> names(main).contains("Trips"), 10000);
        // The long click selects the whole Camera group, so Copy acts on the group rather than on
        // a single file.
        longClickItem(main, "Camera");
        clickAction(main, "Copy");
        // The group is expanded into its files before they go to the task panel's clipboard.
        AppLauncher.waitUntil(() -> TaskClipboard.getInstance().hasClipboardItems(), 10000);
        List<String> clipped = new ArrayList<>();
        // Every clipboard wrapper is reduced to its path; containsAll lets other entries be
        // present too.
        for (ItemWrapper w : TaskClipboard.getInstance().getClipboardItemArray()) clipped.add(w.getItem().getPath());
        assertTrue(clipped.containsAll(List.of(a.getAbsolutePath(), b.getAbsolutePath())));
        assertEquals("Added to the task panel clipboard", ShadowToast.getTextOfLatestToast());
    }

    /** Music groups by album and Documents by MIME type. */
    @Test
    public void musicGroupsByAlbumDocumentsByType() throws Exception {
        // The row carries only the file path; the test expects a group named Road Trip holding one
        // item, song.
        addRows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file("Music/Road Trip/song.wav", 2048));
        // Both documents go into the generic files table and differ only in extension, which is
        // what yields the two MIME-type groups.
        addRows(MediaStore.Files.getContentUri("external"), file("Documents/report.pdf", 1000), file("Documents/notes.txt", 10));
        MainActivity main = AppLauncher.launchMain().get();
        openDrawerEntry(main, "Documents");
        assertEquals("[application/pdf, text/plain]", names(main).toString());
        clickItem(main, "application/pdf");
        // equals, not contains, so notes.txt must not appear inside the pdf group.
        AppLauncher.waitUntil(() -> names(main).equals(List.of("report")), 10000);

        openDrawerEntry(main, "Music");
        assertEquals("[Road Trip]", names(main).toString());
        clickItem(main, "Road Trip");
        AppLauncher.waitUntil(() -> names(main).equals(List.of("song")), 10000);
    }

    /** Update media rescans the storages, showing its progress; Open media manager opens the provider's screen. */
    @Test
    public void updateMediaAddsNewFilesDropsGoneOnesAndOpensTheMediaManager() throws Exception {
        // This file exists on disk but has no MediaStore row, so only the rescan can make it
        // appear.
        File added = image("Pictures/New/n.png", Color.RED);
        // This one gets a row and is then removed from disk below, leaving a stale row.
        addRows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image("Pictures/Old/gone.png", Color.BLUE));
        // The whole folder goes: Robolectric's file opening makes an empty file for a missing path.
        new File(storage, "Pictures/Old/gone.png").delete();
        new File(storage, "Pictures/Old").delete();
        MainActivity main = AppLauncher.launchMain().get();
        openDrawerEntry(main, "Images");
        // Before the rescan the list still shows Old, which proves the list is read from
        // MediaStore and not from disk.
        assertEquals("[Old]", names(main).toString());

        clickAction(main, "More");
        clickMenu("Update media");
        AppLauncher.tap(AppLauncher.dialog(), "Accept");
        // After the rescan the stale bucket is gone and the new one is listed, which means one
        // removal and one addition.
        AppLauncher.waitUntil(() -> names(main).equals(List.of("New")), 10000);
        // The latest dialog is the progress dialog, and its text must report those one-and-one
        // counts.
        String progress = AppLauncher.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(progress, progress.contains("Removed: 1\nAdded: 1"));
        // The added file's path must have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(added.getAbsolutePath()));

        clickAction(main, "More");
        clickMenu("Open media manager");
        // Picks the intent the activity started for the menu entry.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.android.providers.media", settings.getDataString());
    }

    /** Apps lists the installed packages with label and icon; app info, details, share, copy and compress. */
    @Test
    public void appsListInstalledPackagesAndActOnTheirApk() throws Exception {
        // An empty file is created first to make its folders; the build's resources.ap_ then
        // overwrites it, taken from the buildDir system property or from target.
        File apk = file("apks/notes.apk", 0);
        Files.copy(new File(System.getProperty("buildDir", "target"), "resources.ap_").toPath(), apk.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The package is described by hand; sourceDir and publicSourceDir both point at the copied
        // file, so every APK action reaches the same file.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // The magenta icon is what the list row must end up drawing.
        pm.setUnbadgedApplicationIcon(info.packageName, new BitmapDrawable(null, bitmap(48, 48, Color.MAGENTA)));
        MainActivity main = AppLauncher.launchMain().get();
        openDrawerEntry(main, "Apps");
        // The app itself is listed too, under the label File Selector.
        assertTrue(names(main).toString(), names(main).containsAll(List.of("Notes", "File Selector")));
        ImageView icon = itemIcon(main, "Notes");
        // The icon loads later; centerColor returns 0 until a BitmapDrawable is set, so the wait
        // keeps polling until then.
        AppLauncher.waitUntil(() -> centerColor(icon) == Color.MAGENTA, 10000);

        // The long click selects Notes, and each following action works on that selection.
        longClickItem(main, "Notes");
        clickAction(main, "App info");
        assertEquals("package:org.example.notes", shadowOf(main).getNextStartedActivity().getDataString());
        clickAction(main, "Details");
        assertTrue(AppLauncher.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("notes.apk"));
        clickAction(main, "Share");
        // Share starts a chooser, and the real send intent sits inside it as EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(apk), send.getParcelableExtra(Intent.EXTRA_STREAM));
        clickAction(main, "Copy");
        // The first clipboard entry must be the APK file itself.
        assertEquals(apk.getAbsolutePath(), TaskClipboard.getInstance().getClipboardItemArray()[0].getItem().getPath());
        clickAction(main, "Compress");
        AppLauncher.tap(AppLauncher.dialog(), "Accept");
        // The archive is expected at the storage root, named after the APK without its extension.
        File zip = new File(storage, "notes.zip");
        // Both conditions are needed because the zip can already have bytes while its task is
        // still running.
        AppLauncher.waitUntil(() -> zip.length() > 0 && TaskClipboard.getInstance().getTaskArray()[0].isFinished(), 10000);
        try (ZipFile z = new ZipFile(zip)) {
            // The entry's uncompressed size must equal the APK's length on disk.
            assertEquals(apk.length(), z.getEntry("notes.apk").getSize());
        }
    }

    /** Thumbnails are extracted from the files and kept in the disk store, thumbnail.db and the memory cache. */
    @Test
    public void thumbnailsAreExtractedStoredAndCachedAndRedoneWhenTheFileChanges() throws Exception {
        File a = image("Pictures/a.png", Color.RED);
        // The clip's bytes are zeros; its width, height, duration and frame at time 0 come only
        // from the shadow retriever set up below.
        File clip = file("Pictures/clip.mp4", 4096);
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "80");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "60");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 0, bitmap(80, 60, Color.YELLOW));
        addRows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a);
        // Opened through the explorer, so these thumbnails come from files and not from
        // MediaStore.
        MainActivity main = openFolder(AppLauncher.launchMain().get(), "Pictures");
        ImageView imageThumb = itemIcon(main, "a");
        ImageView videoThumb = itemIcon(main, "clip");
        // The image thumbnail is expected red and the video frame yellow, both read from the pixel
        // at the centre.
        AppLauncher.waitUntil(() -> centerColor(imageThumb) == Color.RED && centerColor(videoThumb) == Color.YELLOW, 10000);
        ThumbnailDb db = ThumbnailDb.getInstance(main);
        // The database row gives the name of the small thumbnail file, which must exist in the
        // thumb store.
        ThumbSet stored = db.loadThumb(a.getAbsolutePath());
        assertTrue(new File(db.getThumbStore(), stored.getSmall()).isFile());
        // The adapter's image loader must also hold the small size in memory for the same path.
        assertNotNull(chooser(main).getAdapter().getImageLoader().getThumbStorage().get(a.getAbsolutePath(), ThumbSize.SMALL));

        // The media screen keeps its thumbnails in the MediaStore.
        openDrawerEntry(main, "Images");
        clickItem(main, "Pictures");
        AppLauncher.waitUntil(() -> names(main).equals(List.of("a")), 10000);
        ImageView mediaThumb = itemIcon(main, "a");
        AppLauncher.waitUntil(() -> centerColor(mediaThumb) == Color.RED, 10000);
        // Opening the same image from the media screen must create a MediaStore thumbnail row
        // whose _data file is not empty.
        try (Cursor c = main.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst() && new File(c.getString(0)).length() > 0);
        }

        // A rewritten image no longer matches its stored thumbnail, which is made again.
        write(a, bitmap(64, 48, Color.BLUE));
        // Moving the time 5000 forward guarantees it differs from the value it had when the
        // thumbnail was stored.
        a.setLastModified(a.lastModified() + 5000);
        // A fresh launch gives a new activity and adapter, so the new thumbnail is not served from
        // the old screen.
        MainActivity again = openFolder(AppLauncher.launchMain().get(), "Pictures");
        ImageView newThumb = itemIcon(again, "a");
        AppLauncher.waitUntil(() -> centerColor(newThumb) == Color.BLUE, 10000);
        // A new small-thumbnail file name shows that the thumbnail was made again, not reused.
        assertFalse(stored.getSmall().equals(db.loadThumb(a.getAbsolutePath()).getSmall()));
    }

    /** The start-up clean drops the thumbnails of gone files, at most every two days. */
    @Test
    public void periodicCleanDropsThumbnailsOfGoneFilesAtMostEveryTwoDays() throws Exception {
        File a = image("Pictures/a.png", Color.RED);
        File b = image("Pictures/b.png", Color.BLUE);
        MainActivity main = openFolder(AppLauncher.launchMain().get(), "Pictures");
        // The returned views are not needed; the calls lay out the rows so the thumbnails get
        // requested.
        itemIcon(main, "a");
        itemIcon(main, "b");
        AppLauncher.waitUntil(() -> thumb(main, a) != null && thumb(main, b) != null, 10000);
        // b's thumbnail file path is kept before b is deleted, so its removal can be checked
        // later.
        File bThumb = new File(ThumbnailDb.getInstance(main).getThumbStore(), thumb(main, b).getSmall());
        b.delete();

        // A day after the last clean the start-up cleaner (done once it emptied the temp folder)
        // leaves the thumbnails alone.
        File marker = startProcessWithLastClean(main, 1);
        // The marker disappearing shows that the start-up cleaner has run in the new process.
        AppLauncher.waitUntil(() -> !marker.exists(), 10000);
        // One day is too recent, so b's thumbnail row must survive even though b is gone.
        assertNotNull(thumb(main, b));
        // 3600000 is one hour; the stored time still lies about a day back, so this run recorded
        // no new clean.
        assertTrue(AppSettings.getInstance(main).getLastTclean() < System.currentTimeMillis() - 3600000L);

        // Three days ago is past the two-day limit, so this start does clean.
        startProcessWithLastClean(main, 3);
        // Both the row and the file on disk must go, while a, which still exists, keeps its row.
        AppLauncher.waitUntil(() -> thumb(main, b) == null && !bThumb.exists(), 10000);
        assertNotNull(thumb(main, a));
    }

    /**
     * Returns null once no row is stored for the path, which is what the null checks above rely
     * on.
     */
    private static ThumbSet thumb(Activity activity, File file) {
        return ThumbnailDb.getInstance(activity).loadThumb(file.getAbsolutePath());
    }

    /** An image opened from the explorer shows in the gallery over its folder's images. */
    @Test
    public void galleryPagesRibbonBackgroundDetailsRotateAndDelete() throws Exception {
        File a = image("Pictures/a.png", Color.RED);
        File b = image("Pictures/b.png", Color.BLUE);
        File c = image("Pictures/c.jpg", Color.GREEN);
        // The times rise from a to c, so in newest-first order the ribbon reads c, b, a.
        a.setLastModified(1000000000000L);
        b.setLastModified(1100000000000L);
        c.setLastModified(1200000000000L);
        addRows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, a, b, c);
        ActivityController<MainActivity> controller = AppLauncher.launchMain();
        MainActivity main = openFolder(controller.get(), "Pictures");
        // The click in the explorer only starts a typed VIEW intent; feeding it back through
        // newIntent opens the gallery in the same activity.
        clickItem(main, "b");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("image/png", view.getType());
        controller.newIntent(view);
        View root = main.getWindow().getDecorView();
        // The page must show b's name and b's blue pixels before the ribbon is used.
        AppLauncher.waitUntil(() -> AppLauncher.findText(root, "b.png") != null && centerColor(page(main)) == Color.BLUE, 10000);
        RecyclerView ribbon = main.findViewById(R.id.recyclerViewRibbon);
        // The ribbon holds the three images of the folder.
        assertEquals(3, ribbon.getAdapter().getItemCount());

        // Newest first: c, b, a.
        AppLauncher.layout(main);
        AppLauncher.idle();
        // Position 2 is the oldest image, a, so the page switches to red.
        ribbon.findViewHolderForAdapterPosition(2).itemView.performClick();
        AppLauncher.waitUntil(() -> AppLauncher.findText(root, "a.png") != null && centerColor(page(main)) == Color.RED, 10000);

        // A tap on the image hides the ribbon, another shows it again.
        page(main).performClick();
        assertEquals(View.GONE, ribbon.getVisibility());
        page(main).performClick();
        assertEquals(View.VISIBLE, ribbon.getVisibility());

        clickAction(main, "More");
        clickMenu("Background colour");
        Dialog colors = ShadowDialog.getLatestDialog();
        AbsListView grid = AppLauncher.find(colors.getWindow().getDecorView(), AbsListView.class);
        // The test expects the colour at grid position 6 to be red, both on the pager background
        // and in the saved setting.
        grid.performItemClick(null, 6, 0);
        AppLauncher.idle();
        assertEquals(Color.RED, ((ColorDrawable) main.findViewById(R.id.viewPager).getBackground()).getColor());
        assertEquals(Color.RED, AppSettings.getInstance(main).getGalleryBackground());

        clickAction(main, "More");
        clickMenu("Details");
        String details = AppLauncher.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The details must name the file and give 64x48, the size every image() bitmap has.
        assertTrue(details, details.contains("a.png") && details.contains("64x48"));

        clickAction(main, "More");
        clickMenu("Rotate right");
        // The asserts expect 90 after one right turn and 270 after two left turns from there: 90
        // minus 180, taken modulo 360.
        assertEquals(90, page(main).getZoomer().c());
        clickAction(main, "More");
        clickMenu("Rotate left");
        clickAction(main, "More");
        clickMenu("Rotate left");
        assertEquals(270, page(main).getZoomer().c());

        clickAction(main, "More");
        clickMenu("Share");
        // As with the apps screen, the send intent is wrapped inside a chooser.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));

        clickAction(main, "More");
        clickMenu("Remove");
        // Accepting the removal deletes the file, deletes its MediaStore row and drops it from the
        // ribbon, leaving two images.
        AppLauncher.tap(AppLauncher.dialog(), "Accept");
        assertFalse(a.exists());
        try (Cursor rows = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data"}, "_data=?", new String[]{a.getAbsolutePath()}, null)) {
            assertEquals(0, rows.getCount());
        }
        assertEquals(2, ribbon.getAdapter().getItemCount());
        // With a gone, the gallery moves on to b.
        AppLauncher.waitUntil(() -> AppLauncher.findText(root, "b.png") != null, 10000);
    }

    /** An image that can't be decoded shows the placeholder (VIEW image/* intent). */
    @Test
    public void galleryShowsThePlaceholderForAnImageItCannotDecode() throws Exception {
        // One hundred zero bytes named .png cannot be decoded as an image.
        File broken = file("Pictures/broken.png", 100);
        // The file is opened straight from a VIEW intent, without going through the explorer.
        ActivityController<MainActivity> controller = AppLauncher.view(broken, "image/png");
        MainActivity main = controller.get();
        View page = main.findViewById(R.id.viewPager);
        // The unknown-image view must show and the progress bar must be hidden once decoding has
        // failed.
        AppLauncher.waitUntil(() -> page.findViewById(R.id.imageViewUnk).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());

        // A VIEW of a file that is no image, while the gallery shows one, goes back to the explorer.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file("Pictures/notes.txt", 10)), "image/png"));
        AppLauncher.idle();
        AppLauncher.layout(main);
        AppLauncher.waitUntil(() -> chooser(main) != null, 10000);
    }

    /** A VIEW text/* intent opens the editor: view, edit, save, and the question on leaving with changes. */
    @Test
    public void textEditorViewsEditsSavesAndAsksToSaveOnLeaving() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) text.append("line ").append(i).append('\n');
        File txt = file("Documents/notes.txt", 0);
        Files.write(txt.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        MainActivity main = AppLauncher.view(txt, "text/plain").get();
        ActionEditText loading = AppLauncher.find(main.getWindow().getDecorView(), ActionEditText.class);
        // The text comes in chunks of 256 characters, a quarter of a second apart.
        AppLauncher.waitUntil(() -> {
            // Each poll advances the main looper by 250 so the timed chunks keep arriving.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Edit is enabled only once loading has finished, so text and button are checked
            // together.
            return loading.getText().toString().equals(text.toString()) && AppLauncher.findDescribed(main.getWindow().getDecorView(), "Edit").isEnabled();
        }, 10000);
        // While viewing, the editor does not take clicks.
        assertFalse(loading.isClickable());

        // Back from another screen, the loaded file can still be edited.
        openDrawerEntry(main, "Internal storage");
        main.onBackPressed();
        AppLauncher.idle();
        // The editor is looked up again after coming back, not reused from before, and must still
        // hold the whole text.
        ActionEditText editor = AppLauncher.find(main.getWindow().getDecorView(), ActionEditText.class);
        assertEquals(text.toString(), editor.getText().toString());

        clickAction(main, "Edit");
        // Edit mode makes the editor take clicks.
        assertTrue(editor.isClickable());
        editor.getText().append("added\n");
        clickAction(main, "Save");
        AppLauncher.waitUntil(() -> "File saved".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The saved file must hold the original text followed by the added line.
        assertEquals(text + "added\n", read(txt));

        // Leaving edit mode with nothing changed since the save asks nothing.
        clickAction(main, "Edit");
        main.onBackPressed();
        AppLauncher.idle();
        // With nothing changed since the save, back leaves edit mode without any dialog.
        assertFalse(editor.isClickable());

        clickAction(main, "Edit");
        editor.getText().append("more\n");
        main.onBackPressed();
        AppLauncher.idle();
        // An unsaved change makes back ask before leaving edit mode.
        assertTrue(AppLauncher.texts(AppLauncher.dialog()).contains("Save the changes?"));
        AppLauncher.tap(AppLauncher.dialog(), "Cancel");
        // Cancel throws the change away: the editor goes back to the saved content.
        assertEquals(text + "added\n", editor.getText().toString());

        clickAction(main, "Edit");
        editor.getText().append("kept\n");
        main.onBackPressed();
        AppLauncher.idle();
        // Accept saves the change; the file is then polled until it ends with the kept line.
        AppLauncher.tap(AppLauncher.dialog(), "Accept");
        AppLauncher.waitUntil(() -> read(txt).endsWith("added\nkept\n"), 10000);
    }

    /** A text file over 1 MB is refused and its folder shown instead. */
    @Test
    public void textEditorRefusesFilesOverOneMegabyte() throws Exception {
        // 1024 * 1024 + 1 is 1048577 bytes, one byte over the limit.
        File big = file("Documents/big.txt", 1024 * 1024 + 1);
        MainActivity main = AppLauncher.view(big, "text/plain").get();
        assertEquals("The file is larger than the maximum supported size: 1 MB", ShadowToast.getTextOfLatestToast());
        ChooserView explorer = chooser(main);
        // The explorer opens on the refused file's folder.
        assertEquals(big.getParent(), explorer.getCurrentItem().getPath());
    }

    // ---- the device's content -------------------------------------------------------------

    private File image(String path, int color) throws Exception {
        // Every image is a 64x48 bitmap of one colour, so its centre pixel gives that colour.
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        write(file, bitmap(64, 48, color));
        return file;
    }

    /**
     * The file holds size zero bytes; a size of 0 gives an empty file.
     */
    private File file(String path, int size) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static Bitmap bitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel with the colour.
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void write(File file, Bitmap bitmap) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format follows the extension: PNG for .png and JPEG at quality 100 for anything
            // else; an existing file is overwritten.
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    private static void addRows(Uri table, File... files) {
        for (File file : files) {
            ContentValues values = new ContentValues();
            // Only the DATA column is set, with one insert per file, in argument order.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A read failure gives "", so polling predicates keep failing instead of throwing.
            return "";
        }
    }

    /**
     * A new process start (CacheCleaner runs once per process) with the last clean that many days
     * ago; returns a file in the temp folder, which the start-up cleaner empties.
     */
    private static File startProcessWithLastClean(Activity context, int days) throws Exception {
        // The new process comes first, so the settings written below are the ones the next launch
        // reads.
        AppLauncher.newProcess();
        AppSettings settings = AppSettings.getInstance(context);
        // days * 24 * 3600 is computed as an int and then multiplied by 1000L; for 3 days that is
        // 259200 * 1000 = 259200000 ms.
        settings.setLastTclean(System.currentTimeMillis() - days * 24 * 3600 * 1000L);
        // Written before the launch, so the cleaner sees this time.
        settings.commit2();
        File marker = new File(StorageDirs.getInstance(context).getExternalTempDir(), "marker");
        marker.getParentFile().mkdirs();
        // The marker is a file in the temp folder; it disappearing shows the cleaner ran.
        marker.createNewFile();
        AppLauncher.launchMain();
        return marker;
    }

    // ---- the screen -----------------------------------------------------------------------

    /** Taps the drawer's entry and waits for its list. */
    private static void openDrawerEntry(MainActivity main, String title) {
        // The old view is kept so the wait can require a replacement; an entry whose list stays
        // empty would never satisfy it.
        ChooserView old = chooser(main);
        AppLauncher.drawer(main, title);
        AppLauncher.waitUntil(() -> chooser(main) != null && chooser(main) != old && !chooser(main).getAdapter().getItems().isEmpty(), 10000);
    }

    /** The folder under Internal storage, opened from the drawer. */
    private static MainActivity openFolder(MainActivity main, String name) {
        openDrawerEntry(main, "Internal storage");
        clickItem(main, name);
        // Listed once the items are those of the folder.
        AppLauncher.waitUntil(() -> {
            String path = chooser(main).getCurrentItem().getPath();
            List<FileItem> items = chooser(main).getAdapter().getItems();
            // The path check alone can pass before the items change, so the first item must also
            // lie inside the folder.
            return path.endsWith("/" + name) && !items.isEmpty() && items.get(0).getPath().startsWith(path + "/");
        }, 10000);
        return main;
    }

    private static ChooserView chooser(Activity activity) {
        // May return null while no ChooserView is shown, which openDrawerEntry relies on.
        return AppLauncher.find(activity.getWindow().getDecorView(), ChooserView.class);
    }

    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (FileItem item : chooser(activity).getAdapter().getItems()) names.add(item.getName());
        return names;
    }

    private static int position(Activity activity, String name) {
        int position = names(activity).indexOf(name);
        // A missing name fails the test with the names actually listed.
        if (position < 0) throw new AssertionError("no item " + name + " in " + names(activity));
        return position;
    }

    private static void clickItem(Activity activity, String name) {
        // The click goes through the list with a null view at the item's adapter position.
        chooser(activity).getCurrentAbsListView().performItemClick(null, position(activity, name), 0);
        AppLauncher.idle();
    }

    private static void longClickItem(Activity activity, String name) {
        AbsListView list = chooser(activity).getCurrentAbsListView();
        // Calls the listener directly, without a real long press; the view passed is null.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(activity, name), 0);
        AppLauncher.idle();
    }

    /** The icon view of an item, once laid out on a phone-sized screen. */
    private static ImageView itemIcon(Activity activity, String name) {
        AppLauncher.layout(activity);
        AppLauncher.idle();
        AbsListView list = chooser(activity).getCurrentAbsListView();
        // Child index is the adapter position minus the first visible position, so the row has to
        // be on screen after layout.
        View row = list.getChildAt(position(activity, name) - list.getFirstVisiblePosition());
        return AppLauncher.find(row, ImageView.class);
    }

    private static SketchImageView page(Activity activity) {
        AppLauncher.layout(activity);
        AppLauncher.idle();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The cast ties this helper to GalleryPagerAdapter being the pager's adapter.
        return ((com.torvazo.fileselector.adapter.GalleryPagerAdapter) pager.getAdapter()).getCurrentImageView();
    }

    private static int centerColor(ImageView view) {
        Drawable drawable = view == null ? null : view.getDrawable();
        // Returns 0 when there is no view or no bitmap drawable yet; no test colour is 0, so waits
        // keep polling.
        if (!(drawable instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // For a 64x48 bitmap this reads pixel (32, 24).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Taps the header or footer action with this label. */
    private static void clickAction(Activity activity, String label) {
        View root = AppLauncher.layout(activity);
        View action = AppLauncher.findDescribed(root, label);
        if (action == null) throw new AssertionError("no action " + label);
        // A finger's tap on the screen where the action shows: the view on top there takes it.
        int[] at = new int[2];
        action.getLocationInWindow(at);
        float x = at[0] + action.getWidth() / 2f;
        float y = at[1] + action.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 after the down, making one complete tap at the same point.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppLauncher.idle();
    }

    /** Presses the entry of the menu popup shown last. */
    private static void clickMenu(String label) {
        // The popup's content view is laid out first, then the entry with this label is tapped.
        AppLauncher.tap(AppLauncher.layoutWindow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()), label);
    }
}
