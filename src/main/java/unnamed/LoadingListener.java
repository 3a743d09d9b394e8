package unnamed;

import android.graphics.Bitmap;
import android.view.View;

// Callbacks of ImageLoader2.loadImage.
public interface LoadingListener
{
	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, LoadingFailure failReason);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingCancelled(String imageUri, View view);
}
