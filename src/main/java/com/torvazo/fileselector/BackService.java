/*
 * Runs a long-lived service whose foreground state is driven by intent actions handed to
 * onStartCommand: START_FOREGROUND posts an ongoing notification, STOP_FOREGROUND removes it, and
 * STOP ends the service. The isForeground flag decides whether a start calls startForeground or
 * only refreshes the notification already posted, and it keeps foreground removal from running
 * twice. Binding returns an empty LocalBinder.
 */
package com.torvazo.fileselector;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.torvazo.common.AppNotificationBuilder;
import com.torvazo.fileselector.model.ServiceAction;
import com.torvazo.fileselector.operations.AppHelper;

public class BackService extends Service {
    private static final String TAG = BackService.class.getName();
    private final IBinder binder = new LocalBinder();

    private NotificationManager notificationManager;

    /**
     * One id, fixed in onCreate, is used by startForeground, notify and the notification builder,
     * so a refresh replaces the shown notification instead of adding another.
     */
    private int notificationId;
    private boolean isForeground;

    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.notificationId = getClass().hashCode() - 1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId); // --- service action---
        // A sticky restart can deliver a null intent; the service then keeps running with no
        // action applied.
        if (intent != null) {
            ServiceAction action = ServiceAction.fromAction(intent.getAction());
            if (action != null) {
                switch (action) {
                    case START_FOREGROUND:
                        showNotification();
                        break;
                    case STOP_FOREGROUND:
                        stopForegroundNotification();
                        break;
                    case STOP:
                        isForeground = false;
                        stopSelf();
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown service action: " + action);
                }
            }
        }
        return START_STICKY; // If we get killed, after returning from here, restart
    }

    @Override
    public void onDestroy() {
        stopForegroundNotification();
        super.onDestroy();
    }

    private void showNotification() {
        Notification notification = buildNotification();
        // Only the first start promotes the service to the foreground; later starts reuse the same
        // id through the notification manager to update the notification in place.
        if (!isForeground) {
            startForeground(notificationId, notification);
            isForeground = true;
        } else {
            this.notificationManager.notify(this.notificationId, notification);
        }
    }

    private void stopForegroundNotification() {
        // The flag guard means onDestroy after STOP_FOREGROUND does not call stopForeground again;
        // passing true also removes the notification.
        if (isForeground) {
            isForeground = false;
            this.stopForeground(true);
        }
    }

    private Notification buildNotification() {
        String title = getString(R.string.app_name);
        String content = getString(R.string.working_in_background);

        Intent activityIntent = AppHelper.createEditIntent(getApplicationContext(), null);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching existing PendingIntent and
        // replaces its extras, so tapping the notification always launches the intent from
        // AppHelper.createEditIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AppNotificationBuilder builder = new AppNotificationBuilder(getApplicationContext(), this.notificationId);
        //@formatter:off
        Notification notification = builder
                .getBuilder()
                    .setOngoing(true) // keeps the notification permanent so that it cannot be dismissed
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(contentIntent)
                    .build();
        //@formatter:on
        return notification;
    }
}
