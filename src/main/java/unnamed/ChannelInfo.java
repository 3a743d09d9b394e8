/*
 * YouTube channel record whose two getters attach a singular or plural label to a formatted count.
 */
package unnamed;

// A YouTube channel (search result or the author of a video).
public final class ChannelInfo {

	public String id;
	public String title;
	public String thumbUrl;
	public int numVideos;
	public long numSubscribers;

	public final String getDisplayNumOfVideos() {
		// Only counts above 1 take the plural, so a count of 0 gets the singular label; the
		// subscriber getter follows the same rule.
		return AppUtils.formatNumber(numVideos) + (numVideos > 1 ? " videos" : " video");
	}

	public final String getDisplayNumOfSubscribers() {
		return AppUtils.formatNumber(numSubscribers) + (numSubscribers > 1 ? " subscribers" : " subscriber");
	}

}
