/*
 * Runs end-to-end tests of the app's Drive screens under Robolectric against a DriveServer that is
 * created fresh for each test and keeps its files in a temporary store directory. Each test seeds
 * the store through a Drive API client of its own (put, drive) and drives the UI through the
 * helpers inherited from LocalScreen. It then checks the outcome by reading the store's files
 * directly (stored, bytes, permissions, outbox), not through the API. Because the app works in
 * background tasks, checks poll with waitUntil, and waitIdle waits for the shared TaskClipboard to
 * have no unfinished tasks. The activity under test sits in the inherited field a and is replaced
 * whenever a test launches again.
 */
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
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;
import com.torvazo.common.Resources2;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.comps.TextProgressBar;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.Settings2;
import com.torvazo.fileselector.download.tasks.TaskClipboard;
import com.torvazo.stubs.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Google Drive from the drawer and from the picker, against the Drive stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest extends LocalScreen {

    /**
     * Auth token type under which account() and signInAndSwitchAccount store tokens in
     * AccountManager; a lookup under any other string would not see them.
     */
    private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive";
    /**
     * Mime type that makes put create a folder; with null content the create call sends metadata
     * only.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";

    /**
     * Both fields are recreated before every test, so no test sees another test's files, accounts
     * or mails.
     */
    private DriveServer server;
    private File store;

    @Before
    public void startServer() throws Exception {
        // This fresh temp directory is the server's whole store, and stored, bytes and outbox read
        // it directly.
        store = Files.createTempDirectory("drive").toFile();
        // Port 0 is passed, and the address in use is always read back through getUrl rather than
        // assumed.
        server = new DriveServer(store, 0);
        // Each account gets 15L << 30 = 16,106,127,360 bytes of quota, which browseViewsAndQuota
        // expects to see as 15 GB; the tokens are the ones account() puts on the device and
        // drive() sends as bearer tokens.
        server.addAccount("tok-ann", "ann@example.com", "Ann", 15L << 30);
        server.addAccount("tok-bob", "bob@example.com", "Bob", 15L << 30);
        server.start();
        // The URL is published before any test launches an activity; the tests' own clients reach
        // the same server through setRootUrl.
        System.setProperty("torvazo.drive.url", server.getUrl());
    }

    @After
    public void stopServer() {
        // Runs after every test, failed ones included, so each server is stopped before the next
        // test starts another.
        server.stop();
    }

    // ---- the device's accounts and the server's store ----

    /** A Google account on the device, with its token if given. */
    private static void account(String name, String token) {
        // Adds a Google-type account through the Robolectric shadow; with a null token the account
        // has none, which is how signInAndSwitchAccount reaches a consent screen.
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(am).addAccount(new Account(name, "com.google"));
        if (token != null) am.setAuthToken(new Account(name, "com.google"), SCOPE, token);
    }

    /** A Drive client of the test's own, as another app of the account would use it. */
    private Drive drive(String token) {
        // The request initializer puts the bearer header on every request, and setRootUrl sends
        // the calls to the loopback server, so the token alone decides which account a call acts
        // as.
        return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                r -> r.getHeaders().setAuthorization("Bearer " + token))
                .setRootUrl(server.getUrl()).setApplicationName("test").build();
    }

    /**
     * Creates a file through the API and returns the id the server gave it; a null parent leaves
     * parents unset, and such files appear in My Drive in the tests' listings.
     */
    private String put(String token, String parent, String name, String mime, byte[] content) throws Exception {
        com.google.api.services.drive.model.File f = new com.google.api.services.drive.model.File()
                .setName(name).setMimeType(mime).setParents(parent != null ? Collections.singletonList(parent) : null);
        // Null content makes a metadata-only create, used for folders and for the empty notes in
        // searchPages; otherwise the bytes go up as media of the same mime type.
        return (content == null ? drive(token).files().create(f)
                : drive(token).files().create(f, new ByteArrayContent(mime, content))).execute().getId();
    }

    /**
     * Shorthand for a UTF-8 text file owned by the first account.
     */
    private String put(String parent, String name, String text) throws Exception {
        return put("tok-ann", parent, name, "text/plain", text.getBytes("UTF-8"));
    }

    /** The server's stored metadata, by file name; read again while the server is writing or removing a file. */
    private Map<String, com.google.api.services.drive.model.File> stored() {
        // Keyed by name, so two stored files with one name would leave a single entry; every
        // lookup here relies on the tests' names being unique.
        Map<String, com.google.api.services.drive.model.File> files = new HashMap<>();
        try {
            // Only the .json entries are metadata; the content files sit beside them under the
            // .data suffix that bytes() reads.
            for (File json : new File(store, "files").listFiles()) {
                if (!json.getName().endsWith(".json")) continue;
                com.google.api.services.drive.model.File f = JacksonFactory.getDefaultInstance().fromString(
                        new String(Files.readAllBytes(json.toPath()), "UTF-8"), com.google.api.services.drive.model.File.class);
                files.put(f.getName(), f);
            }
        } catch (java.io.IOException | IllegalArgumentException e) {
            // A read that meets a half-written or just-removed file throws, and the whole scan
            // starts over by calling itself until one pass succeeds.
            return stored();
        }
        return files;
    }

    /** The mails the server sent, read again while it is writing them. */
    private List<DriveServer.Mail> outbox() {
        try {
            File json = new File(store, "outbox.json");
            // A missing outbox.json means no mail has been sent yet, so an empty list is returned
            // instead of a read error.
            return !json.exists() ? Collections.<DriveServer.Mail>emptyList() : JacksonFactory.getDefaultInstance().fromString(
                    new String(Files.readAllBytes(json.toPath()), "UTF-8"), DriveServer.Outbox.class).mails;
        } catch (java.io.IOException | IllegalArgumentException e) {
            // As in stored(), a failed read or parse starts the read over.
            return outbox();
        }
    }

    private byte[] bytes(String name) throws Exception {
        // Looks the id up by name in the metadata, then reads files/<id>.data, so a file of that
        // name must be stored.
        return Files.readAllBytes(new File(store, "files/" + stored().get(name).getId() + ".data").toPath());
    }

    private String content(String name) throws Exception {
        return new String(bytes(name), "UTF-8");
    }

    /** The stored permissions of the file as "type:grantee:role[:discoverable]", the owner's left out. */
    private List<String> permissions(String name) {
        List<String> list = new ArrayList<>();
        // Each non-owner permission becomes one string; for example a link for anyone, view only
        // and not discoverable gives "anyone::reader:false", with an empty grantee part.
        for (Permission p : stored().get(name).getPermissions()) {
            if ("owner".equals(p.getRole())) continue;
            // Domain permissions are named by their domain, anyone by nothing, and users and
            // groups by their email address.
            String who = "domain".equals(p.getType()) ? p.getDomain() : "anyone".equals(p.getType()) ? "" : p.getEmailAddress();
            // The discoverable flag is appended only when the server stored one, so user and group
            // entries end with their role.
            list.add(p.getType() + ":" + who + ":" + p.getRole() + (p.getAllowFileDiscovery() != null ? ":" + p.getAllowFileDiscovery() : ""));
        }
        // Sorted so that tests can compare against a fixed list whatever order the server keeps.
        Collections.sort(list);
        return list;
    }

    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a black image of the given size as PNG; browseViewsAndQuota encodes the 640x480
        // one a second time to get the byte count it expects in the quota.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    // ---- driving the screen ----

    /** The names as shown, without extensions. */
    @Override
    List<String> listed() {
        List<String> names = new ArrayList<>();
        // Reads the names held by the view's items, in the view's order.
        for (FileItem item : view().getItems()) names.add(item.getName());
        return names;
    }

    /** Waits until the list shows exactly these names, in any order. */
    @Override
    void waitListed(String... names) {
        // A sorted set, so the order of the wanted names does not matter.
        TreeSet<String> want = new TreeSet<>(Arrays.asList(names));
        try {
            // The size check is needed because a set hides duplicates: two items both named b
            // would equal the set {b}.
            waitUntil(() -> listed().size() == names.length && new TreeSet<>(listed()).equals(want));
        } catch (AssertionError e) {
            // On timeout the wait's own error gives way to a comparison that prints the wanted and
            // shown names side by side.
            assertEquals(want.toString(), listed().toString());
        }
    }

    /** No task runs and the list is not loading. */
    private void waitIdle() {
        // The waits run in this order: no unfinished background task, then the main looper run
        // dry, then either the list or the empty text visible. A check made before the last step
        // could meet a list that is still loading.
        waitUntil(() -> !TaskClipboard.getInstance().hasUnfinishedTasks());
        AppLauncher.idle();
        waitUntil(() -> view().getCurrentAbsListView().getVisibility() == View.VISIBLE
                || view().findViewById(Resources2.Id.textViewEmpty).getVisibility() == View.VISIBLE);
    }

    /** Selects the item and taps the action, then waits for the server to show the change and the app to settle. */
    private void act(String item, int action, Callbacks.Check done) {
        // The long click selects the item so that the footer offers actions for it.
        longClick(item);
        footerAction(s(action));
        // done polls the server's store, so the change has reached the server before waitIdle lets
        // the app finish its refresh.
        waitUntil(done);
        waitIdle();
    }

    /** Taps the end icon of the top dialog's row that shows the text. */
    private void rowAction(String text) {
        // Climbs from the matching text to the first ancestor that holds an action icon, which is
        // the row; some ancestor must hold one.
        View row = AppLauncher.findText(dialogView(), text);
        while (row.findViewById(R.id.imageViewAction) == null) row = (View) row.getParent();
        row.findViewById(R.id.imageViewAction).performClick();
        AppLauncher.idle();
    }

    /** In the open share dialog: picks an option of the spinner that shows current. */
    private void spinner(Dialog share, String current, String option) {
        // Tapping the shown value opens the dropdown, which then becomes the top dialog where the
        // option is tapped.
        tap(share.getWindow().getDecorView(), current);
        tap(dialogView(), option);
    }

    private static Settings2[] tasks() {
        // Tests compare this array's length before and after an action to count the tasks it
        // started.
        return TaskClipboard.getInstance().getTaskArray();
    }

    // ---- signing in ----

    /** MainActivity from the launcher, then the drawer's Cloud -> Google Drive. */
    private void openDrive() {
        AppLauncher.prepareDevice(true);
        // The launched activity becomes the shared field a, which the shadow calls in later
        // helpers act on.
        a = AppLauncher.launchMain().get();
        drawer("Google Drive");
    }

    /** Answers the app's GET_ACCOUNTS request as the system's permission screen does. */
    private void answerAccountsPermission(boolean grant) {
        // The permission request must be the very next started activity; anything started before
        // it fails the assertion below.
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] names = {Manifest.permission.GET_ACCOUNTS};
        // The request must ask for GET_ACCOUNTS and nothing else.
        assertArrayEquals(names, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // Granting in the shadow application comes before the result, so the app's own permission
        // check agrees with the result it receives.
        if (grant) shadowOf(a.getApplication()).grantPermissions(names);
        // The result carries the names and grant results in the extras the system's permission
        // screen uses.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        AppLauncher.idle();
    }

    /** Answers the account chooser that the app started: the account's name, or a cancel. */
    private void chooseAccount(String name) {
        Intent picker = shadowOf(a).getNextStartedActivity();
        // The started activity must be the platform's account chooser, checked by class name.
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.getComponent().getClassName());
        // A null name sends RESULT_CANCELED with no data; otherwise the account's name and type
        // come back as the choice.
        shadowOf(a).receiveResult(picker, name != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, name == null ? null
                : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        // settle lets the app act on the choice before the caller waits for a listing.
        settle();
    }

    /** Ann signs in from the drawer and opens My Drive. */
    private void signIn(String... myDrive) {
        // The account already has a token, so no consent screen follows the chooser.
        account("ann@example.com", "tok-ann");
        openDrive();
        answerAccountsPermission(true);
        chooseAccount("ann@example.com");
        // The four top-level entries show before any drive content; My Drive has to be opened to
        // list files.
        waitListed("My Drive", "Shared with me", "Starred", "Bin");
        click("My Drive");
        // With no names given, as in searchPages, the caller does its own waiting.
        if (myDrive.length > 0) waitListed(myDrive);
    }

    // ---- jobs ----

    /** GET_ACCOUNTS, the account chooser, the consent screen; the header switches the account. */
    @Test
    public void signInAndSwitchAccount() throws Exception {
        // Registers an authenticator for the Google type; the test then expects the account
        // without a token to start a consent screen instead of returning one.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.google");
        account("ann@example.com", null);
        account("bob@example.com", "tok-bob");
        // One file per account, so the listing tells which drive is open.
        put(null, "ann.txt", "a");
        put("tok-bob", null, "bob.txt", "text/plain", new byte[1]);
        openDrive();
        answerAccountsPermission(true);
        chooseAccount("ann@example.com");
        // No token for Ann yet: the authenticator's consent screen; once she agrees her drive loads.
        waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent consent = shadowOf(a).getNextStartedActivity();
        // The token is stored before the result is delivered, so that a lookup made after the
        // result finds it.
        AccountManager.get(a).setAuthToken(new Account("ann@example.com", "com.google"), SCOPE, "tok-ann");
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, new Intent());
        waitListed("My Drive", "Shared with me", "Starred", "Bin");
        assertNotNull(AppLauncher.findText(layout(), "ann@example.com"));
        click("My Drive");
        waitListed("ann");
        // The header's account name opens the chooser again: Bob's drive replaces Ann's.
        tap(layout(), "ann@example.com");
        chooseAccount("bob@example.com");
        waitListed("My Drive", "Shared with me", "Starred", "Bin");
        assertNotNull(AppLauncher.findText(layout(), "bob@example.com"));
        click("My Drive");
        waitListed("bob");
        // A later start signs Bob in again without asking.
        while (shadowOf(a).getNextStartedActivity() != null) continue;
        // A new MainActivity: the lists load with no chooser or consent started, so the second
        // account stays chosen across launches.
        a = AppLauncher.launchMain().get();
        drawer("Google Drive");
        waitListed("My Drive", "Shared with me", "Starred", "Bin");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(AppLauncher.findText(layout(), "bob@example.com"));
    }

    /** Refusing GET_ACCOUNTS or cancelling the chooser leaves Drive and loads nothing. */
    @Test
    public void signInRefused() throws Exception {
        account("ann@example.com", "tok-ann");
        openDrive();
        // After the refusal the current fragment must be something other than the Drive explorer.
        answerAccountsPermission(false);
        settle();
        assertFalse(((MainActivity) a).getFragment() instanceof com.torvazo.fileselector.gdrive.GoogleDriveExplorer);
        // Opening Drive again asks for the permission again; this time it is granted and the
        // chooser is cancelled.
        drawer("Google Drive");
        answerAccountsPermission(true);
        chooseAccount(null);
        assertFalse(((MainActivity) a).getFragment() instanceof com.torvazo.fileselector.gdrive.GoogleDriveExplorer);
        // Drive was never asked: Ann's My Drive was never made.
        assertFalse(stored().containsKey("My Drive"));
    }

    /** My Drive, Shared with me, Starred and Bin list what the server holds; the bar shows the quota. */
    @Test
    public void browseViewsAndQuota() throws Exception {
        String docs = put("tok-ann", null, "Docs", FOLDER, null);
        put(docs, "a.txt", "alpha");
        drive("tok-ann").files().create(new com.google.api.services.drive.model.File().setName("photo.png")
                .setMimeType("image/png").setStarred(true), new ByteArrayContent("image/png", png(640, 480))).execute();
        String old = put(null, "old.txt", "old");
        // Trashed through the API, so it shows only in Bin, yet its 3 bytes still count in the
        // quota checked below.
        drive("tok-ann").files().update(old, new com.google.api.services.drive.model.File().setTrashed(true)).execute();
        String bobs = put("tok-bob", null, "bob.txt", "text/plain", new byte[3]);
        // The second account shares its 3-byte file with the first as reader, which places it
        // under Shared with me.
        drive("tok-bob").permissions().create(bobs, new Permission().setType("user").setRole("reader")
                .setEmailAddress("ann@example.com")).execute();
        // Only Docs and photo show at the top: old.txt is trashed and a.txt sits inside Docs.
        signIn("Docs", "photo");
        // The photo's row shows the 640x480 image's thumbnail from its thumbnailLink (the file icons are square).
        waitUntil(() -> {
            // Polls the photo row's icon until it is wider than tall, which the square file icons
            // never are and the 640x480 thumbnail is.
            android.graphics.drawable.Drawable icon = ((android.widget.ImageView) row(position("photo"))
                    .findViewById(R.id.imageViewIcon)).getDrawable();
            return icon.getIntrinsicWidth() > icon.getIntrinsicHeight();
        });
        // Used bytes are 5 for alpha, plus 3 for the trashed old.txt, plus the PNG; the folder
        // adds nothing and the shared file belongs to the other account.
        String used = com.torvazo.common.FileUtils.formatSize(5 + 3 + png(640, 480).length);
        // The expected text is the used label and size, the quota shown as 15 GB, then the Drive
        // share, which equals the total here.
        assertEquals(s(R.string.used) + " " + used + " / 15 GB - Drive " + used,
                ((TextProgressBar) a.findViewById(R.id.progressBarUsage)).getText());
        click("Docs");
        waitListed("a");
        a.onBackPressed();
        waitListed("Docs", "photo");
        a.onBackPressed();
        // Each pair is a view and the one name it must list; back returns to the top-level entries
        // after each.
        String[][] views = {{"Shared with me", "bob"}, {"Starred", "photo"}, {"Bin", "old"}};
        for (String[] v : views) {
            waitListed("My Drive", "Shared with me", "Starred", "Bin");
            click(v[0]);
            waitListed(v[1]);
            a.onBackPressed();
        }
        // A folder of more than one page of the server's answers: all listed, and all counted in its details.
        String many = put("tok-ann", null, "Many", FOLDER, null);
        // 101 children in one folder, so the listing and the details count must both cover every
        // one of them.
        for (int i = 0; i < 101; i++) put(many, "m" + i + ".txt", "m");
        waitListed("My Drive", "Shared with me", "Starred", "Bin");
        click("My Drive");
        waitListed("Docs", "photo", "Many");
        click("Many");
        // Waited for by count, since waitListed would need all 101 names.
        waitUntil(() -> listed().size() == 101);
        a.onBackPressed();
        waitListed("Docs", "photo", "Many");
        // Details is opened on the folder from its parent, and its text must count all 101
        // children.
        longClick("Many");
        footerAction(s(R.string.details));
        waitUntil(() -> AppLauncher.texts(dialogView()).contains("101 " + FileItem.itemsLabel));
    }

    /** New folder and file, rename, star, copy, move, trash, restore, delete forever, empty trash. */
    @Test
    public void fileOperations() throws Exception {
        String docs = put("tok-ann", null, "Docs", FOLDER, null);
        put(null, "a.txt", "alpha");
        put(null, "c.txt", "gamma");
        signIn("Docs", "a", "c");
        // The root folder's id, taken from the store, against which the new folder's parent is
        // checked.
        String root = stored().get("My Drive").getId();
        // The add-new menu offers a folder or a file, and answer fills in the name dialog that
        // follows.
        more(s(R.string.add_new));
        tap(dialogView(), s(R.string.folder));
        answer("Stuff");
        more(s(R.string.add_new));
        tap(dialogView(), s(R.string.file));
        answer("notes.txt");
        waitListed("Docs", "Stuff", "notes", "a", "c");
        // The new file is highlighted (the app selects Drive items by their ids).
        for (FileItem item : view().getItems()) assertEquals(item.getName(), item.getName().equals("notes"), item.isHighlighted());
        assertEquals(FOLDER, stored().get("Stuff").getMimeType());
        assertEquals(Collections.singletonList(root), stored().get("Stuff").getParents());
        assertEquals("text/plain", stored().get("notes.txt").getMimeType());
        // The id is kept so the rename can be shown to change the same file rather than replace
        // it.
        String aId = stored().get("a.txt").getId();
        longClick("a");
        footerAction(s(R.string.rename));
        answer("b.txt");
        waitListed("Docs", "Stuff", "notes", "b", "c");
        assertEquals(aId, stored().get("b.txt").getId());
        // Star, then unstar; each step waits until the starred flag in the store has changed.
        act("b", R.string.add_star, () -> Boolean.TRUE.equals(stored().get("b.txt").getStarred()));
        act("b", R.string.remove_star, () -> Boolean.FALSE.equals(stored().get("b.txt").getStarred()));
        // The copy must be a new file named Copy of b.txt holding the same content.
        act("b", R.string.make_a_copy, () -> stored().containsKey("Copy of b.txt"));
        assertEquals("alpha", content("Copy of b.txt"));
        waitListed("Docs", "Stuff", "notes", "b", "Copy of b", "c");
        // Move to: the app's Drive folder chooser answers with the folder's id; the view follows the file.
        longClick("c");
        footerAction(s(R.string.move_to));
        // The move chooser is started with chooser type 2 and answered with the Docs folder's id
        // in EXTRA_STREAM, the form in which the picker returns Drive ids.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(2, chooser.getIntExtra("chooser-type", 0));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("chooser-type", 2)
                .putStringArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Collections.singletonList(docs))));
        // Waits until Docs is the file's only parent; the view then shows Docs, where c is the
        // only entry.
        waitUntil(() -> stored().get("c.txt").getParents().equals(Collections.singletonList(docs)));
        waitListed("c");
        a.onBackPressed();
        waitListed("Docs", "Stuff", "notes", "b", "Copy of b");
        // Remove sends files to Bin: each step waits for explicitlyTrashed in the store.
        act("b", R.string.remove, () -> Boolean.TRUE.equals(stored().get("b.txt").getExplicitlyTrashed()));
        act("notes", R.string.remove, () -> Boolean.TRUE.equals(stored().get("notes.txt").getExplicitlyTrashed()));
        act("Copy of b", R.string.remove, () -> Boolean.TRUE.equals(stored().get("Copy of b.txt").getExplicitlyTrashed()));
        waitListed("Docs", "Stuff");
        a.onBackPressed();
        waitListed("My Drive", "Shared with me", "Starred", "Bin");
        click("Bin");
        waitListed("b", "notes", "Copy of b");
        // Restore clears the trashed flag, while remove forever deletes the metadata outright.
        act("b", R.string.restore, () -> Boolean.FALSE.equals(stored().get("b.txt").getExplicitlyTrashed()));
        act("notes", R.string.remove_forever, () -> !stored().containsKey("notes.txt"));
        waitListed("Copy of b");
        // Empty trash, once accepted, leaves Bin empty and deletes Copy of b.txt for good.
        more(s(R.string.empty_trash));
        tap(dialogView(), s(R.string.accept));
        waitListed();
        // What remains is the root, both folders, the restored b.txt and the moved c.txt.
        assertEquals(new TreeSet<>(Arrays.asList("My Drive", "Docs", "Stuff", "b.txt", "c.txt")), new TreeSet<>(stored().keySet()));
    }

    /** Upload local files (a big one in two resumable chunks), get and open, download (Google documents exported). */
    @Test
    public void uploadOpenAndDownload() throws Exception {
        put(null, "a.txt", "alpha");
        // A Google document with text content, which the download must export as that text.
        put("tok-ann", null, "Plan", "application/vnd.google-apps.document", "plan text".getBytes("UTF-8"));
        File local = new File(Environment.getExternalStorageDirectory(), "Up");
        new File(local, "pics").mkdirs();
        // 10 MiB plus 1000 bytes is 10,486,760 bytes, filled from a fixed seed so the content is
        // the same on every run.
        byte[] big = new byte[10 * 1024 * 1024 + 1000];
        new java.util.Random(7).nextBytes(big);
        Files.write(new File(local, "big.bin").toPath(), big);
        Files.write(new File(local, "pics/p.txt").toPath(), "pic".getBytes("UTF-8"));
        signIn("a", "Plan");
        // The task count before the upload, used to check how many tasks each job adds.
        int before = tasks().length;
        more(s(R.string.file_upload));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The upload chooser asks for any type, several at once.
        assertEquals("any/*/multiple", chooser.getType());
        // A file and a folder; the folder goes up together with its content.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(new File(local, "big.bin")),
                Uri.fromFile(new File(local, "pics"))));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("chooser-type", 1)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // The whole upload, file and folder, is one task, which sits at index before.
        assertEquals(before + 1, tasks().length);
        waitIdle();
        waitListed("a", "Plan", "big", "pics");
        // The stored bytes must equal the random content byte for byte, however many chunks
        // carried them.
        assertArrayEquals(big, bytes("big.bin"));
        // The folder's child must be stored under the newly made Drive folder.
        assertEquals(Collections.singletonList(stored().get("pics").getId()), stored().get("p.txt").getParents());
        assertEquals("pic", content("p.txt"));
        // Drive left, the upload's task opens it again right in its destination; a folder made there lands in it.
        a.onBackPressed();
        waitListed("My Drive", "Shared with me", "Starred", "Bin");
        a.onBackPressed();
        AppLauncher.idle();
        // The upload's task at index before; its click listener is called with a null view.
        tasks()[before].getClickListener().onClick(null);
        waitUntil(() -> ((MainActivity) a).getFragment() != null);
        waitListed("a", "Plan", "big", "pics");
        more(s(R.string.add_new));
        tap(dialogView(), s(R.string.folder));
        answer("F");
        waitUntil(() -> stored().containsKey("F"));
        // The folder made after reopening must land in My Drive, the upload's destination.
        assertEquals(Collections.singletonList(stored().get("My Drive").getId()), stored().get("F").getParents());
        waitListed("F", "a", "Plan", "big", "pics");
        waitIdle();
        // Get and open: a read-only copy in the temp folder, opened by a VIEW intent.
        longClick("a");
        footerAction(s(R.string.get_and_open));
        tap(dialogView(), s(R.string.accept));
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The VIEW intent's data path must be a file holding the downloaded content.
        assertEquals("alpha", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath()), "UTF-8"));
        waitIdle();
        // Download a.txt (still selected), the folder, and the Google document (exported) into Download.
        click("pics");
        click("Plan");
        footerAction(s(R.string.download));
        tap(dialogView(), s(R.string.accept));
        // One more task for all three items, so get and open added none by this count.
        assertEquals(before + 2, tasks().length);
        waitUntil(() -> !TaskClipboard.getInstance().hasUnfinishedTasks());
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals("alpha", new String(Files.readAllBytes(new File(dl, "a.txt").toPath()), "UTF-8"));
        assertEquals("pic", new String(Files.readAllBytes(new File(dl, "pics/p.txt").toPath()), "UTF-8"));
        // The exported document is saved as Plan, with no extension added, holding its text.
        assertEquals("plan text", new String(Files.readAllBytes(new File(dl, "Plan").toPath()), "UTF-8"));
    }

    /** A search over the whole drive pages through more than one page of results; trashed files stay out. */
    @Test
    public void searchPages() throws Exception {
        String docs = put("tok-ann", null, "Docs", FOLDER, null);
        // Even i goes into Docs and odd i into My Drive, 53 and 52 of the 105; zero padding makes
        // the names sort in numeric order.
        for (int i = 0; i < 105; i++) put("tok-ann", i % 2 == 0 ? docs : null, String.format("note-%03d.txt", i), "text/plain", null);
        put(null, "other.txt", "x");
        String trashed = put(null, "note-old.txt", "x");
        // This trashed name also matches the query, and the search must leave it out.
        drive("tok-ann").files().update(trashed, new com.google.api.services.drive.model.File().setTrashed(true)).execute();
        signIn();
        // My Drive shows Docs, the 52 odd notes and other.txt: 54 entries.
        waitUntil(() -> listed().size() == 54);
        more(s(R.string.search));
        answer("note");
        // At least 105 ends the wait once the pages are in; the exact list is checked after the
        // app is idle.
        waitUntil(() -> listed().size() >= 105);
        waitIdle();
        List<String> found = listed();
        Collections.sort(found);
        List<String> want = new ArrayList<>();
        for (int i = 0; i < 105; i++) want.add(String.format("note-%03d", i));
        // note-000 to note-104 without extensions; Docs, other and the trashed note-old must all
        // be absent.
        assertEquals(want, found);
    }

    /** Shareable link, each share option with its role, people and domains with notify, remove one, details. */
    @Test
    public void sharing() throws Exception {
        put(null, "s.txt", "share me");
        signIn("s");
        longClick("s");
        // The link dialog opens preset to anyone with the link who can view.
        footerAction(s(R.string.get_shareable_link));
        String texts = AppLauncher.texts(dialogView());
        assertTrue(texts, texts.contains(s(R.string.anyone_with_the_link) + "\n" + s(R.string.permissions) + "\n" + s(R.string.can_view)));
        tap(dialogView(), s(R.string.accept));
        // Accepting makes one anyone permission, reader and not discoverable.
        waitUntil(() -> permissions("s.txt").equals(Arrays.asList("anyone::reader:false")));
        waitIdle();
        // The dialog stays open after the task, so it is closed before the next action.
        dialog().dismiss();
        // The dialog starts from the file's permissions: now the link, can view.
        longClick("s");
        footerAction(s(R.string.share));
        Dialog share = dialog();
        // Public on the web with can comment must turn the one anyone permission into a
        // discoverable commenter, not add a second one.
        spinner(share, s(R.string.anyone_with_the_link), s(R.string.public_on_the_web));
        spinner(share, s(R.string.can_view), s(R.string.can_comment));
        tap(share.getWindow().getDecorView(), s(R.string.accept));
        waitUntil(() -> permissions("s.txt").equals(Arrays.asList("anyone::commenter:true")));
        waitIdle();
        dialog().dismiss();
        // Specific people: each entry its own type; the notification carries the message.
        longClick("s");
        footerAction(s(R.string.share));
        share = dialog();
        spinner(share, s(R.string.public_on_the_web), s(R.string.specific_people));
        spinner(share, s(R.string.can_comment), s(R.string.can_edit));
        View d = share.getWindow().getDecorView();
        ((EditText) d.findViewById(R.id.editTextAddress)).setText("carol@example.com, example.org, team@googlegroups.com");
        // Notify is checked by default.
        assertTrue(((CheckBox) d.findViewById(R.id.checkBoxNotifyPeople)).isChecked());
        ((EditText) d.findViewById(R.id.editTextMessage)).setText("see this");
        // A user address, a bare domain and a group address each become a permission of their own
        // type with the chosen can edit role; the anyone permission stays.
        tap(d, s(R.string.accept));
        waitUntil(() -> permissions("s.txt").size() == 4);
        assertEquals(Arrays.asList("anyone::commenter:true", "domain:example.org:writer:false",
                "group:team@googlegroups.com:writer", "user:carol@example.com:writer"), permissions("s.txt"));
        // Only the user and the group are mailed, not the domain: two mails, in entry order.
        waitUntil(() -> outbox().size() == 2);
        assertEquals("carol@example.com see this", outbox().get(0).to + " " + outbox().get(0).message);
        assertEquals("team@googlegroups.com see this", outbox().get(1).to + " " + outbox().get(1).message);
        waitIdle();
        dialog().dismiss();
        // Without notify nobody is mailed.
        longClick("s");
        footerAction(s(R.string.share));
        share = dialog();
        spinner(share, s(R.string.public_on_the_web), s(R.string.specific_people));
        d = share.getWindow().getDecorView();
        ((EditText) d.findViewById(R.id.editTextAddress)).setText("dave@example.com");
        // The click unchecks notify, so the mail count must stay at 2.
        d.findViewById(R.id.checkBoxNotifyPeople).performClick();
        tap(d, s(R.string.accept));
        waitUntil(() -> permissions("s.txt").size() == 5);
        waitIdle();
        dialog().dismiss();
        assertTrue(permissions("s.txt").contains("user:dave@example.com:writer"));
        assertEquals(2, outbox().size());
        // Remove one: the links list, Edit, the cross of Carol's entry.
        longClick("s");
        footerAction(s(R.string.share));
        // The removal path: the links layout, the list's action icon, Edit in the popup, then the
        // cross on the address's row.
        dialog().getWindow().getDecorView().findViewById(R.id.someMoreLayoutLinks).performClick();
        AppLauncher.idle();
        dialogView().findViewById(R.id.imageViewAction).performClick();
        AppLauncher.idle();
        clickPopup(s(R.string.edit));
        rowAction("carol@example.com");
        waitUntil(() -> permissions("s.txt").size() == 4);
        assertEquals(Arrays.asList("anyone::commenter:true", "domain:example.org:writer:false",
                "group:team@googlegroups.com:writer", "user:dave@example.com:writer"), permissions("s.txt"));
        waitIdle();
        // The list reopens once the removal's task has ended, after the server's answer.
        waitUntil(() -> AppLauncher.texts(dialogView()).startsWith(s(R.string.permissions)));
        texts = AppLauncher.texts(dialogView());
        assertTrue(texts, texts.startsWith(s(R.string.permissions)) && !texts.contains("carol") && texts.contains("dave@example.com"));
        dialog().dismiss();
        // Do not share: every permission but the owner's goes.
        longClick("s");
        footerAction(s(R.string.share));
        share = dialog();
        // Do not share must remove every non-owner permission, the link included.
        spinner(share, s(R.string.public_on_the_web), s(R.string.do_not_share));
        tap(share.getWindow().getDecorView(), s(R.string.accept));
        waitUntil(() -> permissions("s.txt").isEmpty());
        waitIdle();
        dialog().dismiss();
        // Details: the description is edited in place.
        longClick("s");
        footerAction(s(R.string.details));
        // The description row's action opens a text dialog, answered with the new description.
        rowAction(s(R.string.description));
        answer("Quarterly notes");
        waitUntil(() -> "Quarterly notes".equals(stored().get("s.txt").getDescription()));
    }

    /** The picker with the Drive type lists Drive and returns the chosen files' ids. */
    @Test
    public void pickerReturnsDriveIds() throws Exception {
        String docs = put("tok-ann", null, "Docs", FOLDER, null);
        String x = put(docs, "x.txt", "x");
        String y = put(docs, "y.txt", "y");
        put(docs, "z.txt", "z");
        account("ann@example.com", "tok-ann");
        AppLauncher.prepareDevice(true);
        // GET_ACCOUNTS is granted up front, so the first started activity is the account chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // GET_CONTENT for several files, with the Drive storage type code as chooser type.
        a = AppLauncher.launch(ChooserActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("file/*/multiple")
                .putExtra("chooser-type", com.torvazo.fileselector.model.StorageType.GOOGLE_DRIVE.code)).get();
        chooseAccount("ann@example.com");
        // The picker has no Bin.
        waitListed("My Drive", "Shared with me", "Starred");
        click("My Drive");
        waitListed("Docs");
        click("Docs");
        waitListed("x", "y", "z");
        // Clicks select both files; done finishes the picker with them.
        click("x");
        click("y");
        a.findViewById(R.id.footBarDone).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // Chooser type 2 with the ids in EXTRA_STREAM, compared as sets since the order is free.
        assertEquals(2, result.getIntExtra("chooser-type", 0));
        assertEquals(new TreeSet<>(Arrays.asList(x, y)), new TreeSet<>(result.getStringArrayListExtra(Intent.EXTRA_STREAM)));
    }

    /** A name taken in Drive is asked: overwrite replaces the file, keep both numbers the name; the quota limits uploads. */
    @Test
    public void uploadConflictsAndQuota() throws Exception {
        // Registers the first account again with a 4000-byte quota; the rest of the test expects
        // this limit to be the one in force.
        server.addAccount("tok-ann", "ann@example.com", "Ann", 4000);
        put(null, "a.txt", "old a");
        put(null, "b.txt", "old b");
        File local = new File(Environment.getExternalStorageDirectory(), "Up");
        local.mkdirs();
        Files.write(new File(local, "a.txt").toPath(), "new a".getBytes("UTF-8"));
        Files.write(new File(local, "b.txt").toPath(), "new b".getBytes("UTF-8"));
        Files.write(new File(local, "big.bin").toPath(), new byte[5000]);
        signIn("a", "b");
        String oldA = stored().get("a.txt").getId();
        more(s(R.string.file_upload));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("chooser-type", 1)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        Uri.fromFile(new File(local, "a.txt")), Uri.fromFile(new File(local, "b.txt"))))));
        // For each name, waits for a conflict dialog showing its Drive path, then answers:
        // overwrite for a.txt, keep both for b.txt.
        for (String[] answer : new String[][] {{"a.txt", s(R.string.overwrite)}, {"b.txt", s(R.string.keep_both)}}) {
            waitUntil(() -> dialog() != null && dialog().isShowing() && AppLauncher.texts(dialogView()).contains("/My Drive/" + answer[0]));
            tap(dialogView(), answer[1]);
        }
        waitIdle();
        // Keep both stores the second copy as b (0).txt, listed as b (0).
        waitListed("a", "b", "b (0)");
        assertEquals("new a", content("a.txt"));
        // Overwrite puts a new file in place of the old one, so the id changes.
        assertNotEquals(oldA, stored().get("a.txt").getId());
        assertEquals("old b", content("b.txt"));
        assertEquals("new b", content("b (0).txt"));
        // 15 bytes used of 4000: 5000 more don't fit, and nothing is sent.
        more(s(R.string.file_upload));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("chooser-type", 1)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(new File(local, "big.bin"))))));
        waitIdle();
        // The upload must be refused before anything is stored.
        assertFalse(stored().containsKey("big.bin"));
        String panel = AppLauncher.texts(layout());
        // The required space is the shortfall: 5000 - (4000 - 15) = 1,015 bytes.
        assertTrue(panel, panel.contains(s(R.string.not_enough_space) + "\n" + s(R.string.required_space) + ": 1,015 bytes"));
    }
}
