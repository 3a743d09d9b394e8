/*
 * Plain country record; nationCode also names the cache folder under app_data.
 */
package unnamed;

// A country of the music charts.
public final class Nation {

	public String nationName;
	public String nationCode;
	public boolean isSelected;

}
