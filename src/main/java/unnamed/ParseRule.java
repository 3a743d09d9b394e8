/*
 * Every field is a string that starts null. urlPart through suffixForTopByGenre2 are pieces for
 * building request URLs, and list and the fields after it locate values in a response.
 */
package unnamed;

// A config.xml rule for a music feed: URL parts and the JSON paths (AppUtils.getPropValue syntax) of the list and of each item's fields.
public final class ParseRule {

	public String urlPart;
	public String urlPart1;
	public String prefix;
	public String suffixForTopAll;
	public String suffixForTopByGenre1;
	public String suffixForTopByGenre2;

	public String list;
	public String id;
	public String name;
	public String artistId;
	public String artistName;
	public String albumId;
	public String albumName;
	public String country;
	public String image;
	public String date;
	public String genre;
	public String spotifyId;

}
