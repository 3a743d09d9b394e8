/*
 * Plain record of one promoted app, holding its text, link and show limit, all as strings.
 */
package unnamed;

// One house ad (another app to promote) of houseAdsSettings.xml; names as the XML elements.
public final class AdAppInfo {

	public String AppId;
	/** Most times it may be shown, as a number. */
	public String DisplayNumber;
	public String MessageTitle;
	public String Message;
	public String ShowButtonTitle;
	public String AppURL;

}
