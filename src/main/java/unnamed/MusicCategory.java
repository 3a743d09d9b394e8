package unnamed;

import java.util.Vector;

import unnamed.AppConstants.SourceType;

public final class MusicCategory {
	
	public String id;
	public String name;
	public String imageUrl;	
	public int videoCount;
	public String resourceId;	
	public SourceType type = SourceType.Online;
	
	public Vector<Track> videoList = new Vector<Track>();
	
	public final String getDisplayCount()
	{
		// Below 2 is singular: 0 gives "0 video", 5 gives "5 videos". Both branches pass through
		// formatNumber: 5000 gives "5,000 videos".
		return videoCount < 2 ? AppUtils.formatNumber(videoCount) + " video" : AppUtils.formatNumber(videoCount) + " videos";
	}
	
}
