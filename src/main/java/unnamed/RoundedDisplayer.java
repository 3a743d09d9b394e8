package unnamed;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

// Shows ImageLoader2's images with rounded corners of the given radius in pixels.
public class RoundedDisplayer extends RoundedBitmapDisplayer
{
	public RoundedDisplayer(int cornerRadiusPixels)
	{
		super(cornerRadiusPixels);
	}
}
