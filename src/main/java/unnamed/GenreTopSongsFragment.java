/*
 * Shows the top-songs chart of one genre in a list, filled from a cached song file when one exists
 * and otherwise from a download. createView builds the list and calls loadData. loadData picks the
 * cache path, shows cached songs, and starts a download when the cache is missing or older than a
 * day. The download callback then replaces the list, writes the cache and hides the busy view, or
 * adds a reload view on failure. _songList, _adapter and _filePath are shared by these steps, and
 * the callback saves under whatever _filePath the latest loadData set.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.LoadingView;

import java.util.Date;
import java.util.Vector;

/**
 * Also its own item-click listener, so taps on list rows arrive in onItemClick.
 */
public final class GenreTopSongsFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Cache path relative to AppConstants.DIRECTORY_APP; each loadData rewrites it.
     */
    private String _filePath;
    private ViewGroup layoutContainer;
    private SongAdapter _adapter;
    /**
     * Set only by newInstance and changeNation; while it is null the fragment shows a placeholder
     * and never loads.
     */
    private MediaEntry _genreInfo;
    /**
     * Kept between calls so that hideBusyAnimation receives the view that showBusyAnimation
     * returned.
     */
    private LoadingView _busyView;
    /**
     * Starts as an empty vector so the adapter built in createView has a list before any data
     * arrives.
     */
    private Vector<Track> _songList = new Vector<Track>();
    /**
     * The genre is kept only in a field, not in the arguments Bundle, so a fragment recreated by
     * the system has no genre and shows the placeholder.
     */
    public static GenreTopSongsFragment newInstance(MediaEntry genreInfo) {
        GenreTopSongsFragment f = new GenreTopSongsFragment();
        f._genreInfo = genreInfo;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When newInstance was given no genre, an empty placeholder view is returned and nothing
        // is loaded, because createView and loadData both read _genreInfo.
        return (_genreInfo != null) ? createView() : new View(MainActivity.getInstance());
    }

    /**
     * Shared by both download calls in loadData. It runs once per finished download, with
     * resultType Done on success and data holding the response body.
     */
    private ResultListener downloadStringCompleted = new ResultListener() {
        @Override
        public void returnResult(Object sender, ResultListener.ResultCode resultType, final byte[] data) {
            // Adapter and view changes must happen on the UI thread, so the download result is
            // handled there whatever thread delivered it.
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (resultType == ResultListener.ResultCode.Done) {
                            // The body is decoded with the platform default charset and read with
                            // the current config's parseListSongInTop rule.
                            Vector<Track> songList = com.google.android.gms.analytics.ITunesParser.getSongListInTop(new String(data), AppManager.getConfig().parseListSongInTop);
                            // An empty parsed list keeps the list already on screen, which may be
                            // cached, and writes no cache file.
                            if (songList.size() > 0) {
                                setDataSource(songList);
                                com.google.android.gms.analytics.SongListCache.saveSongList(songList, _filePath);
                            }
                        } else {
                            // Any result other than Done, not just a network failure, shows this
                            // message.
                            AppUtils.showMessageToast(R.string.network_error);
                            // A failed download leaves a reload view in the container. Touching it
                            // runs loadData again.
                            initReloadEvent();
                        }

                        // Both branches reach this line, so the busy view is hidden whether the
                        // download succeeded or failed.
                        hideBusyAnimation();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * onItemClick reads _songList by position, so it must stay the same vector the adapter shows.
     * _adapter exists only after createView.
     */
    public void setDataSource(Vector<Track> songList) {
        this._songList = songList;
        this._adapter.setDataSource(_songList);
    }

    /**
     * Does nothing before createView, because _adapter is null until then.
     */
    public void notifyDataSetChanged() {
        try {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private View createView() {
        layoutContainer = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null);

        ListView listView = new ListView(getActivity());
        // The adapter gets the same vector as _songList, which keeps onItemClick positions aligned
        // with the rows.
        _adapter = new SongAdapter(_songList, AppConstants.ListType.Normal);
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(this);

        AppUtils.setFullScreen(layoutContainer);
        layoutContainer.addView(listView);

        // Loading starts inside onCreateView, so cached songs are already in the adapter when the
        // view first appears.
        loadData();
        return layoutContainer;
    }

    public void changeNation() {
        // Switches to the first genre of the current nation. The list, and a reload view left by a
        // failed load, are cleared before reloading so nothing from before is shown meanwhile.
        _genreInfo = com.google.android.gms.analytics.GenreListStore.getGenreInfos(AppManager.getMusicNation().nationCode).getValue().elementAt(0);
        setDataSource(new Vector<Track>());
        if (_viewReload != null) {
            layoutContainer.removeView(_viewReload);
            _viewReload = null;
        }
        loadData();
    }

    private void loadData() {
        // The cache path is per nation and genre, under app_data/<nationCode>/, with the file name
        // built from XML_FILE_FORMAT and the genre code.
        _filePath = AppUtils.combinePaths("app_data", AppManager.getMusicNation().nationCode, String.format(AppConstants.XML_FILE_FORMAT, _genreInfo.code));
        if(com.google.android.gms.internal.AppFiles.FileUtils.isFileExist(AppConstants.DIRECTORY_APP, _filePath)) {
            // The key is the save time and the value the cached songs, which are shown at once,
            // before any refresh.
            Pair<String, Vector<Track>> pair = com.google.android.gms.analytics.SongListCache.getSongListByPath(_filePath);
            this.setDataSource(pair.getValue());

            // cached data older than a day is refreshed in the background
            long lastUpdateTime = Long.parseLong(pair.getKey());
            // The pair key holds the save time and is compared with Date.getTime, so it is epoch
            // milliseconds. A non-numeric key makes parseLong throw. The cached list stays visible
            // and no busy view is shown.
            if(new Date().getTime() - lastUpdateTime > AppUtils.getTimeOfADay()) {
                // This refresh shows no busy view. If it fails, the callback still adds the reload
                // view on top of the cached list.
                AppUtils.download(_genreInfo.dataUrl, downloadStringCompleted);
            }
        } else {
            // With no cache there is nothing to show, so the busy view stays up until the callback
            // hides it. The placeholder genre of a nation whose genre list is not stored yet has no
            // data URL: the page waits for changeNation, called when that list arrives.
            if (!AppUtils.isNullOrEmpty(_genreInfo.dataUrl)) {
                AppUtils.download(_genreInfo.dataUrl, downloadStringCompleted);
            }
            showBusyAnimation();
        }
    }

    private void hideBusyAnimation() {
        AppUtils.hideBusyAnimation(layoutContainer, _busyView);
    }

    private void showBusyAnimation() {
        _busyView = AppUtils.showBusyAnimation(layoutContainer, _busyView);
    }

    /**
     * Non-null exactly while a reload view is in layoutContainer, because every removal also
     * clears it.
     */
    private View _viewReload;
    private void initReloadEvent() {
        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();

        // At most one reload view is added, but every failure replaces its touch listener.
        if (_viewReload == null) {
            _viewReload = inflater.inflate(R.layout.reload_view, null);
            layoutContainer.addView(_viewReload);
        }

        _viewReload.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch action, such as the first press, triggers the reload; there is no wait
                // for a completed tap.
                if (_viewReload != null) {
                    layoutContainer.removeView(_viewReload);
                    _viewReload = null;
                }
                loadData();
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });
    }

    /********************************EVENT**************************************/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Plays at once when the track has no iTunesId or suggestions are off. Otherwise it
            // opens the video page and collapses the player.
            if(AppUtils.isNullOrEmpty(_songList.elementAt(position).iTunesId) ||
                    !AppUtils.getSharedPrefValue(AppConstants.ENABLE_SUGGESTIONS, false)) {
                // Passes the tapped track together with the whole _songList.
                MainActivity.getInstance().play(_songList.elementAt(position), _songList, true);
            }
            else {
                // The video page receives only the tapped track, not the list.
                SongVideoFragment f = SongVideoFragment.newInstance(_songList.elementAt(position));
                MainActivity.getInstance().launchFragment(f);

                MainActivity.getInstance().collapsePlayer();
            }
        } catch (Throwable e) {
            // Errors, such as a position outside _songList, are printed and the tap is ignored.
            e.printStackTrace();
        }
    }
}
