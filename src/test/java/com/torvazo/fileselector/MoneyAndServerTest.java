package com.torvazo.fileselector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

/** Jobs 38 to 40 and the crash report's Send: no-ads purchase, ads, version check, against the app server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoneyAndServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppLauncher.startAppServer(tmp.newFolder("app-server"));
        setStore(false);
    }

    @After
    public void stopServer() throws Exception {
        AppLauncher.stopAppServer(server);
        setStore(false);
    }

    /** The billing stand-in's test switch: whether purchases are paid; the store's owned items are cleared. */
    private static void setStore(boolean paid) throws Exception {
        Field field = IabHelper.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
        if (!paid) {
            field = IabHelper.class.getDeclaredField("owned");
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    private static MainActivity main() {
        AppLauncher.prepareDevice(true);
        MainActivity a = AppLauncher.launchMain().get();
        frames(a);
        return a;
    }

    private static View layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /** Plays half a second of frames, so posted work and the drawer's animation (run by draw) settle. */
    private static void frames(Activity a) {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            layout(a).draw(new Canvas(bitmap));
        }
    }

    /** Taps the visible text: a list row through its list, another view through its clickable ancestor. */
    private static void tap(View in, String text) {
        View v = AppLauncher.findText(in, text);
        assertNotNull(text + " not in:\n" + AppLauncher.texts(in), v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            View parent = (View) v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                AppLauncher.idle();
                return;
            }
            v = parent;
        }
        v.performClick();
        AppLauncher.idle();
    }

    private static void drawer(MainActivity a, String entry) {
        View nav = a.findViewById(R.id.nav_view);
        if (AppLauncher.findText(nav, entry) == null) {
            a.findViewById(R.id.toolBarMenu).performClick();
            frames(a);
        }
        tap(nav, entry);
        frames(a);
    }

    /** The dialog on top once it shows, laid out. */
    private static View dialog() {
        AppLauncher.waitUntil(new Callbacks.Check() {
            @Override
            public boolean check() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 10000);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return root;
    }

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
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int pos = list.getPositionForView(row);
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
        tap(layout(a), noAds);
        frames(a);
        assertEquals(a.getString(R.string.thank_for_purchase), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isAdsHidden());
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.adContainer)).getChildCount());
        assertNull(AppLauncher.findText(layout(a), noAds));
        assertTrue(AppHelper.isNoAdsPurchased(a));

        // On another device the purchase comes back from the store at start.
        AppLauncher.newProcess();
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
        server.setReply("interst-state", "enabled");
        final MainActivity a = main();
        AppLauncher.waitUntil(new Callbacks.Check() {
            @Override
            public boolean check() {
                return a.interstitialEnabled;
            }
        }, 10000);
        assertEquals("enabled", PreferenceManager.getDefaultSharedPreferences(a).getString("int-state", null));
        assertTrue(bannerShown(a));
        // The interstitial gets no fill, so navigation goes on.
        drawer(a, "Settings");
        assertTrue(a.getFragment() instanceof ConfigFragment);
    }

    @Test
    public void versionCheck() throws Exception {
        server.setReply("ver-state", "{\"version-code\": 2, \"version-name\": \"2.0\", \"url\": \"http://127.0.0.1/app\", "
                + "\"mandatory\": false, \"changes\": \"Faster copy\"}");
        MainActivity a = main();
        View d = dialog();
        String text = AppLauncher.texts(d);
        assertTrue(text, text.contains("New version available\nVersion: 2.0\nFaster copy\n"));
        tap(d, a.getString(R.string.update));
        assertEquals(Uri.parse("http://127.0.0.1/app"), shadowOf(a).getNextStartedActivity().getData());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        drawer(a, "Update (2.0)");
        assertEquals(Uri.parse("http://127.0.0.1/app"), shadowOf(a).getNextStartedActivity().getData());
    }

    /** Thrown where the app ends its process. */
    private static class ProcessExit extends SecurityException {
        final int status;

        ProcessExit(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void mandatoryUpdateDeclinedExits() throws Exception {
        server.setReply("ver-state", "{\"version-code\": 3, \"version-name\": \"3.0\", \"url\": \"http://127.0.0.1/app\", "
                + "\"mandatory\": true}");
        MainActivity a = main();
        View d = dialog();
        assertTrue(AppLauncher.texts(d).contains(a.getString(R.string.new_version_message)));
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ProcessExit(status);
            }
        });
        try {
            tap(d, a.getString(R.string.cancel));
            fail("the app goes on");
        } catch (ProcessExit expected) {
            assertEquals(0, expected.status);
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void sameVersionAddsNothing() throws Exception {
        server.setReply("ver-state", "{\"version-code\": 1, \"version-name\": \"1.0\", \"url\": \"http://127.0.0.1/app\", "
                + "\"mandatory\": true}");
        final MainActivity a = main();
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

    @Test
    public void crashReportSentOncePerDay() throws Exception {
        MainActivity a = main();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("broken on purpose");
            }
        });
        thread.start();
        thread.join();
        Intent crash = shadowOf(a.getApplication()).getNextStartedActivity();
        for (int send = 1; send <= 2; send++) {
            final CrashActivity c = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
            tap(layout(c), "Send");
            AppLauncher.waitUntil(new Callbacks.Check() {
                @Override
                public boolean check() {
                    return c.isFinishing();
                }
            }, 10000);
            assertEquals(c.getString(R.string.thanks_for_cooperation), ShadowToast.getTextOfLatestToast());
            assertEquals(MainActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
            // The server holds the first report only: the second Send the same day posts nothing.
            assertEquals(1, server.getReports().size());
        }
        Properties report = server.getReports().get(0);
        assertEquals("java.lang.IllegalStateException: broken on purpose", report.getProperty("message"));
        assertTrue(report.getProperty("stack-trace").contains("MoneyAndServerTest"));
        assertEquals(a.getPackageName(), report.getProperty("package-name"));
        assertEquals("1", report.getProperty("version-code"));
        assertEquals(StorageUtils.getToken(), report.getProperty("token"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).contains("error-send-time"));
    }
}
