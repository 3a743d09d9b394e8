/*
 * Robolectric tests of the player screen: the quality popup of the web page player, the info panel
 * under the player for iTunes tracks and for videos, the lyrics view, and skipping a song that has
 * no video. Each test starts the activity and plays a search result. It then drives views and
 * shadows directly: it answers the page player by sending its JavaScript alerts, and it checks the
 * paths that the LocalServer stub recorded. LocalServer's fields are static and shared by every
 * test, so a test that changes playerType or takes the server down relies on the @After method to
 * restore them. The small helpers find the panel, the player controller and the shown top
 * fragment, and read a page's HTML from the stub to get the link or text that the page script
 * would report.
 */
package com.cytefen.freemusic;

import static com.cytefen.freemusic.PlaybackTest.alert;
import static com.cytefen.freemusic.PlaybackTest.click;
import static com.cytefen.freemusic.PlaybackTest.field;
import static com.cytefen.freemusic.PlaybackTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.Scanner;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.cytefen.freemusic.main.PlayerInfoView;
import com.cytefen.freemusic.main.PlayerVideoInfoView;
import com.google.android.gms.dynamic.SettingsStore;

import stubs.LocalServer;
import unnamed.AlbumSongsFragment;
import unnamed.ArtistFragment;
import unnamed.ArtistInfo;
import unnamed.AppManager;
import unnamed.ChannelTabsFragment;
import unnamed.TabFragment;
import unnamed.Track;
import unnamed.VideoDetailAdapter;

/** J15 on the iframe player, J16 the info panel under the player, J17 lyrics. */
public class PlayerPanelTest extends AppTest {
	/**
	 * Runs after every test because LocalServer's fields are static; a test that set playerType to
	 * "1" or left the server down would otherwise affect the next one.
	 */
	@After
	public void defaultPlayer() {
		LocalServer.version.put("playerType", "2");
		LocalServer.down = false;
	}

	/** J15 iframe: the popup lists the page's qualities with the current one marked; a pick is saved and set on the page. */
	@Test
	public void iframePlayerQualityChoice() throws Exception {
		// Set before start(), so it is already in place when the activity comes up.
		LocalServer.version.put("playerType", "1");
		start();
		tap(search(true, "Aurora Lane"), 0);
		WebView page = (WebView) activity.mPlayerYoutubeView.findViewById(R.id.web_view);
		// The page's side is played by three alerts in order: ready, then the list of qualities,
		// then playing; the popup's three rows are checked against that list.
		alert(page, "{\"action\":\"onPlayerReady\",\"result\":\"true\"}");
		alert(page, "{\"action\":\"getPlaybackQuality\",\"result\":\"360p,720p,1080p\"}");
		alert(page, "{\"action\":\"onPlayerStateChange\",\"result\":\"playing\"}");
		ListPopupWindow popup = settings();
		assertEquals(3, popup.getListView().getCount());
		// Only the row of the current quality is drawn in player_color; before any pick, row 0
		// ("360p") is expected to be the marked one.
		int marked = activity.getResources().getColor(R.color.player_color);
		for (int i = 0; i < 3; i++) {
			TextView row = (TextView) popup.getListView().getAdapter().getView(i, null, popup.getListView()).findViewById(R.id.tv_title);
			assertEquals(i == 0, row.getCurrentTextColor() == marked);
		}
		// A pick sets the view's current quality and stores it; the later picks also check the
		// value under quality_setting_iframe and the javascript: URL loaded into the page.
		pick(popup, 0);
		assertEquals("360p", activity.mPlayerYoutubeView.getCurrentQuality());
		assertEquals("360p", AppManager.getQualityIFrame());
		pick(settings(), 2);
		assertEquals("1080p", activity.mPlayerYoutubeView.getCurrentQuality());
		assertEquals("1080p", SettingsStore.getSettingInfo("quality_setting_iframe").value);
		assertEquals("javascript:setQuality('1080p')", shadowOf(page).getLastLoadedUrl());
		pick(settings(), 0);
		assertEquals("360p", SettingsStore.getSettingInfo("quality_setting_iframe").value);
		assertEquals("javascript:setQuality('360p')", shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * Clicks the controller's settings button and returns the newest ListPopupWindow that the
	 * shadow application recorded, asserting that it is on screen.
	 */
	ListPopupWindow settings() {
		click(activity.mPlayerYoutubeView.getController(), R.id.btn_settings);
		ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	/**
	 * The assert fails if the popup did not take the click.
	 */
	static void pick(ListPopupWindow popup, int row) {
		// No idling: the controller's position timer would load its own script over the one asserted.
		assertTrue(popup.performItemClick(row));
	}

	/** J16 iTunes track: album and artist links, the artist's top songs and related artists; a related artist is found and opened. */
	@Test
	public void itunesTrackPanel() throws Exception {
		start();
		tap(search(false, "Glass Harbor"), 0);
		View panel = panel();
		// Waits up to ten seconds for the related-artists block; only then is the panel read.
		assertTrue(waitUntil(() -> panel.findViewById(R.id.layout_related_artists).isShown(), 10000));
		assertEquals("Northern Hours", text(panel, R.id.text_view_album_name));
		assertEquals("Aurora Lane", text(panel, R.id.text_view_player_artist));
		AdapterView<?> songs = (AdapterView<?>) panel.findViewById(R.id.list_view_artist_songs);
		assertEquals("GLASS HARBOR\nPAPER SKIES\n", texts(songs));
		AdapterView<?> artists = (AdapterView<?>) panel.findViewById(R.id.list_view_related_artists);
		assertEquals("NEON HARBOR\nSAKURA DRIVE\n", texts(artists));
		// Shows that the related artists were asked of the stub's spotify path for the track's
		// artist.
		assertTrue(LocalServer.requests.contains("/spotify/v1/artists/4auroraLane/related-artists"));

		// Row 1 is the second related artist; opening it leaves the player in its mini form, which
		// is checked below.
		artists.performItemClick(artists.getChildAt(1), 1, 1);
		ArtistInfo artist = (ArtistInfo) field(waitFor(ArtistFragment.class), "_artistInfo");
		assertEquals("100005", artist.id);
		assertEquals("Sakura Drive", artist.name);
		assertTrue(activity.isMiniPlayer());

		// The player is maximized again before each panel link, since opening the artist left it
		// small.
		maximize();
		click(panel, R.id.text_view_album_name);
		assertEquals("200001", ((unnamed.AlbumInfo) field(waitFor(AlbumSongsFragment.class), "_albumInfo")).iTunesId);
		maximize();
		click(panel, R.id.layout_artist);
		assertEquals("100001", ((ArtistInfo) field(waitFor(ArtistFragment.class), "_artistInfo")).id);
	}

	/** J16 video: the channel block opens the channel; related videos come a page at a time; the header icon shows the queue, whose rows play. */
	@Test
	public void videoPanelAndQueue() throws Exception {
		// Plays the first video result, so the panel under the player is the video kind.
		start();
		tap(search(true, "Aurora Lane"), 0);
		PlayerVideoInfoView info = (PlayerVideoInfoView) field(panel(), "_vMain");
		ListView list = (ListView) field(info, "_listView");
		// The first load gives five rows, with the first related video at position 2 and a null
		// item at position 4, the row that asks for the next page.
		assertTrue(waitUntil(() -> list.getCount() == 5, 10000));
		assertSame(((Vector<?>) field(info, "_videoList")).get(0), list.getAdapter().getItem(2));
		assertNull(list.getAdapter().getItem(4));
		// Selecting row 4 and reporting SCROLL_STATE_IDLE by hand acts as the end of a fling; the
		// wait expects five rows again, this time with a real video at position 4.
		list.setSelection(4);
		idle(100);
		info.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(waitUntil(() -> list.getCount() == 5 && list.getAdapter().getItem(4) != null, 10000));
		String related = texts(list);
		assertTrue(related, related.contains("AURORA LANE - PAPER SKIES (OFFICIAL VIDEO)\n"));
		assertTrue(related, related.contains("SAKURA DRIVE - SPRING LINE\n"));
		assertTrue(related, related.contains("AURORA LANE - GLASS HARBOR (LYRICS)\n"));
		// Back at the top, so row 0, which holds the channel block, has a child view to click.
		list.setSelection(0);
		idle(100);
		assertTrue(list.getChildAt(0).findViewById(R.id.layout_artist).performClick());
		assertEquals("UCauroraLane0000000000", field(field(waitFor(ChannelTabsFragment.class), "_channelInfo"), "id"));
		assertTrue(activity.isMiniPlayer());

		maximize();
		// The item is taken before the click, so the check can require that the playing list holds
		// that very object.
		Object third = list.getAdapter().getItem(4);
		list.performItemClick(null, 4, 4);
		idle(300);
		assertSame(third, AppManager.mPlayingListInfo.currentVideoInfo);
		// The header playlist icon swaps the info view for the queue list, and a second click
		// swaps it back.
		click(activity.getWindow().getDecorView(), R.id.image_view_playlist);
		ListView queue = (ListView) field(panel(), "_listView");
		assertTrue(queue.isShown());
		assertFalse(info.isShown());
		tap(queue, 0);
		assertEquals(AppManager.mPlayingListInfo.videoList.get(0), AppManager.mPlayingListInfo.currentVideoInfo);
		click(activity.getWindow().getDecorView(), R.id.image_view_playlist);
		assertTrue(info.isShown());
		// with the queue shown, a track of the other type leaves the queue alone on show
		click(activity.getWindow().getDecorView(), R.id.image_view_playlist);
		tap(search(false, "Glass Harbor"), 0);
		View panel = panel();
		// layout_lyrics exists only in the iTunes panel, so its appearance shows that the new
		// track's panel is built.
		assertTrue(waitUntil(() -> panel.findViewById(R.id.layout_lyrics) != null, 10000));
		assertTrue(queue.isShown());
		assertFalse(((View) field(panel, "_vMain")).isShown());
	}

	/** J16 video: a next page that fails (503) gets a retry row; after failed channel details the panel loads again; a new video while the old one's next page is still coming lists only its own related videos. */
	@Test
	public void videoPanelRetriesAndLoadsOnlyTheShownVideo() throws Exception {
		start();
		tap(search(true, "Aurora Lane"), 0);
		PlayerVideoInfoView info = (PlayerVideoInfoView) field(panel(), "_vMain");
		ListView list = (ListView) field(info, "_listView");
		// Waits for a real item at position 3, so the first page is complete before the server
		// goes down.
		assertTrue(waitUntil(() -> list.getCount() == 5 && list.getAdapter().getItem(3) != null, 10000));
		// While the server is down, the next-page request fails and the adapter sets
		// mIsNetworkError; once the server is back, a click on row 4, the retry row, loads the
		// page.
		LocalServer.down = true;
		list.setSelection(4);
		idle(100);
		info.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(waitUntil(() -> ((VideoDetailAdapter) list.getAdapter()).mIsNetworkError, 5000));
		LocalServer.down = false;
		list.performItemClick(null, 4, 4);
		assertTrue(waitUntil(() -> list.getAdapter().getItem(4) != null, 5000));

		// The request count is noted so the wait can tell when the failing call for the reset
		// video has been sent.
		int asked = LocalServer.requests.size();
		LocalServer.down = true;
		info.resetData(info._videoInfo, true);
		assertTrue(waitUntil(() -> LocalServer.requests.size() > asked, 5000));
		idle(300);
		LocalServer.down = false;
		// loadData is called by hand to load the panel again after the failed attempt.
		info.loadData();
		assertTrue(waitUntil(() -> list.getCount() == 5 && list.getAdapter().getItem(3) != null, 5000));

		// Starts the next page for the current video, then resets the panel to another video
		// before that answer arrives; after a second of idling, only the new video's three related
		// videos may be listed.
		info.loadRelatedVideos();
		Track quill = new Track();
		quill.id = "yt000000005";
		quill.authorId = "UCmusicMixHub000000000";
		info.resetData(quill, true);
		assertTrue(waitUntil(() -> list.getCount() == 5 && list.getAdapter().getItem(3) != null, 10000));
		idle(1000);
		java.util.Vector<?> related = (java.util.Vector<?>) field(info, "_videoList");
		assertEquals(3, related.size());
		assertEquals("yt000000006", ((Track) related.get(0)).id);
		assertEquals("yt000000012", ((Track) related.get(1)).id);
	}

	/** J17: the lyrics link loads the search page, then the page it links to, and shows the text; an empty answer says there are none. */
	@Test
	public void lyricsOfAnITunesTrack() throws Exception {
		start();
		tap(search(false, "Glass Harbor"), 0);
		View panel = panel();
		// The lyrics link loads the stub's search URL built from title and artist, with spaces
		// encoded as +.
		click(panel, R.id.text_view_show_lyrics);
		WebView web = (WebView) field(panel(), "_webView");
		assertEquals(LocalServer.base() + "/lyrics/search?q=Glass+Harbor+Aurora+Lane", shadowOf(web).getLastLoadedUrl());
		// find fetches that page from the stub itself and takes the first result link, which is
		// what the page script would report.
		String link = LocalServer.base() + find(shadowOf(web).getLastLoadedUrl(), "<a class=\"result\" href=\"([^\"]+)\"");
		// Answering with the link destroys the search WebView and loads the linked page in a new
		// one, so the field is read again.
		answer(web, link);
		assertTrue(shadowOf(web).wasDestroyCalled());
		web = (WebView) field(panel(), "_webView");
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		// The second answer is the inner text of the lyrics div, as read from the stub page.
		answer(web, find(link, "<div id=\"lyrics\">(.*?)</div>"));
		TextView lyrics = (TextView) panel.findViewById(R.id.text_view_lyrics_content);
		assertTrue(lyrics.isShown());
		assertTrue(lyrics.getText().toString(), lyrics.getText().toString().startsWith("Glass Harbor, Glass Harbor\nsung by Aurora Lane tonight"));

		// Played again (a one-track queue), the link is back; this time the script finds no link (a search with no result) and answers "".
		click(player(), R.id.btn_next);
		click(panel, R.id.text_view_show_lyrics);
		// played again while the page loads: the spinner goes with the dropped page
		View busy = (View) field(panel, "_busyView");
		// The spinner shows while the page loads; playing again must hide it within five seconds.
		assertTrue(busy.isShown());
		click(player(), R.id.btn_next);
		assertTrue(waitUntil(() -> !busy.isShown(), 5000));
		click(panel, R.id.text_view_show_lyrics);
		answer((WebView) field(panel(), "_webView"), "");
		// An empty answer shows the no_lyrics message and hides the lyrics text.
		assertEquals(activity.getString(R.string.no_lyrics), text(panel, R.id.text_view_lyrics_msg));
		assertFalse(lyrics.isShown());

		// a video played while the page loads drops the page, so its answer no longer reaches the panel
		click(player(), R.id.btn_next);
		click(panel, R.id.text_view_show_lyrics);
		WebView last = (WebView) field(panel, "_webView");
		// The page is reported finished before the video search, so the script's URL is loaded on
		// the page that is then dropped.
		shadowOf(last).getWebViewClient().onPageFinished(last, shadowOf(last).getLastLoadedUrl());
		tap(search(true, "Sakura Drive"), 0);
		// layout_lyrics leaves the panel once the video's panel replaces the iTunes one.
		assertTrue(waitUntil(() -> panel.findViewById(R.id.layout_lyrics) == null, 10000));
		// If the dropped page still has a chrome client, its empty alert is sent anyway, and the
		// spinner must stay hidden.
		if (shadowOf(last).getWebChromeClient() != null) alert(last, "");
		assertFalse(busy.isShown());
	}

	/** J16: an artist with no top songs still lists its related artists, and a tap opens one. */
	@Test
	public void relatedArtistsWithoutTopSongs() throws Exception {
		start();
		ListView songs = search(false, "Glass Harbor");
		((unnamed.Track) songs.getItemAtPosition(0)).iTunesArtistID = "100099";
		tap(songs, 0);
		View panel = panel();
		assertTrue(waitUntil(() -> panel.findViewById(R.id.layout_related_artists).isShown(), 10000));
		assertFalse(panel.findViewById(R.id.layout_top_songs_of_artist).isShown());
		AdapterView<?> artists = (AdapterView<?>) panel.findViewById(R.id.list_view_related_artists);
		artists.performItemClick(artists.getChildAt(1), 1, 1);
		assertEquals("100005", ((ArtistInfo) field(waitFor(ArtistFragment.class), "_artistInfo")).id);
	}

	/** J13: an iTunes song that no video search finds is skipped for the next track of the list. */
	@Test
	public void songWithNoVideoGoesToTheNextTrack() {
		start();
		ListView songs = search(false, "Velvet Static");
		// Each song row renders title, artist and genre, which gives six lines for two songs.
		assertEquals("QUIET ROOM\nVelvet Static\nRock\nSTATIC BLOOM\nVelvet Static\nRock\n", texts(songs));
		tap(songs, 0);
		// The first song gets no video, so playback must move on to index 1, whose video id is
		// waited for.
		assertTrue(waitUntil(() -> "yt000000010".equals(AppManager.mPlayingListInfo.currentVideoInfo.id), 10000));
		assertEquals("Static Bloom", AppManager.mPlayingListInfo.currentVideoInfo.iTunesTitle);
		assertEquals(1, AppManager.mPlayingListInfo.getCurrentIndex());
	}

	/** Plays the page's part: the page finishes, the injected script alerts its result. */
	static void answer(WebView web, String message) {
		// onPageFinished has to run first: it loads the javascript: URL checked next, and only
		// then does the alert carry the result in.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
		alert(web, message);
		idle(100);
	}

	static String find(String url, String regex) throws Exception {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token.
		String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		Matcher m = Pattern.compile(regex).matcher(html);
		// The HTML is the assertion message, so a failed match prints the page.
		assertTrue(html, m.find());
		return m.group(1);
	}

	View panel() throws Exception {
		// bottomPlayer is read by reflection and cast to PlayerInfoView, so the helper fails at
		// once if the field holds another type.
		return (PlayerInfoView) field(activity, "bottomPlayer");
	}

	View player() {
		return activity.mPlayerYoutubeView.getController();
	}

	void maximize() {
		click(activity.getWindow().getDecorView(), R.id.btn_player_maximize);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits until a fragment of the class is the shown screen on top. */
	Fragment waitFor(Class<?> type) {
		// A one-element array lets the lambda hand back the fragment it found.
		Fragment[] top = new Fragment[1];
		assertTrue(type.getSimpleName(), waitUntil(() -> {
			top[0] = null;
			// Each pass keeps the last shown TabFragment in the manager's list as the top; the
			// wait repeats until that fragment is of the requested class.
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (f instanceof TabFragment && f.getView() != null && f.getView().isShown()) top[0] = f;
			}
			return type.isInstance(top[0]);
		}, 10000));
		return top[0];
	}
}
