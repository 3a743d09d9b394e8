/*
 * Lists the genres of the current music nation. At view creation loadData shows the stored list at
 * once and downloads a new one when its version differs from the app's music version. A downloaded
 * list replaces the shown one, is saved under a nation-named path, and makes the parent
 * MusicTabsFragment's top-songs page reload. loadNewData and updateNewGenreList let other code
 * start the same check later. Tapping a genre opens its tabs page.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Map;
import java.util.Vector;

public final class GenreListFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView _listView;
	private Vector<MediaEntry> _genreList = new Vector<MediaEntry>();
	/**
	 * downdownloadData exits the previous request before starting a new one, so this fragment runs
	 * one download at a time.
	 */
	private HttpRequestThread _httpGetFile;
	private GenreAdapter _adapter;
	private ViewGroup _containerView;
	/**
	 * Version of the genre list held now; it stays null until loadData or a download sets it.
	 */
	private String _version;

	public static GenreListFragment newInstance() {
		return new GenreListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_containerView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.abc_container_view, null);

		_listView = new ListView(MainActivity.getInstance());
		_adapter = new GenreAdapter(_genreList);
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(this);

		_containerView.addView(_listView);

		// Called after the adapter exists, because notifyDataChanged uses _adapter.
		loadData();

		return _containerView;
	}

	/**
	 * Adopts the given vector itself and removes from it in place, so the caller's vector also
	 * loses a leading code-0 entry.
	 */
	public void notifyDataChanged(Vector<MediaEntry> genres) {
		this._genreList = genres;
		// An entry with code 0 at the top is dropped from the list
		if (_genreList.size() > 0) {
			if (_genreList.elementAt(0).code == 0) {
				_genreList.remove(0);
			}
		}
		_adapter.setDataSource(_genreList);
	}

	private void loadData() {
		try {
			// The stored list for the nation is shown even if stale, before the version check.
			Map.Entry<String, Vector<MediaEntry>> versionedGenres = com.google.android.gms.analytics.GenreListStore.getGenreInfos(AppManager.getMusicNation().nationCode);
			notifyDataChanged(versionedGenres.getValue());
			_version = versionedGenres.getKey();
			String newVersion = AppManager.getVersion().musicVersion;
			if (!_version.equals(newVersion)) {
				downloadData();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads when musicVersion differs from the version loadData set, or when loadData has not
	 * set one yet.
	 */
	public void loadNewData() {
		try {
			String newVersion = AppManager.getVersion().musicVersion;
			if (!newVersion.equals(_version)) {
				downloadData();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void downloadData() {
		String url;
		// The folder name includes musicVersion and the file name is the nation code in
		// XML_FILE_FORMAT.
		url = AppUtils.combinePaths("http://content.example/android_apps/free_music_for_youtube/", String.format("GenreData_%s", AppManager.getVersion().musicVersion),
				String.format(AppConstants.XML_FILE_FORMAT, AppManager.getMusicNation().nationCode));
		url = AppUtils.buildUrlNoCache(url);
		if (_httpGetFile != null) {
			_httpGetFile.exit();
		}
		_httpGetFile = AppUtils.download(url, downloadCompleted);
	}

	private ResultListener downloadCompleted = new ResultListener() {

		@Override
		public void returnResult(Object responseFrom, final ResultCode resultType, final byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (resultType == ResultCode.Done) {
						try {
							String xmlData = new String(data);

							Map.Entry<String, Vector<MediaEntry>> versionedGenres = com.google.android.gms.analytics.GenreListStore.getGenreInfosByContent(xmlData);
							if (versionedGenres == null || versionedGenres.getValue().size() == 0) {
								// A missing or empty result keeps the shown list and _version and
								// saves nothing.
								return;
							}
							_genreList = versionedGenres.getValue();
							_version = versionedGenres.getKey();

							String xmlPath = AppUtils.combinePaths(AppConstants.MUSIC_DATA, AppConstants.GENRES, String.format(AppConstants.XML_FILE_FORMAT, AppManager.getMusicNation().nationCode.toLowerCase()));
							com.google.android.gms.internal.AppFiles.FileUtils.saveFile(data, AppConstants.DIRECTORY_APP, xmlPath);

							// A downloaded list reaches the adapter directly, without
							// notifyDataChanged's removal of a leading code-0 entry.
							_adapter.setDataSource(versionedGenres.getValue());
							// The Songs page took the first genre before this list was stored (on the
							// first start or for a new nation), so it reloads with the stored one.
							((MusicTabsFragment) getParentFragment())._topSongsTabView.changeNation();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					if (resultType != ResultCode.Done) {
						// A failure only shows a toast; the stored list, if any, stays on screen.
						AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
					}
				}
			});
		}

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
		try {
			// position indexes _genreList, which holds the same vector the adapter was last given.
			GenreTabsFragment genreFragment = GenreTabsFragment.newInstance(_genreList.elementAt(position));
			MainActivity.getInstance().launchFragment(genreFragment);
			MainActivity.getInstance().updateHomeTitle();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * With nothing stored for the nation it downloads at once. Otherwise isUpdateList false leaves
	 * the shown list alone, and a version differing from musicVersion still starts a download.
	 */
	public void updateNewGenreList(boolean isUpdateList) {
		try {
			Map.Entry<String, Vector<MediaEntry>> versionedGenres = com.google.android.gms.analytics.GenreListStore.getGenreInfos(AppManager.getMusicNation().nationCode);
			if (versionedGenres == null) {
				downloadData();
			} else {
				if (isUpdateList) {
					notifyDataChanged(versionedGenres.getValue());
				}
				String newVersion = AppManager.getVersion().musicVersion;
				if (!versionedGenres.getKey().equals(newVersion)) {
					downloadData();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
