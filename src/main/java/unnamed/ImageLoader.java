/*
 * Loads video thumbnails from the media store in the background and shows them in ImageViews,
 * keeping bitmaps in a MemoryCache. displayImage records the id each view last asked for, then
 * either sets a cached bitmap at once or shows a placeholder and queues a PhotosLoader on a
 * five-thread pool. A worker decodes the thumbnail and posts a BitmapDisplayer to the handler,
 * which applies it only if the view still wants that id, so a recycled view does not get its
 * previous image.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.cytefen.freemusic.MainActivity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {

	/**
	 * Weak keys let discarded views drop out of the map, and the synchronized wrapper is there
	 * because pool threads read the map while displayImage writes it.
	 */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	MemoryCache memoryCache = new MemoryCache();
	ExecutorService executorService;	
	/**
	 * A Handler created without a Looper binds to the constructing thread, so the loader has to be
	 * built on the UI thread for BitmapDisplayer to update views.
	 */
	Handler handler = new Handler();

	public ImageLoader(Context context) {
		executorService = Executors.newFixedThreadPool(5);
	}

	public final void displayImage(String id, ImageView imageView, int defaultId) {
		imageViews.put(imageView, id);
		Bitmap bitmap = memoryCache.get(id);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else {
			// queue image loading 
			imageView.setImageResource(defaultId);
			queuePhoto(id, imageView);			
		}
	}

	private void queuePhoto(String id, ImageView imageView) {		
		PhotoToLoad p = new PhotoToLoad(id, imageView);
		executorService.submit(new PhotosLoader(p));
	}
	
	private Bitmap getBitmap(String mId) {			
		Bitmap bmp = memoryCache.get(mId);
		if(bmp == null)
		{
			try {
				// The id, converted by AppUtils.getInt, is used as the video id, and the MINI_KIND
				// thumbnail is scaled and cropped to 180 by 180 pixels.
				bmp = ThumbnailUtils
						.extractThumbnail(
								MediaStore.Video.Thumbnails
										.getThumbnail(
												MainActivity
														.getInstance()
														.getApplicationContext()
														.getContentResolver(),
												AppUtils.getInt(mId), MediaStore.Video.Thumbnails.MINI_KIND,
												null), 180, 180);
				// cache bitmap
				memoryCache.put(mId, bmp);
			} catch (Throwable e) {
				bmp = null;
				e.printStackTrace();
				// On OutOfMemoryError the whole cache is emptied; null is returned, so the
				// placeholder stays.
				if (e instanceof OutOfMemoryError)
					memoryCache.clear();
			}
		}
		
		return bmp;
	}

	public final void clearCache() {
		memoryCache.clear();
	}

	final class PhotoToLoad {
		public String mId;
		public ImageView imageView;

		public PhotoToLoad(String id, ImageView imageView) {
			mId = id;
			this.imageView = imageView;
		}
	}

	final class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;

		PhotosLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}

		@Override
		public final void run() {
			try {
				if (imageViewReused(photoToLoad))
					return;
				Bitmap bmp = getBitmap(photoToLoad.mId);				
				memoryCache.put(photoToLoad.mId, bmp);
				if (imageViewReused(photoToLoad))
					return;
				BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);
				handler.post(bd);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Example: a view asked for "12" and was then rebound to "40", so the map holds "40" and the
	 * "12" task stops. A view missing from the map also counts as reused.
	 */
	final boolean imageViewReused(PhotoToLoad photoToLoad) {
		String id = imageViews.get(photoToLoad.imageView);
		if (id == null || !id.equals(photoToLoad.mId))
			return true;
		return false;
	}

	final class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		PhotoToLoad photoToLoad;

		public BitmapDisplayer(Bitmap b, PhotoToLoad p) {
			bitmap = b;
			photoToLoad = p;
		}

		public final void run() {
			if (imageViewReused(photoToLoad))
				return;
			if (bitmap != null)
				photoToLoad.imageView.setImageBitmap(bitmap);
		}
	}

}
