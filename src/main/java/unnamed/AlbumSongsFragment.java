/*
 * Shows the tracks of one artist or one album in a list, downloaded from a lookup URL taken from
 * the app config. onCreateView builds the container and list once and starts a download on every
 * call. downloadSongsCompleted handles the reply on the UI thread: it parses the tracks, copies
 * the artist id and thumbnail onto each one, and passes them to setDataSource, which swaps the
 * adapter data and shows or hides the empty placeholder. A failed download adds a reload view, and
 * touching it downloads again. Tapping a row either plays the track with the whole list as the
 * queue or opens a video page for it.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.LoadingView;

import java.util.Vector;

public final class AlbumSongsFragment extends TabFragment implements AdapterView.OnItemClickListener, DataChangeListener {

    /**
     * Set only by the artist factory; loadData and downloadSongsCompleted check it before the
     * album.
     */
    private ArtistInfo _artistInfo;

    private AlbumInfo _albumInfo;

    private ViewGroup _contentView;

    private SongAdapter _adapter;

    /**
     * Starts empty so the adapter has a list before any download; a finished download replaces it
     * with a new list rather than filling this one.
     */
    private Vector<Track> _songList = new Vector<Track>();

    private View _viewReload;

    /**
     * Busy View
     */
    private LoadingView _busyView;

    /**
     * Empty-list placeholder; it is null whenever it is not in the container, so setDataSource
     * adds it at most once.
     */
    View _viewNoItem;

    /**
     * Create a song list of artist
     */
    public static AlbumSongsFragment newInstance(ArtistInfo artist) {
        AlbumSongsFragment f = new AlbumSongsFragment();
        // The artist factory stores no "FragmentId" argument, unlike the album factory.
        f._artistInfo = artist;
        return f;
    }

    /**
     * Create a song list of album
     */
    public static AlbumSongsFragment newInstance(AlbumInfo albumInfo) {
        AlbumSongsFragment f = new AlbumSongsFragment();
        f._albumInfo = albumInfo;

        Bundle args = new Bundle();
        // The album's iTunesId is stored under "FragmentId"; the AlbumInfo itself goes only into
        // the field, not the arguments.
        args.putString("FragmentId", albumInfo.iTunesId);
        f.setArguments(args);

        return f;
    }

    /**
     * Return view for fragment
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The factories keep artist and album only in fields, so an instance built without them
        // gets an empty view and no download.
        if (_artistInfo == null && _albumInfo == null) {
            return new View(getActivity());
        }

        // The content view is kept across calls, so the list and adapter are built once and later
        // calls return the same view.
        if (_contentView == null) {
            createView();
            _contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Runs on every onCreateView, even when the content view is reused, so each new view
        // triggers a fresh download.
        loadData();
        return _contentView;
    }

    /**
     * Create song list view
     */
    private View createView() {
        _contentView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null);

        ListView listView = new ListView(getActivity());

        // The adapter starts with the empty initial list; downloaded lists reach it through
        // setDataSource.
        _adapter = new SongAdapter(_songList, AppConstants.ListType.Normal);
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(this);

        _contentView.addView(listView);
        return _contentView;
    }

    @Override
    public void notifyDataSetChanged() {
        try {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set data content list
     */
    public void setDataSource(Vector<Track> list) {

        // An empty result adds the placeholder once; a non-empty one removes it. The list view
        // stays in the container either way.
        if (list.size() == 0) {
            if (_viewNoItem == null) {
                _viewNoItem = AppUtils.createNoItem(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.no_song_found));
                _contentView.addView(_viewNoItem);
            }
        }
        else {
            if (_viewNoItem != null) {
                _contentView.removeView(_viewNoItem);
                _viewNoItem = null;
            }
        }

        // onItemClick looks up rows in _songList, so it must point at the same list the adapter
        // shows.
        _songList = list;
        _adapter.setDataSource(_songList);
        _adapter.notifyDataSetChanged();
    }

    /**
     * Load data from server
     */
    private void loadData() {

        if (_artistInfo != null) {
            // The artist's id fills the placeholder in the lookupSongsOfArtist format.
            AppUtils.download(String.format(AppManager.getConfig().lookupSongsOfArtist, _artistInfo.id), downloadSongsCompleted);

        }
        else {

            // A null or empty country uses the plain album URL with the iTunesId; otherwise the
            // country-specific format gets both the iTunesId and the country.
            AppUtils.download(AppUtils.isNullOrEmpty(_albumInfo.country) ? String.format(AppManager.getConfig().lookupSongsOfAlbum, _albumInfo.iTunesId) : String.format(
                    AppManager.getConfig().lookupSongsOfAlbumByCountry, _albumInfo.iTunesId, _albumInfo.country), downloadSongsCompleted);

        }
        // The busy view is shown after the request starts. downloadSongsCompleted hides it on Done
        // or on an error.
        showBusyAnimation();
    }

    /**
     * Download song list of album completed
     */
    private ResultListener downloadSongsCompleted = new ResultListener() {

        public void returnResult(Object sender, ResultListener.ResultCode result, byte[] value) {

            // Posting to the UI thread lets the handler touch views and the adapter whatever
            // thread the callback arrives on.
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {

                    if (result == ResultListener.ResultCode.Done) {
                        try {
                            // Decoded with the platform default charset.
                            String strResult = new String(value);

                            // If parsing throws, setDataSource is skipped, but _songList may
                            // already have been replaced while the adapter still shows the old
                            // data.
                            _songList = com.google.android.gms.analytics.ITunesParser.getClipList(strResult, AppManager.getConfig().parseListSongInAlbum);

                            // Same rule as loadData: when an artist is set, every track takes the
                            // artist's Spotify id and image; otherwise it takes them from the
                            // album.
                            if (_artistInfo != null) {

                                for (Track info : _songList) {
                                    info.spotifyArtistID = _artistInfo.spotifyArtistId;
                                    info.artistThumbnailUrl = _artistInfo.imageUrl;
                                }
                            }
                            else {
                                for (Track info : _songList) {
                                    info.spotifyArtistID = _albumInfo.spotifyArtistID;
                                    info.artistThumbnailUrl = _albumInfo.artistThumbnailUrl;
                                }
                            }

                            setDataSource(_songList);
                        }
                        catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                        // Placed outside the try, so the busy view is hidden even when parsing
                        // fails.
                        hideBusyAnimation();
                    }

                    // Any result other than Done shows a network-error toast, hides the busy view
                    // and offers the reload view.
                    if (result != ResultListener.ResultCode.Done) {
                        try {
                            AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
                            hideBusyAnimation();
                            initReloadEvent();
                        }
                        catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    };

    private void hideBusyAnimation() {
        AppUtils.hideBusyAnimation(_contentView, _busyView);
    }

    private void showBusyAnimation() {
        // The helper returns the busy view it shows; it is stored so that hide removes that same
        // view and the next show is given it back.
        _busyView = AppUtils.showBusyAnimation(_contentView, _busyView);
    }

    /**
     * Reload data
     */
    private void initReloadEvent() {
        View reloadView;
        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();

        // After repeated failures the existing reload view is reused, so the container holds at
        // most one.
        if (_viewReload == null) {
            reloadView = inflater.inflate(R.layout.reload_view, null);

            _viewReload = reloadView;
            _contentView.addView(reloadView);
        }
        else {
            reloadView = _viewReload;
        }

        // A new listener replaces the old one on each failure. The first touch removes the reload
        // view and downloads again; returning false does not consume the event.
        reloadView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (_viewReload != null) {
                    _contentView.removeView(_viewReload);
                    _viewReload = null;
                }

                loadData();
                return false;
            }
        });
    }

    /**
     * On item clickListener
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // A row with an empty iTunesId, or with suggestions off (the default is false), plays
            // at once with the whole list as the queue. A row with an id and suggestions on opens
            // a video fragment instead and collapses the player.
            if (AppUtils.isNullOrEmpty(_songList.elementAt(position).iTunesId) || !AppUtils.getSharedPrefValue(AppConstants.ENABLE_SUGGESTIONS, false)) {
                try {
                    MainActivity.getInstance().play(_songList.elementAt(position), _songList, true);
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            else {
                TabFragment frg = SongVideoFragment.newInstance(_songList.elementAt(position));
                MainActivity.getInstance().launchFragment(frg);
                MainActivity.getInstance().collapsePlayer();
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public TabInfo getTab() {
        return new TabInfo() {

            @Override
            public String getTitle() {
                // The album name is preferred; the artist name is used only when no album is set.
                return _albumInfo != null ? _albumInfo.name : _artistInfo.name;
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
