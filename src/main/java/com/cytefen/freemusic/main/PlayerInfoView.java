/*
 * Shows the player's detail panel for the current Track, or in its place the shared playing list,
 * inside one container that toggles between the two. For song-type tracks it fills in title,
 * album, artist and release date, then chains downloads: the artist's top songs, then related
 * artists, first searching for a missing spotifyArtistID when needed. Each ResultListener posts
 * its work to the UI thread and starts the next request, and the busy animation is meant to cover
 * the whole chain. Lyrics come from a hidden WebView in two stages, with an injected script that
 * reports back through alert. Other tracks use a PlayerVideoInfoView, and resetData rebinds the
 * panel to a new track.
 */
package com.cytefen.freemusic.main;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.ConfigFiles;
import com.google.android.gms.analytics.ITunesParser;
import com.google.android.gms.dynamic.SpotifyParser;
import com.cytefen.freemusic.MainActivity;
import com.cytefen.freemusic.R;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.net.URLEncoder;
import java.util.Vector;

import unnamed.AlbumInfo;
import unnamed.ArtistInfo;
import unnamed.AlbumSongsFragment;
import unnamed.SongVideoFragment;
import unnamed.AppConstants;
import unnamed.AppUtils;
import unnamed.ResultListener;
import unnamed.Track;
import unnamed.AppManager;
import unnamed.ArtistFragment;
import unnamed.UrlImageLoader;
import unnamed.RelatedArtistAdapter;
import unnamed.ArtistSongAdapter;
import unnamed.SongAdapter;

public class PlayerInfoView extends FrameLayout{
	private ViewGroup _vMain;
	private ListView _listView;
	private SongAdapter _adapter;
	private ViewGroup _layoutContainer;
	/**
	 * Track currently bound; the click listeners read this field when they fire, so they always
	 * act on the latest track rather than the one they were created for.
	 */
	public Track _videoInfo;
	private RelatedArtistAdapter _adapterArtists;
	private ArtistSongAdapter _adapterSongs;
	/**
	 * Type of the track that _vMain was built for; bindVideoInfo compares it with the new track to
	 * decide whether the info view must be rebuilt.
	 */
	private boolean _isITunesSong;
	private LoadingView _busyView;
	private View _viewReload;
	/**
	 * Holds the related artist the user tapped, from lookupArtist until its search result arrives
	 * and its id is filled in.
	 */
	private ArtistInfo _selectedArtistInfo;
	/**
	 * Set while a lyrics request is running so that repeated clicks start no second WebView; it is
	 * cleared on a page error, on an empty result and on every song-type rebind.
	 */
	private boolean _isLoading;
	private WebView _webView;
	/**
	 * Makes onPageFinished inject the script only once per loaded page, even if the callback fires
	 * again.
	 */
	private boolean _isPageFinished;
	private Vector<Track> _songList = new Vector<Track>();
	private Vector<ArtistInfo> _artistList = new Vector<ArtistInfo>();
	/**
	 * Set after a failed artist download, so the next bind with isLoadSongOfArtist true still
	 * reloads the artist sections.
	 */
	private boolean _isNetworkError;
	
	public PlayerInfoView(Context context, LayoutInflater layoutInflater, Track videoInfo) {
		super(context);
		
		this._videoInfo = videoInfo;

		// Order matters here: the info view and binding come first, and the playing list is
		// created afterwards. This works because _isITunesSong was just set from this same track,
		// so bindVideoInfo never reaches the branch that reads _listView; visibleControl does read
		// it, so it must run last.
		this._layoutContainer = (ViewGroup) layoutInflater.inflate(R.layout.abc_container_view, null);
		this._layoutContainer.addView(createInfoView());
		
		bindVideoInfo(true, false);
		createPlayingVideoListView();
		
		visibleControl(false);
		
		this.addView(this._layoutContainer);
	}

	private View createInfoView() {
		LayoutInflater layoutInflater = MainActivity.getInstance().getLayoutInflater();
		
		// Recorded here so that every rebuild of the view updates the type that bindVideoInfo
		// compares against.
		this._isITunesSong = this._videoInfo.isITunesSong();
		if (this._isITunesSong) {
			this._vMain = (ViewGroup) layoutInflater.inflate(R.layout.player_song_info_view, null);
			// Adapters belong to the list views of the old inflated layout, so they are dropped
			// and the download callbacks will create new ones.
			this._adapterSongs = null;
			this._adapterArtists = null;
		}
		else {
			this._vMain = new PlayerVideoInfoView(this.getContext(), this._videoInfo);
		}
		
		return this._vMain;
	}
	
	/**
	 * The adapter wraps the shared playing list, so callers that change that list call this to
	 * redraw the rows.
	 */
	public void notifySongListChanged() {
		if (this._adapter != null) {
			this._adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * isInitView is true only from the constructor; isLoadSongOfArtist true means the artist
	 * sections already on screen are kept, unless the last load hit a network error.
	 */
	private void bindVideoInfo(boolean isInitView, boolean isLoadSongOfArtist) {
		try {
			// A lyrics fetch still running is dropped below; its busy animation goes with it.
			if (this._webView != null) hideBusyAnimation();
			boolean isEqualsType = true;
			// The track type changed, so the old view is swapped for one of the other kind. The
			// list's current visibility is passed on, so the user still sees whichever of the two
			// panes was showing.
			if (this._isITunesSong != this._videoInfo.isITunesSong()) {
				isEqualsType = false;
				this._layoutContainer.removeView(this._vMain);
				this._layoutContainer.addView(createInfoView());
				visibleControl(this._listView.getVisibility() == View.VISIBLE);
			}
			if (this._videoInfo.isITunesSong()) {
				TextView tvTitle = (TextView) this._layoutContainer.findViewById(R.id.text_view_player_title);
				if (this._videoInfo == null || !this._videoInfo.isITunesSong()) {
					return;
				}
				
				tvTitle.setText(this._videoInfo.iTunesTitle);
				
				ImageView imgViewThumb = (ImageView) this._layoutContainer.findViewById(R.id.image_view_player_thumb);
				if (!AppUtils.isNullOrEmpty(this._videoInfo.thumbnailUrl)) {
					UrlImageLoader.getInstance().displayImage(this._videoInfo.thumbnailUrl, imgViewThumb);
				}
				
				TextView tvAlbumName = (TextView) this._layoutContainer.findViewById(R.id.text_view_album_name);
				tvAlbumName.setText(this._videoInfo.albumName);
				tvAlbumName.setPaintFlags(tvAlbumName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				tvAlbumName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						try {
							AlbumInfo info = new AlbumInfo();
							info.iTunesId = _videoInfo.albumID;
							info.artistThumbnailUrl = _videoInfo.artistThumbnailUrl;
							info.spotifyArtistID = _videoInfo.spotifyArtistID;
							info.name = _videoInfo.albumName;
							info.type = _videoInfo.type;
							info.country = _videoInfo.albumCountry;
							
							AlbumSongsFragment fragment = AlbumSongsFragment.newInstance(info);
							MainActivity.getInstance().collapsePlayer();
							MainActivity.getInstance().launchFragment(fragment);
						}
						catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				});
				
				TextView tvReleaseDate = (TextView) this._layoutContainer.findViewById(R.id.text_view_release_date);
				tvReleaseDate.setText(this._videoInfo.releaseDate);
				
				ImageView imgViewArtist = (ImageView) this._layoutContainer.findViewById(R.id.artist_profile_thumb);
				imgViewArtist.setImageResource(R.drawable.user);
				if (!AppUtils.isNullOrEmpty(this._videoInfo.artistThumbnailUrl)) {
					UrlImageLoader.getInstance().displayImage(this._videoInfo.artistThumbnailUrl, imgViewArtist);
				}
				
				TextView tvArtistName = (TextView) this._layoutContainer.findViewById(R.id.text_view_player_artist);
				tvArtistName.setText(this._videoInfo.artist);
				
				this._layoutContainer.findViewById(R.id.layout_artist).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						try {
							ArtistInfo artist = new ArtistInfo();
							artist.id = _videoInfo.iTunesArtistID;
							artist.name = _videoInfo.artist;
							artist.imageUrl = _videoInfo.artistThumbnailUrl;
							artist.spotifyArtistId = _videoInfo.spotifyArtistID;
							
							ArtistFragment fragment = ArtistFragment.newInstance(artist, false);
							MainActivity.getInstance().collapsePlayer();
							MainActivity.getInstance().launchFragment(fragment);
						}
						catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				});
				
				// Example: resetData to a track by the same artist gives isLoadSongOfArtist true,
				// which skips the downloads; after a network error the flag forces them anyway.
				if (!isLoadSongOfArtist || this._isNetworkError) {
					((TextView) this._layoutContainer.findViewById(R.id.text_view_top_songs_of_artist)).setText(String.format("Top songs of %s".toUpperCase(), this._videoInfo.artist));
					((TextView) this._layoutContainer.findViewById(R.id.text_view_related_artists)).setText(String.format("Related Artists of %s".toUpperCase(), this._videoInfo.artist));
					
					// The flag is cleared here because this bind starts a fresh download chain;
					// both sections stay hidden until their own download returns data.
					this._isNetworkError = false;
					visibleRelatedArtistsLayout(false);
					visibleTopSongsOfArtistLayout(false);
					
					loadSongOfArtist();
				}
				
				View viewLyrics = this._layoutContainer.findViewById(R.id.layout_lyrics);
				// The lyrics section is only ever turned visible here; nothing in this method
				// hides it again.
				if (AppManager.getVersion().enableLyric ) {
					viewLyrics.setVisibility(View.VISIBLE);
				}
				
				final TextView lbShowLyrics = (TextView) this._layoutContainer.findViewById(R.id.text_view_show_lyrics);
				lbShowLyrics.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						try {
							if (!_isLoading) {
								_isLoading = true;
								// The search text is title plus artist, normalised by
								// standardTitle, URL-encoded and put into the configured
								// searchLyrics template; that page is then loaded in its first
								// stage, which looks for a link.
								String lyric = _videoInfo.iTunesTitle + " " + _videoInfo.artist;
								lyric = AppUtils.standardTitle(lyric);
								lyric = String.format(AppManager.getConfig().searchLyrics, URLEncoder.encode(lyric));
								loadLyricsPage(lyric, false);
							}
						}
						catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				});
				
				lbShowLyrics.setPaintFlags(lbShowLyrics.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				lbShowLyrics.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.link));
				lbShowLyrics.setText(R.string.show_lyrics);
				
				TextView tvLyricsMsg = (TextView) this._layoutContainer.findViewById(R.id.text_view_lyrics_msg);
				tvLyricsMsg.setText("");
				
				final TextView tvLyricsContent = ((TextView) this._layoutContainer.findViewById(R.id.text_view_lyrics_content));
				tvLyricsContent.setText("");
				tvLyricsContent.setVisibility(View.GONE);
				
				final ImageView imgViewCollapse = (ImageView) this._layoutContainer.findViewById(R.id.image_view_collapse);
				imgViewCollapse.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// The arrow toggles the lyrics text; the arrow icon points up while the
						// text is shown.
						boolean isExpanded = (tvLyricsContent.getVisibility() == View.VISIBLE);
						
						if (isExpanded) {
							tvLyricsContent.setVisibility(View.GONE);
							
							imgViewCollapse.setImageResource(R.drawable.abd_ic_arrow_down);
						}
						else {
							tvLyricsContent.setVisibility(View.VISIBLE);
							imgViewCollapse.setImageResource(R.drawable.abd_ic_arrow_up);
						}
					}
				});
				// The arrow stays hidden until lyrics content has been loaded for this track.
				imgViewCollapse.setVisibility(View.GONE);
				
				// Any lyrics WebView from the previous track is destroyed and the loading flag is
				// cleared, so the new track's lyrics can be requested.
				cleanWebView();
				this._isLoading = false;
			}
			else {
				cleanWebView();
				// A rebuilt or freshly created view already holds the current track, so resetData
				// is only needed when the same view is reused for a new track.
				PlayerVideoInfoView viewChild = (PlayerVideoInfoView)this._vMain;
				if (isEqualsType && !isInitView) {
					viewChild.resetData(this._videoInfo, true);
				}
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	private void visibleRelatedArtistsLayout(boolean visible) {
		this._layoutContainer.findViewById(R.id.layout_related_artists).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void visibleTopSongsOfArtistLayout(boolean visible) {
		this._layoutContainer.findViewById(R.id.layout_top_songs_of_artist).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void loadSongOfArtist() {
		try {
			// The configured top-songs lookup template gets iTunesArtistID; the result arrives in
			// downloadSongsCompleted, which then starts the related-artists step.
			String url = String.format(AppManager.getConfig().lookupTopSongsOfArtist, this._videoInfo.iTunesArtistID);
		
			AppUtils.download(url, this.downloadSongsCompleted);
			
			// The busy view stays up across the chain; the last callback in the chain, or an
			// error, hides it.
			this.showBusyAnimation();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs each time either list gets data. The listeners look up _songList and _artistList when
	 * clicked, so they see lists that were replaced after they were set.
	 */
	private void initEvents() {
		HorizontalListView listViewSongs = (HorizontalListView) this._layoutContainer.findViewById(R.id.list_view_artist_songs);
		listViewSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> viewGroup, View view, int position,
					long id) {
				// A song with an iTunesId opens its song-video page when the "enable_suggestions"
				// preference is on; otherwise it plays with the whole top-songs list as context.
				if (!AppUtils.isNullOrEmpty(_songList.elementAt(position).iTunesId) && 
						AppUtils.getSharedPrefValue("enable_suggestions", false)) {
					SongVideoFragment fragment = SongVideoFragment.newInstance(_songList.elementAt(position));
					MainActivity.getInstance().launchFragment(fragment);
					MainActivity.getInstance().collapsePlayer();
				}
				else {
					MainActivity.getInstance().play(_songList.elementAt(position), _songList, true);
				}
				
			}
		});
		
		HorizontalListView listViewRelatedArtists = (HorizontalListView) this._layoutContainer.findViewById(R.id.list_view_related_artists);
		listViewRelatedArtists.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> viewGroup, View view, int position,
					long id) {
				lookupArtist(_artistList.elementAt(position));
			}
		});
	}
	
	/**
	 * The tapped artist carries only a name, so it is searched by that name to find its id before
	 * ArtistFragment can open.
	 */
	private void lookupArtist(ArtistInfo artistInfo) {
		this._selectedArtistInfo = artistInfo;
		String url = AppManager.getConfig().parseListArtistSearch.urlPart1;
		url = String.format(url, URLEncoder.encode(artistInfo.name));
		AppUtils.download(url, this.downloadITunesArtistsCompleted);
		
		this.showBusyAnimation();
	}

	/**
	 * With spotifyArtistID known, related artists are fetched at once. Otherwise the artist is
	 * searched first, and that callback calls back here once populateArtist has filled the id.
	 */
	private void loadRelatedArtists() {
		try {
			if (!AppUtils.isNullOrEmpty(this._videoInfo.spotifyArtistID)) {
				String url = String.format(AppManager.getConfig().getRelatedSpotifyArtists, this._videoInfo.spotifyArtistID);
				AppUtils.download(url, this.downloadArtistsCompleted);
			}
			else {
				lookupSpotifyArtist();
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	private void lookupSpotifyArtist() {
		try {
			String url = String.format(AppManager.getConfig().searchSpotifyArtists, URLEncoder.encode(this._videoInfo.artist));
			AppUtils.download(url, this.downloadSpotifyArtistsCompleted);
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	public void resetData(Track track, boolean reloadData) {
		try {
			// Any reload overlay from an earlier failure is removed before the rebind.
			if (this._viewReload != null) {
				this._layoutContainer.removeView(this._viewReload);
				this._viewReload = null;
			}
			// same artist as before: keep the already loaded artist sections
			if (AppUtils.isEquals(this._videoInfo.spotifyArtistID , track.spotifyArtistID)
					&& AppUtils.isEquals(this._videoInfo.iTunesArtistID , track.iTunesArtistID)) {
				// This skips the artist downloads when the new track has the same artist. A reload
				// tap passes the current track, so this may also turn true there, and the download
				// then relies on _isNetworkError.
				reloadData = true;
			}
			this._videoInfo = track;
			bindVideoInfo(false, reloadData);
			// The adapter is pointed at the playing list again, because AppManager may now hold a
			// different list object.
			resetPlayingVideoListData();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * true shows the playing list and hides the info view; false does the opposite. The two are
	 * never both visible.
	 */
	private void visibleControl(boolean visible) {
		this._vMain.setVisibility(visible ? View.GONE : View.VISIBLE);
		this._listView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void changeVisibleControl() {
		boolean visibleVMain = (this._vMain.getVisibility() == View.VISIBLE);
		
		this._vMain.setVisibility(visibleVMain ? View.GONE : View.VISIBLE);
		this._listView.setVisibility(visibleVMain ? View.VISIBLE : View.GONE);
	}
	
	private void createPlayingVideoListView() {
		this._listView = new ListView(MainActivity.getInstance());
		// The adapter wraps AppManager's playing list directly, so positions in click events index
		// that same Vector.
		this._adapter = new SongAdapter(AppManager.mPlayingListInfo.videoList, AppConstants.ListType.Normal);
		this._listView.setAdapter(this._adapter);
		this._listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> viewGroup, View view, int position, long id) {
				try {
					Track track = AppManager.mPlayingListInfo.videoList.elementAt(position);
					
					if (!AppUtils.isNullOrEmpty(track.iTunesId) && 
							AppUtils.getSharedPrefValue("enable_suggestions", false)) {
						SongVideoFragment fragment = SongVideoFragment.newInstance(track);
						MainActivity.getInstance().launchFragment(fragment);
						MainActivity.getInstance().collapsePlayer();
					}
					else {
						// Playing passes the full playing list along with the track, so playback
						// continues within that list.
						MainActivity.getInstance().play(track, AppManager.mPlayingListInfo.videoList, true);
					}	
				}
				catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		});

		this._layoutContainer.addView(this._listView);
	}
	
	private void resetPlayingVideoListData() {
		try {
			if (this._adapter != null) {
				this._adapter.setDataSource(AppManager.mPlayingListInfo.videoList);
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	private void hideBusyAnimation() {
		AppUtils.hideBusyAnimation(this._layoutContainer, this._busyView);
	}
	
	private void showBusyAnimation() {
		// The returned view is kept so that hide and any later show reuse the same busy view.
		this._busyView = AppUtils.showBusyAnimation(this._layoutContainer, this._busyView);
	}
	
	private ResultListener downloadSongsCompleted = new ResultListener() {
		
		@Override
		public void returnResult(final Object sender, final ResultCode resultType, final byte[] data) {
			
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Each ResultListener hands its work to the UI thread, because it updates
					// views and starts the next download.
					if (resultType == ResultCode.Done) {
						try {
							String results = new String(data);
							
							// A new Vector replaces _songList, so the adapter must be given the
							// new list through setDataSource and not just refreshed.
							_songList = ITunesParser.getClipList(results, AppManager.getConfig().parseListSongInAlbum);
							if (_songList.size() > 0) {
								HorizontalListView listViewSongs = (HorizontalListView) _layoutContainer.findViewById(R.id.list_view_artist_songs);
								
								initEvents();
								
								if (_adapterSongs == null) {
									_adapterSongs = new ArtistSongAdapter(getContext(), _songList);
									listViewSongs.setAdapter(_adapterSongs);
								}
								else {
									// The view is scrolled back to the start so a new artist's
									// songs are not shown at the old offset.
									listViewSongs.scrollTo(0);
									_adapterSongs.setDataSource(_songList);
								}
								
								visibleTopSongsOfArtistLayout(true);
							}
							
							// This runs even when no songs were parsed, so the related-artists
							// section can still load; an exception above ends the chain and hides
							// the busy view instead.
							loadRelatedArtists();
						}
						catch (Throwable ex) {
							ex.printStackTrace();
							hideBusyAnimation();
						}
					}
					
					if (resultType == ResultCode.NetworkError) {
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
							// A network error puts up the reload overlay and sets _isNetworkError,
							// so tapping the overlay rebinds and downloads again.
							initReloadEvent();
							_isNetworkError = true;
						}
						catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		}
	};
	
	private ResultListener downloadITunesArtistsCompleted = new ResultListener() {
		
		@Override
		public void returnResult(final Object sender, final ResultCode resultType, final byte[] data) {
			
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (resultType == ResultCode.Done) {
						try {
							hideBusyAnimation();
							
							boolean foundArtist = false;
							String results = new String(data);
							Vector<ArtistInfo> list = ITunesParser.getArtistList(results, AppManager.getConfig().parseListArtistSearch);
							// Names are compared after standardArtistName and accent stripping.
							// The first match gives _selectedArtistInfo its id and opens the
							// artist page; with no match, a toast is shown.
							for (ArtistInfo info : list) {
								String name1 = AppUtils.stripAccents(AppUtils.standardArtistName(info.name));
								String name2 = AppUtils.stripAccents(AppUtils.standardArtistName(_selectedArtistInfo.name));
								
								if (name1.equals(name2)) {
									foundArtist = true;
									_selectedArtistInfo.id = info.id;
									
									ArtistFragment fragment = ArtistFragment.newInstance(_selectedArtistInfo, false);
									MainActivity.getInstance().collapsePlayer();
									MainActivity.getInstance().launchFragment(fragment);
									break;
								}
							}
							if (!foundArtist) {
								AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.can_not_find_artist));
							}
						}
						catch (Throwable ex) {
							ex.printStackTrace();
							hideBusyAnimation();
						}
					}
					
					if (resultType == ResultCode.NetworkError) {
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
						}
						catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		}
	};
	
	private ResultListener downloadArtistsCompleted = new ResultListener() {
		
		@Override
		public void returnResult(final Object sender, final ResultCode resultType, final byte[] data) {
			
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (resultType == ResultCode.Done) {
						try {
							String results = new String(data);
							// _artistList is replaced with a new Vector, as the song list is, and
							// the rows are set only when at least one artist was parsed.
							_artistList = SpotifyParser.getArtistList(results, AppManager.getConfig().parseSpotifyArtistList);
							if (_artistList.size() > 0) {
								HorizontalListView listViewArtists = (HorizontalListView) _layoutContainer.findViewById(R.id.list_view_related_artists);
								initEvents();
								if (_adapterArtists == null) {
									_adapterArtists = new RelatedArtistAdapter(getContext(), _artistList);
									listViewArtists.setAdapter(_adapterArtists);
								}
								else {
									listViewArtists.scrollTo(0);
									_adapterArtists.setDataSource(_artistList);
								}
								
								visibleRelatedArtistsLayout(true);
							}
						}
						catch (Throwable ex) {
							ex.printStackTrace();
						}
						
						// Reached after any Done result, successful or not, and this is the normal
						// end of the download chain.
						hideBusyAnimation();
					}
					
					if (resultType == ResultCode.NetworkError) {
						try {
							AppUtils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
							_isNetworkError = true;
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
	
	private ResultListener downloadSpotifyArtistsCompleted = new ResultListener() {
		
		@Override
		public void returnResult(final Object sender, final ResultCode resultType, final byte[] data) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (resultType == ResultCode.Done) {
						try {
							String results = new String(data);
							// populateArtist fills _videoInfo from the search result. On success
							// the artist picture is refreshed and loadRelatedArtists runs again,
							// and the early return leaves the busy view up for that request.
							boolean foundArtist = SpotifyParser.populateArtist(results, _videoInfo);
							if (foundArtist) {
								ImageView imgViewThumb = (ImageView) _layoutContainer.findViewById(R.id.artist_profile_thumb);
								imgViewThumb.setImageResource(R.drawable.user);
								if (!AppUtils.isNullOrEmpty(_videoInfo.artistThumbnailUrl)) {
									UrlImageLoader.getInstance().displayImage(_videoInfo.artistThumbnailUrl, imgViewThumb);
								}
								
								loadRelatedArtists();
								return;
							}
						}
						catch (Throwable ex) {
							ex.printStackTrace();
						}
						
						// Reached when the artist was not found or parsing threw; the chain stops
						// here.
						hideBusyAnimation();
					}
					
					if (resultType == ResultCode.NetworkError) {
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
	
	private void initReloadEvent() {
		try {
			LayoutInflater layoutInflater = MainActivity.getInstance().getLayoutInflater();
			// Only one overlay is kept: an old one is removed before a new one is inflated.
			if (this._viewReload != null) {
				this._layoutContainer.removeView(this._viewReload);
			}
			this._viewReload = layoutInflater.inflate(R.layout.reload_overlay_view, null);
			this._layoutContainer.addView(this._viewReload);
			
			this._viewReload.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Any touch on the overlay rebinds the current track. resetData removes the
					// overlay, and returning false leaves the touch unconsumed.
					resetData(_videoInfo, false);
					return false;
				}
			});
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * isLyricContent false is the first stage, whose script alerts a lyrics link; true is the
	 * second stage, which loads that link and alerts the lyrics HTML.
	 */
	private void loadLyricsPage(String url, final boolean isLyricContent) {
		showBusyAnimation();
		
		_webView = new WebView(MainActivity.getInstance());
		// JavaScript is on during page load only if the config enables it, but it is always
		// switched on before the script is injected.
		if (AppManager.getConfig().enableLyricsJS)_webView.getSettings().setJavaScriptEnabled(true);
		this._isPageFinished = false;
		
		_webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				cleanWebView();
				// The loading flag is cleared so that the show-lyrics link can be clicked again
				// after a failed page.
				_isLoading = false;
				hideBusyAnimation();
				AppUtils.showMessageToast(AppUtils.getString(R.string.network_error));
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Returns when the activity is gone, when cleanWebView has already destroyed this
				// view, or when the script was already injected for this page.
				if (MainActivity.getInstance() == null || _webView == null || _isPageFinished) {
					return;
				}
				_isPageFinished = true;
				
				// The page is sent a javascript: URL made of the configured lyrics script and one
				// call that alerts its result.
				String sCode = "javascript:" + ConfigFiles.Loader.getLyricsCode();
				if (isLyricContent) {
					sCode += " alert(getLyricContent());";
				}
				else {
					sCode += " alert(getLyricsLink());";
				}
				
				_webView.getSettings().setJavaScriptEnabled(true);
				_webView.loadUrl(sCode);
				_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				// the injected script reports its result through alert()
				WebChromeClient wvcc = new WebChromeClient() {
					
					@Override
					public boolean onJsAlert(WebView view, String url,
							String message, JsResult result) {
						// The WebView is cleaned before anything else, so a chained loadLyricsPage
						// below starts with a fresh one. confirm() closes the alert, and returning
						// true suppresses the default dialog.
						cleanWebView();
						if (AppUtils.isNullOrEmpty(message)) {
							_isLoading = false;
							((TextView) _layoutContainer.findViewById(R.id.text_view_lyrics_msg)).setText(R.string.no_lyrics);
							result.confirm();
						}
						else {
							result.confirm();
							if (!isLyricContent) {
								// In the first stage the message is the lyrics page URL, so that
								// page is loaded in the second stage. The early return keeps the
								// busy view up and the link unchanged.
								loadLyricsPage(message, true);
								return true;
							}

							TextView tvLyricsContent = ((TextView) _layoutContainer.findViewById(R.id.text_view_lyrics_content));
							// The lyrics arrive as HTML markup, which Html.fromHtml turns into
							// styled text.
							tvLyricsContent.setText(Html.fromHtml(message));
							tvLyricsContent.setVisibility(View.VISIBLE);
							
							ImageView imgViewCollapse = (ImageView) _layoutContainer.findViewById(R.id.image_view_collapse);
							imgViewCollapse.setImageResource(R.drawable.abd_ic_arrow_up);
							imgViewCollapse.setVisibility(View.VISIBLE);
						}

						// When the request ends, with lyrics or with the no-lyrics message, the
						// link becomes a plain label with no click listener, so each bound track
						// fetches lyrics at most once; bindVideoInfo turns it back into a link.
						final TextView lbShowLyrics = (TextView) _layoutContainer.findViewById(R.id.text_view_show_lyrics);
						lbShowLyrics.setText(R.string.lyrics);
						lbShowLyrics.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.text_color_other));
						lbShowLyrics.setOnClickListener(null);
						lbShowLyrics.setPaintFlags(lbShowLyrics.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
						
						hideBusyAnimation();
						
						return true;
					}
				};
				_webView.setWebChromeClient(wvcc);
			}
		});
		_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		_webView.loadUrl(url);
	}
	
	/**
	 * Disables scripts and detaches both clients so no further callbacks reach this panel, then
	 * stops, destroys and clears the field; later callbacks see null and return.
	 */
	private void cleanWebView() {
		try {
			if (this._webView != null) {
				synchronized (_webView) {
					this._webView.getSettings().setJavaScriptEnabled(false);
					this._webView.setWebChromeClient(null);
					this._webView.setWebViewClient(null);
					this._webView.clearCache(true);
					this._webView.stopLoading();
					this._webView.destroy();
					this._webView = null;
				}
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
}
