package com.torvazo.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.torvazo.common.beans.NotifyBuilder;

/**
 * The system notification of one task. It wraps a NotificationCompat.Builder and the
 * NotificationManager; titles, default texts and icons come from the task's NotifyBuilder. A null
 * title or text falls back to the NotifyBuilder's.
 */
public class AppNotificationBuilder {

    private final int notificationId;
    private final NotificationManager manager;
    private final NotificationCompat.Builder builder;
    private NotifyBuilder notifyBuilder;
    private String title;
    private String text;
    /**
     * 0 until start, prepareAlert or finish picks one; update then uses the sync icon.
     */
    private int smallIcon;

    public AppNotificationBuilder(Context context, int notificationId) {
        this.notificationId = notificationId;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Since Android 8 a notification is shown only in a channel; all tasks share one.
        String channelId = context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(Resources2.String.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        this.builder = new NotificationCompat.Builder(context, channelId);
    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    public void setNotifyBuilder(NotifyBuilder notifyBuilder) {
        this.notifyBuilder = notifyBuilder;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setContentIntent(PendingIntent intent) {
        builder.setContentIntent(intent);
    }

    /**
     * Null shows the NotifyBuilder's title. Shown on the next update.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Shown on the next update.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Shows the running task: its title, sync icon, ticker and an indeterminate bar. A null text
     * shows the preparing text.
     */
    public void start(String text) {
        this.title = null;
        this.text = text != null ? text : notifyBuilder.getPreparingText();
        smallIcon = notifyBuilder.getSyncIcon();
        builder.setTicker(notifyBuilder.getTicker())
                .setProgress(0, 0, true);
        update();
    }

    /**
     * A negative percent shows an indeterminate bar.
     */
    public void setProgress(int percent, String percentText, String countText) {
        builder.setProgress(100, Math.max(percent, 0), percent < 0)
                .setContentInfo(percentText)
                .setSubText(countText);
        update();
    }

    /**
     * Switches to the warning look for a question the task waits on; set the texts and update
     * next.
     */
    public void prepareAlert() {
        smallIcon = notifyBuilder.getWarningIcon();
        builder.setTicker(notifyBuilder.getTicker())
                .setProgress(0, 0, false)
                .setContentInfo(null)
                .setSubText(null);
    }

    public void update() {
        builder.setSmallIcon(smallIcon != 0 ? smallIcon : notifyBuilder.getSyncIcon())
                .setContentTitle(title != null ? title : notifyBuilder.getTitle())
                .setContentText(text);
        manager.notify(notificationId, builder.build());
    }

    /**
     * Replaces the running notification with the result. A message is shown with the warning icon;
     * without one the complete text is shown with the cancel (done) icon.
     */
    public void finish(boolean autoCancel, String title, String message) {
        this.title = title;
        this.text = message != null ? message : notifyBuilder.getCompleteText();
        smallIcon = message != null ? notifyBuilder.getWarningIcon() : notifyBuilder.getCancelIcon();
        builder.setProgress(0, 0, false)
                .setContentInfo(null)
                .setSubText(null)
                .setAutoCancel(autoCancel);
        update();
    }

    public void cancel() {
        manager.cancel(notificationId);
    }
}
