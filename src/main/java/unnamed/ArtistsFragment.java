/*
 * Shows a grid of artists read from a stored list tagged with a version string. It downloads a new
 * list when none is stored or the stored version differs from the app's current artist version.
 * The download URL contains that version. downloadCompleted parses the answer on the UI thread; a
 * non-empty list replaces the grid's list and its raw bytes are written to disk. On failure a
 * toast appears, and a reload view is added only when no artists are shown. As a TabInfo it gives
 * the header a title from a string resource and a back icon.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.cytefen.freemusic.main.LoadingView;

import java.util.Map;
import java.util.Vector;

public final class ArtistsFragment extends Fragment implements TabInfo {
	Vector<ArtistInfo> _artists = new Vector<ArtistInfo>();
	ArtistAdapter _adapter;
	/**
	 * The latest download request, kept so that loadNewData can exit it before starting another.
	 */
	private HttpRequestThread _httpGetFile;
	private ViewGroup _containerView;
	private LoadingView _busyView;
	/**
	 * _oldArtistVersion is the app's artist version when the view was created, checked by
	 * loadNewData; _artistVersion is the version of the list held now.
	 */
	private String _oldArtistVersion, _artistVersion;
	private View _viewReload;

	public static ArtistsFragment newInstance() {
		return new ArtistsFragment();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return createView();
	}

	private View createView() {
		_containerView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_artists_view, null);

		Map.Entry<String, Vector<ArtistInfo>> storedArtists = com.startapp.android.publish.e.ArtistListStore.getArtistInfos();
		_artists = storedArtists.getValue();
		_artistVersion = storedArtists.getKey();
		_oldArtistVersion = AppManager.getVersion().artistVersion;

		GridView gridView = (GridView) _containerView.findViewById(R.id.grid_view);
		// The adapter and _artists start as the same vector, so a click position indexes the
		// artist shown at that place.
		_adapter = new ArtistAdapter(MainActivity.getInstance(), _artists);
		gridView.setAdapter(_adapter);
		gridView.setFastScrollEnabled(true);
		gridView.setColumnWidth(AppUtils.getArtistWidth());

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ArtistFragment artistFragment = ArtistFragment.newInstance(_artists.elementAt(position), true);
				MainActivity.getInstance().launchFragment(artistFragment);
			}
		});

		// Download when nothing is stored yet or the stored list is outdated
		if (_artists.size() == 0 || !AppManager.getVersion().artistVersion.equals(_artistVersion)) {
			loadData();
		}
		return _containerView;
	}

	/**
	 * Downloads again only when the app's artist version has moved on from the one seen at view
	 * creation, exiting any earlier request first.
	 */
	public void loadNewData() {
		try {
			if (!AppManager.getVersion().artistVersion.equals(_oldArtistVersion)) {
				if (_httpGetFile != null) {
					_httpGetFile.exit();
				}
				loadData();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void loadData() {
		try {
			String url = AppUtils.combinePaths("http://content.example/android_apps/free_music_for_youtube/", String.format("Artist_%s", AppManager.getVersion().artistVersion), "artists.txt");
			_httpGetFile = AppUtils.download(url, downloadCompleted);

			// The busy view appears only when the grid is empty, so a refresh over stored artists
			// runs without it. The null check covers a call before the view exists.
			if (_artists.size() == 0) {
				if (_containerView != null) {
					showBusyAnimation();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private ResultListener downloadCompleted = new ResultListener() {

		@Override
		public void returnResult(final Object sender, final ResultCode resultType, final byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (resultType == ResultCode.Done) {
						try {
							String xmlData = new String(data);
							// The parsed result pairs the list's version with its artists.
							Map.Entry<String, Vector<ArtistInfo>> artists = com.startapp.android.publish.e.ArtistListStore.getArtistInfosByContent(xmlData);
							// Only a non-empty result replaces the list, is pushed to the adapter and
							// is written to disk.
							if (artists.getValue().size() > 0) {
								_artists = artists.getValue();
								_artistVersion = artists.getKey();
								if (_adapter != null) {
									_adapter.setDataSource(_artists);
								}
								String artistPath = AppUtils.combinePaths(AppConstants.MUSIC_DATA, AppConstants.FILE_ARTISTS);
								// The downloaded bytes are saved as they came, not re-serialized
								// from the parsed list.
								com.google.android.gms.internal.AppFiles.FileUtils.saveFile(data, AppConstants.DIRECTORY_APP, artistPath);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
						hideBusyAnimation();
					}

					if (resultType != ResultCode.Done) {
						try {
							AppUtils.showMessageToast(AppUtils.getString(R.string.network_error));
							hideBusyAnimation();
							// With stored artists still shown, a failure only produces the toast.
							if (_artists.size() == 0) {
								initReloadEvent();
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

	};

	/**
	 * A touch removes the reload view and downloads the current version's list again.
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
				loadData();
				return false;
			}
		});
	}

	private void hideBusyAnimation() {
		AppUtils.hideBusyAnimation(_containerView, _busyView);
	}

	private void showBusyAnimation() {
		_busyView = AppUtils.showBusyAnimation(_containerView, _busyView);
	}

	/**
	 * The header shows the artists string as its title with a back icon and has no click listener
	 * or left title.
	 */
	@Override
	public String getTitle() {
		return AppUtils.getString(R.string.artists);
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

}
