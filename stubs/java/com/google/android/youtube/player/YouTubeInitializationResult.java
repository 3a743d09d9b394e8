// Stand-in for the YouTube Android Player API, which no registry here serves: the reason an initialization failed (the stand-in never fails, so it names none).
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * No constants, unlike the API's failure reasons.
 */
public enum YouTubeInitializationResult {
	;

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage(name()).create();
	}
}
