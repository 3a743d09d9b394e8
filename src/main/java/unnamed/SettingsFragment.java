/*
 * Builds the settings screen and wires its two checkboxes and two buttons to saved preferences and
 * app actions. Each checkbox starts from its saved preference. The floating switch falls back to
 * the server version settings, and suggestions fall back to off. Every change is saved
 * immediately. Setup errors are printed, and the view is still returned even if some controls were
 * left unwired.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

/**
 * Settings screen from the header menu: the floating player and song suggestions switches (saved in
 * ApplicationPref), Invite friends and About.
 */
public final class SettingsFragment extends TabFragment {
	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.settings_view, null);
		try {
			CheckBox checkFloating = (CheckBox) v.findViewById(R.id.settings_check_floating);
			// setChecked runs before the listener is attached, so showing the saved value does not
			// save it again or trigger a reload.
			checkFloating.setChecked(AppUtils.getSharedPrefValue(AppConstants.ENABLE_FLOATING, AppManager.getVersion().enableFloating));
			checkFloating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					AppUtils.saveSharedPref(AppConstants.ENABLE_FLOATING, checked);
					// An open player keeps its mode; closePlayer loads the new value.
					if (!MainActivity.getInstance().mIsPlayerShowing) {
						AppManager.loadEnableFloating();
					}
				}
			});

			CheckBox checkSuggestions = (CheckBox) v.findViewById(R.id.settings_check_suggestions);
			// The default here is false rather than a server value, matching the default
			// GenreTopSongsFragment.onItemClick uses for the same key.
			checkSuggestions.setChecked(AppUtils.getSharedPrefValue(AppConstants.ENABLE_SUGGESTIONS, false));
			checkSuggestions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					AppUtils.saveSharedPref(AppConstants.ENABLE_SUGGESTIONS, checked);
					// Song rows swap their menu button for the "next" arrow.
					MainActivity.getInstance().notifyVideoListChanged();
				}
			});

			v.findViewById(R.id.settings_invite).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppUtils.inviteFriends();
				}
			});

			v.findViewById(R.id.settings_about).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens About through MainActivity.launchFragment rather than replacing this
					// view.
					MainActivity.getInstance().launchFragment(AboutFragment.newInstance());
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return v;
	}

	@Override
	public TabInfo getTab() {
		// A new TabInfo is built on each call. Its title is read from resources at call time, and
		// it reports a back icon on the left with no left title or click listener.
		return new TabInfo() {
			@Override
			public View.OnClickListener getOnClickListener() {
				return null;
			}

			@Override
			public String getTitle() {
				return MainActivity.getInstance().getString(R.string.settings_title);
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
