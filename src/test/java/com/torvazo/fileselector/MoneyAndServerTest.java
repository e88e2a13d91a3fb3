/*
 * Runs MainActivity and CrashActivity under Robolectric against a local app server that each test
 * starts in a fresh temporary folder and stops afterwards. Tests put canned replies on the server
 * under keys such as ver-state or interst-state before launching. They then read the outcome from
 * dialogs, toasts, the drawer, started intents and default shared preferences. The billing flags
 * live in static fields of IabHelper, so setStore resets them before and after every test. Without
 * that reset, a paid flag or owned item left by one test would leak into the next. The crash test
 * also reads the reports the server kept.
 */
package com.torvazo.fileselector;

import static com.torvazo.fileselector.AppLauncher.dialog;
import static com.torvazo.fileselector.AppLauncher.drawer;
import static com.torvazo.fileselector.AppLauncher.frames;
import static com.torvazo.fileselector.AppLauncher.layout;
import static com.torvazo.fileselector.AppLauncher.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.torvazo.billing.IabHelper;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.activities.CrashActivity;
import com.torvazo.common.task.Callbacks;
import com.torvazo.fileselector.chooser.ConfigFragment;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.stubs.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

/** No-ads purchase, ads, version check, the crash screen and crash reports, against the app server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoneyAndServerTest {

    /**
     * Gives each test its own folder, which is deleted after it, so files the server writes in one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created in startServer and stopped in stopServer; tests call setReply on it before main()
     * because the app asks it during start-up.
     */
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startAppServer(tmp.newFolder("app-server"));
        // The reset runs on both sides of each test because the IabHelper fields are static and
        // outlive the test instance.
        setStore(false);
    }

    @After
    public void stopServer() throws Exception {
        AppLauncher.stopAppServer(server);
        // Resetting here as well keeps a purchase made in this test from being seen by a later
        // test class in the same JVM.
        setStore(false);
    }

    /** The billing stand-in's test switch: whether purchases are paid; the store's owned items are cleared. */
    private static void setStore(boolean paid) throws Exception {
        // The fields are static, so null stands for the instance in setBoolean and get;
        // setAccessible is needed because the test is outside IabHelper.
        Field field = IabHelper.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
        // Only the unpaid reset clears owned; setStore(true) keeps what is already owned, and
        // later purchases then add to it.
        if (!paid) {
            field = IabHelper.class.getDeclaredField("owned");
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    /**
     * Passes true to prepareDevice, which is the storage-permission case, as PickerTest uses false
     * where that permission is missing; frames lets start-up work settle before any assertion.
     */
    private static MainActivity main() {
        AppLauncher.prepareDevice(true);
        MainActivity a = AppLauncher.launchMain().get();
        frames(a);
        return a;
    }

    /**
     * True only when the ad container holds exactly one child and that child is an AdView, so the
     * empty container after a purchase gives false.
     */
    private static boolean bannerShown(MainActivity a) {
        LinearLayout ads = (LinearLayout) a.findViewById(R.id.adContainer);
        return ads.getChildCount() == 1 && ads.getChildAt(0) instanceof AdView;
    }

    @Test
    public void noAdsPurchase() throws Exception {
        MainActivity a = main();
        // Nothing owned: the start restores nothing, the banner shows.
        assertFalse(a.isAdsHidden());
        assertTrue(bannerShown(a));
        drawer(a, "Settings");
        String noAds = a.getString(R.string.no_ads);
        // A second tap while the store is busy is refused; the store answers unpaid: the row stays.
        View row = AppLauncher.findText(layout(a), noAds);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        // The loop walks up from the text view until its parent is the settings AdapterView, so
        // row is a direct child and getPositionForView can find it.
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int pos = list.getPositionForView(row);
        // Two clicks with no frames in between, so the second arrives while the first purchase is
        // still pending; only one toast, the refusal, is expected.
        list.performItemClick(row, pos, pos);
        list.performItemClick(row, pos, pos);
        frames(a);
        assertEquals(a.getString(R.string.operation_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertNotNull(AppLauncher.findText(layout(a), noAds));
        assertFalse(AppHelper.isNoAdsPurchased(a));
        assertTrue(bannerShown(a));
        // Paid (test switch): thanks, the ads hide, the row goes, the device is stored as purchased.
        setStore(true);
        // tap finds the same row by its text and reaches the same item click as the manual lookup
        // above.
        tap(layout(a), noAds);
        frames(a);
        assertEquals(a.getString(R.string.thank_for_purchase), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isAdsHidden());
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.adContainer)).getChildCount());
        assertNull(AppLauncher.findText(layout(a), noAds));
        assertTrue(AppHelper.isNoAdsPurchased(a));

        // On another device the purchase comes back from the store at start.
        AppLauncher.newProcess();
        // A new ANDROID_ID makes this launch look like a different device, so the hidden ads must
        // come from the restore at start and not from what the first launch stored.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6789");
        MainActivity b = AppLauncher.launchMain().get();
        frames(b);
        assertTrue(b.isAdsHidden());
        assertFalse(bannerShown(b));
        assertTrue(AppHelper.isNoAdsPurchased(b));
        drawer(b, "Settings");
        assertNull(AppLauncher.findText(layout(b), noAds));
    }

    @Test
    public void interstitialSwitchFollowsServer() throws Exception {
        // The reply must be in place before main(), because the interstitial state is fetched
        // while the app starts.
        server.setReply("interst-state", "enabled");
        final MainActivity a = main();
        // Polls until the flag flips, since the server answer arrives off the main thread.
        AppLauncher.waitUntil(new Callbacks.Check() {
            @Override
            public boolean check() {
                return a.interstitialEnabled;
            }
        }, 10000);
        // The reply is saved under the preference key int-state, not under the server key
        // interst-state.
        assertEquals("enabled", PreferenceManager.getDefaultSharedPreferences(a).getString("int-state", null));
        assertTrue(bannerShown(a));
        // The interstitial gets no fill, so navigation goes on.
        drawer(a, "Settings");
        assertTrue(a.getFragment() instanceof ConfigFragment);
    }

    @Test
    public void versionCheck() throws Exception {
        // version-code 2 is above the installed code, which the crash report below shows as 1, so
        // the update dialog appears.
        server.setReply("ver-state", "{\"version-code\": 2, \"version-name\": \"2.0\", \"url\": \"https://example.com/app\", "
                + "\"mandatory\": false, \"changes\": \"Faster copy\"}");
        MainActivity a = main();
        View d = dialog();
        String text = AppLauncher.texts(d);
        assertTrue(text, text.contains("New version available\nVersion: 2.0\nFaster copy\n"));
        tap(d, a.getString(R.string.update));
        // Update starts an activity whose data is the url from the reply and dismisses the dialog.
        assertEquals(Uri.parse("https://example.com/app"), shadowOf(a).getNextStartedActivity().getData());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The drawer gains an entry named from version-name, here "Update (2.0)", which opens the
        // same url.
        drawer(a, "Update (2.0)");
        assertEquals(Uri.parse("https://example.com/app"), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void mandatoryUpdateDeclinedExits() throws Exception {
        server.setReply("ver-state", "{\"version-code\": 3, \"version-name\": \"3.0\", \"url\": \"https://example.com/app\", "
                + "\"mandatory\": true}");
        final MainActivity a = main();
        final View d = dialog();
        assertTrue(AppLauncher.texts(d).contains(a.getString(R.string.new_version_message)));
        // exitStatus runs the tap and returns the status the app exits with; declining a mandatory
        // update must exit with 0 and finish the activity.
        assertEquals(0, AppLauncher.exitStatus(new Runnable() {
            @Override
            public void run() {
                tap(d, a.getString(R.string.cancel));
            }
        }));
        assertTrue(a.isFinishing());
    }

    @Test
    public void sameVersionAddsNothing() throws Exception {
        // version-code 1 equals the installed code, so even a mandatory reply shows no dialog and
        // adds no drawer entry.
        server.setReply("ver-state", "{\"version-code\": 1, \"version-name\": \"1.0\", \"url\": \"https://example.com/app\", "
                + "\"mandatory\": true}");
        final MainActivity a = main();
        // Waits until the reply is stored under ver-state, so the checks below run after the app
        // has handled it, not before.
        AppLauncher.waitUntil(new Callbacks.Check() {
            @Override
            public boolean check() {
                return PreferenceManager.getDefaultSharedPreferences(a).contains("ver-state");
            }
        }, 10000);
        frames(a);
        assertNull(ShadowDialog.getLatestDialog());
        a.findViewById(R.id.toolBarMenu).performClick();
        frames(a);
        assertNull(AppLauncher.findText(a.findViewById(R.id.nav_view), "Update (1.0)"));
    }

    /** An uncaught exception opens the crash screen with the report; Cancel closes it; Send posts it, once a day, and restarts the app. */
    @Test
    public void crashScreen() throws Exception {
        MainActivity a = main();
        // The exception is thrown on its own thread, so the app's uncaught-exception handling runs
        // instead of failing the test thread; join makes the checks wait for it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("broken on purpose");
            }
        });
        thread.start();
        thread.join();
        // The handler starts CrashActivity through the application and kills the process, which
        // ShadowProcess records instead of carrying out.
        Intent crash = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // A new CrashActivity is built from the same intent each time because Cancel and Send both
        // finish the activity they act on.
        CrashActivity c = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
        String text = AppLauncher.texts(layout(c));
        assertTrue(text, text.startsWith("File Selector - Unexpected error\n"));
        assertTrue(text, text.contains("# Message\njava.lang.IllegalStateException: broken on purpose\n"));
        tap(layout(c), "Cancel");
        assertTrue(c.isFinishing());
        assertTrue(server.getReports().isEmpty());
        // Two rounds: each Send finishes, shows thanks and starts MainActivity again, yet the
        // server count stays at 1 after both.
        for (int send = 1; send <= 2; send++) {
            final CrashActivity sending = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
            tap(layout(sending), "Send");
            AppLauncher.waitUntil(new Callbacks.Check() {
                @Override
                public boolean check() {
                    return sending.isFinishing();
                }
            }, 10000);
            assertEquals(sending.getString(R.string.thanks_for_cooperation), ShadowToast.getTextOfLatestToast());
            assertEquals(MainActivity.class.getName(), shadowOf(sending).getNextStartedActivity().getComponent().getClassName());
            // The server holds the first report only: the second Send the same day posts nothing.
            assertEquals(1, server.getReports().size());
        }
        // The report's stack trace names this test class because the exception was thrown from its
        // anonymous Runnable.
        Properties report = server.getReports().get(0);
        assertEquals("java.lang.IllegalStateException: broken on purpose", report.getProperty("message"));
        assertTrue(report.getProperty("stack-trace").contains("MoneyAndServerTest"));
        assertEquals(a.getPackageName(), report.getProperty("package-name"));
        assertEquals("1", report.getProperty("version-code"));
        assertEquals(StorageUtils.getToken(), report.getProperty("token"));
        // error-send-time is the stored send time that holds back a second report on the same day.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).contains("error-send-time"));
    }
}
