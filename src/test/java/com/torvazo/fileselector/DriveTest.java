package com.torvazo.fileselector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.Callbacks;
import com.torvazo.fileselector.chooser.explorer.ChooserFragment;
import com.torvazo.fileselector.gdrive.GoogleDriveExplorer;
import com.torvazo.stubs.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive";
    private DriveServer server;
    private File store;
    private MainActivity a;

    @Before
    public void startServer() throws Exception {
        store = Files.createTempDirectory("drive").toFile();
        server = new DriveServer(store, 0);
        server.addAccount("tok-ann", "ann@example.com", "Ann", 15L << 30);
        server.addAccount("tok-bob", "bob@example.com", "Bob", 15L << 30);
        server.start();
        System.setProperty("torvazo.drive.url", server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ---- the device and the server ----

    private static void account(String name, String token) {
        ShadowAccountManager am = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
        Account account = new Account(name, "com.google");
        am.addAccount(account);
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, SCOPE, token);
    }

    /** A Drive client of the test's own, as another app of the account would use it. */
    private Drive drive(String token) {
        return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                r -> r.getHeaders().setAuthorization("Bearer " + token))
                .setRootUrl(server.getUrl()).setApplicationName("test").build();
    }

    private String put(String token, String parent, String name, String mime, String text) throws Exception {
        com.google.api.services.drive.model.File f = new com.google.api.services.drive.model.File()
                .setName(name).setMimeType(mime);
        if (parent != null) f.setParents(Collections.singletonList(parent));
        return text == null ? drive(token).files().create(f).execute().getId()
                : drive(token).files().create(f, new ByteArrayContent(mime, text.getBytes("UTF-8"))).execute().getId();
    }

    /** The server's stored metadata, by file name. */
    private Map<String, com.google.api.services.drive.model.File> stored() {
        Map<String, com.google.api.services.drive.model.File> files = new HashMap<>();
        try {
            for (File json : new File(store, "files").listFiles()) {
                if (!json.getName().endsWith(".json")) continue;
                com.google.api.services.drive.model.File f = JacksonFactory.getDefaultInstance().fromString(
                        new String(Files.readAllBytes(json.toPath()), "UTF-8"), com.google.api.services.drive.model.File.class);
                files.put(f.getName(), f);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return files;
    }

    /** The stored content of the file of that name. */
    private String content(String name) throws Exception {
        return new String(Files.readAllBytes(new File(store, "files/" + stored().get(name).getId() + ".data").toPath()), "UTF-8");
    }

    // ---- driving the screen ----

    private View layout() {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    private void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            layout().draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        }
    }

    private View layout(View root) {
        if (root.getRootView() == a.getWindow().getDecorView()) {
            layout();
            return root;
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return root;
    }

    private void tap(View in, String text) {
        layout(in);
        TextView tv = AppLauncher.findText(in, text);
        assertNotNull(text + " in\n" + AppLauncher.texts(in), tv);
        View v = tv;
        while (v.getParent() instanceof View) {
            View parent = (View) v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                AppLauncher.idle();
                return;
            }
            if (v.isClickable()) break;
            v = parent;
        }
        v.performClick();
        AppLauncher.idle();
    }

    private ChooserView view() {
        return ((ChooserFragment) a.getFragment()).getChooserView();
    }

    private void waitUntil(Callbacks.Check check) {
        AppLauncher.waitUntil(check, 10000);
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        for (FileItem item : view().getItems()) names.add(item.getName());
        return names;
    }

    /** Waits until the list shows exactly these names, in any order. */
    private void waitListed(String... names) {
        java.util.Set<String> want = new java.util.TreeSet<>(java.util.Arrays.asList(names));
        try {
            waitUntil(() -> new java.util.TreeSet<>(listed()).equals(want) && listed().size() == names.length);
        } catch (AssertionError e) {
            assertEquals(want.toString(), listed().toString());
        }
    }

    private int position(String name) {
        int pos = listed().indexOf(name);
        assertTrue(name + " not in " + listed(), pos >= 0);
        return pos;
    }

    private View row(int pos) {
        AbsListView list = view().getCurrentAbsListView();
        list.setSelection(pos);
        layout();
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private void click(String name) {
        int pos = position(name);
        AbsListView list = view().getCurrentAbsListView();
        list.performItemClick(row(pos), pos, list.getItemIdAtPosition(pos));
        AppLauncher.idle();
    }

    private void longClick(String name) {
        int pos = position(name);
        AbsListView list = view().getCurrentAbsListView();
        list.getOnItemLongClickListener().onItemLongClick(list, row(pos), pos, list.getItemIdAtPosition(pos));
        AppLauncher.idle();
    }

    private PopupWindow popup() {
        return shadowOf(a.getApplication()).getLatestPopupWindow();
    }

    private void clickPopup(String text) {
        PopupWindow p = popup();
        assertTrue(p.isShowing());
        tap(p.getContentView(), text);
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String dialogTexts() {
        return AppLauncher.texts(layout(dialog().getWindow().getDecorView()));
    }

    private String s(int id) {
        return a.getString(id);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Taps a footer action, through its More menu when it has no place of its own. */
    private void footerAction(String label) {
        layout();
        View footer = a.findViewById(R.id.footerLayout);
        View v = findDescribed(footer, label);
        if (v == null) {
            findDescribed(footer, s(R.string.more)).performClick();
            AppLauncher.idle();
            clickPopup(label);
            return;
        }
        assertTrue(label + " enabled", v.isEnabled());
        v.performClick();
        AppLauncher.idle();
    }

    private static View findDescribed(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (label.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findDescribed(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps an entry of the header's More menu. */
    private void more(String label) {
        a.getIconView(0).performClick();
        AppLauncher.idle();
        clickPopup(label);
    }

    /** Types into the dialog's text field and presses the positive button. */
    private Dialog answer(String text) {
        Dialog d = dialog();
        if (text != null) findEdit(d.getWindow().getDecorView()).setText(text);
        tap(d.getWindow().getDecorView(), s(R.string.accept));
        return d;
    }

    /** MainActivity from the launcher, then the drawer's Cloud -> Google Drive. */
    private void openDrive() {
        AppLauncher.prepareDevice(true);
        a = AppLauncher.launchMain().get();
        com.torvazo.common.Logger.setEnabled(true);
        a.findViewById(R.id.toolBarMenu).performClick();
        settle();
        View nav = a.findViewById(R.id.nav_view);
        tap(nav, "Cloud");
        tap(nav, "Google Drive");
        settle();
    }

    /** Answers the account chooser that the app started with the account. */
    private void chooseAccount(String name) {
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.getComponent().getClassName());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        settle();
    }

    /** Signs in as Ann: the drawer's Google Drive, GET_ACCOUNTS granted, Ann chosen in the account chooser. */
    private void signIn() {
        openDrive();
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        a.onRequestPermissionsResult(code, new String[] {Manifest.permission.GET_ACCOUNTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppLauncher.idle();
        chooseAccount("ann@example.com");
        waitListed("My Drive", "Shared with me", "Starred", "Bin");
    }

    private static byte[] png(int w, int h) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private List<String> footer() {
        layout();
        List<String> labels = new ArrayList<>();
        collectDescriptions(a.findViewById(R.id.footerLayout), labels);
        return labels;
    }

    private static void collectDescriptions(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v.getContentDescription() != null) out.add(v.getContentDescription() + (v.isEnabled() ? "" : "(off)"));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectDescriptions(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private String usage() {
        return ((com.torvazo.common.comps.TextProgressBar) a.findViewById(R.id.progressBarUsage)).getText();
    }

    /** Job 31: GET_ACCOUNTS, the account chooser, the consent screen; the header switches the account. */
    @Test
    public void signInAndSwitchAccount() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.google");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ann@example.com", "com.google"));
        account("bob@example.com", "tok-bob");
        put("tok-ann", null, "ann.txt", "text/plain", "a");
        put("tok-bob", null, "bob.txt", "text/plain", "b");
        openDrive();
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        a.onRequestPermissionsResult(code, new String[] {Manifest.permission.GET_ACCOUNTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppLauncher.idle();
        chooseAccount("ann@example.com");
        // No token yet for Ann: the authenticator's consent screen; once granted, her drive loads.
        waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent consent = shadowOf(a).getNextStartedActivity();
        AccountManager.get(a).setAuthToken(new Account("ann@example.com", "com.google"), SCOPE, "tok-ann");
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, new Intent());
        waitListed("My Drive", "Shared with me", "Starred", "Bin");
        assertNotNull(AppLauncher.findText(layout(), "ann@example.com"));
        click("My Drive");
        waitListed("ann");
        // The header's account opens the chooser again; Bob's drive replaces Ann's.
        tap(layout(), "ann@example.com");
        chooseAccount("bob@example.com");
        waitListed("My Drive", "Shared with me", "Starred", "Bin");
        assertNotNull(AppLauncher.findText(layout(), "bob@example.com"));
        click("My Drive");
        waitListed("bob");
    }

    /** Job 32: My Drive, Shared with me, Starred and Bin list what the server holds; the bar shows the quota. */
    @Test
    public void browseViewsAndQuota() throws Exception {
        String docs = put("tok-ann", null, "Docs", "application/vnd.google-apps.folder", null);
        put("tok-ann", docs, "a.txt", "text/plain", "alpha");
        drive("tok-ann").files().create(new com.google.api.services.drive.model.File().setName("photo.png")
                .setMimeType("image/png").setStarred(true), new ByteArrayContent("image/png", png(640, 480))).execute();
        String old = put("tok-ann", null, "old.txt", "text/plain", "old");
        drive("tok-ann").files().update(old, new com.google.api.services.drive.model.File().setTrashed(true)).execute();
        String bobs = put("tok-bob", null, "bob.txt", "text/plain", "from bob");
        drive("tok-bob").permissions().create(bobs, new Permission().setType("user").setRole("reader")
                .setEmailAddress("ann@example.com")).execute();
        long used = 5 + 3 + png(640, 480).length;
        account("ann@example.com", "tok-ann");
        signIn();
        assertEquals(s(R.string.used) + " " + com.torvazo.common.FileUtils.formatSize(used) + " / 15 GB - Drive "
                + com.torvazo.common.FileUtils.formatSize(used), usage());
        click("My Drive");
        waitListed("Docs", "photo");
        click("Docs");
        waitListed("a");
        a.onBackPressed();
        waitListed("Docs", "photo");
        a.onBackPressed();
        String[][] views = {{"Shared with me", "bob"}, {"Starred", "photo"}, {"Bin", "old"}};
        for (String[] v : views) {
            waitListed("My Drive", "Shared with me", "Starred", "Bin");
            click(v[0]);
            waitListed(v[1]);
            a.onBackPressed();
        }
    }

    /** No task runs and the list is not loading. */
    private void waitIdle() {
        waitUntil(() -> !com.torvazo.fileselector.download.tasks.TaskClipboard.getInstance().hasUnfinishedTasks());
        AppLauncher.idle();
        waitUntil(() -> view().getCurrentAbsListView().getVisibility() == View.VISIBLE
                || view().findViewById(com.torvazo.common.Resources2.Id.textViewEmpty).getVisibility() == View.VISIBLE);
    }

    /** Selects the item and taps the action, then waits for the server to show the change and the app to settle. */
    private void act(String item, int action, Callbacks.Check done) {
        longClick(item);
        footerAction(s(action));
        waitUntil(done);
        waitIdle();
    }

    /** Job 33: new folder and file, rename, star, copy, move, trash, restore, delete forever, empty trash. */
    @Test
    public void fileOperations() throws Exception {
        String docs = put("tok-ann", null, "Docs", "application/vnd.google-apps.folder", null);
        put("tok-ann", null, "a.txt", "text/plain", "alpha");
        put("tok-ann", null, "c.txt", "text/plain", "gamma");
        account("ann@example.com", "tok-ann");
        signIn();
        click("My Drive");
        waitListed("Docs", "a", "c");
        String root = stored().get("My Drive").getId();
        more(s(R.string.add_new));
        tap(dialog().getWindow().getDecorView(), s(R.string.folder));
        answer("Stuff");
        more(s(R.string.add_new));
        tap(dialog().getWindow().getDecorView(), s(R.string.file));
        answer("notes.txt");
        waitListed("Docs", "Stuff", "notes", "a", "c");
        assertEquals("application/vnd.google-apps.folder", stored().get("Stuff").getMimeType());
        assertEquals(Collections.singletonList(root), stored().get("Stuff").getParents());
        assertEquals("text/plain", stored().get("notes.txt").getMimeType());
        String aId = stored().get("a.txt").getId();
        longClick("a");
        footerAction(s(R.string.rename));
        answer("b.txt");
        waitListed("Docs", "Stuff", "notes", "b", "c");
        assertEquals(aId, stored().get("b.txt").getId());
        act("b", R.string.add_star, () -> Boolean.TRUE.equals(stored().get("b.txt").getStarred()));
        act("b", R.string.remove_star, () -> Boolean.FALSE.equals(stored().get("b.txt").getStarred()));
        act("b", R.string.make_a_copy, () -> stored().containsKey("Copy of b.txt"));
        assertEquals("alpha", content("Copy of b.txt"));
        waitListed("Docs", "Stuff", "notes", "b", "Copy of b", "c");
        // Move to: the Drive folder chooser answers with the folder's id.
        longClick("c");
        footerAction(s(R.string.move_to));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(2, chooser.getIntExtra("chooser-type", 0));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("chooser-type", 2)
                .putStringArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Collections.singletonList(docs))));
        waitUntil(() -> stored().get("c.txt").getParents().equals(Collections.singletonList(docs)));
        waitListed("c");
        a.onBackPressed();
        waitListed("Docs", "Stuff", "notes", "b", "Copy of b");
        act("b", R.string.remove, () -> Boolean.TRUE.equals(stored().get("b.txt").getExplicitlyTrashed()));
        act("notes", R.string.remove, () -> Boolean.TRUE.equals(stored().get("notes.txt").getExplicitlyTrashed()));
        act("Copy of b", R.string.remove, () -> Boolean.TRUE.equals(stored().get("Copy of b.txt").getExplicitlyTrashed()));
        waitListed("Docs", "Stuff");
        a.onBackPressed();
        waitListed("My Drive", "Shared with me", "Starred", "Bin");
        click("Bin");
        waitListed("b", "notes", "Copy of b");
        act("b", R.string.restore, () -> Boolean.FALSE.equals(stored().get("b.txt").getExplicitlyTrashed()));
        act("notes", R.string.remove_forever, () -> !stored().containsKey("notes.txt"));
        waitListed("Copy of b");
        more(s(R.string.empty_trash));
        tap(dialog().getWindow().getDecorView(), s(R.string.accept));
        waitListed();
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList("My Drive", "Docs", "Stuff", "b.txt", "c.txt")),
                new java.util.TreeSet<>(stored().keySet()));
    }

    private static com.torvazo.common.task.Settings2[] tasks() {
        return com.torvazo.fileselector.download.tasks.TaskClipboard.getInstance().getTaskArray();
    }

    /** Job 34: upload local files (a big one in two resumable chunks), download to a folder, get and open. */
    @Test
    public void uploadDownloadAndOpen() throws Exception {
        put("tok-ann", null, "a.txt", "text/plain", "alpha");
        File local = new File(android.os.Environment.getExternalStorageDirectory(), "Up");
        new File(local, "pics").mkdirs();
        byte[] big = new byte[10 * 1024 * 1024 + 1000];
        new java.util.Random(7).nextBytes(big);
        Files.write(new File(local, "big.bin").toPath(), big);
        Files.write(new File(local, "pics/p.txt").toPath(), "pic".getBytes("UTF-8"));
        account("ann@example.com", "tok-ann");
        signIn();
        click("My Drive");
        waitListed("a");
        int before = tasks().length;
        more(s(R.string.file_upload));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        ArrayList<android.net.Uri> uris = new ArrayList<>();
        uris.add(android.net.Uri.fromFile(new File(local, "big.bin")));
        uris.add(android.net.Uri.fromFile(new File(local, "pics")));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("chooser-type", 1)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertEquals(before + 1, tasks().length);
        waitIdle();
        waitListed("a", "big", "pics");
        assertArrayEquals(big, Files.readAllBytes(new File(store, "files/" + stored().get("big.bin").getId() + ".data").toPath()));
        assertEquals(Collections.singletonList(stored().get("pics").getId()), stored().get("p.txt").getParents());
        assertEquals("pic", content("p.txt"));
        // Get and open: a read-only copy in the temp folder, opened by a VIEW intent.
        longClick("a");
        footerAction(s(R.string.get_and_open));
        tap(dialog().getWindow().getDecorView(), s(R.string.accept));
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("alpha", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath()), "UTF-8"));
        waitIdle();
        // Download a.txt (still selected) and the folder into the device's Download folder.
        click("pics");
        footerAction(s(R.string.download));
        tap(dialog().getWindow().getDecorView(), s(R.string.accept));
        assertEquals(before + 2, tasks().length);
        File dl = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        waitUntil(() -> !com.torvazo.fileselector.download.tasks.TaskClipboard.getInstance().hasUnfinishedTasks());
        assertEquals("alpha", new String(Files.readAllBytes(new File(dl, "a.txt").toPath()), "UTF-8"));
        assertEquals("pic", new String(Files.readAllBytes(new File(dl, "pics/p.txt").toPath()), "UTF-8"));
    }

    /** The stored permissions of the file, as "type:grantee:role[:discoverable]", owner left out. */
    private List<String> permissions(String name) {
        List<String> list = new ArrayList<>();
        for (Permission p : stored().get(name).getPermissions()) {
            if ("owner".equals(p.getRole())) continue;
            String who = "domain".equals(p.getType()) ? p.getDomain() : "anyone".equals(p.getType()) ? "" : p.getEmailAddress();
            list.add(p.getType() + ":" + who + ":" + p.getRole() + (p.getAllowFileDiscovery() != null ? ":" + p.getAllowFileDiscovery() : ""));
        }
        Collections.sort(list);
        return list;
    }

    /** In the open share dialog: picks an option of the spinner showing current. */
    private void spinner(Dialog share, String current, String option) {
        tap(share.getWindow().getDecorView(), current);
        tap(dialog().getWindow().getDecorView(), option);
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        account("ann@example.com", "tok-ann");
        put("tok-ann", null, "s.txt", "text/plain", "share me");
        signIn();
        click("My Drive");
        waitListed("s");
        // Shareable link: the dialog opens on "anyone with the link", can view.
        longClick("s");
        footerAction(s(R.string.get_shareable_link));
        System.out.println("DLG " + dialogTexts());
        tap(dialog().getWindow().getDecorView(), s(R.string.accept));
        waitUntil(() -> permissions("s.txt").size() == 1);
        waitIdle();
        System.out.println("PERMS " + permissions("s.txt") + " toast " + toast() + " dlg " + dialogTexts());
        longClick("s");
        footerAction(s(R.string.share));
        Dialog share = dialog();
        System.out.println("DLG " + dialogTexts());
        spinner(share, s(R.string.anyone_with_the_link), s(R.string.public_on_the_web));
        spinner(share, s(R.string.can_view), s(R.string.can_comment));
        tap(share.getWindow().getDecorView(), s(R.string.accept));
        waitUntil(() -> permissions("s.txt").toString().contains("commenter"));
        waitIdle();
        System.out.println("PERMS " + permissions("s.txt") + " toast " + toast() + " dlg " + dialogTexts());
        dialog().dismiss();
        longClick("s");
        footerAction(s(R.string.share));
        share = dialog();
        spinner(share, s(R.string.public_on_the_web), s(R.string.specific_people));
        spinner(share, s(R.string.can_comment), s(R.string.can_edit));
        View d = share.getWindow().getDecorView();
        ((EditText) d.findViewById(R.id.editTextAddress)).setText("carol@example.com, example.org, team@googlegroups.com");
        assertTrue(((android.widget.CheckBox) d.findViewById(R.id.checkBoxNotifyPeople)).isChecked());
        ((EditText) d.findViewById(R.id.editTextMessage)).setText("see this");
        System.out.println("DLG " + dialogTexts());
        tap(d, s(R.string.accept));
        waitUntil(() -> permissions("s.txt").size() == 4);
        waitIdle();
        System.out.println("PERMS " + permissions("s.txt") + " toast " + toast() + " dlg " + dialogTexts());
        System.out.println("OUTBOX " + new String(Files.readAllBytes(new File(store, "outbox.json").toPath())));
        dialog().dismiss();
        longClick("s");
        footerAction(s(R.string.share));
        share = dialog();
        System.out.println("DLG " + dialogTexts());
        share.getWindow().getDecorView().findViewById(R.id.someMoreLayoutLinks).performClick();
        AppLauncher.idle();
        System.out.println("ITEMS " + dialogTexts());

        List<View> clickable = new ArrayList<>();
        collectClickable(dialog().getWindow().getDecorView(), clickable);
        System.out.println("CLICKABLE " + clickable);
        dialog().getWindow().getDecorView().findViewById(R.id.imageViewAction).performClick();
        AppLauncher.idle();
        clickPopup(s(R.string.edit));
        System.out.println("PERMDLG " + dialogTexts());
        View carol = AppLauncher.findText(layout(dialog().getWindow().getDecorView()), "carol@example.com");
        View row = carol;
        while (row.findViewById(R.id.imageViewAction) == null) row = (View) row.getParent();
        row.findViewById(R.id.imageViewAction).performClick();
        waitUntil(() -> permissions("s.txt").size() == 3);
        waitIdle();
        System.out.println("PERMS " + permissions("s.txt") + " toast " + toast() + " dlg " + dialogTexts());
        dialog().dismiss();
        waitIdle();
        longClick("s");
        footerAction(s(R.string.details));
        settle();
        System.out.println("DETAILS " + dialogTexts());
        View desc = AppLauncher.findText(layout(dialog().getWindow().getDecorView()), s(R.string.description));
        View row = desc;
        while (row.findViewById(R.id.imageViewAction) == null) row = (View) row.getParent();
        row.findViewById(R.id.imageViewAction).performClick();
        AppLauncher.idle();
        System.out.println("EDIT " + dialogTexts());
        answer("Quarterly notes");
        waitUntil(() -> "Quarterly notes".equals(stored().get("s.txt").getDescription()));
        waitIdle();
        System.out.println("toast " + toast() + " dlg " + dialog().isShowing());
    }

    private static void collectClickable(View v, List<View> out) {
        if (v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectClickable(((ViewGroup) v).getChildAt(i), out);
        }
}
}
