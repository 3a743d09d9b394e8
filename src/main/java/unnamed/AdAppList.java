/*
 * Plain holder of the promoted-app list, which starts empty and never null, and the rotation
 * interval.
 */
package unnamed;

import java.util.Vector;

// The house-ads settings: the apps to promote and the minutes between two of them.
public final class AdAppList {

	public Vector<AdAppInfo> adsAppList = new Vector<AdAppInfo>();
	public int rotateTime;

}
