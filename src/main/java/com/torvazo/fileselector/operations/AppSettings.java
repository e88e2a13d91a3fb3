/*
 * Process-wide singleton that mirrors the app's SharedPreferences as typed fields. The constructor
 * loads each field once, using the field initializers as defaults when a key is absent. Each
 * setter updates the field at once and stages the new value in one shared editor. Nothing reaches
 * storage until commit2 or clearAll runs, so callers must call commit2 after a batch of setters.
 */
package com.torvazo.fileselector.operations;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvazo.common.StorageUtils;
import com.torvazo.fileselector.model.ThemeStyle;
import com.torvazo.fileselector.model.FolderColor;
import com.torvazo.common.task.DisplayStyle;
import com.torvazo.common.task.SortOrder;

/**
 * app settings
 */
public class AppSettings {

    /**
     * Created on the first getInstance call and dropped again by clearAll.
     */
    private static AppSettings instance;

    /**
     * Pending edits staged by the setters. It is null after each commit, and getEditor creates it
     * again on demand.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    private int versionCode;

    private ThemeStyle theme = ThemeStyle.DARK;
    private FolderColor folderIcon = FolderColor.DARK_GRAY;

    private String appLang;

    private boolean homeCardsExp = true;
    private boolean homeLocalExp = true;
    private boolean homeCloudExp = true;

    private DisplayStyle chooserDesign = DisplayStyle.GRID;
    private SortOrder chooserOrder = SortOrder.DOWN_TIME;

    private DisplayStyle expDesign = DisplayStyle.GRID;
    private SortOrder expOrder = SortOrder.DOWN_TIME;

    private boolean expShowHidden = false;
    private boolean expShowExtensions = false;
    private boolean expUseLowerMenuBar = true;
    private boolean expAutoGotoDestTask = true;

    private boolean tbSelfCleaningClipboard = true;
    private boolean useNotifWithTasks = false;

    private boolean showMsgHowToSeeHidden = true;
    private boolean showMsgUpMediaTakes = true;
    private boolean showMsgOpenFileReadMode = true;

    private long lastTclean = -1;

    private int galleryBackground;

    /**
     * Field initializers run before this body, so each default below is the value the field
     * already holds. For example, a fresh install reads theme as DARK and lastTclean as -1.
     */
    private AppSettings(Context ctx) {
        prefs = StorageUtils.getPreferences(ctx);

        // versionCode has no initializer, so an absent key reads as 0. hasVersionChanged relies on
        // this value.
        versionCode = prefs.getInt("version-code", versionCode);

        // The enum lookups take the current value as their second argument, which it receives for
        // a stored id or code that matches no entry.
        theme = ThemeStyle.fromId(prefs.getInt("theme", theme.id), theme);
        folderIcon = FolderColor.fromCode(prefs.getInt("folder-icon", folderIcon.code), folderIcon);
        appLang = prefs.getString("app-lang", appLang);

        homeCardsExp = prefs.getBoolean("home-cards-exp", homeCardsExp);
        homeLocalExp = prefs.getBoolean("home-local-exp", homeLocalExp);
        homeCloudExp = prefs.getBoolean("home-cloud-exp", homeCloudExp);

        // These lookups receive only the stored code; their result for an unmatched code comes
        // from the enums themselves.
        chooserDesign = DisplayStyle.fromCode(prefs.getInt("chooser-design", chooserDesign.code));
        chooserOrder = SortOrder.fromCode(prefs.getInt("chooser-order", chooserOrder.code));

        expDesign = DisplayStyle.fromCode(prefs.getInt("exp-design", expDesign.code));
        expOrder = SortOrder.fromCode(prefs.getInt("exp-order", expOrder.code));

        expShowHidden = prefs.getBoolean("exp-show-hid", expShowHidden);
        expShowExtensions = prefs.getBoolean("exp-show-ext", expShowExtensions);
        expUseLowerMenuBar = prefs.getBoolean("exp-use-lower-menu-bar", expUseLowerMenuBar);
        expAutoGotoDestTask = prefs.getBoolean("exp-auto-goto-dest-task", expAutoGotoDestTask);

        tbSelfCleaningClipboard = prefs.getBoolean("tb-self-cleaning-clipboard", tbSelfCleaningClipboard);
        useNotifWithTasks = prefs.getBoolean("use-notif-with-tasks", useNotifWithTasks);

        showMsgHowToSeeHidden = prefs.getBoolean("show-msg-how-to-see-hidden", showMsgHowToSeeHidden);
        showMsgUpMediaTakes = prefs.getBoolean("show-msg-up-media-takes", showMsgUpMediaTakes);
        showMsgOpenFileReadMode = prefs.getBoolean("show-msg-open-file-read-mode", showMsgOpenFileReadMode);

        lastTclean = prefs.getLong("last-tclean", lastTclean);

        galleryBackground = prefs.getInt("gallery-background", galleryBackground);
    }

    /**
     * Lazy, with no locking. Only the context given on the first call is used to open the
     * preferences.
     */
    public static AppSettings getInstance(Context ctx) {
        if (instance == null) {
            instance = new AppSettings(ctx);
        }
        return instance;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Setters follow one pattern: update the field, then stage the key in the editor. Getters see
     * the new value at once, but it only persists after commit2.
     */
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        getEditor().putInt("version-code", versionCode);
    }

    public ThemeStyle getTheme() {
        return theme;
    }

    public void setTheme(ThemeStyle theme) {
        this.theme = theme;
        getEditor().putInt("theme", theme.id);
    }

    public FolderColor getFolderIcon() {
        return folderIcon;
    }

    public void setFolderIcon(FolderColor folderIcon) {
        this.folderIcon = folderIcon;
        getEditor().putInt("folder-icon", folderIcon.code);
    }

    /**
     * @return the app language
     */
    public String getAppLang() {
        return appLang;
    }

    public void setAppLang(String lang) {
        appLang = lang;
        getEditor().putString("app-lang", appLang);
    }

    /**
     * @return true if home cards view is extended
     */
    public boolean isHomeCardsExp() {
        return homeCardsExp;
    }

    public void setHomeCardsExp(boolean b) {
        this.homeCardsExp = b;
        getEditor().putBoolean("home-cards-exp", b);
    }

    /**
     * @return true if home local view is extended
     */
    public boolean isHomeLocalExp() {
        return homeLocalExp;
    }

    public void setHomeLocalExp(boolean b) {
        this.homeLocalExp = b;
        getEditor().putBoolean("home-local-exp", b);
    }

    /**
     * @return true if home cloud view is extended
     */
    public boolean isHomeCloudExp() {
        return homeCloudExp;
    }

    public void setHomeCloudExp(boolean b) {
        this.homeCloudExp = b;
        getEditor().putBoolean("home-cloud-exp", b);
    }

    /**
     * @return the chooser design style
     */
    public DisplayStyle getChooserDesign() {
        return chooserDesign;
    }

    public void setChooserDesign(DisplayStyle chooserDesign) {
        this.chooserDesign = chooserDesign;
        getEditor().putInt("chooser-design", chooserDesign.code);
    }

    /**
     * @return the chooser order
     */
    public SortOrder getChooserOrder() {
        return chooserOrder;
    }

    public void setChooserOrder(SortOrder chooserOrder) {
        this.chooserOrder = chooserOrder;
        getEditor().putInt("chooser-order", chooserOrder.code);
    }

    /**
     * @return the explorer design style
     */
    public DisplayStyle getExpDesign() {
        return expDesign;
    }

    public void setExpDesign(DisplayStyle expDesign) {
        this.expDesign = expDesign;
        getEditor().putInt("exp-design", expDesign.code);
    }

    /**
     * @return the explorer order
     */
    public SortOrder getExpOrder() {
        return expOrder;
    }

    public void setExpOrder(SortOrder expOrder) {
        this.expOrder = expOrder;
        getEditor().putInt("exp-order", expOrder.code);
    }

    /**
     * @return true if hidden files are shown
     */
    public boolean isExpShowHidden() {
        return expShowHidden;
    }

    public void setExpShowHidden(boolean b) {
        this.expShowHidden = b;
        getEditor().putBoolean("exp-show-hid", b);
    }

    /**
     * @return true if file extensions are shown
     */
    public boolean isExpShowExtensions() {
        return expShowExtensions;
    }

    public void setExpShowExtensions(boolean b) {
        this.expShowExtensions = b;
        getEditor().putBoolean("exp-show-ext", b);
    }

    /**
     * @return true if lower menu bar is enabled
     */
    public boolean isExpUseLowerMenuBar() {
        return expUseLowerMenuBar;
    }

    public void setExpUseLowerMenuBar(boolean b) {
        this.expUseLowerMenuBar = b;
        getEditor().putBoolean("exp-use-lower-menu-bar", b);
    }

    /**
     * @return true if the user is taken to the destination task automatically
     */
    public boolean isExpAutoGotoDestTask() {
        return expAutoGotoDestTask;
    }

    public void setExpAutoGotoDestTask(boolean b) {
        this.expAutoGotoDestTask = b;
        getEditor().putBoolean("exp-auto-goto-dest-task", b);
    }

    /**
     * @return true if self cleaning clipboard is active
     */
    public boolean isTbSelfCleaningClipboard() {
        return tbSelfCleaningClipboard;
    }

    public void setTbSelfCleaningClipboard(boolean b) {
        this.tbSelfCleaningClipboard = b;
        getEditor().putBoolean("tb-self-cleaning-clipboard", b);
    }

    /**
     * @return true to use notification with tasks
     */
    public boolean isUseNotifWithTasks() {
        return useNotifWithTasks;
    }

    public void setUseNotifWithTasks(boolean b) {
        this.useNotifWithTasks = b;
        getEditor().putBoolean("use-notif-with-tasks", b);
    }

    /**
     * @return true if message how to see hidden has to be shown
     */
    public boolean isShowMsgHowToSeeHidden() {
        return showMsgHowToSeeHidden;
    }

    public void setShowMsgHowToSeeHidden(boolean b) {
        this.showMsgHowToSeeHidden = b;
        getEditor().putBoolean("show-msg-how-to-see-hidden", b);
    }

    /**
     * @return true if message up media files take has to be shown
     */
    public boolean isShowMsgUpMediaTakes() {
        return showMsgUpMediaTakes;
    }

    public void setShowMsgUpMediaTakes(boolean b) {
        this.showMsgUpMediaTakes = b;
        getEditor().putBoolean("show-msg-up-media-takes", b);
    }

    /**
     * @return true if message open file read mode has to be shown
     */
    public boolean isShowMsgOpenFileReadMode() {
        return showMsgOpenFileReadMode;
    }

    public void setShowMsgOpenFileReadMode(boolean b) {
        this.showMsgOpenFileReadMode = b;
        getEditor().putBoolean("show-msg-open-file-read-mode", b);
    }

    /**
     * @return the last cleaning time
     */
    public long getLastTclean() {
        return lastTclean;
    }

    public void setLastTclean(long lastTclean) {
        this.lastTclean = lastTclean;
        getEditor().putLong("last-tclean", lastTclean);
    }

    /**
     * @return the gallery background
     */
    public int getGalleryBackground() {
        return galleryBackground;
    }

    public void setGalleryBackground(int galleryBackground) {
        this.galleryBackground = galleryBackground;
        getEditor().putInt("gallery-background", galleryBackground);
    }

    /**
     * @return the editor
     */
    public SharedPreferences.Editor getEditor() {
        // Public, so callers can stage other keys as well; those keys are written by the next
        // commit2.
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    /**
     * The commit is synchronous. Clearing the editor afterwards means the next setter starts a
     * fresh batch.
     */
    public void commit2() {
        getEditor().commit();
        editor = null;
    }

    /**
     * delete all elements
     */
    public void clearAll() {
        // Wipes every stored key. It drops the singleton so the next getInstance reloads defaults,
        // while references already held still see the old field values.
        getEditor().clear().commit();
        instance = null;
    }

}
