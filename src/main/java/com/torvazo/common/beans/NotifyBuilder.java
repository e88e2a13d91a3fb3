/*
 * Collects notification texts and icon resource ids through chainable setters and turns icon ids
 * into Drawables on demand. The constructor loads localized status texts once and installs a
 * process-wide ThemedIconProvider if none exists. Each builder then sends dialog and task-bar icon
 * requests through its own IconProvider wrapper. The wrapper adds an IconKind and asks whichever
 * static provider is current at call time. An id of 0 always resolves to null without any resource
 * lookup.
 */
package com.torvazo.common.beans;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.torvazo.common.Resources2;
import com.torvazo.common.StorageUtils;

public class NotifyBuilder {

  /**
   * Static and shared by all builders. The wrappers read it on each request, so replacing it
   * affects builders that already exist.
   */
  private static ThemedIconProvider iconProvider;

  private final Context context;

  private String title;

  private String contentText;

  private String subText;

  private String ticker;

  private String bigText;

  private String preparingText;

  private String completeText;

  private String canceledText;

  private String failedText;

  private String infoText;

  private String summary;

  private String tag;

  /**
   * Defaults to 0, so getIconDrawable returns null until setIcon is called; taskBarIcon behaves
   * the same way.
   */
  private int icon;

  private int dialogIcon = Resources2.Drawable2.dial_warning;

  private int taskBarIcon;

  private int syncIcon = android.R.drawable.stat_notify_sync;

  private int cancelIcon = android.R.drawable.ic_menu_close_clear_cancel;

  private int warningIcon = android.R.drawable.stat_sys_warning;

  private int taskBarWarningIcon = Resources2.Drawable2.dial_warning;

  private IconProvider dialogIconProvider;

  private IconProvider taskBarIconProvider;

  public NotifyBuilder(final Context context) {
    this.context = context;
    // These texts are read once here; a later change of the context's resources does not update
    // them.
    this.preparingText = context.getString(Resources2.String.preparing) + " ..";
    this.completeText = context.getString(Resources2.String.operation_complete);
    this.canceledText = context.getString(Resources2.String.operation_canceled);
    this.failedText = context.getString(Resources2.String.operation_failed);
    if (iconProvider == null) {
      // This default ignores kind and loads through the application context of the builder that
      // created it, for all later builders too.
      iconProvider = defaultIconProvider(context);
    }
    // Wraps each request with its kind and forwards it to the current static provider, or loads
    // the icon itself while no provider is set (the screen that set it was destroyed).
    this.dialogIconProvider = new IconProvider() {
      @Override
      public Drawable drawableFor(final int id) {
        // Copies the static field into a local, so the null check and the call use the same
        // provider even if setIconProvider runs in between.
        final ThemedIconProvider provider = iconProvider;
        return provider != null ? provider.drawableFor(IconKind.DIALOG_ICON, id) : loadDialogIcon(id);
      }
    };
    this.taskBarIconProvider = new IconProvider() {
      @Override
      public Drawable drawableFor(final int id) {
        final ThemedIconProvider provider = iconProvider;
        // Uses the same direct loader as dialog icons; only the IconKind given to the provider
        // differs.
        return provider != null ? provider.drawableFor(IconKind.TASK_BAR_ICON, id) : loadDialogIcon(id);
      }
    };
  }

  public static void setIconProvider(final ThemedIconProvider iconProvider) {
    // Takes effect for every builder at once. Passing null makes the wrappers load through their
    // own context until a new builder is constructed, which installs the default again.
    NotifyBuilder.iconProvider = iconProvider;
  }

  public Context getContext() {
    return context;
  }

  public String getPreparingText() {
    return preparingText;
  }

  public String getCompleteText() {
    return completeText;
  }

  public String getCanceledText() {
    return canceledText;
  }

  public String getFailedText() {
    return failedText;
  }

  public Drawable getIconDrawable() {
    // Goes through the dialog route, not the task-bar route.
    return resolveDialogIcon(icon);
  }

  public NotifyBuilder setIcon(final int icon) {
    this.icon = icon;
    return this;
  }

  public Drawable getDialogIconDrawable() {
    return resolveDialogIcon(dialogIcon);
  }

  public NotifyBuilder setDialogIcon(final int icon) {
    this.dialogIcon = icon;
    return this;
  }

  public String getTitle() {
    return title;
  }

  public NotifyBuilder setTitle(final String title) {
    this.title = title;
    return this;
  }

  public String getContentText() {
    return contentText;
  }

  public NotifyBuilder setContentText(final String contentText) {
    this.contentText = contentText;
    return this;
  }

  public String getSubText() {
    return subText;
  }

  public NotifyBuilder setSubText(final String subText) {
    this.subText = subText;
    return this;
  }

  public String getTicker() {
    return ticker;
  }

  public NotifyBuilder setTicker(final String ticker) {
    this.ticker = ticker;
    return this;
  }

  public int getSyncIcon() {
    return syncIcon;
  }

  public NotifyBuilder setSyncIcon(final int syncIcon) {
    this.syncIcon = syncIcon;
    return this;
  }

  public int getCancelIcon() {
    return cancelIcon;
  }

  public NotifyBuilder setCancelIcon(final int cancelIcon) {
    this.cancelIcon = cancelIcon;
    return this;
  }

  public int getWarningIcon() {
    return warningIcon;
  }

  public NotifyBuilder setWarningIcon(final int warningIcon) {
    this.warningIcon = warningIcon;
    return this;
  }

  public String getBigText() {
    return bigText;
  }

  public NotifyBuilder setBigText(final String bigText) {
    this.bigText = bigText;
    return this;
  }

  public Drawable getTaskBarIconDrawable() {
    return resolveTaskBarIcon(taskBarIcon);
  }

  public NotifyBuilder setTaskBarIcon(final int taskBarIcon) {
    this.taskBarIcon = taskBarIcon;
    return this;
  }

  public Drawable getTaskBarWarningIconDrawable() {
    return resolveTaskBarIcon(taskBarWarningIcon);
  }

  public NotifyBuilder setTaskBarWarningIcon(final int taskBarWarningIcon) {
    this.taskBarWarningIcon = taskBarWarningIcon;
    return this;
  }

  public String getInfoText() {
    return infoText;
  }

  public NotifyBuilder setInfoText(final String infoText) {
    this.infoText = infoText;
    return this;
  }

  public String getSummary() {
    return summary;
  }

  public NotifyBuilder setSummary(final String summary) {
    this.summary = summary;
    return this;
  }

  public String getTag() {
    return tag;
  }

  public NotifyBuilder setTag(final String tag) {
    this.tag = tag;
    return this;
  }

  /**
   * Sets the main, sync and task-bar icons only; dialog, cancel, warning and task-bar warning
   * icons keep their values.
   */
  public NotifyBuilder setAllIcons(final int icon) {
    setIcon(icon);
    setSyncIcon(icon);
    setTaskBarIcon(icon);
    return this;
  }

  public NotifyBuilder setSyncAndCancelIcons(final int icon) {
    setSyncIcon(icon);
    setCancelIcon(icon);
    return this;
  }

  /**
   * Sets title, big text and info text only; content, sub text, ticker and summary are left as
   * they were.
   */
  public NotifyBuilder setAllTexts(final String text) {
    setTitle(text);
    setBigText(text);
    setInfoText(text);
    return this;
  }

  private Drawable loadDialogIcon(final int icon) {
    return icon == 0 ? null : StorageUtils.getDrawable(context, icon);
  }

  private static ThemedIconProvider defaultIconProvider(final Context context) {
    // Falls back to the given context only when it has no application context. The static provider
    // keeps that context for every later builder.
    final Context appContext = context.getApplicationContext() != null
        ? context.getApplicationContext() : context;
    return new ThemedIconProvider() {
      @Override
      public Drawable drawableFor(final IconKind kind, final int icon) {
        return icon == 0 ? null : StorageUtils.getDrawable(appContext, icon);
      }
    };
  }

  private Drawable resolveDialogIcon(final int icon) {
    // The check for 0 happens first, so a provider is never asked for id 0.
    return icon == 0 ? null
        : (dialogIconProvider != null ? dialogIconProvider.drawableFor(icon) : loadDialogIcon(icon));
  }

  private Drawable resolveTaskBarIcon(final int icon) {
    return icon == 0 ? null
        : (taskBarIconProvider != null ? taskBarIconProvider.drawableFor(icon)
            : loadDialogIcon(icon));
  }

  /**
   * A per-builder view that hides the IconKind from callers; ThemedIconProvider below is the
   * shared form that receives it.
   */
  public interface IconProvider {

    Drawable drawableFor(int id);
  }

  public interface ThemedIconProvider {

    Drawable drawableFor(IconKind kind, int id);
  }

  public enum IconKind {
    DIALOG_ICON, TASK_BAR_ICON
  }
}
