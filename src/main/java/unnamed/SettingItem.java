/*
 * Plain holder for one setting's name, key and value.
 */
package unnamed;

public final class SettingItem {

	public String name;
	public String key;	
	public String value;
	
}
