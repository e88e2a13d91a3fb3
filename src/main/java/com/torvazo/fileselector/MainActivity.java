/*
 * Runs the file manager's main screen. It hosts a navigation drawer, a header and footer action
 * bar, a bottom task panel and one container that holds the chooser fragments. The drawer, intents
 * and the back key all lead to showFragment. showFragment pushes the previous ViewSpec onto
 * fragmentHistory, resets the header and footer, then reuses or creates the fragment tagged with
 * the target's key and posts the swap transaction. currentEntry and fragmentHistory are the shared
 * navigation state: fragments of screens still in history are hidden, and the rest are removed.
 * Nothing is built until storage permission is granted and startApp runs.
 */
package com.torvazo.fileselector;

import sdk.SdkLoader;

import android.Manifest;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.torvazo.billing.BillingHelper;
import com.torvazo.billing.model.Purchase;
import com.torvazo.common.AppDialog;
import com.torvazo.common.ClickListener;
import com.torvazo.common.Dialogs;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.MenuPopup;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.VersionChecker;
import com.torvazo.common.beans.ActionGroup;
import com.torvazo.common.beans.ActionItem;
import com.torvazo.common.beans.ActionItem2;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.MediaType;
import com.torvazo.common.task.Settings2;
import com.torvazo.fileselector.adapter.NavMenuAdapter;
import com.torvazo.fileselector.beans.Access;
import com.torvazo.fileselector.beans.ExplorerInfo;
import com.torvazo.fileselector.beans.TabKey;
import com.torvazo.fileselector.beans.ViewSpec;
import com.torvazo.fileselector.chooser.BaseChooserFragment;
import com.torvazo.fileselector.chooser.ConfigFragment;
import com.torvazo.fileselector.chooser.ContentFragment;
import com.torvazo.fileselector.chooser.HomeFragment;
import com.torvazo.fileselector.chooser.ImageGalleryFragment;
import com.torvazo.fileselector.chooser.TextEditorFragment;
import com.torvazo.fileselector.chooser.explorer.ChooserFragment;
import com.torvazo.fileselector.gdrive.GoogleDriveExplorer;
import com.torvazo.fileselector.screens.AppsFragment;
import com.torvazo.fileselector.screens.FolderFragment;
import com.torvazo.fileselector.screens.MediaFragment;
import com.torvazo.fileselector.comps.MyDrawerLayout;
import com.torvazo.fileselector.download.tasks.TaskBar;
import com.torvazo.fileselector.download.tasks.TaskClipboard;
import com.torvazo.fileselector.model.Cancellable;
import com.torvazo.fileselector.model.ExplorerGroup;
import com.torvazo.fileselector.model.ExplorerType;
import com.torvazo.fileselector.model.ExplorerView;
import com.torvazo.fileselector.model.MenuItem;
import com.torvazo.fileselector.model.NavAction;
import com.torvazo.fileselector.model.ProviderKind;
import com.torvazo.fileselector.model.SettingKey;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.CacheCleaner;
import com.torvazo.fileselector.operations.FileOperations;
import com.torvazo.fileselector.operations.FileSelectorMenus;
import com.torvazo.fileselector.operations.StorageDirs;
import com.torvazo.fileselector.operations.ViewUtils;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MainActivity extends BaseActivity implements BillingHelper.Listener, VersionChecker.Listener,
        ExplorerView, TaskBar.TaskBarHost, EasyPermissions.PermissionCallbacks {

    private static final String TAG = MainActivity.class.getName();

    /**
     * The screen shown now. Its getKey value is the fragment manager tag that getFragment and
     * showFragment use to find the live fragment. It is null until the first showFragment.
     */
    private ViewSpec currentEntry;
    /**
     * Earlier screens, newest last. navigateBack pops from the end. showFragment removes an equal
     * entry before appending, so revisiting a screen moves it to the end instead of adding a
     * duplicate.
     */
    private List<ViewSpec> fragmentHistory = new ArrayList<>();
    private RelativeLayout contentLayout;
    /**
     * The edge the drawer is attached to, fixed in onCreate from rtl. Every open, close and
     * isDrawerOpen query passes it.
     */
    private int drawerGravity;
    private FrameLayout fragmentContainer;
    private MyDrawerLayout drawerLayout;
    private NavigationView navView;
    private ExpandableListView navMenu;
    /**
     * The bottom task panel. It must exist before updateDrawerLayout runs, because that method
     * sets the panel height; onWindowAttributesChanged checks it for null.
     */
    private TaskBar drawerHelper;
    /**
     * Set by an "edit-process" intent, consumed and cleared by showPendingProcess. While it is
     * set, startApp skips the security provider update, version check and interstitial fetch.
     */
    private String pendingProcessId;
    /**
     * The last window attributes received. A width above zero overrides the screen width both in
     * the footer slot count and in the wide-layout decision.
     */
    private WindowManager.LayoutParams windowParams;
    private BillingHelper purchaseHelper;
    /**
     * True while updateDrawerLayout keeps the drawer locked open as a side pane. In that state
     * closeDrawer, openDrawer, setDrawerEnabled and onPanelToggled do nothing, and back skips the
     * drawer step.
     */
    private boolean isWideLayout;
    /**
     * Interrupted and cleared in onDestroy when set.
     */
    private Thread backgroundThread;
    private FloatingActionButton fab;
    /**
     * Insertion order is the group order in the drawer. A null value marks a group without
     * children. The LOCAL and CLOUD groups hold lists that are changed in place.
     */
    private LinkedHashMap<TabKey, List<ExplorerInfo>> navItems = new LinkedHashMap<>();
    private NavMenuAdapter navAdapter;
    /**
     * Stored by addUpdateEntry and opened when the UPDATE drawer item is chosen.
     */
    private String updateUrl;

    /**
     * Shows a popup with one item per titled history entry. Choosing an item goes back to that
     * screen.
     */
    private final ClickListener historyClickListener = new ClickListener() {
        @Override
        public void onClick(final View v) {
            final List<ActionItem2> items = new ArrayList<>();
            // A snapshot is iterated because the item callbacks later change fragmentHistory
            // through showFragment.
            final List<ViewSpec> fragmentEntries = new ArrayList<>(fragmentHistory);
            // Walks from the end so the newest screen comes first. For example, history [HOME,
            // CONFIG, EXPLORER] lists EXPLORER, CONFIG, HOME.
            for (int i = fragmentEntries.size() - 1; i >= 0; i--) {
                final ViewSpec entry = fragmentEntries.get(i);
                final String title = entry.getTitle(MainActivity.this);
                if (title == null) {
                    Logger.warn(TAG, "FragmentEntry without title: " + entry);
                    continue;
                }
                items.add(new ActionItem2(null, title, new Callbacks() {
                    @Override
                    public void run() {
                        // Not forced, so the screen being left is pushed to history. The chosen
                        // entry is found in history, which lets its hidden fragment be reused.
                        showFragment(entry, NavAction.BACK, false);
                    }
                }));
            }
            // A no-op placeholder item keeps the popup from opening empty.
            if (items.isEmpty()) {
                items.add(new ActionItem2(null, getString(R.string.empty_history), new Callbacks() {
                    @Override
                    public void run() {
                    }
                }));
            }
            final MenuPopup popup = MenuPopup.createFromItems(MainActivity.this, items);
            MenuPopup.show(popup, titleBar);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Passing null means the framework recreates no saved fragments, so screens are always
        // built from startApp.
        super.onCreate(null);

        setContentView(R.layout.activity_main);

        initToolbar();
        initFooter();

        // The menu icon toggles the drawer. setDrawerEnabled hides this icon whenever the drawer
        // is disabled.
        toolBarMenuIcon.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(final View v) {
                toggleDrawer();
            }
        });

        drawerLayout = (MyDrawerLayout) findViewById(R.id.drawer_layout);
        navView = (NavigationView) findViewById(R.id.nav_view);
        contentLayout = (RelativeLayout) findViewById(R.id.view_layout);
        navMenu = (ExpandableListView) findViewById(R.id.nav_menu);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        adContainer = (LinearLayout) findViewById(R.id.adContainer);

        drawerHelper = new TaskBar(contentLayout, MainActivity.this);

        // add items to nav menu
        navAdapter = new NavMenuAdapter(navMenu, navItems);
        // The adapter wraps the same navItems map, so later puts followed by notifyDataSetChanged
        // show up in the drawer.
        navMenu.setAdapter(navAdapter);
        navMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false for EXPLORER groups lets the list expand or collapse them. Every
                // other group navigates, closes the drawer and consumes the click.
                final MenuItem viewType = navAdapter.getGroupAt(groupPosition).getViewType();
                if (viewType == MenuItem.EXPLORER) return false;
                onNavigation(viewType, ExplorerType.NONE, null);
                closeDrawer();
                return true;
            }
        });
        navMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The child's int code is mapped back to an ExplorerType. An unknown code is
                // logged and only the drawer closes.
                final ExplorerInfo info = navAdapter.getChildAt(groupPosition, childPosition);
                final int type = info.getType();
                final ExplorerType explorerType = ExplorerType.fromCode(type);
                if (explorerType == null) {
                    Logger.warn(TAG, "Unk. nav type: " + type);
                } else {
                    onNavigation(MenuItem.EXPLORER, explorerType, info.getExtras());
                }
                closeDrawer();
                return true;
            }
        });

        // set navigation drawer's position
        drawerGravity = rtl ? Gravity.RIGHT : Gravity.LEFT;
        ((DrawerLayout.LayoutParams) navView.getLayoutParams()).gravity = drawerGravity;
        // In right-to-left locales the drawer is set to the right edge, and the drawer layout
        // itself is laid out left to right.
        if (rtl) ViewCompat.setLayoutDirection(drawerLayout, ViewCompat.LAYOUT_DIRECTION_LTR);

        // update components layouts
        updateDrawerLayout();

        // Nothing past this point (menu, service, first screen) exists until startApp runs, either
        // now or from onPermissionsGranted. A denial finishes the activity.
        if (EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Already have permission, do the thing
            startApp();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.this_app_needs_to_access_your_storage),
                    12, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }

        // Any Throwable, including Errors from SdkLoader, is only logged so startup continues.
        try {
            SdkLoader.start(MainActivity.this, "YOUR_SDK_APP_ID");
        } catch (Throwable t) {
            Logger.warn(TAG, "aa.b.a error", t);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running instance take the same path as the launch intent.
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // show bottom panel (if we have tasks)
        drawerHelper.showPanelIfHasTasks();
    }

    /**
     * A notification tap reaches onNewIntent also while the activity is in front, where no onStart
     * follows, so the pending process is handled here, after onStart and onNewIntent alike.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showPendingProcess();
    }

    /**
     * Looks the id up in the TaskClipboard singleton. A finished task expands the bottom panel on
     * its first tab, a running task shows its progress dialog, and an unknown id is dropped. The
     * id is cleared in every case, so it is handled once.
     */
    private void showPendingProcess() {
        // if we have pending process id
        if (pendingProcessId != null) {
            // find the task
            final Settings2 task = TaskClipboard.getInstance().findTask(pendingProcessId);
            if (task != null) {
                // if the task has finished
                if (task.isFinished()) {
                    // expand bottom panel and select first tab
                    drawerHelper.selectTab(0);
                    drawerHelper.setPanelExpanded(true);

                } else {
                    // otherwise show the task's progress
                    task.showDialog();
                }
            }

            // reset pending process id
            pendingProcessId = null;
        }
    }

    @Override
    public void onWindowAttributesChanged(final WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
        this.windowParams = params;
        // Popups are sized from the window. updateDrawerLayout runs again because
        // windowParams.width feeds its wide-layout check.
        MenuPopup.setWindowSize(new Point(params.width, params.height));
        if (drawerHelper != null) {
            updateDrawerLayout();
            drawerHelper.updateLayoutParams(params);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is part of the wide-layout decision, so a rotation can switch between the
        // side pane and the sliding drawer.
        updateDrawerLayout();
        drawerHelper.refreshPanel();
    }

    @Override
    public void onBackPressed() {
        // if bottom drawer is open
        if (drawerHelper.isPanelOpen()) {
            drawerHelper.setPanelExpanded(false);

            // if the main drawer is open
        } else if (!isWideLayout && isDrawerOpen()) {
            closeDrawer();

        } else {
            // if the current screen handles back itself,
            // we should not go back
            if (currentEntry != null) {
                final Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentEntry.getKey());
                // When the current fragment is Cancellable and isCancelled returns true, back
                // stops here.
                if (fragment instanceof Cancellable && ((Cancellable) fragment).isCancelled()) return;

                // go back through the history (if any)
                if (navigateBack()) {
                    // ensureBannerAd runs only when navigateBack actually changed the screen.
                    ensureBannerAd();
                    return;
                }

                // if current fragment not home fragment, we should switch to home
                if (currentEntry.getViewType() != MenuItem.HOME) {
                    // Forced, so the screen left is not recorded. It is not in history either, so
                    // its fragment is removed instead of hidden.
                    showFragment(new ViewSpec(MenuItem.HOME, null), NavAction.NONE, true);
                    return;
                }
            }

            // Reached when no screen is set, or when HOME is showing and the history is empty.
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every attached fragment, hidden ones included, receives every result, so each one must
        // check the requestCode itself.
        for (final Fragment f : getSupportFragmentManager().getFragments()) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // clear the fragment host
        BaseChooserFragment.setNavigationListener(null);

        // free
        drawerHelper.destroy();

        // destroy purchase service
        if (purchaseHelper != null) {
            try {
                // dispose can throw a RuntimeException, which is logged rather than allowed to
                // stop the teardown.
                purchaseHelper.dispose();
            } catch (RuntimeException exc) {
                Logger.warn(TAG, "Service not registered", exc);
            }
        }

        // stop background thread
        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }

        // remove all fragments (from fragment manager)
        removeAllFragments();

        // stop service (if we do not have copy tasks)
        if (!TaskClipboard.getInstance().hasUnfinishedTasks())
            stopService(new Intent(this, BackService.class));

        super.onDestroy();

        // clean up resources
        System.gc();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // on menu click
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleDrawer();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Fragment requests (e.g. GET_ACCOUNTS) were answered by super; only the storage request is ours.
        if (requestCode == 12) EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Runs the full startup once the storage permission is granted.
        startApp();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Without storage access the activity shows a toast and finishes.
        StorageUtils.showToast(this, getString(R.string.this_app_can_not_work_without_required_permissions));
        finish();
    }

    @Override
    public void addUpdateEntry(String latestVersion, String url) {
        this.updateUrl = url;
        // The UPDATE group is appended after EXIT with the version in its title. Its null children
        // make it a plain item, and its click reaches onNavigation, which opens updateUrl.
        final TabKey key = new TabKey(MainActivity.this, MenuItem.UPDATE);
        key.setTitle(key.getTitle() + " (" + latestVersion + ")");
        navItems.put(key, null);
        navAdapter.notifyDataSetChanged();

    }

    @Override
    public void showUpdateDialog(final String latestVersion, final boolean mandatory, final String url, String changes) {
        final String updateStr = getString(R.string.new_version_available);
        final String versionStr = getString(R.string.version) + ": " + latestVersion;
        // The changes text is preferred. The generic message is used only when changes is null or
        // empty.
        String message = StorageUtils.isNullOrEmpty(changes) ? getString(R.string.new_version_message) : changes;

        final AppDialog dialog = AppDialog.create(MainActivity.this, updateStr);
        dialog.setSubtitle(versionStr);
        dialog.setMessage(message);
        // For a mandatory update the dialog stays open after the link opens, and the cancel
        // listener below finishes the activity and exits the app. An optional update just
        // dismisses the dialog.
        dialog.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                StorageUtils.openUrl(MainActivity.this, url, -1);
                if (!mandatory) {
                    dialog.dismiss();
                }
            }
        });
        Dialogs.addCancelButton(dialog, null);
        if (mandatory) {
            Dialogs.setCancelListener(dialog, new Callbacks() {
                @Override
                public void run() {
                    finish();
                    StorageUtils.exitApp();
                }
            });
        }
        dialog.show();
    }

    @Override
    public void refreshLocalAccesses() {
        // Requires buildNavMenu to have added the LOCAL group: the list is looked up with a newly
        // built TabKey, so it relies on TabKey equality. Old LOCAL_ACCESS children are dropped and
        // one child is appended per stored access, so these always follow the fixed local items.
        final List<Access> accesses = quickAccessDb.getEntriesByType(ProviderKind.LOCAL_ACCESS);
        final List<ExplorerInfo> items = navItems.get(new TabKey(MainActivity.this, ExplorerGroup.LOCAL));
        // Loops over a copy so removing from items does not disturb the iteration.
        for (final ExplorerInfo info : new ArrayList<>(items)) {
            if (info.getType() == ExplorerType.LOCAL_ACCESS.code) {
                items.remove(info);
            }
        }

        ExplorerInfo info;
        for (final Access access : accesses) {
            info = new ExplorerInfo(ExplorerType.LOCAL_ACCESS.code, R.drawable.ic_link, access.getName());
            // The path becomes the explorer root, which showFragment checks for existence before
            // opening a FolderFragment there.
            info.getExtras().putString("explorer-root", access.getPath());
            items.add(info);
        }

        navAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNavigation(final MenuItem menuItem, final ExplorerType explorerType, final Bundle extras) {
        // Navigation requests arriving while the activity finishes are ignored.
        if (isFinishing()) return;

        final boolean autoSwitch = extras != null && extras.getBoolean("auto-switch", false);
        // With "auto-switch" set, showInterstitialAd is not called and navigation always happens.
        // Otherwise navigation happens only when showInterstitialAd returns false.
        if (autoSwitch || !showInterstitialAd()) {
            // share
            if (menuItem == MenuItem.SHARE) {
                final String shareMessage = getString(R.string.app_name) + " " + getString(R.string.share_content) +
                        "\n" + StorageUtils.getShareLink(getPackageName());
                StorageUtils.shareText(MainActivity.this, getString(R.string.share_subject), shareMessage);

                // exit
            } else if (menuItem == MenuItem.EXIT) {
                finish();

                // update
            } else if (menuItem == MenuItem.UPDATE) {
                StorageUtils.openUrl(MainActivity.this, updateUrl, -1);

            } else {
                // Screen items open with EXPLORE and without force, so the current screen is
                // pushed to history first.
                showFragment(new ViewSpec(menuItem, explorerType, extras), NavAction.EXPLORE, false);
            }
        }
    }

    @Override
    public boolean navigateBack() {
        // Pops the newest entry and shows it forced, so the screen being left is not pushed back
        // onto history and its fragment is removed.
        if (fragmentHistory.size() > 0) {
            navigate(fragmentHistory.remove(fragmentHistory.size() - 1), NavAction.BACK);
            return true;
        }
        return false;
    }

    @Override
    public void navigate(final ViewSpec viewSpec, final NavAction action) {
        // Removes any equal entry so the target is never both current and in history.
        fragmentHistory.remove(viewSpec);
        showFragment(viewSpec, action, true);
    }

    @Override
    public void setFragmentBelow(int titleBarId) {
        ((RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams()).addRule(RelativeLayout.BELOW, titleBarId);
    }

    @Override
    public void setHeaderVisible(boolean show) {
        headerLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSubtitle(final String subtitle) {
        // With no subtitle, the app name shows with the history count and opens the history popup.
        // For example, three entries read "History (3)".
        if (subtitle != null) {
            toolBarTitleView.setText(subtitle);
            setHeaderTitleView(toolBarTitleView);
        } else {
            titleBar.setTitle(getString(R.string.app_name));
            titleBar.setDescription(getString(R.string.history) + " (" + fragmentHistory.size() + ")");
            titleBar.setOnClickListener(historyClickListener);
            setHeaderTitleView(titleBar);
        }
    }

    @Override
    public void setHeaderTitleView(final View view) {
        // A View can have only one parent, so the given view is detached from its current parent
        // first. null restores toolBarTitleView.
        toolBarTitleContainer.removeAllViews();
        if (view != null) {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
            toolBarTitleContainer.addView(view);
        } else toolBarTitleContainer.addView(toolBarTitleView);
    }

    public void setToolbarVisible(final boolean visible) {
        // The drawer is disabled while the toolbar progress is visible and enabled again when it
        // is hidden.
        setDrawerEnabled(!visible);
        toolBarProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setHeaderLeftView(final View view) {
        // Same detach rule as the title. null restores toolBarView on the left.
        if (view != null) {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
            headerLayout.setLeftView(view);
        } else headerLayout.setLeftView(toolBarView);
    }

    @Override
    public void setItemAt(final int index, final ActionItem item) {
        // A null item or an icon resource of 0 removes the icon at index. Otherwise
        // createActionIcon updates the existing view, or builds one that is then added on the
        // right.
        if (item != null && item.getIconRes() != 0) {
            // get view to modify
            ImageView imageView = (ImageView) headerLayout.getViewAt(index);

            // create view if not exists
            final boolean isNew = imageView == null;
            imageView = ViewUtils.createActionIcon(MainActivity.this, imageView, item);
            imageView.setId(index);

            // if new, add it
            if (isNew) headerLayout.addRightView(imageView);

        } else {
            headerLayout.removeViewAt(index);
        }
    }

    @Override
    public void setHeaderActionVisible(final int index, final boolean visible) {
        // An index of -1 applies to every right-side icon. Each icon's tag must be its ActionItem.
        if (index != -1) {
            final ImageView imageView = (ImageView) headerLayout.getViewAt(index);
            if (imageView != null) {
                // The ActionItem's own visible flag is kept in step with the view's visibility.
                final ActionItem ai = (ActionItem) imageView.getTag();
                ai.setVisible(visible);
                imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        } else for (final View v : headerLayout.getRightViews()) {
            final ActionItem ai = (ActionItem) v.getTag();
            ai.setVisible(visible);
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setHeaderActionEnabled(final int index, final boolean enabled) {
        // An index of -1 applies to every right-side icon. The flag drives the enabled state and
        // the icon's look.
        if (index != -1) {
            final ImageView imageView = (ImageView) headerLayout.getViewAt(index);
            if (imageView != null) {
                final ActionItem ai = (ActionItem) imageView.getTag();
                ai.setEnabled(enabled);
                ViewUtils.setIconEnabled(imageView, enabled);
            }
        } else for (final View v : headerLayout.getRightViews()) {
            final ActionItem ai = (ActionItem) v.getTag();
            ai.setEnabled(enabled);
            ViewUtils.setIconEnabled((ImageView) v, enabled);
        }
    }

    @Override
    public ImageView getIconView(final int index) {
        return (ImageView) headerLayout.getViewAt(index);
    }

    @Override
    public void setItems(final List<ActionItem> items) {
        // if we have no items, hide footer
        if (items == null || items.size() == 0) {
            footerLayout.setRightView(null);
            footerLayout.setVisibility(View.GONE);
            return;
        }

        final Point size = StorageUtils.getScreenSize(MainActivity.this);
        int maxSize = size.x < size.y ? size.x : size.y;
        if (windowParams != null && (windowParams.width > 0 && windowParams.width < maxSize))
            maxSize = windowParams.width;
        final int actionWidth = StorageUtils.dpToPx(getResources(), 64);
        int count = 5;
        while (count > 2 && actionWidth * count > maxSize) count--;

        // save old views
        final int viewCount = items.size();
        // Up to count existing footer icons are kept and handed to createActionIcon for reuse.
        final View[] oldViews = new View[count];
        for (int i = 0; i < count && i < footerLayout.getRightViewCount(); i++)
            oldViews[i] = footerLayout.getRightViewAt(i);

        // clear right menus
        footerLayout.setRightView(null);

        // iterate through menu item and add 'em to menu bar
        View view;
        for (int i = 0; i < count && i < viewCount; i++) {
            final ActionItem item = items.get(i);
            view = ViewUtils.createActionIcon(MainActivity.this, oldViews[i], item);

            // the last place is kept for the "more" item when there are too many items
            if (i < count - 1 || viewCount <= count) {
                if (rtl) {
                    footerLayout.addRightView(view);
                } else {
                    // Left to right each icon is inserted at its index. Right to left icons are appended.
                    footerLayout.addRightViewAt(view, i);
                }
            }
        }

        if (viewCount > count) {
            // create more item with the other items
            final List<ActionItem> moreItems = new ArrayList<>();
            // Starts at count-1 so the item that would have filled the last slot also goes into
            // the overflow menu.
            for (int idx = count - 1; idx < viewCount; idx++)
                moreItems.add(items.get(idx));
            final View moreView = ViewUtils.createActionIcon(MainActivity.this, oldViews[count - 1], new ActionItem(getString(R.string.more), R.drawable.ic_more).setClickListener(new ClickListener() {
                @Override
                public void onClick(final View v) {
                    final ActionGroup toolbar = new ActionGroup();
                    FileSelectorMenus.addMenuItems(MainActivity.this, toolbar, moreItems);

                    final MenuPopup popup = MenuPopup.create(MainActivity.this, toolbar);
                    MenuPopup.show(popup, v);
                }
            }));

            if (rtl) {
                footerLayout.addRightView(moreView);
            } else {
                // Left to right, "more" takes the last slot index. Right to left, it is appended
                // after the other icons.
                footerLayout.addRightViewAt(moreView, count - 1);
            }
        }

        footerLayout.setVisibility(View.VISIBLE);
    }

    public View setFabAction(int resId, final ClickListener listener) {
        // A resId of 0 hides the button. The button is returned so callers can adjust it further.
        fab.setImageResource(resId);
        fab.setOnClickListener(listener);
        fab.setVisibility(resId != 0 ? View.VISIBLE : View.GONE);
        return fab;
    }

    @Override
    public Fragment getFragment() {
        // Looks up by the current key. Because swapFragments posts its transaction, a new screen's
        // fragment can be missing here until that transaction has run.
        return currentEntry != null ? getSupportFragmentManager().findFragmentByTag(currentEntry.getKey()) : null;
    }

    @Override
    public void onPanelToggled(boolean open) {
        // Only in the narrow layout: an open task panel locks the drawer closed and hides the menu
        // icon, and closing the panel undoes both.
        if (!isWideLayout) {
            // when bottom panel opened, lock main drawer closed
            // otherwise unlock it
            if (open) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            else drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            // disable navigation drawer
            setDrawerEnabled(!open);
        }
    }

    @Override
    public String getStoredPayload(String name) {
        // Payloads are plain strings in the app preferences, keyed by name. A missing name yields
        // null.
        return appConfig.getPrefs().getString(name, null);
    }

    @Override
    public void storePayload(String name, String value) {
        appConfig.getPrefs().edit().putString(name, value).apply();
    }

    @Override
    public void onPurchaseResult(final Purchase p, final boolean success) {
        // Only the "no_ads" SKU is acted on. The success flag is stored and applied, and if ads
        // end up hidden while the config screen shows, its purchase entry is removed.
        if (p.getSku().equals("no_ads")) {
            AppHelper.setNoAdsPurchased(MainActivity.this, success);
            setAdsHidden(success);
            if (adsHidden) {
                final Fragment fragment = getFragment();
                if (fragment instanceof ConfigFragment)
                    ((ConfigFragment) fragment).removeItemsOfType(SettingKey.PURCHASE_NO_ADS);
            }
        }
    }

    @Override
    public void onPurchased(Purchase p) {
        StorageUtils.showToast(MainActivity.this, getString(R.string.thank_for_purchase));
        // A completed purchase shows a thank-you toast and is then handled as a successful result.
        onPurchaseResult(p, true);
    }

    @Override
    public void onError() {
    }

    public BillingHelper getPurchaseHelper() {
        return purchaseHelper;
    }

    /**
     * Runs once permission is held. Billing is set up only while ads are shown, and it stays null
     * if setListener throws, so getPurchaseHelper can return null. The fragment listener is set
     * before any screen is shown.
     */
    private void startApp() {
        // initialize purchase Helper,
        // if not purchased no_ADS
        if (!adsHidden) {
            purchaseHelper = new BillingHelper(MainActivity.this, StorageUtils.decodeToken(AppHelper.getEncodedToken()));
            try {
                purchaseHelper.setListener(MainActivity.this);
            } catch (RuntimeException exc) {
                Logger.warn(TAG, "purchase startSetup failed", exc);
                purchaseHelper = null;
            }
        }

        // set base fragment host
        BaseChooserFragment.setNavigationListener(this);

        // start background service
        startService(new Intent(this, BackService.class));

        // build nav menu
        buildNavMenu();

        // handle intent or switch view
        final MenuItem viewType = (MenuItem) getIntent().getSerializableExtra("view-type");

        // A launch targeting another screen seeds HOME as both the current entry and the history,
        // so back leads to HOME even though no HOME fragment exists yet.
        if (viewType != null && viewType != MenuItem.HOME) {
            // push home to the history
            currentEntry = new ViewSpec(MenuItem.HOME, null);
            fragmentHistory.add(currentEntry);
            switchView(viewType, null);
        } else switchView(MenuItem.HOME, new Runnable() {
            @Override
            public void run() {
                handleIntent(getIntent());
            }
        });

        // initialize cache cleaner
        CacheCleaner.init(MainActivity.this);

        // if we have no SDcard, show message
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Startup continues without mounted external storage. Only a toast is shown.
            StorageUtils.showToast(MainActivity.this, getString(R.string.media_not_mounted));
        }

        // if not resuming from background process
        if (pendingProcessId == null) {
            // update SecurityProvider
            updateSecurityProvider();
            // This activity is passed as the checker's listener, under the "ver-state" key.
            new VersionChecker(this, "ver-state", this).check();
            fetchInterstitialState();
        }
    }

    private void switchView(final MenuItem viewTag, final Runnable onCommit) {
        // Not forced and with NavAction.NONE, so an earlier current entry is pushed to history
        // like any normal switch.
        showFragment(new ViewSpec(viewTag, null), NavAction.NONE, false, onCommit);
    }

    /**
     * Returns true only when a screen was opened. An "edit-process" intent records the process id,
     * whose task is shown on resume. An invalid path or file shows a toast and returns false.
     */
    private boolean handleIntent(final Intent intent) {
        final String action = intent.getAction();
        final String contentType = intent.getType();
        final Bundle args = new Bundle();
        // Every intent extra is copied, so it reaches the fragment along with the explorer keys
        // added below.
        if (intent.getExtras() != null) args.putAll(intent.getExtras());
        if (action != null) {
            // resume in progress process
            if (action.equals("edit-process")) {
                // Returns false here even though a task may be shown, because no screen is opened.
                pendingProcessId = intent.getStringExtra("process-id");
                // On a cold start the launch intent is handled once HOME is committed, after onResume.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) showPendingProcess();
                return false;

                // if the user try to open folder
                // open shortcut to the chooser
            } else if (action.equals(android.content.Intent.ACTION_VIEW) && contentType != null) {
                // A file source opens its parent folder with the file highlighted. For example,
                // /sdcard/Docs/a.txt opens /sdcard/Docs and highlights a.txt. explorer-root is
                // null, so showFragment checks only explorer-current.
                if (contentType.equals("resource/folder")) {
                    boolean success = false;
                    final FileRef src = AppHelper.getSourceFromIntent(this, intent);
                    if (src != null) {
                        final FileRef folder = src.isDirectory() ? src : src.getParentFile();
                        if (folder != null && folder.isDirectory()) {
                            success = true;
                            args.putString("explorer-root", null);
                            args.putString("explorer-current", folder.getAbsolutePath());
                            // A reference comparison: it is true only when getParentFile was used.
                            if (folder != src)
                                args.putStringArray("explorer-highlight", new String[]{src.getAbsolutePath()});
                            showFragment(new ViewSpec(MenuItem.EXPLORER, ExplorerType.ROOT, args), NavAction.EXPLORE, false);
                        }
                    }
                    if (success) {
                        return true;
                    } else {
                        StorageUtils.showToast(MainActivity.this, getString(R.string.invalid_path));
                    }
                } else if (contentType.equals("application/zip")) {
                    boolean success = false;
                    final FileRef src = AppHelper.getSourceFromIntent(this, intent);
                    if (src != null && FileUtils.isZipFile(src)) {
                        final FileRef parent = src.getParentFile();
                        if (parent != null && parent.isDirectory()) {
                            success = true;
                            args.putString("explorer-root", null);
                            args.putString("explorer-current", parent.getAbsolutePath());
                            args.putString("explorer-file-to-unzip", src.getAbsolutePath());
                            showFragment(new ViewSpec(MenuItem.EXPLORER, ExplorerType.ROOT, args), NavAction.OPERATE, false);
                        }
                    }
                    if (success) {
                        return true;
                    } else {
                        StorageUtils.showToast(MainActivity.this, getString(R.string.invalid_file));
                    }
                } else if (contentType.startsWith("text/")) {
                    boolean success = false;
                    final FileRef file = AppHelper.getSourceFromIntent(this, intent);
                    if (file != null && file.isFile()) {
                        success = true;
                        args.putString("file-path", file.getAbsolutePath());
                        showFragment(new ViewSpec(MenuItem.TEXT_EDITOR, args), NavAction.EXPLORE, false);
                    }
                    if (success) {
                        return true;
                    } else {
                        StorageUtils.showToast(MainActivity.this, getString(R.string.invalid_file));
                    }
                } else if (contentType.startsWith("image/")) {
                    boolean success = false;
                    final FileRef file = AppHelper.getSourceFromIntent(this, intent);
                    if (file != null && file.isFile()) {
                        success = true;
                        args.putString("file-path", file.getAbsolutePath());
                        showFragment(new ViewSpec(MenuItem.IMAGE_GALLERY, args), NavAction.EXPLORE, false);
                    }
                    if (success) {
                        return true;
                    } else {
                        StorageUtils.showToast(MainActivity.this, getString(R.string.invalid_file));
                    }
                }
            }
        }
        // Other actions and content types are ignored silently.
        return false;
    }

    private void buildNavMenu() {
        // construct tabs and navigation items
        final TabKey homeKey = new TabKey(MainActivity.this, MenuItem.HOME);
        final TabKey localTab = new TabKey(MainActivity.this, ExplorerGroup.LOCAL);
        final TabKey cloudTab = new TabKey(MainActivity.this, ExplorerGroup.CLOUD);
        final TabKey configKey = new TabKey(MainActivity.this, MenuItem.CONFIG);
        final TabKey aboutKey = new TabKey(MainActivity.this, MenuItem.ABOUT);
        final TabKey shareKey = new TabKey(MainActivity.this, MenuItem.SHARE);
        final TabKey exitKey = new TabKey(MainActivity.this, MenuItem.EXIT);
        final List<ExplorerInfo> localItems = new ArrayList<>();
        final List<ExplorerInfo> cloudItems = new ArrayList<>();
        navItems.put(homeKey, null);
        navItems.put(localTab, localItems);
        navItems.put(cloudTab, cloudItems);
        navItems.put(configKey, null);
        navItems.put(aboutKey, null);
        navItems.put(shareKey, null);
        navItems.put(exitKey, null);

        // LOCAL_ACCESS is skipped here because refreshLocalAccesses adds those entries after this loop.
        for (ExplorerType type : ExplorerType.getLocalTypes()) {
            if (type == ExplorerType.LOCAL_ACCESS) continue;
            ExplorerInfo info = new ExplorerInfo(MainActivity.this, type);
            // Downloads is rooted at the downloads directory. Types with a media category carry
            // its code and the item's title instead.
            if (type == ExplorerType.DOWNS) {
                final FileRef downloadsDir = StorageDirs.getInstance(MainActivity.this).getDownloadsDir();
                info.getExtras().putString("explorer-root", downloadsDir.getAbsolutePath());

            } else {
                final MediaType mediaType = type.getMediaCategory();
                if (mediaType != null) {
                    info.getExtras().putInt("media-type", mediaType.code);
                    info.getExtras().putString("media-title", info.getTitle());
                }
            }
            localItems.add(info);
        }

        // add local access entries
        refreshLocalAccesses();

        for (ExplorerType type : ExplorerType.getCloudTypes()) {
            cloudItems.add(new ExplorerInfo(MainActivity.this, type));
        }

        navAdapter.notifyDataSetChanged();
    }

    private void updateSecurityProvider() {
        // Runs only on API 21 and above. A missing Play Services is logged, and startup continues
        // either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeeded(MainActivity.this);
            } catch (GooglePlayServicesRepairableException exc) {
                Logger.warn(TAG, "installIfNeeded repairable exception", exc);
                // Thrown when Google Play Services is not installed, up-to-date, or enabled
                GooglePlayServicesUtil.getErrorDialog(exc.getConnectionStatusCode(), MainActivity.this, 0);

            } catch (GooglePlayServicesNotAvailableException exc) {
                Logger.warn(TAG, "installIfNeeded not available exception", exc);
            }
        }
    }

    private boolean isDrawerOpen() {
        // All drawer queries and calls pass drawerGravity.
        return drawerLayout.isDrawerOpen(drawerGravity);
    }

    private void openDrawer() {
        // Opening requires the narrow layout and an enabled drawer. setDrawerEnabled and the task
        // panel control the second condition.
        if (!isWideLayout && drawerLayout.isEnabled()) drawerLayout.openDrawer(drawerGravity);
    }

    private void closeDrawer() {
        // In the wide layout the drawer is locked open as a pane, so closing is skipped.
        if (!isWideLayout) drawerLayout.closeDrawer(drawerGravity);
    }

    private void toggleDrawer() {
        if (isDrawerOpen()) closeDrawer();
        else openDrawer();
    }

    private void setDrawerEnabled(boolean enabled) {
        // In the wide layout the drawer and its icon are left untouched.
        if (!isWideLayout) {
            drawerLayout.setEnabled(enabled);
            toolBarMenuIcon.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    private void updateDrawerLayout() {
        // Phones never use the wide layout, so isWideLayout stays false for them.
        if (!StorageUtils.isTablet(MainActivity.this)) return;
        final Point size = StorageUtils.getScreenSize(MainActivity.this);

        // in large screen devices
        // if we use the half of screen, and we have enough place
        // for the content fragment, we should go without drawer (i.e. panel)
        int screenWidth = size.x;
        // Wide needs landscape and a width of at least 2.5 drawer widths. For example, a 300px
        // drawer needs 750px, so a 1280px landscape window qualifies. A positive window width
        // replaces the screen width.
        final int filled = Math.round(getResources().getDimensionPixelSize(R.dimen.nav_view_width) * 2.5f);
        if (windowParams != null && windowParams.width > 0) screenWidth = windowParams.width;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && screenWidth >= filled) {
            // nav view width
            final int paneHeight = getResources().getDimensionPixelSize(R.dimen.nav_view_width);
            if (rtl) {
                contentLayout.setPadding(0, 0, paneHeight, 0);
            } else {
                contentLayout.setPadding(paneHeight, 0, 0, 0);
            }

            if (rtl && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                final int width = size.x > size.y ? size.x : size.y;
                // In right-to-left landscape the drawer layout's right edge is set to the longer
                // screen side.
                drawerLayout.setRight(width);
            }

            // set bottom panel height
            drawerHelper.setPanelHeight(paneHeight);
            // The drawer is locked open with no dim, and the padding above keeps the content
            // beside it.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);

            // hide shadow
            drawerLayout.setScrimColor(getResources().getColor(R.color.transparent));

            isWideLayout = true;

        } else {
            // remove padding and header panel height
            contentLayout.setPadding(0, 0, 0, 0);
            drawerHelper.setPanelHeight(0);

            // Read before the layout changes. Because isWideLayout is already false when
            // onPanelToggled runs, an open task panel locks the drawer closed again. Otherwise the
            // drawer is unlocked and closed.
            final boolean revertState = drawerHelper.isPanelOpen();

            // show shadow
            drawerLayout.setScrimColor(0x99000000);

            isWideLayout = false;
            if (revertState) {
                // trigger pane toggled action
                onPanelToggled(true);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                closeDrawer();
            }
        }
    }

    /**
     * ROOT, LOCAL_ACCESS and DOWNS share FolderFragment and differ only by their args. The four
     * media types share MediaFragment. Any other type throws.
     */
    private BaseChooserFragment createExplorerFragment(ExplorerType type) {
        switch (type) {
            case ROOT:
                return new FolderFragment();

            case LOCAL_ACCESS:
                return new FolderFragment();

            case DOWNS:
                return new FolderFragment();

            case APPS:
                return new AppsFragment();

            case VIDEOS:
            case MUSIC:
            case IMGS:
            case DOCS:
                return new MediaFragment();

            case GOOGLE_DRIVE:
                return new GoogleDriveExplorer();
        }
        throw new IllegalArgumentException("Unk. explorer type: " + type);
    }

    /**
     * SHARE, EXIT and UPDATE have no fragment and would throw here. onNavigation handles them
     * before showFragment is reached.
     */
    private BaseChooserFragment createFragment(final ViewSpec entry) {
        final MenuItem viewType = entry.getViewType();
        switch (viewType) {
            case HOME:
                return new HomeFragment();

            case CONFIG:
                return new ConfigFragment();

            case ABOUT:
                return new ContentFragment();

            case TEXT_EDITOR:
                return new TextEditorFragment();

            case IMAGE_GALLERY:
                return new ImageGalleryFragment();

            case EXPLORER:
                return createExplorerFragment(entry.getExplorerType());
        }
        throw new IllegalArgumentException("Unk./Invalid view tag to create fragment: " + viewType);
    }

    private void showFragment(final ViewSpec viewSpec, final NavAction navMode, final boolean force) {
        showFragment(viewSpec, navMode, force, null);
    }

    /**
     * A local explorer whose root or current path fails ensureExists returns at once, leaving the
     * history and the screen unchanged.
     */
    private void showFragment(final ViewSpec viewSpec, final NavAction navMode, final boolean force, final Runnable onCommit) {
        // handle local explorer (i.e. /, /Downloads) when path not exists
        if (viewSpec.getViewType() == MenuItem.EXPLORER &&
                (viewSpec.getExplorerType() == ExplorerType.ROOT ||
                        viewSpec.getExplorerType() == ExplorerType.LOCAL_ACCESS ||
                        viewSpec.getExplorerType() == ExplorerType.DOWNS)) {
            final String root = viewSpec.getArgs().getString("explorer-root");
            final String current = viewSpec.getArgs().getString("explorer-current");
            if ((root != null && !FileOperations.ensureExists(this, new FileRef(root)))
                    || (current != null && !FileOperations.ensureExists(this, new FileRef(current)))) return;
        }

        final Fragment currentFragment = getFragment();
        // Without force, a different current screen moves to the end of history. A
        // ChooserFragment's current path is saved into its entry so it can be restored later.
        // Showing the same spec again pushes nothing.
        if (!force) {
            if (currentEntry != null && !viewSpec.equals(currentEntry)) {
                fragmentHistory.remove(currentEntry);
                fragmentHistory.add(currentEntry);

                // save current item
                if (currentFragment != null && currentFragment instanceof ChooserFragment) {
                    final ChooserView chooser = ((ChooserFragment) currentFragment).getChooserView();
                    if (chooser != null && chooser.getCurrentItem() != null) {
                        final String path = chooser.getCurrentItem().getPath();
                        currentEntry.setExplorerLastPath(path);
                    }
                }
            }

        }

        // Read before the target leaves history. currentInHistory decides whether the old fragment
        // is hidden (kept) or removed, and targetInHistory allows the target's fragment to be
        // reused.
        boolean currentInHistory = fragmentHistory.contains(currentEntry);
        boolean targetInHistory = fragmentHistory.contains(viewSpec);
        fragmentHistory.remove(viewSpec);

        // The header, footer, FAB and toolbar are reset to defaults, and the incoming fragment
        // sets its own. Hiding the progress enables the drawer again in the narrow layout.
        setToolbarVisible(false);
        headerLayout.setRightView(null);
        setFabAction(0, null);
        setFragmentBelow(R.id.headerLayout);
        setHeaderVisible(true);
        setHeaderLeftView(null);
        setHeaderTitleView(null);
        setSubtitle(null);
        setItems(null);

        Fragment fragment = null;
        // An existing fragment is reused only when forced, when the spec is current, or when it
        // was in history. A new fragment starts in NavAction.NONE mode, and a reused one gets
        // navMode.
        if (force || viewSpec.equals(currentEntry) || targetInHistory)
            fragment = getSupportFragmentManager().findFragmentByTag(viewSpec.getKey());
        if (fragment == null) {
            fragment = createFragment(viewSpec);
            ((BaseChooserFragment) fragment).setMode(NavAction.NONE, viewSpec.getArgs());

        } else {
            ((BaseChooserFragment) fragment).setMode(navMode, viewSpec.getArgs());
        }

        // if there is no currently active fragment or it is different from the new one
        if (fragment != currentFragment) {
            // the old fragment is only hidden when it stays in the history
            swapFragments(currentFragment, !currentInHistory, fragment, viewSpec.getKey(), onCommit);

        } else {
            ((BaseChooserFragment) fragment).onModeChanged(navMode);
        }
        // Updated at once, before the posted transaction runs.
        currentEntry = viewSpec;
    }

    private void swapFragments(final Fragment oldFragment, final boolean replace, final Fragment newFragment,
                               final String newFragmentTag, final Runnable onCommit) {
        // The transaction runs in a later main-thread message. commitAllowingStateLoss avoids an
        // exception if the state has already been saved.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

                if (oldFragment != null) {
                    if (replace) transaction.remove(oldFragment);
                    else transaction.hide(oldFragment); // otherwise hide it
                }

                // A fragment already in the manager is shown again, and a new one is added under
                // the given tag so findFragmentByTag can find it.
                if (newFragment.isHidden() || newFragment.isAdded()) {
                    transaction.show(newFragment);

                } else {
                    transaction.add(R.id.fragment_container, newFragment, newFragmentTag);
                }

                // startApp relies on this to handle the launch intent only after HOME is
                // committed.
                if (onCommit != null) transaction.runOnCommit(onCommit);

                transaction.commitAllowingStateLoss();
            }
        });
    }

    private void removeAllFragments() {
        // Each fragment is removed in its own transaction.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
        }
    }

}
