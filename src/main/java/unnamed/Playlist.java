/*
 * Plain playlist record with a formatted video count.
 */
package unnamed;

public final class Playlist {
	
	public String id;
	public String title;
	public String thumbUrl;
	
	public String userId;
	public String userName;
	public int numVideos;
	public boolean isPrivate;
	
	public final String getDisplayNumTracks(){
		// Example: 1 gives "1 video" and 3 gives "3 videos".
		return AppUtils.formatNumber(numVideos) + (numVideos > 1 ? " videos" : " video");
	}
	
}
