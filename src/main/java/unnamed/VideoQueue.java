/*
 * Pairs the queued tracks with the current one. getCurrentIndex maps the current track back to its
 * place, matching by equals first and by id second.
 */
package unnamed;

import java.util.Vector;

// The play queue: the tracks and the one playing.
public final class VideoQueue {

	public Vector<Track> videoList = new Vector<Track>();
	public Track currentVideoInfo;

	/**
	 * Position of currentVideoInfo in videoList: the same object, else the first with the same
	 * id (players may hold a copy). 0 when it is not in the list.
	 */
	public int getCurrentIndex() {
		int index = videoList.indexOf(currentVideoInfo);
		if (index < 0 && currentVideoInfo != null && !AppUtils.isNullOrEmpty(currentVideoInfo.getId())) {
			for (int i = 0; i < videoList.size(); i++) {
				Track track = videoList.elementAt(i);
				if (track != null && currentVideoInfo.getId().equals(track.getId())) {
					return i;
				}
			}
		}
		// The fallback to 0 means an unknown or null current track reads as the first position,
		// even for an empty list.
		return index < 0 ? 0 : index;
	}

}
