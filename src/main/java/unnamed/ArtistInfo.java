/*
 * Plain artist record. Only ids is initialized; getArtistInfosByContent fills every field except
 * genreName.
 */
package unnamed;

import java.util.Vector;

// An artist: iTunes search result, Spotify related artist or an entry of artists.txt.
public final class ArtistInfo {

	public String id;
	public String name;
	public String genreName;
	public String imageUrl;
	public String imageUrlLarge;
	public String spotifyArtistId;
	/** Further iTunes artist ids, fetched in turn; never null. */
	public Vector<String> ids = new Vector<String>();

}
