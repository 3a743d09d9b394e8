/*
 * Receives a download's id, percentage and status; VideoDownloader pushes these to fragments.
 */
package unnamed;

public interface DownloadProgressListener {
	void updateProgress(String id, int percentage, AppConstants.DownloadStatus downloadStatus);
}
