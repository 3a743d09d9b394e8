/*
 * Wraps an LruCache of 100 entries; the default sizeOf counts each bitmap as one, whatever its
 * pixel size.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

// ImageLoader's thumbnail cache by id; keeps the 100 most recently used.
public final class MemoryCache
{
	private final LruCache<String, Bitmap> _cache = new LruCache<String, Bitmap>(100);

	public Bitmap get(String id)
	{
		return _cache.get(id);
	}

	public void put(String id, Bitmap bitmap)
	{
		// Null bitmaps are skipped because LruCache.put throws on a null value.
		if (bitmap != null)
			_cache.put(id, bitmap);
	}

	public void clear()
	{
		_cache.evictAll();
	}
}
