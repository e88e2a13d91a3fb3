/*
 * Shared base for the app's screens. onCreate gets the quick-access and thumbnail databases,
 * settings and an event log. It then applies the configured theme and reads the no-ads purchase,
 * the layout direction and the theme's globalDark flag. It also installs a crash handler and hands
 * NotifyBuilder a themed icon provider. Subclasses call initToolbar and initFooter once their
 * layout is set. adContainer is never set in this class, so banner loading does nothing until a
 * subclass assigns it. Interstitials run in order: fetchInterstitialState may enable and preload
 * one, then showInterstitialAd displays it if ready.
 */
package com.torvazo.fileselector;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.torvazo.common.CrashHandler;
import com.torvazo.common.EventLog;
import com.torvazo.common.LicenseVerifier;
import com.torvazo.common.Logger;
import com.torvazo.common.ReflectionUtils;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.comps.HeaderLayout;
import com.torvazo.fileselector.comps.ToolbarSpinner;
import com.torvazo.fileselector.database.QuickAccessDb;
import com.torvazo.fileselector.database.ThumbnailDb;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.AppSettings;
import com.torvazo.resources.BannerAds;
import com.torvazo.resources.SimpleAdListener;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String logTag = BaseActivity.class.getName();

    protected QuickAccessDb quickAccessDb;
    protected AppSettings appConfig;
    protected EventLog mainHandler;
    /**
     * adsHidden comes from the no-ads purchase check in onCreate and gates every ad method;
     * interstitialEnabled is only set inside fetchInterstitialState's validator; darkTheme mirrors
     * the theme's globalDark attribute.
     */
    protected boolean adsHidden, interstitialEnabled, darkTheme;
    protected boolean rtl;

    /**
     * Null until loadInterstitialAd builds one, and reset to null by its listener after the ad
     * closes or fails to load.
     */
    private InterstitialAd interstitialAd;

    protected HeaderLayout headerLayout;
    protected View toolBarView;
    protected LinearLayout toolBarTitleContainer;
    protected TextView toolBarTitleView;
    protected ImageView toolBarMenuIcon;
    protected ProgressBar toolBarProgress;

    protected LinearLayout adContainer;
    protected HeaderLayout footerLayout;

    protected ToolbarSpinner titleBar;

    private CrashHandler crashHandler;

    /**
     * Static so it outlives a single screen: it records whose provider NotifyBuilder was last
     * given, which lets onDestroy tell whether this screen still owns that registration.
     */
    private static NotifyBuilder.ThemedIconProvider activeIconProvider;
    private NotifyBuilder.ThemedIconProvider iconProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 24 and later the VM policy is replaced by one built with no rules, then
        // disableDeathOnFileUriExposure is invoked by reflection; any exception from that call is
        // swallowed so the screen still opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            try {
                ReflectionUtils.invokeStatic(StrictMode.class, "disableDeathOnFileUriExposure", new Object[0]);
            } catch (Exception ignored) {}
        }

        Logger.setEnabled(false);

        quickAccessDb = QuickAccessDb.getInstance(MyApp.getInstance());
        // Called only for its side effect; the returned instance is not kept.
        ThumbnailDb.getInstance(MyApp.getInstance());
        appConfig = AppSettings.getInstance(MyApp.getInstance());
        mainHandler = new EventLog(MyApp.getInstance());

        // The theme has to be applied before any view is inflated and before the styled attribute
        // read below, so it comes right after super.onCreate.
        int theme = appConfig.getTheme().styleRes;
        setTheme(theme);
        setTitle(null);

        adsHidden = AppHelper.isNoAdsPurchased(this);

        rtl = StorageUtils.isRightToLeft(this);

        // Read after setTheme so the value comes from the chosen theme; it is false when the theme
        // does not define globalDark.
        TypedArray ta = obtainStyledAttributes(new int[] {R.attr.globalDark});
        darkTheme = ta.getBoolean(0, false);
        ta.recycle();

        // This replaces the default handler for every thread in the process, and each newly
        // created screen replaces it again with one built for its own theme.
        crashHandler = CrashHandler.create(this, theme);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        // DIALOG_ICON maps through getImageIconDrawable and TASK_BAR_ICON through
        // getAudioIconDrawable; any other kind yields null. The provider keeps a reference to this
        // activity.
        iconProvider = new NotifyBuilder.ThemedIconProvider() {
            @Override public Drawable drawableFor(NotifyBuilder.IconKind kind, int path) {
                Drawable drawable = null;
                switch (kind) {
                    case DIALOG_ICON: drawable = AppHelper.getImageIconDrawable(BaseActivity.this, path); break;
                    case TASK_BAR_ICON: drawable = AppHelper.getAudioIconDrawable(BaseActivity.this, path); break;
                }
                return drawable;
            }
        };
        activeIconProvider = iconProvider;
        NotifyBuilder.setIconProvider(iconProvider);
    }

    @Override protected void attachBaseContext(Context newBase) {
        // The localized context is attached before anything else, so resources this activity loads
        // later come from it.
        super.attachBaseContext(AppHelper.getLocalizedContext(newBase));
    }

    @Override protected void onStart() {
        super.onStart();
        // The icon provider is static, so the screen coming to the front installs its own again.
        activeIconProvider = iconProvider;
        NotifyBuilder.setIconProvider(iconProvider);
        loadBannerAd();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the banner whenever the activity handles a configuration change itself; with no
        // adContainer or with ads hidden this does nothing.
        loadBannerAd();
    }

    @Override protected void onDestroy() {
        // The shared registration is cleared only if it is still this screen's provider; if
        // another screen installed its own in onStart, that one stays.
        if (activeIconProvider == iconProvider) {
            activeIconProvider = null;
            NotifyBuilder.setIconProvider(null);
        }
        super.onDestroy();
    }

    public boolean isAdsHidden() {
        return adsHidden;
    }

    public void setAdsHidden(boolean value) {
        // Hiding removes the banner views and drops the container reference, so later banner calls
        // return at once; passing false does not bring the container back.
        if (value && adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }
        adsHidden = value;
    }

    protected void initToolbar() {
        // Must run after the subclass sets its content view, since headerLayout is looked up
        // there.
        headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);

        // Inflated with no parent; the header receives it as its left view below.
        toolBarView = LayoutInflater.from(this).inflate(R.layout.toolbar_title, null);
        toolBarMenuIcon = (ImageView) toolBarView.findViewById(R.id.toolBarMenu);
        toolBarTitleContainer = (LinearLayout) toolBarView.findViewById(R.id.toolBarTitleContainer);
        toolBarTitleView = (TextView) toolBarView.findViewById(R.id.toolBarTitle);
        toolBarProgress = (ProgressBar) toolBarView.findViewById(R.id.toolBarProgress);

        // When rtl is set, the toolbar is forced to LTR and its menu icon and progress bar
        // are mirrored.
        if (rtl) {
            ViewCompat.setLayoutDirection(toolBarView, ViewCompat.LAYOUT_DIRECTION_LTR);
            StorageUtils.setRightToLeft(toolBarMenuIcon, true);
            StorageUtils.setRightToLeft(toolBarProgress, true);
        }

        headerLayout.setLeftView(toolBarView);

        // The spinner is created and titled with the app name here but is not attached to any view
        // in this method.
        titleBar = new ToolbarSpinner(this);
        titleBar.setTitle(getString(R.string.app_name));
    }

    protected void initFooter() {
        footerLayout = (HeaderLayout) findViewById(R.id.footerLayout);
    }

    protected void ensureBannerAd() {
        // Loads only when the container exists, ads are shown, and the container is empty or its
        // first child is not an AdView. A container holding some other view gets a load; one
        // already holding an AdView does not.
        if (adContainer != null && !adsHidden) {
            boolean load = true;
            if (adContainer.getChildCount() > 0) {
                load = !(adContainer.getChildAt(0) instanceof AdView);
            }
            if (load) {
                loadBannerAd();
            }
        }
    }

    // Reads the remote interstitial switch and preloads an interstitial when it is enabled.
    protected void fetchInterstitialState() {
        // Returning here leaves interstitialEnabled false, so loadInterstitialAd and
        // showInterstitialAd also return early.
        if (adsHidden) {
            return;
        }

        final String kAppName = "interst-state", kProjectName = "int-state";
        // validate returns true only for a non-empty response that decodes without throwing,
        // whatever the decoded state is; a decode error is logged and yields false.
        new LicenseVerifier(BaseActivity.this, kAppName, kProjectName, new LicenseVerifier.Validator() {
            @Override
            public boolean validate(String s) {
                boolean result = false;
                if (!StorageUtils.isNullOrEmpty(s)) {
                    try {
                        String state = StorageUtils.decode(s);
                        // Only the exact decoded text "enabled" turns interstitials on, and then
                        // one is preloaded at once; any other decoded value sets the flag to
                        // false.
                        interstitialEnabled = "enabled".equals(state);

                        if (interstitialEnabled) {
                            loadInterstitialAd();
                        }

                        result = true;
                    } catch (Exception e) {
                        Logger.error(logTag, "malformed interst response: " + s, e);
                    }
                }
                return result;
            }
        }).setAttempts(2).verify();
    }

    protected void loadInterstitialAd() {
        if (adsHidden || !interstitialEnabled) {
            return;
        }

        // A new ad is built only if there is none or the current one is neither loaded nor
        // loading, so repeated calls while a load is pending or an ad is ready do nothing.
        if (interstitialAd == null || (!interstitialAd.isLoaded() && !interstitialAd.isLoading())) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(AppHelper.getInterstitialAdUnitId());
            interstitialAd.setAdListener(new SimpleAdListener() {
                @Override
                public void onAdLoaded() {
                }
                @Override
                public void onAdClosed() {
                    // Dropping the reference lets the next loadInterstitialAd call build a fresh
                    // ad.
                    BaseActivity.this.interstitialAd = null;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    BaseActivity.this.interstitialAd = null;
                }
            });

            try {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            } catch (Exception e) {
                Logger.error(logTag, "loadAd on interstitial failed", e);
            }
        }
    }

    /**
     * Returns true only when a loaded ad was shown; nothing here starts a new load afterwards.
     */
    protected boolean showInterstitialAd() {
        if (adsHidden || !interstitialEnabled) {
            return false;
        }

        boolean shown = false;
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            shown = true;
        } else {
            Logger.verbose("TAG", "The interstitial wasn't loaded yet.");
        }
        return shown;
    }

    private void loadBannerAd() {
        // onStart, onConfigurationChanged and ensureBannerAd all pass through this guard.
        if (adContainer == null || adsHidden) {
            return;
        }
        BannerAds.loadBanner(this, adContainer, AppHelper.getBannerAdUnitId());
    }

}
