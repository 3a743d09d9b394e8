/*
 * Base for pages shown as tabs: after each view is created it updates the home title and shows
 * banner ads through MainActivity, and subclasses give their header details through getTab.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cytefen.freemusic.MainActivity;

public abstract class TabFragment extends Fragment {
    public String mTitle;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity.getInstance().updateHomeTitle();
        MainActivity.getInstance().visibleBannerAds();
    }

    public abstract TabInfo getTab();

    /**
     * A null or empty title is stored but leaves the activity title unchanged; resetTitle later
     * reapplies a stored non-empty one.
     */
    public void setTitle(String title) {
        try {
            this.mTitle = title;

            if (!AppUtils.isNullOrEmpty(this.mTitle)) {
                MainActivity.getInstance().setTitle(this.mTitle);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void resetTitle() {
        try {
            if (!AppUtils.isNullOrEmpty(this.mTitle)) {
                MainActivity.getInstance().setTitle(this.mTitle);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void updateHomeTitle() {
        try {
            MainActivity.getInstance().updateHomeTitle();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
