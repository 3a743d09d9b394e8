/*
 * Caches images by URL, either from a bitmap or from a stream copied with a progress listener, and
 * maps a source to its cached file.
 */
package unnamed;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ImageCache
{

	boolean saveBitmap(String url, Bitmap loadedBitmap) throws IOException;

	boolean saveStream(String url, InputStream in, IoUtils.CopyListener listener) throws IOException;

	File getCacheFile(String src);

}
