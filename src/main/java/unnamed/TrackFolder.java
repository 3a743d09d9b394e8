/*
 * Plain mutable data with no logic; tracks starts empty, so it is never null unless reassigned.
 */
package unnamed;

import java.util.ArrayList;

// A folder of local video files, a group row of the local-video list.
public final class TrackFolder {

	public int index;
	public String name;
	public String path;
	public boolean isExpanded;
	public ArrayList<Track> tracks = new ArrayList<Track>();

}
