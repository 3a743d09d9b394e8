/*
 * Callback for code that must refresh after its data set changes.
 */
package unnamed;

public interface DataChangeListener {
	void notifyDataSetChanged();
}
