/*
 * Plain album record; every string starts null and type defaults to ItemRank.Normal.
 */
package unnamed;

// An iTunes album (top albums, albums of an artist, album search).
public final class AlbumInfo {

	public String iTunesId;
	public String name;
	public String thumbUrl;
	public String artistName;
	public String country;
	public String artistThumbnailUrl;
	public String spotifyArtistID;
	public AppConstants.ItemRank type = AppConstants.ItemRank.Normal;

}
