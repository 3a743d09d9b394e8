/*
 * Keeps one shared loader and changes three behaviours of the library's ImageLoader. An empty URL
 * cancels any pending display for the view instead of loading. Bitmaps can be looked up by URL in
 * the memory cache. View-less loads use their own options that cache in memory and on disk.
 * getCachedBitmap sees only the memory cache, so it returns null until a load with memory caching
 * has finished for that URL.
 */
package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.List;

// The app's URL image loader: Universal Image Loader's ImageLoader, except that an empty URL leaves the view's image.
public final class UrlImageLoader extends ImageLoader
{
	/**
	 * Built eagerly as a static final, so getInstance never returns null.
	 */
	private static final UrlImageLoader _instance = new UrlImageLoader();
	// For bitmaps wanted without a view (the notification): cached in memory, shown by nobody.
	private static final DisplayImageOptions _loadOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

	public static UrlImageLoader getInstance()
	{
		return _instance;
	}

	// An empty URL leaves the view's current (default) image.
	@Override
	public void displayImage(String url, ImageView imageView)
	{
		// TextUtils.isEmpty counts both null and "" as empty.
		if (TextUtils.isEmpty(url))
			cancelDisplayTask(imageView);
		else
			super.displayImage(url, imageView);
	}

	public Bitmap getCachedBitmap(String url)
	{
		// The memory cache may hold several entries for one URI, such as different sizes. The
		// first one found is returned.
		List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(url, getMemoryCache());
		return bitmaps.isEmpty() ? null : bitmaps.get(0);
	}

	// Loads without a view, so with the options above: the default options' rounded displayer needs an ImageView.
	@Override
	public void loadImage(String url, ImageLoadingListener listener)
	{
		loadImage(url, _loadOptions, listener);
	}
}
