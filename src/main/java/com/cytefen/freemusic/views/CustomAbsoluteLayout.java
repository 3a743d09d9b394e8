/*
 * Lays out children as an AbsoluteLayout. After the superclass records each size change, it
 * forwards the new and old sizes to mEventListener, and anything the listener throws is logged and
 * swallowed so layout carries on.
 */
package com.cytefen.freemusic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

import com.cytefen.freemusic.SizeChangedListener;

/**
 * The player's container: an AbsoluteLayout that reports its size changes to mEventListener.
 */
@SuppressWarnings("deprecation")
public class CustomAbsoluteLayout extends AbsoluteLayout {
	public SizeChangedListener mEventListener;

	public CustomAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		try {
			if (mEventListener != null) {
				mEventListener.onSizeChanged(w, h, oldw, oldh);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
