/*
 * Keeps a NotificationReceiver alive and forwards its button callbacks to MainActivity. Each start
 * command destroys the previous receiver, creates a new one and posts the foreground notification.
 * Previous, play and next go to MainActivity only while an instance exists. Close stops the
 * service, destroys the receiver, and closes and finishes MainActivity. Close-player does the same
 * but leaves the activity open.
 */
package com.cytefen.freemusic.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cytefen.freemusic.MainActivity;

public class NotificationService extends Service {

    NotificationReceiver mNotificationReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command creates and registers a new receiver, replacing mNotificationReceiver.
        startNotification();
        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    void stopServiceAndShutNotification() {
        try {
            // After the first close, mNotificationReceiver is null, so later close actions do nothing.
            if (mNotificationReceiver != null) {
                stopSelf();
                if (mNotificationReceiver != null) {
                    mNotificationReceiver.destroy();
                    mNotificationReceiver = null;
                }
                // Only the full close action reaches this step. It stops playback in the activity
                // and then finishes the activity.
                MainActivity.getInstance().closePlayer();
                MainActivity.getInstance().finish();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the service and removes the notification and receivers, but leaves MainActivity and
     * its player untouched.
     */
    void stopServiceAndShutNotificationPlayer() {
        try {
            if (mNotificationReceiver != null) {
                stopSelf();
                if (mNotificationReceiver != null) {
                    mNotificationReceiver.destroy();
                    mNotificationReceiver = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void startNotification() {
        try {
            // Destroys the old receiver first, so its registrations and notification do not pile
            // up next to the new one.
            if (mNotificationReceiver != null) {
                mNotificationReceiver.destroy();
            }
            mNotificationReceiver = new NotificationReceiver(new NotificationCallbacks() {

                @Override
                public void onNotificationPre() {
                    // MainActivity is looked up on every tap because the activity may have been
                    // destroyed since the receiver was created.
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().onNotificationPre();
                    }
                }

                @Override
                public void onNotificationPlay() {
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().onNotificationPlay();
                    }
                }

                @Override
                public void onNotificationNext() {
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().onNotificationNext();
                    }
                }

                @Override
                public void onNotificationClose() {
                    NotificationService.this.stopServiceAndShutNotification();
                }

                @Override
                public void onNotificationClosePlayer() {
                    NotificationService.this.stopServiceAndShutNotificationPlayer();
                }
            }, NotificationService.this);

            // Posts the notification immediately, which makes the service foreground.
            mNotificationReceiver.recreateAndShowNotificationForeground();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound. It is driven only through start commands.
        return null;
    }
}
