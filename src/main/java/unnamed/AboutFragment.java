/*
 * Builds the About screen: it inflates the about layout, makes the feedback row call
 * AppUtils.sendFeedback, and fills in the feedback message and version text. getTab gives the host
 * its header data, which is the About title with a back icon.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

public final class AboutFragment extends TabFragment {
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with the main activity's inflater and a null root, so the passed
        // inflater and container are not used here.
        View v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_about_view, null);

        LinearLayout layoutSendFeedback = (LinearLayout) v.findViewById(R.id.layout_send_feedback);
        layoutSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.sendFeedback();
            }
        });

        TextView textViewFeedbackMsg = (TextView) v.findViewById(R.id.feedbackMsg);
        // The support email from the current version config is appended straight after the
        // about_msg text, with no separator added.
        textViewFeedbackMsg.setText(MainActivity.getInstance().getString(R.string.about_msg) + AppManager.getVersion().supportEmail);

        TextView textViewVersion = (TextView) v.findViewById(R.id.text_view_version);
        textViewVersion.setText(MainActivity.getInstance().getString(R.string.version));
        return v;
    }

    @Override
    public TabInfo getTab() {
        // Each call builds a new TabInfo, whose click listener and left title are both null.
        return new TabInfo() {
            @Override
            public View.OnClickListener getOnClickListener() {
                return null;
            }

            @Override
            public String getTitle() {
                return MainActivity.getInstance().getString(R.string.about);
            }

            @Override
            public AppConstants.HeaderStyle getLeftTitleType() {
                return AppConstants.HeaderStyle.BackIcon;
            }

            @Override
            public String getLeftTitle() {
                return null;
            }
        };
    }
}
