/*
 * Provides a base fragment that caches local-database, settings and event-log helpers on attach
 * and forwards header, footer and navigation requests to the hosting context when that context
 * implements ExplorerView. Lifecycle and mode changes lead into two hooks for subclasses.
 * onPrepare runs on create and when the mode becomes EXPLORE or OPERATE. onViewReady runs after
 * activity creation and on every mode change. A mode given to setMode is stored and applied when
 * the fragment is shown again. Chooser results with request code 100 become an array of paths,
 * passed to pickCallback.
 */
package com.torvazo.fileselector.chooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.torvazo.billing.BillingHelper;
import com.torvazo.common.ClickListener;
import com.torvazo.common.EventLog;
import com.torvazo.common.FileRef;
import com.torvazo.common.Logger;
import com.torvazo.common.MediaPathResolver;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.beans.ActionItem;
import com.torvazo.fileselector.BaseActivity;
import com.torvazo.fileselector.MainActivity;
import com.torvazo.fileselector.MyApp;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.model.NavAction;
import com.torvazo.fileselector.model.ExplorerType;
import com.torvazo.fileselector.model.ExplorerView;
import com.torvazo.fileselector.model.MenuItem;
import com.torvazo.fileselector.model.NavigationListener;
import com.torvazo.fileselector.model.StorageType;
import com.torvazo.fileselector.beans.ViewSpec;
import com.torvazo.fileselector.database.QuickAccessDb;
import com.torvazo.fileselector.operations.AppSettings;

import java.util.Collections;
import java.util.List;

/**
 * Base fragment that forwards header, footer and navigation calls to its hosting context.
 */
public abstract class BaseChooserFragment extends Fragment {

    private static final String TAG = BaseChooserFragment.class.getName();
    /**
     * Navigation listener shared by all fragments
     */
    protected static NavigationListener sHost;
    /**
     * Access to local persistence
     */
    protected QuickAccessDb dataStore;
    /**
     * Access to globally stored user preferences and such
     */
    protected AppSettings storage;
    /**
     * Built from the application instance rather than the attached context, and created anew on
     * each attach.
     */
    protected EventLog accessHelper;
    /**
     * Read from the globalDark theme attribute in onCreate; false when the theme does not define
     * it.
     */
    protected boolean darkTheme;
    protected boolean usingTablet;
    /**
     * Receives the paths from the next successful chooser result; handleChooserResult clears it on
     * most paths, so a subclass must set it again before each pick.
     */
    protected Callbacks.Consumer<String[]> pickCallback;
    /**
     * Set in onAttach and returned by the getContext override; this class never clears it.
     */
    private Context context;
    /**
     * Stored by setMode and applied in onHiddenChanged when the fragment becomes visible; it is
     * not reset after being applied, so later reveals apply it again.
     */
    private NavAction pendingMode;
    private Bundle arguments;
    /**
     * Set in onDestroy and checked by isReady, so forwarding stops once the fragment is destroyed.
     */
    private boolean destroyed;
    /**
     * Non-null only when the attached context implements ExplorerView; while null, every
     * forwarding helper does nothing, logs, or returns false or null.
     */
    private ExplorerView listener;

    /**
     * Sets the navigation listener shared by all fragments.
     *
     * @param navigationListener the listener to share
     */
    public static void setNavigationListener(NavigationListener navigationListener) {
        // Static, so one listener is shared by every instance, and a later call replaces it for
        // all of them.
        sHost = navigationListener;
    }

    @Override
    public void onAttach(Context context) {
        // Stored before super.onAttach so the overridden getContext already returns it during the
        // rest of attach.
        this.context = context;
        super.onAttach(context);

        dataStore = QuickAccessDb.getInstance(context);
        storage = AppSettings.getInstance(context);
        accessHelper = new EventLog(MyApp.getInstance());

        // A host that does not implement ExplorerView leaves listener null, and isReady then stays
        // false.
        if (context instanceof ExplorerView) {
            listener = (ExplorerView) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme
        TypedArray ta = getContext().obtainStyledAttributes(new int[]{R.attr.globalDark});
        // Index 0 is the only attribute requested; the array is recycled right after the read and
        // must not be used afterwards.
        darkTheme = ta.getBoolean(0, false);
        ta.recycle();

        usingTablet = StorageUtils.isTablet(getContext());
        // Called last so subclasses can read darkTheme and usingTablet inside onPrepare.
        onPrepare();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onViewReady();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 is handled; other results are dropped, and super is not called.
        if (requestCode == 100) { // File chooser selection
            handleChooserResult(resultCode, data);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Delegates to the host activity with the request code unchanged, so the result is
        // delivered to the activity's onActivityResult.
        getHostActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        System.gc();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // NONE means nothing is pending; any other stored mode is replayed on each reveal.
            if (pendingMode != NavAction.NONE) {
                onModeChanged(pendingMode);
            }
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Casts the attached context to an activity.
     *
     * @return the hosting activity
     */
    public Activity getHostActivity() {
        return (Activity) context;
    }

    public Resources getAppResources() {
        return getContext().getResources();
    }

    /**
     * Loads the string associated with the resId given from the app resources.
     *
     * @param resId the resource id
     * @return the loaded string
     */
    protected String loadString(int resId) {
        return getContext().getString(resId);
    }

    public Bundle getPendingArgs() {
        return arguments;
    }

    public void setMode(NavAction navAction, Bundle bundle) {
        // Only stores the mode and bundle; nothing runs until the fragment is next unhidden.
        pendingMode = navAction;
        arguments = bundle;
    }

    public void onModeChanged(NavAction navAction) {
        // EXPLORE and OPERATE re-run onPrepare before onViewReady; any other mode only runs
        // onViewReady.
        if (navAction == NavAction.EXPLORE || navAction == NavAction.OPERATE) {
            onPrepare();
        }

        onViewReady();
    }

    /**
     * Tells whether onDestroy() has been called on this fragment.
     */
    public boolean wasDestroyed() {
        return destroyed;
    }

    /**
     * Gets the helper of the main activity, or null when hosted by another activity.
     */
    public BillingHelper getMainController() {
        Activity myActivity = getHostActivity();
        return myActivity instanceof MainActivity
                ? ((MainActivity) myActivity).getPurchaseHelper() : null;
    }

    public boolean isSessionActive() {
        Activity hostActivity = getHostActivity();
        // True only when the host is a BaseActivity and reports ads hidden; false for any other
        // host.
        return hostActivity instanceof BaseActivity && ((BaseActivity) hostActivity).isAdsHidden();
    }

    /**
     * Called from onCreate() and when the mode changes to explore or operate.
     */
    protected void onPrepare() {
    }

    /**
     * Called from onActivityCreated() and on every mode change.
     */
    protected void onViewReady() {
    }

    /**
     * Shows the header's more menu; returns whether it was shown. By default nothing is shown.
     */
    public boolean showMoreMenu() {
        return false;
    }

    // ----------------
    // Common helpers
    // ----------------

    protected boolean hasController() {
        return listener != null;
    }

    protected boolean isReady() {
        // All three must hold; for example, a hidden fragment with a valid listener still skips
        // every forwarded call.
        return hasController() && !isHidden() && !wasDestroyed();
    }

    protected void refreshLocalAccesses() {
        if (isReady()) {
            listener.refreshLocalAccesses();
        } else {
            Logger.debug(TAG, "onChangeLocalAccesses() out of reach!");
        }
    }

    protected void navigateTo(MenuItem menuItem, ExplorerType explorerType,
                              Bundle params) {
        // Unlike the other helpers, this drops the request without logging when not ready.
        if (isReady()) {
            listener.onNavigation(menuItem, explorerType, params);
        }
    }

    protected boolean goBackView() {
        boolean handled;
        if (isReady()) {
            // Reports the listener's navigateBack() result. Returns false when not ready.
            handled = listener.navigateBack();
        } else {
            handled = false;
            Logger.debug(TAG, "onBackwardView() out of reach!");
        }
        return handled;
    }

    protected void showItem(ViewSpec viewSpec, NavAction navAction) {
        if (isReady()) {
            listener.navigate(viewSpec, navAction);
        } else {
            Logger.debug(TAG, "onBackwardView() out of reach!");
        }
    }

    protected void setFragmentBelow2(int titleRes) {
        if (isReady()) {
            listener.setFragmentBelow(titleRes);
        } else {
            Logger.debug(TAG, "setFragmentBelow() out of reach!");
        }
    }

    protected void setHeaderVisible2(boolean visible) {
        if (isReady()) {
            listener.setHeaderVisible(visible);
        } else {
            Logger.debug(TAG, "setHeaderVisible() out of reach!");
        }
    }

    protected void setHeaderTitle2(String title) {
        if (isReady()) {
            listener.setSubtitle(title);
        } else {
            Logger.debug(TAG, "setHeaderTitle() out of reach!");
        }
    }

    protected void setHeaderTitleView2(View titleView) {
        if (isReady()) {
            listener.setHeaderTitleView(titleView);
        } else {
            Logger.debug(TAG, "setHeaderTitleView() out of reach!");
        }
    }

    protected void setHeaderLeftView2(View leftView) {
        if (isReady()) {
            listener.setHeaderLeftView(leftView);
        } else {
            Logger.debug(TAG, "setHeaderLeftView() out of reach!");
        }
    }

    protected void setHeaderAction2(int index, ActionItem actionItem) {
        if (isReady()) {
            listener.setItemAt(index, actionItem);
        } else {
            Logger.debug(TAG, "setHeaderAction() out of reach!");
        }
    }

    protected void setHeaderActionVisible2(int actionIndex, boolean visible) {
        if (isReady()) {
            listener.setHeaderActionVisible(actionIndex, visible);
        } else {
            Logger.debug(TAG, "setHeaderActionVisible() out of reach!");
        }
    }

    protected void setHeaderActionEnabled2(int actionIndex, boolean enabled) {
        if (isReady()) {
            listener.setHeaderActionEnabled(actionIndex, enabled);
        } else {
            Logger.debug(TAG, "setHeaderActionEnabled() out of reach!");
        }
    }

    protected ImageView getHeaderActionView2(int actionIndex) {
        ImageView imageView;
        if (isReady()) {
            // Returns null when not ready, so callers must check before using the view.
            imageView = listener.getIconView(actionIndex);
        } else {
            imageView = null;
            Logger.debug(TAG, "getHeaderActionView() out of reach!");
        }
        return imageView;
    }

    protected void setHeaderMoreAction2(boolean forceShown, boolean enabled, ClickListener clickListener) {
        if (isReady()) {
            // Installs the more action at header index 0, labelled from R.string.more with the
            // ic_more icon; forceShown becomes its visibility.
            setHeaderAction2(0, new ActionItem(loadString(R.string.more),
                    R.drawable.ic_more).setVisible(forceShown).setEnabled(enabled).setClickListener(clickListener));
        } else {
            Logger.debug(TAG, "setHeaderMoreAction() out of reach!");
        }
    }

    protected void enableHeaderActions2() {
        if (isReady()) {
            // Passes index -1 instead of a single action position.
            listener.setHeaderActionEnabled(-1, true);
        } else {
            Logger.debug(TAG, "enableHeaderActions() out of reach!");
        }
    }

    public void setFooter2(List<ActionItem> actionItems) {
        if (isReady()) {
            listener.setItems(actionItems);
        } else {
            Logger.debug(TAG, "setFooter() out of reach!");
        }
    }

    public void discardFooter2() {
        if (isReady()) {
            // Passing null items removes the footer items instead of setting an empty list.
            listener.setItems(null);
        } else {
            Logger.debug(TAG, "discardFooter() out of reach!");
        }
    }

    // ----------------
    // Internal helpers
    // ----------------

    protected void handleChooserResult(int resultCode, Intent data) {
        // A cancelled result or null data skips straight to clearing pickCallback.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra defaults to the file-system code; fromCode returns null when the
            // code matches no type.
            StorageType chooserType = StorageType.fromCode(data.getIntExtra("chooser-type",
                    StorageType.FILE_SYSTEM.code));

            if (chooserType == null) {
                Logger.debug(TAG, "ChooserType not returned!");
                // Returns before pickCallback is cleared, so the callback stays set.
                return;
            }

            final boolean isFsPick;
            switch (chooserType) {
                case FILE_SYSTEM:
                    isFsPick = true;
                    break;
                case GOOGLE_DRIVE:
                case ONE_DRIVE:
                    isFsPick = false;
                    break;
                default:
                    // Types other than file system, Google Drive and OneDrive throw instead of
                    // being ignored.
                    throw new IllegalArgumentException("Unk. chooser type: " + chooserType);
            }

            String[] uriList = null;
            if (isFsPick) {
                List<Uri> uris = null;
                // A single Uri in getData takes precedence; the EXTRA_STREAM list is read only
                // when getData is null.
                if (data.getData() != null) {
                    uris = Collections.singletonList(data.getData());
                } else {
                    uris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                }
                if (uris != null && !uris.isEmpty()) {
                    uriList = new String[uris.size()];
                    // Resolves each Uri to an absolute path in order; for example, two picked Uris
                    // give a two-element array.
                    for (int k = 0; k < uris.size(); k++) {
                        // Translate file path right now
                        FileRef fileRef = MediaPathResolver.resolveFile(getContext(),
                                uris.get(k));
                        if (fileRef == null) {
                            StorageUtils.showToast(getContext(), loadString(R.string.operation_failed_try_again));
                            // One unresolvable Uri aborts the whole pick with a toast; the
                            // callback is not invoked and stays set.
                            return;
                        }
                        uriList[k] = fileRef.getAbsolutePath();
                    }
                }
            } else {
                // Drive and OneDrive results carry string entries in EXTRA_STREAM, which are
                // passed on without resolution.
                List<String> stringList = data.getStringArrayListExtra(Intent.EXTRA_STREAM);
                if (stringList != null && !stringList.isEmpty()) {
                    uriList = stringList.toArray(new String[stringList.size()]);
                }
            }

            // An empty or missing list leaves uriList null, so the callback is not invoked.
            if (pickCallback != null && uriList != null) {
                pickCallback.accept(uriList);
            }
        }

        // Reached after both successful and non-OK results, so each callback serves at most one
        // chooser result.
        pickCallback = null;
    }

}
