/*
 * Shows an artist's songs in a list, filling it at once from a per-artist song list stored on disk
 * and downloading a fresh one when none is stored or the stored one is more than a day old.
 * loadData fetches the songs for one artist id. downloadSongsCompleted parses each answer on the
 * UI thread, appends the tracks to _songList and calls loadData again while _artistInfo.ids has an
 * element at the next index; after the last id it shows and stores the combined list. A failed
 * download shows a toast and a reload view that restarts from the first id. Tapping a song either
 * opens a video page or plays it with the whole list as the queue.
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

public final class ArtistSongsFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ArtistInfo _artistInfo;
	/**
	 * Position in _artistInfo.ids of the id to fetch next; it rises by one per successful answer
	 * and is set back to 0 only by the reload touch.
	 */
	private int _artistIdIndex;
	private Vector<Track> _songList = new Vector<Track>();
	/**
	 * Tracks parsed from the latest single answer, before they are appended to _songList.
	 */
	private Vector<Track> _songListLoading = new Vector<Track>();
	private SongAdapter _adapter;
	private ViewGroup _containerView;
	private LoadingView _busyView;
	private View _viewReload;

	public static ArtistSongsFragment newInstance(ArtistInfo info) {
		ArtistSongsFragment fragment = new ArtistSongsFragment();
		fragment._artistInfo = info;
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The view is built first because bindData may call setDataSource, which needs _adapter; a
		// failure in bindData is only printed, so the empty list is still returned.
		View layout = createView();
		try {
			bindData();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return layout;
	}

	private View createView() {
		_containerView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null);

		ListView listView = new ListView(getActivity());
		_adapter = new SongAdapter(_songList, AppConstants.ListType.Normal);
		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(this);

		_containerView.addView(listView);
		return _containerView;
	}

	private void bindData() {
		// The same per-artist path is used when the downloaded list is saved in
		// downloadSongsCompleted.
		String xmlPath = AppUtils.combinePaths(AppConstants.MUSIC_DATA, String.format(AppConstants.XML_FILE_FORMAT, _artistInfo.id));
		if (com.google.android.gms.internal.AppFiles.FileUtils.isFileExist(AppConstants.DIRECTORY_APP, xmlPath)) {
			Pair<String, Vector<Track>> infos = com.google.android.gms.analytics.SongListCache.getSongListByPath(xmlPath);
			// The stored songs are shown even when stale; a refresh replaces them only if it
			// returns songs.
			setDataSource(infos.getValue());
			// The stored key is the time the list was saved; refresh it after a day
			long time = Long.parseLong(infos.getKey());
			Date now = new Date();
			// getTime is in milliseconds. For example, a list saved 25 hours ago is older than a
			// day, so it is downloaded again while the stored songs stay on screen with no busy
			// view.
			if (now.getTime() - time > AppUtils.getTimeOfADay()) {
				loadData();
			}
		} else {
			loadData();
			// The busy view is hidden in downloadSongsCompleted on both success and failure.
			showBusyAnimation();
		}
	}

	private void loadData() {
		try {
			String searchId;
			// Falls back to the single artist id when ids has no element at the index; for
			// example, an empty ids vector always queries _artistInfo.id.
			if (_artistInfo.ids.size() > 0 && _artistInfo.ids.size() > _artistIdIndex) {
				searchId = _artistInfo.ids.elementAt(_artistIdIndex);
			} else {
				searchId = _artistInfo.id;
			}
			String url = AppManager.getConfig().lookupSongsOfArtist;
			url = String.format(url, searchId);
			url = AppUtils.buildUrlNoCacheByDay(url);
			// The answer arrives at downloadSongsCompleted, which may call loadData again for the
			// next id.
			AppUtils.download(url, downloadSongsCompleted);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private ResultListener downloadSongsCompleted = new ResultListener() {

		@Override
		public void returnResult(Object sender, final ResultCode resultType, final byte[] data) {
			// The answer is handled on the UI thread because it changes the adapter and the views.
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (resultType == ResultCode.Done) {
						try {
							String xmlData = new String(data);
							_songListLoading = com.google.android.gms.analytics.ITunesParser.getClipList(xmlData, AppManager.getConfig().parseListSongInAlbum);
							// Each id's results are appended to _songList. The first id's answer starts a
							// new list, so a refresh of a day-old list or a retry does not add to the songs
							// shown before.
							if (_artistIdIndex == 0) {
								_songList = new Vector<Track>();
							}
							_songList.addAll(_songListLoading);
							// Artists with several ids are fetched one id after another
							_artistIdIndex++;
							if (_artistInfo.ids.size() > 0 && _artistInfo.ids.size() > _artistIdIndex) {
								// Returning here keeps the partial list off screen and leaves the
								// busy view showing until the last id has answered.
								loadData();
								return;
							}

							// An empty combined result leaves the list on screen unchanged and
							// writes nothing to disk.
							if (_songList.size() > 0) {
								setDataSource(_songList);
							}
							if (_songList.size() > 0) {
								String xmlPath = AppUtils.combinePaths(AppConstants.MUSIC_DATA, String.format(AppConstants.XML_FILE_FORMAT, _artistInfo.id));
								com.google.android.gms.analytics.SongListCache.saveSongList(_songList, xmlPath);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
						// Runs even when parsing threw, so the busy view never stays after a
						// successful answer.
						hideBusyAnimation();
					}

					if (resultType != ResultCode.Done) {
						AppUtils.showMessageToast(AppUtils.getString(R.string.network_error));
						// A failure on a later id leaves the earlier ids' songs in _songList
						// without showing them; the reload touch sets the index to 0, so the next
						// first answer starts a new list.
						initReloadEvent();
						hideBusyAnimation();
					}
				}
			});

		}

	};

	public void setDataSource(Vector<Track> songList) {
		this._songList = songList;
		_adapter.setDataSource(_songList);
	}

	/**
	 * The reload view is inflated and added only once. A touch removes it and fetches again from
	 * the first id.
	 */
	private void initReloadEvent() {
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		if (_viewReload == null) {
			_viewReload = inflater.inflate(R.layout.reload_view, null);
			_containerView.addView(_viewReload);
		}

		_viewReload.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (_viewReload != null) {
					_containerView.removeView(_viewReload);
					_viewReload = null;
				}
				_artistIdIndex = 0;
				loadData();
				return false;
			}
		});
	}

	private void hideBusyAnimation() {
		AppUtils.hideBusyAnimation(_containerView, _busyView);
	}

	private void showBusyAnimation() {
		// The returned view is kept so hideBusyAnimation removes the same one.
		_busyView = AppUtils.showBusyAnimation(_containerView, _busyView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
		try {
			// The video page opens only when the track has an iTunesId and the suggestions
			// preference is on (default off); otherwise the track plays with _songList as its
			// list.
			if (!AppUtils.isNullOrEmpty(_songList.elementAt(position).iTunesId) && AppUtils.getSharedPrefValue(AppConstants.ENABLE_SUGGESTIONS, false)) {
				SongVideoFragment videoFragment = SongVideoFragment.newInstance(_songList.elementAt(position));
				MainActivity.getInstance().launchFragment(videoFragment);
				MainActivity.getInstance().collapsePlayer();
			} else {
				MainActivity.getInstance().play(_songList.elementAt(position), _songList, true);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
