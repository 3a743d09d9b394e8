/*
 * Holds one track's metadata and its download progress. getId and getTitle each return the first
 * non-empty value from their fields. setPercent stores the progress with a status, which
 * setDisplayDownloadStatus turns into text. Instances are Serializable and shallowly cloneable, so
 * a clone shares referenced objects such as videoInfoLyrics.
 */
package unnamed;

import java.io.Serializable;

import unnamed.AppConstants.ItemRank;

public final class Track implements Serializable,Cloneable {

	public String id;
	public String iTunesId;
	public String iTunesArtistID;
	public String spotifyArtistID;
	public String playlistItemId;
	public String authorName;
	public String authorId;
	public String authorUri;
	public String category;
	public String genre;
	public String thumbnailUrl;
	public int resourceId;
	public String title;
	public String publishedDate;
	public int numLikes;
	public int numDislikes;
	public String albumID;
	public String albumName;
	public String releaseDate;
	public long duration;
	public String albumCountry;
	public String filePath;
	public long totalView;
	public String artist;
	public String iTunesTitle;
	public String artistThumbnailUrl;
	public String artistThumbnailUrlLarge;
	public boolean isDeleted;
	public boolean isLyricsSong;
	public Track videoInfoLyrics;
	public ItemRank type = ItemRank.Normal;
	
	public boolean isITunesSong()
	{
		// True whenever artist is non-empty, whatever the other fields hold.
		return !AppUtils.isNullOrEmpty(this.artist); 
	}

	public String getTitle()
	{
		return AppUtils.isNullOrEmpty(this.iTunesTitle) ? this.title: this.iTunesTitle;
	}

	
	private int percent;
	public AppConstants.DownloadStatus _downloadStatus;
	private String displayDownloadStatus;

	public final void setPercent(int percent, AppConstants.DownloadStatus status) {
		this.percent = percent;
		this._downloadStatus = status;
		this.setDisplayDownloadStatus();
	}

	private void setDisplayDownloadStatus()
	{
		// Queue wins regardless of percent. Otherwise 0 gives "Started", 45 gives "45%", and 100
		// or any negative value gives "Cached". A null status also takes the percent branch.
		if (this._downloadStatus == AppConstants.DownloadStatus.Queue)
		{
			this.displayDownloadStatus = AppConstants.DownloadStatus.Queue.toString();
		}
		else
		{
			if (this.percent == 0)
				this.displayDownloadStatus = AppConstants.DownloadStatus.Started.toString();
			else
			{
				if (this.percent > 0 && this.percent < 100)
					this.displayDownloadStatus = this.percent + "%";
				else 
					this.displayDownloadStatus = AppConstants.DownloadStatus.Cached.toString();
			}
		}
	}

	/**
	 * Rebuilt on each read, since _downloadStatus is public and may change without setPercent.
	 */
	public final String getDisplayDownloadStatus()
	{			
		this.setDisplayDownloadStatus();
		return this.displayDownloadStatus;
	}

	
	
	public final Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	
	public final String getId()
	{
		// Example: id "" and iTunesId "123" give "123", and both empty give "", never null.
		return !AppUtils.isNullOrEmpty(this.id) ? this.id : (!AppUtils.isNullOrEmpty(this.iTunesId) ? this.iTunesId : "");
	}

}
