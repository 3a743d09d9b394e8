/*
 * Shows the user's playlists, taken from UserPlaylists.Store, in one ListView, filtered by source
 * type when a type is given. Row 0 opens the playlist editor and row N stands for playlist N-1.
 * With no type, tapping a playlist opens its videos in a fragment; with a type, the track held in
 * AppManager.selectedVideoInfo is added to the tapped playlist. If that track has no id yet, a
 * background search runs first, and downloadCompleted stores the id of the first result and
 * retries the add on the UI thread.
 */
package com.cytefen.freemusic.main;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.api.UserPlaylists;
import com.google.android.gms.dynamic.YouTubeParser;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;

import java.util.Vector;

import unnamed.AppConstants;
import unnamed.AppManager;
import unnamed.AppUtils;
import unnamed.HttpRequestThread;
import unnamed.MusicCategory;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistVideosFragment;
import unnamed.ResultListener;
import unnamed.Track;

public class PlaylistsView extends RelativeLayout {
	//region Fields
	PlaylistAdapter _adapter;
	/**
	 * Request thread for the id search started by searchData.
	 */
	HttpRequestThread _httpGetFile;
	/**
	 * When set, a finished add dismisses this dialog instead of calling onBackPressed.
	 */
	public Dialog mDialog;
	//endregion

	//region Constructors
	public PlaylistsView(Activity context, AppConstants.SourceType type) {
		super(context);
		_context = context;
		_playlistType = type;
		addView(createView());
	}
	//endregion

	//region Public Methods
	public void rebindData(){
		// Reloads the list with the same filter createView uses; it does nothing before the
		// adapter exists.
		Vector<MusicCategory> playlistItems;
		if (_playlistType == null)
			playlistItems = UserPlaylists.Store.getAllPlaylists();
		else
			playlistItems = UserPlaylists.Store.getAllPlaylists(_playlistType);
		if (_adapter != null){
			_adapter.setDataSource(playlistItems);
		}
	}
	//endregion

	//region Private Methods
	private Activity _context;
	AppConstants.SourceType _playlistType;

	private View createView(){
		Vector<MusicCategory> playlistItems;
		if (_playlistType == null)
			playlistItems = UserPlaylists.Store.getAllPlaylists();
		else
			playlistItems = UserPlaylists.Store.getAllPlaylists(_playlistType);
		ListView listView = new ListView(_context);
		_adapter = new PlaylistAdapter(_context, playlistItems, _playlistType);
		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				try {
					// Row 0 is the editor entry, so playlists are offset by one: pos 3 maps to
					// mPlaylists element 2.
					if (pos == 0){
						_adapter.showEditPlaylist(null);
					}
					else{
						if (_playlistType != null){
							addVideoToPlaylist(_adapter.mPlaylists.elementAt(pos - 1));
						}
						else{
							PlaylistVideosFragment fragment = PlaylistVideosFragment.newInstance(_adapter.mPlaylists.elementAt(pos - 1));
							MainActivity.getInstance().launchFragment(fragment);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		return listView;
	}

	private MusicCategory _playlistInfo;
	private void addVideoToPlaylist(MusicCategory playlistInfo){
		try {
			// Kept so downloadCompleted can retry with the same playlist once the search returns.
			_playlistInfo = playlistInfo;
			if (!AppUtils.isNullOrEmpty(AppManager.selectedVideoInfo.id)){
				try {
					if (UserPlaylists.Store.addVideoToPlaylist(AppManager.selectedVideoInfo, playlistInfo.id)){
						// Online playlists only record the track; for any other type the track is
						// also downloaded.
						if (playlistInfo.type == AppConstants.SourceType.Online){
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.added));
						}
						else{
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.added_to_cache));
							AppManager.downloadSong(AppManager.selectedVideoInfo);
						}
					}
					else{
						AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.error_occured));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// In add mode the view closes itself after the attempt, whether it succeeded or
				// not, and then asks MainActivity to refresh its playlists.
				if (_playlistType != null){
					if (mDialog != null){
						mDialog.dismiss();
					}
					else{
						MainActivity.getInstance().onBackPressed();
					}
					MainActivity.getInstance().refreshPlaylists();
				}
			}
			else{
				// No video id yet: look the track up first, then add it once the search returns
				searchData(AppManager.selectedVideoInfo);
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void searchData(Track selectedVideoInfo) {
		// The query is the artist plus the standardized iTunes title, URL-encoded and placed in
		// the configured search URL; the second format argument is empty.
		String url = String.format(AppManager.getConfig().youtubeSearchApiUrl, 
				AppUtils.encodeUrl(selectedVideoInfo.artist + " " + AppUtils.standardTitle(selectedVideoInfo.iTunesTitle)), "");
		_httpGetFile = new HttpRequestThread(url, downloadCompleted);
		_httpGetFile.start();
		// downloadCompleted hides this animation on Done and on NetworkError.
		MainActivity.getInstance().showBusyAnimation();
	}

	private ResultListener downloadCompleted = new ResultListener() {

		@Override
		public void returnResult(Object sender, ResultCode resultCode, final byte[] data) {
			// The toasts and the retried add touch UI, so all handling is posted to the UI thread.
			MainActivity.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (resultCode == ResultCode.Done) {
						try {
							String json = new String(data);
							Vector<Track> list = YouTubeParser.getVideoListInfo(json).getValue();
							if (list.size() > 0){
								// Only the first search result is used; once the id is filled in,
								// the retried add takes the id branch and does not search again.
								AppManager.selectedVideoInfo.id = list.elementAt(0).id;
								addVideoToPlaylist(_playlistInfo);
							}
							else{
								AppUtils.showMessageToast(String.format(AppUtils.getString(R.string.video_removed), AppManager.selectedVideoInfo.getTitle()));
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
						MainActivity.getInstance().hideBusyAnimation();
					}
					if (resultCode == ResultCode.NetworkError){
						AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
						MainActivity.getInstance().hideBusyAnimation();
					}
				}
			});
		}
	};
	//endregion
}
