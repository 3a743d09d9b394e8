/*
 * Shows a VideoListView for one track; the album song list opens it when suggestions are on and
 * the track has an iTunes id. The factory keeps the track in a field and also serialises it into
 * the arguments, so onCreateView can restore it when the field is empty.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.main.VideoListView;

public final class SongVideoFragment extends TabFragment {

    private Track _songInfo;

    private VideoListView _videoListView;

    public static SongVideoFragment newInstance(Track song) {
        SongVideoFragment f = new SongVideoFragment();
        f._songInfo = song;

        Bundle args = new Bundle();
        // The query built from the track is stored as "FragmentId".
        args.putString("FragmentId", AppUtils.getQuery(song));
        args.putSerializable("Track", song);
        f.setArguments(args);

        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Once the app is terminating, an empty view is returned and no video list is built.
        if (MainActivity.getInstance().isAppTerminated()) {
            return new View(getActivity());
        }

        // A fragment recreated by the system gets its track back from the arguments.
        if (_songInfo == null) {
            _songInfo = (Track) getArguments().getSerializable("Track");
        }

        _videoListView = new VideoListView(getActivity(), _songInfo);
        return _videoListView;
    }

    @Override
    public TabInfo getTab() {
        return new TabInfo() {

            @Override
            public String getTitle() {
                // The header title is the track's iTunes title.
                return _songInfo.iTunesTitle;
            }

            @Override
            public View.OnClickListener getOnClickListener() {
                return null;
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
