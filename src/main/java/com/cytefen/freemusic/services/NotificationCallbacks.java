/*
 * Five void callbacks, one for each notification action: previous, play, next, close, and close
 * player.
 */
package com.cytefen.freemusic.services;

/**
 * The notification buttons, as NotificationReceiver hands them to NotificationService.
 */
public interface NotificationCallbacks {
	void onNotificationPre();
	void onNotificationPlay();
	void onNotificationNext();
	void onNotificationClose();
	void onNotificationClosePlayer();
}
