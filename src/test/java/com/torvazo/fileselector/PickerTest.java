/*
 * Builds ChooserActivity from ACTION_GET_CONTENT intents that the package manager must resolve to
 * it. It then waits until its ChooserView lists the Pick folder, taps rows, checkboxes and footer
 * buttons, and reads the result of the finished activity. Type strings such as file/txt, any/pdf
 * or folder/ choose what is listed and what can be picked. A trailing /multiple moves the answer
 * from one Uri in the data to an ArrayList of Uris in EXTRA_STREAM. The fixture gives the five
 * entries modification times one minute apart, which fixes the newest-first order the assertions
 * expect.
 */
package com.torvazo.fileselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.torvazo.common.Resources2;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.Callbacks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * The picker: ChooserActivity as another app starts it with ACTION_GET_CONTENT. The
 * browse button of the app's path dialogs, is run in StartJobsTest and LocalFileActionsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    /**
     * Set in files() before each test; pickIntent, uris and the file checks all resolve names
     * against it.
     */
    private File dir;

    /** Pick/ holds sub/deep, other, c.txt, b.pdf, a.txt, newest first (the picker's default order). */
    @Before
    public void files() throws Exception {
        // Grants storage permission, so the picker lists files at once instead of asking first.
        AppLauncher.prepareDevice(true);
        dir = new File(Environment.getExternalStorageDirectory(), "Pick");
        new File(dir, "sub/deep").mkdirs();
        String[] names = {"a.txt", "b.pdf", "c.txt", "other", "sub"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            if (names[i].contains(".")) file.createNewFile(); else file.mkdir();
            // Times rise by 60000 ms per name, from a.txt at the base to sub four minutes later,
            // so sub lists first and a.txt last.
            file.setLastModified(1600000000000L + i * 60000);
        }
    }

    @Test
    public void fileTypesReturnOneUriInDataOrSeveralInStream() {
        Intent intent = pickIntent("file/txt").putExtra(Intent.EXTRA_TITLE, "Attach a note")
                .putExtra(Intent.EXTRA_SUBJECT, "Mail");
        ChooserActivity picker = start(intent);
        // The title and subject extras appear as the first and last screen texts; txt files show
        // without extension and b.pdf is filtered out.
        assertTrue(screen(picker).matches("Attach a note\n(.*\n)*Pick\nsub\nother\nc\na\nMail\n"));
        ChooserView view = picker.findViewById(R.id.chooserView);
        // In single mode the second tap replaces the first, so only c.txt comes back.
        click(view, "a");
        click(view, "c");
        picker.findViewById(R.id.footBarDone).performClick();
        Intent result = result(picker, Activity.RESULT_OK);
        assertEquals(Uri.fromFile(new File(dir, "c.txt")), result.getData());
        assertFalse(result.hasExtra(Intent.EXTRA_STREAM));

        // With /multiple both taps stay selected; the header counts 2 of the 4 listed items: sub,
        // other, c and a.
        picker = start(pickIntent("file/txt/multiple"));
        view = picker.findViewById(R.id.chooserView);
        click(view, "a");
        click(view, "c");
        assertTrue(screen(picker).startsWith("Selection (2/4)\n"));
        picker.findViewById(R.id.footBarDone).performClick();
        // Expected as c.txt then a.txt, although a was tapped first.
        assertEquals(uris("c.txt", "a.txt"), stream(result(picker, Activity.RESULT_OK)));
    }

    @Test
    public void anyTypesChooseFoldersByCheckboxAndFilteredFiles() {
        // any/pdf lists folders plus pdf files only; a folder is chosen through its checkbox,
        // because a tap on its row would open it.
        ChooserActivity picker = start(pickIntent("any/pdf"));
        ChooserView view = picker.findViewById(R.id.chooserView);
        assertEquals("[sub, other, b]", names(view));
        check(view, "sub");
        picker.findViewById(R.id.footBarDone).performClick();
        assertEquals(Uri.fromFile(new File(dir, "sub")), result(picker, Activity.RESULT_OK).getData());

        // Mixes a checked folder and a tapped file, and both come back in the stream.
        picker = start(pickIntent("any/*/multiple"));
        view = picker.findViewById(R.id.chooserView);
        check(view, "sub");
        click(view, "b");
        picker.findViewById(R.id.footBarDone).performClick();
        assertEquals(uris("sub", "b.pdf"), stream(result(picker, Activity.RESULT_OK)));
    }

    @Test
    public void folderTypesChooseTheOpenFolderOrSeveral() {
        // folder/ lists only folders; once sub is opened it is the current folder, and Done
        // returns it.
        ChooserActivity picker = start(pickIntent("folder/"));
        assertEquals("[sub, other]", names(picker.<ChooserView>findViewById(R.id.chooserView)));
        open(picker, "sub");
        picker.findViewById(R.id.footBarDone).performClick();
        assertEquals(Uri.fromFile(new File(dir, "sub")), result(picker, Activity.RESULT_OK).getData());

        // chooser-root: no folder above it in the path; chooser-current: where the picker opens
        picker = start(new Intent(Intent.ACTION_GET_CONTENT).setType("resource/folder")
                .putExtra("chooser-root", dir.getAbsolutePath())
                .putExtra("chooser-current", new File(dir, "sub").getAbsolutePath()));
        // Opened in sub below the root Pick, the path shows Pick then sub and the list shows deep;
        // Done at once returns the open folder.
        assertTrue(screen(picker).startsWith("Select a folder\nPick\nsub\ndeep\n"));
        picker.findViewById(R.id.footBarDone).performClick();
        assertEquals(Uri.fromFile(new File(dir, "sub")), result(picker, Activity.RESULT_OK).getData());

        picker = start(pickIntent("folder/multiple"));
        ChooserView view = picker.findViewById(R.id.chooserView);
        // In multiple folder mode Done stays disabled until something is selected; here both a
        // checkbox and a row tap select.
        assertFalse(picker.findViewById(R.id.footBarDone).isEnabled());
        check(view, "sub");
        click(view, "other");
        picker.findViewById(R.id.footBarDone).performClick();
        assertEquals(uris("sub", "other"), stream(result(picker, Activity.RESULT_OK)));
    }

    @Test
    public void plainMimeTypeOpensAtTheStreamUriAndNamesTheCallingApp() {
        // Installs a calling package with a label, so the picker has an app name to show in its
        // last line.
        PackageInfo caller = new PackageInfo();
        caller.packageName = "org.example.notes";
        caller.applicationInfo = new ApplicationInfo();
        caller.applicationInfo.packageName = caller.packageName;
        caller.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(caller);
        // image/png carries no folder in the data; the folder of the EXTRA_STREAM file is where
        // the picker opens, and no filter hides b.pdf.
        ActivityController<ChooserActivity> controller = resolve(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dir, "c.txt"))));
        // The calling package is set on the shadow before listed() runs setup.
        shadowOf(controller.get()).setCallingPackage(caller.packageName);
        ChooserActivity picker = listed(controller);
        assertTrue(screen(picker).matches("Select a file\n(.*\n)*Pick\nsub\nother\nc\nb\na\nNotes\n"));
        click(picker.<ChooserView>findViewById(R.id.chooserView), "b");
        picker.findViewById(R.id.footBarDone).performClick();
        assertEquals(Uri.fromFile(new File(dir, "b.pdf")), result(picker, Activity.RESULT_OK).getData());
    }

    @Test
    public void cancelAndEmptyChoiceReturnCanceled() {
        ChooserActivity picker = start(pickIntent("file/*"));
        click(picker.<ChooserView>findViewById(R.id.chooserView), "a");
        picker.findViewById(R.id.footBarCancel).performClick();
        assertNull(result(picker, Activity.RESULT_CANCELED).getData());

        // back drops the choice and keeps the picker open; Done then has nothing to return
        picker = start(pickIntent("file/*"));
        click(picker.<ChooserView>findViewById(R.id.chooserView), "a");
        // Back clears the selection without finishing; performClick still calls the disabled
        // Done's listener, which then finishes with RESULT_CANCELED.
        picker.onBackPressed();
        assertFalse(picker.isFinishing() || picker.findViewById(R.id.footBarDone).isEnabled());
        picker.findViewById(R.id.footBarDone).performClick();
        assertNull(result(picker, Activity.RESULT_CANCELED).getData());
    }

    @Test
    public void addButtonMakesFolderAndFileWhereThePickerStands() {
        ChooserActivity picker = start(pickIntent("file/txt"));
        final ChooserView view = picker.findViewById(R.id.chooserView);
        // Add folder is named made, and Add file is accepted as offered, which yields File.txt in
        // a txt picker.
        Dialog dialog = addNew(picker, "Add folder");
        ((EditText) dialog.findViewById(R.id.editTextValue)).setText("made");
        dialog.findViewById(android.R.id.button1).performClick();
        addNew(picker, "Add file").findViewById(android.R.id.button1).performClick();
        // Creation runs in the background, so the test polls; the new entries list first as the
        // newest.
        AppLauncher.waitUntil(new Callbacks.Check() {
            @Override
            public boolean check() {
                return names(view).equals("[made, sub, other, File, c, a]");
            }
        }, 5000);
        assertTrue(new File(dir, "made").isDirectory() && new File(dir, "File.txt").isFile());

        // In a folder picker the add menu offers only Add folder.
        picker = start(pickIntent("folder/"));
        picker.findViewById(R.id.toolBarAdd).performClick();
        assertEquals("Add folder\n", AppLauncher.texts(latestPopup()));
    }

    @Test
    public void withoutStoragePermissionThePickerAsksAndCancelsWhenDenied() {
        // false leaves storage permission ungranted, so setup asks for it.
        AppLauncher.prepareDevice(false);
        ChooserActivity picker = resolve(pickIntent("file/*")).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED and 0 below is PERMISSION_GRANTED; the request
        // code 19 is passed as it stands.
        picker.onRequestPermissionsResult(19, request.requestedPermissions, new int[]{-1});
        assertEquals("This app cannot work without the required permissions", ShadowToast.getTextOfLatestToast());
        assertNull(result(picker, Activity.RESULT_CANCELED).getData());

        picker = resolve(pickIntent("file/*")).setup().get();
        // Grants on the shadow first, so any permission check after the callback succeeds and
        // listing starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        picker.onRequestPermissionsResult(19, request.requestedPermissions, new int[]{0});
        assertEquals("[sub, other, c, b, a]", names(waitListed(picker)));
    }

    /**
     * The folder goes in the data, which is where the picker starts.
     */
    private Intent pickIntent(String type) {
        return new Intent(Intent.ACTION_GET_CONTENT).setDataAndType(Uri.fromFile(dir), type);
    }

    /** The picker Android finds for another app's request, listed. */
    private static ChooserActivity start(Intent intent) {
        return listed(resolve(intent));
    }

    /**
     * Asserts the system resolves the intent to ChooserActivity, so each test also checks that the
     * manifest accepts that type.
     */
    private static ActivityController<ChooserActivity> resolve(Intent intent) {
        assertEquals(ChooserActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(ChooserActivity.class, intent);
    }

    private static ChooserActivity listed(ActivityController<ChooserActivity> controller) {
        ChooserActivity picker = controller.setup().get();
        waitListed(picker);
        return picker;
    }

    /**
     * Ready once the view exists, has a current folder and lists at least one item, so an empty
     * folder would time out after 5000; idle then flushes pending work.
     */
    private static ChooserView waitListed(final ChooserActivity picker) {
        AppLauncher.waitUntil(new Callbacks.Check() {
            @Override
            public boolean check() {
                ChooserView view = picker.findViewById(R.id.chooserView);
                return view != null && view.getCurrentItem() != null && view.getCount() > 0;
            }
        }, 5000);
        AppLauncher.idle();
        return picker.findViewById(R.id.chooserView);
    }

    private static String screen(Activity activity) {
        return AppLauncher.texts(activity.getWindow().getDecorView());
    }

    /** The result, always with chooser-type FILE_SYSTEM. */
    private static Intent result(Activity picker, int code) {
        assertTrue(picker.isFinishing());
        assertEquals(code, shadowOf(picker).getResultCode());
        // getIntExtra falls back to 0, so a missing chooser-type fails here instead of passing.
        assertEquals(1, shadowOf(picker).getResultIntent().getIntExtra("chooser-type", 0));
        return shadowOf(picker).getResultIntent();
    }

    private static ArrayList<Uri> stream(Intent result) {
        // In multiple mode the data stays null and every Uri travels in EXTRA_STREAM.
        assertNull(result.getData());
        return result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private ArrayList<Uri> uris(String... names) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : names) uris.add(Uri.fromFile(new File(dir, name)));
        return uris;
    }

    private static String names(ChooserView view) {
        ArrayList<String> names = new ArrayList<>();
        for (FileItem item : view.getItems()) names.add(item.getName());
        return names.toString();
    }

    /**
     * Returns the index in the view's items, not the on-screen child index; check() subtracts the
     * first visible position for that.
     */
    private static int position(ChooserView view, String name) {
        FileItem[] items = view.getItems();
        for (int i = 0; i < items.length; i++) if (items[i].getName().equals(name)) return i;
        throw new AssertionError(name + " not listed");
    }

    /** A tap on the row: selects, or opens a folder. */
    private static void click(ChooserView view, String name) {
        // Clicks by item index with no child view, so the row does not have to be on screen.
        view.getCurrentAbsListView().performItemClick(null, position(view, name), 0);
        AppLauncher.idle();
    }

    /** A tap on a folder's row in a folder picker, until the folder is listed and can be chosen. */
    private static void open(final ChooserActivity picker, String name) {
        final ChooserView view = picker.findViewById(R.id.chooserView);
        // The path is read before the click, because opening the folder replaces the listed items.
        final String path = view.getItems()[position(view, name)].getPath();
        click(view, name);
        AppLauncher.waitUntil(new Callbacks.Check() {
            @Override
            public boolean check() {
                // Waits for both the new current folder and an enabled Done, since the folder is
                // not choosable until it is open.
                return view.getCurrentItem().getPath().equals(path) && picker.findViewById(R.id.footBarDone).isEnabled();
            }
        }, 5000);
    }

    /** A tap on the row's checkbox. */
    private static void check(ChooserView view, String name) {
        AbsListView list = view.getCurrentAbsListView();
        // Turns the item index into a child index, so the row must be on screen, or getChildAt
        // gives null.
        list.getChildAt(position(view, name) - list.getFirstVisiblePosition())
                .findViewById(Resources2.Id.imageViewCheckbox).performClick();
        AppLauncher.idle();
    }

    /**
     * Opens the toolbar add popup, taps the named entry and returns the dialog that entry opened.
     */
    private static Dialog addNew(ChooserActivity picker, String entry) {
        picker.findViewById(R.id.toolBarAdd).performClick();
        AppLauncher.tap(latestPopup(), entry);
        return ShadowDialog.getLatestDialog();
    }

    private static View latestPopup() {
        // The popup is read through the application shadow, because the add menu shows as a
        // PopupWindow.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
