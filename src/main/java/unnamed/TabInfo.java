/*
 * Supplies a tab's title and the left header's style, text and click handler.
 */
package unnamed;

import android.view.View;

public interface TabInfo {
	String getTitle();
	AppConstants.HeaderStyle getLeftTitleType();
	String getLeftTitle();
	View.OnClickListener getOnClickListener();
}
