/*
 * Passes a container's new and old width and height unchanged to MainActivity.initPlayerLayout,
 * which re-places the mini player.
 */
package com.cytefen.freemusic;

public class SizeChangedListener
{
	public final MainActivity	activity;

	public SizeChangedListener(MainActivity activity)
	{
		this.activity = activity;
	}

	public void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight)
	{
		activity.initPlayerLayout(width, height, oldWidth, oldHeight);
	}
}
