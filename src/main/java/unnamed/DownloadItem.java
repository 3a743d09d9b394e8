/*
 * Plain state record of one download. It starts in DownloadStatus.Queue with every counter at zero
 * and isDeleted false.
 */
package unnamed;

// One offline download: the track, its media URL and how far it got; kept in app_data/<id>/download.xml.
public final class DownloadItem {

	public String id;
	public String title;
	public String videoUrl;
	public long queueTime;
	public AppConstants.DownloadStatus downloadStatus = AppConstants.DownloadStatus.Queue;
	public int fileSize;
	public long startRange;
	public int percentage;
	/** Set when the item leaves the download list; not saved. */
	public boolean isDeleted;

}
