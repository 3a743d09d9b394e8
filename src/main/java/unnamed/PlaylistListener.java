/*
 * Callbacks for list progress, scrolling, bitmap processing, and playlist updates or deletion.
 */
package unnamed;

import android.graphics.Bitmap;

public interface PlaylistListener {
	void onProgressUpdate();
	void onRunningOutOfData();
	Bitmap process();
	void onScrollStateChanged();
	void updatePlaylist(Playlist playlist);
	void deletePlaylist(Playlist playlist);
}
