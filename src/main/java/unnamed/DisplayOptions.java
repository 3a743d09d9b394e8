package unnamed;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

// Default display options of ImageLoader2 (Universal Image Loader's DisplayImageOptions); unset fields keep UIL's defaults.
public final class DisplayOptions
{
	final DisplayImageOptions _options;

	private DisplayOptions(DisplayImageOptions options)
	{
		_options = options;
	}

	public static final class Builder
	{
		public boolean cacheInMemory;
		public boolean cacheOnDisk;
		public ImageScaleType imageScaleType;
		public RoundedBitmapDisplayer displayer;

		public DisplayOptions build()
		{
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(cacheInMemory).cacheOnDisk(cacheOnDisk);
			if (imageScaleType != null)
				builder.imageScaleType(imageScaleType);
			if (displayer != null)
				builder.displayer(displayer);
			return new DisplayOptions(builder.build());
		}
	}
}
