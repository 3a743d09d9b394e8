/*
 * Builds the media-control notification for a foreground service and turns taps on its buttons
 * back into calls on a callback object. The constructor registers the same instance for six action
 * strings, both on the service context and with LocalBroadcastManager. onReceive maps five of
 * these actions to the callbacks and uses the sixth to rebuild the notification. Each rebuild
 * reads the current track from AppManager and the play state from MainActivity, then posts a fresh
 * RemoteViews layout through startForeground under id 1. destroy undoes both registrations and
 * cancels id 1.
 */
package com.cytefen.freemusic.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import unnamed.AppManager;
import unnamed.AppUtils;
import unnamed.UrlImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import unnamed.Track;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * These action strings tie together the button PendingIntents, the intent filter and
     * onReceive. All three use these constants, so renaming a value keeps them in agreement.
     */
    public static final String NOTIFICATION_ACTION_PRE = "com.topapps.musiccloud.ACTION_PRE_NEW";
    public static final String NOTIFICATION_ACTION_NEXT = "com.topapps.musiccloud.ACTION_NEXT_NEW";
    public static final String NOTIFICATION_ACTION_PLAY = "com.topapps.musiccloud.ACTION_PLAY_NEW";
    public static final String NOTIFICATION_ACTION_CLOSE = "com.topapps.musiccloud.ACTION_CLOSE_NEW";
    public static final String NOTIFICATION_ACTION_CLOSE_PLAYER = "com.topapps.musiccloud.ACTION_CLOSE_PLAYER_NEW";
    public static final String NOTIFICATION_REFRESH_NOTIFICATION = "com.topapps.musiccloud.ACTION_ON_NEW_SONG_NEW";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action makes equals throw. The catch below swallows that and any callback
        // failure, so a bad broadcast or a failing callback never propagates out of onReceive.
        String action = intent.getAction();
        try {
            if (action.equals(NOTIFICATION_ACTION_PRE)) {
                mListener.onNotificationPre();
            } else if (action.equals(NOTIFICATION_ACTION_NEXT)) {
                mListener.onNotificationNext();
            } else if (action.equals(NOTIFICATION_ACTION_PLAY)) {
                mListener.onNotificationPlay();
            } else if (action.equals(NOTIFICATION_ACTION_CLOSE)) {
                mListener.onNotificationClose();
            } else if (action.equals(NOTIFICATION_ACTION_CLOSE_PLAYER)) {
                mListener.onNotificationClosePlayer();
            } else if (action.equals(NOTIFICATION_REFRESH_NOTIFICATION)) {
                // Rebuilds the notification from the current track and play state and posts it
                // again.
                recreateAndShowNotificationForeground();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the last notification posted by recreateAndShowNotificationForeground, and is cleared
     * by destroy.
     */
    Notification mNotification;
    /**
     * The layout created by the most recent createNotification call. Each rebuild replaces it.
     */
    RemoteViews mRemoteView;
    /**
     * The owning service. recreateAndShowNotificationForeground casts it back to Service, and
     * destroy sets it to null.
     */
    Context mContext;
    NotificationCallbacks mListener;

    public NotificationReceiver(NotificationCallbacks listener, Service context) {
        super();
        this.mListener = listener;
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(NOTIFICATION_ACTION_PRE);
        intentfilter.addAction(NOTIFICATION_ACTION_NEXT);
        intentfilter.addAction(NOTIFICATION_ACTION_PLAY);
        intentfilter.addAction(NOTIFICATION_ACTION_CLOSE);
        intentfilter.addAction(NOTIFICATION_ACTION_CLOSE_PLAYER);
        intentfilter.addAction(NOTIFICATION_REFRESH_NOTIFICATION);
        // From Android 13, a context-registered receiver must state whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, which include the button
        // PendingIntents created below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, intentfilter);
        }
        // A second, in-process registration, so that LocalBroadcastManager sends of the same
        // actions also reach onReceive.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                this, intentfilter);
        mContext = context;
    }

    public void recreateAndShowNotificationForeground() {
        Notification notification = createNotification();
        // The cast holds because the constructor accepts only a Service for mContext. The
        // notification is posted before it is stored in mNotification.
        showNotificationForeground((Service) mContext, notification);
        mNotification = notification;
    }

    @SuppressLint("NewApi")
    Notification createNotification() {
        Notification notification = null;
        // The builder, the PendingIntents and the package name all come from the static
        // MainActivity instance rather than from mContext. If that instance is null, a
        // NullPointerException follows. onReceive and NotificationService.startNotification catch
        // it.
        MainActivity activity = MainActivity.getInstance();

        String title = AppUtils.getString(R.string.app_name);

        // Tapping the notification body opens MainActivity. FLAG_CANCEL_CURRENT discards any
        // earlier activity PendingIntent with request code 1 and creates a new one.
        PendingIntent pIntent = PendingIntent.getActivity(activity, 1, new Intent(activity,
                MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder = new Notification.Builder(activity);
        builder.setSmallIcon(R.drawable.abd_ic_launcher);
        builder.setAutoCancel(true);
        builder.setTicker(title);
        builder.setContentIntent(pIntent);

        // When there is no playing list or no current track, songInfo is null. The title and
        // thumbnail steps are then skipped and the layout keeps its defaults.
        Track songInfo = AppManager.mPlayingListInfo == null ? null : AppManager.mPlayingListInfo.currentVideoInfo;

        RemoteViews remoteViews = new RemoteViews(activity.getPackageName(), R.layout.controller_notification_player_view);
        mRemoteView = remoteViews;

        // All four button intents use request code 1 but carry different actions, so each is a
        // separate PendingIntent.
        remoteViews.setOnClickPendingIntent(R.id.notification_pre, notificationCreatePendingIntent(NOTIFICATION_ACTION_PRE, activity));
        remoteViews.setOnClickPendingIntent(R.id.notification_next, notificationCreatePendingIntent(NOTIFICATION_ACTION_NEXT, activity));
        remoteViews.setOnClickPendingIntent(R.id.notification_play, notificationCreatePendingIntent(NOTIFICATION_ACTION_PLAY, activity));
        remoteViews.setOnClickPendingIntent(R.id.notification_close, notificationCreatePendingIntent(NOTIFICATION_ACTION_CLOSE, activity));

        if (songInfo != null) {
            remoteViews.setTextViewText(R.id.notification_title, songInfo.getTitle());
        }

        builder.setContent(remoteViews);

        // Before Jelly Bean there is no build() or priority, so getNotification is used without
        // setting a priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
            notification.priority = Notification.PRIORITY_MAX;
        } else {
            notification = builder.getNotification();
        }
        // FLAG_NO_CLEAR keeps the notification in place when the user clears all notifications.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        if (songInfo != null && !AppUtils.isNullOrEmpty(songInfo.thumbnailUrl)) {
            Bitmap cachedBitmap = UrlImageLoader.getInstance().getCachedBitmap(songInfo.thumbnailUrl);
            // On a cache miss the notification is returned without a thumbnail. A background load
            // is started, and its completion requests another refresh.
            if (cachedBitmap == null) {
                // Refresh the notification once the thumbnail has been loaded
                UrlImageLoader.getInstance().loadImage(songInfo.thumbnailUrl, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {}

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {}

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        try {
                            // Compares the loaded URI with the URL captured for the track when the
                            // notification was built. A load that finishes for a different URI
                            // does not trigger a refresh.
                            if (songInfo.thumbnailUrl.equals(imageUri)) {
                                MainActivity.getInstance().refreshNotificationState();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {}

                });
            } else {
                remoteViews.setImageViewBitmap(R.id.just_icon, cachedBitmap);
            }
        }

        // Shows the play icon when isCustomPlaying is false and the pause icon when it is true.
        // This can be set after build() because it changes the same RemoteViews object that is
        // posted afterwards.
        remoteViews.setImageViewResource(R.id.notification_img_play, !MainActivity.getInstance().isCustomPlaying() ? R.drawable.abc_ic_action_play : R.drawable.abc_ic_action_pause);

        return notification;
    }

    void showNotificationForeground(Service service, Notification notification) {
        if (service != null) {
            // Id 1 is shared with showNotification and with destroy's cancel(1), so all three
            // refer to the same notification slot.
            service.startForeground(1, notification);
        }
    }

    /**
     * Posts the notification without making any service foreground, using the same id 1.
     */
    void showNotification(Activity activity, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);
    }

    PendingIntent notificationCreatePendingIntent(String action, Activity activity) {
        Intent intent = new Intent(action);
        // Setting the package makes the broadcast explicit to this app, which the not-exported
        // registration accepts.
        intent.setPackage(activity.getPackageName());
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same action and request
        // code and replaces its extras.
        return PendingIntent.getBroadcast(activity,
                1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Unregisters from both the context and LocalBroadcastManager, then cancels id 1 and drops the
     * context.
     */
    public void destroy() {
        mContext.unregisterReceiver(this);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
        mNotification = null;
        NotificationManager notificationmanager = (NotificationManager) mContext.
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationmanager.cancel(1);

        mContext = null;
    }

}
