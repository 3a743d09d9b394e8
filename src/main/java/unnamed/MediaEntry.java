/*
 * Plain genre record; loadData puts code into the cache file name and downloads dataUrl.
 */
package unnamed;

// A music genre of a nation: iTunes genre code (0 = all genres), name, image and the URL of its top-songs feed.
public final class MediaEntry {

	public int code;
	public String name;
	public String thumbUrl;
	public String dataUrl;

}
