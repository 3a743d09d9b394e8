/*
 * A ListPopupWindow subclass that adds nothing beyond the context constructor.
 */
package com.cytefen.freemusic.views;

import android.content.Context;
import android.widget.ListPopupWindow;

/**
 * The player's quality popup.
 */
public class ViewListPopupWindow extends ListPopupWindow {
	public ViewListPopupWindow(Context context) {
		super(context);
	}
}
