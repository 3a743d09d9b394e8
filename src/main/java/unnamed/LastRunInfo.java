/*
 * Plain holder for the last run's app id, date and setting pairs.
 */
package unnamed;

import java.util.Vector;

import org.apache.http.NameValuePair;

public final class LastRunInfo {
	
	public String lastRunAppId;
	
	public Long lastRunDate;
	
	public Vector<NameValuePair> appSettingList;	
	
}
