/*
 * Robolectric tests of playback in the app's three player types, chosen by the playerType the stub
 * server reports: 2 is the custom MediaPlayer player, 1 the iframe WebView player and 0 the API
 * player. Shadow MediaPlayers report every source as LENGTH ms long, so a test can run a track to
 * its end by advancing the main looper. The test stands in for each web page. For the custom
 * player it fetches the watch page and alerts the page's stream list into the loader's hidden
 * WebView; for the iframe player it alerts JSON action messages. Private fields such as the
 * MediaPlayer, the loader and the busy view are read through field, which walks up the class
 * chain.
 */
package com.cytefen.freemusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.cytefen.freemusic.main.PlayerIFrameView;
import com.cytefen.freemusic.main.IPlayerView;
import com.google.android.gms.common.internal.PlayHistory;

import stubs.LocalServer;
import unnamed.AppConstants;
import unnamed.AppManager;
import unnamed.AppUtils;

/** J13 and J14: playing a track in the three players, the queue, history and play count, and the player's controls. */
public class PlaybackTest extends AppTest {
	/**
	 * Milliseconds every source lasts. end idles past this length, and the seek checks use half of
	 * it, 100000.
	 */
	static final int LENGTH = 200000;

	@Before
	public void media() {
		// MediaPlayer plays nothing here: every source "lasts" 200 s and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		// Sets the custom player as the default; tests for the other players overwrite this before
		// start or restart.
		LocalServer.version.put("playerType", "2");
	}

	@Test
	public void customPlayerPlaysTheStreamOfTheSavedQuality() throws Exception {
		start();
		ListView list = search(true, "Aurora Lane");
		// Tapping the first result builds a three-track queue and counts one play before any
		// stream is known.
		tap(list, 0);
		assertEquals(3, AppManager.mPlayingListInfo.videoList.size());
		assertEquals("yt000000001", AppManager.mPlayingListInfo.currentVideoInfo.id);
		assertEquals("yt000000001", PlayHistory.Store.getAll().firstElement().id);
		assertEquals(1, AppUtils.getSharedPrefValue("plays_num", 0));
		assertFullPlayer("Aurora Lane - Glass Harbor (Official Video)");
		WebView page = loaderPage();
		// The custom player resolves streams by loading the track's watch page in its loader.
		assertEquals(LocalServer.base() + "/watch?v=yt000000001", shadowOf(page).getLastLoadedUrl());
		answerPage(page, "yt000000001");
		// With the saved quality at 360, the 360 entry of the page's list becomes the data source.
		assertEquals(DataSource.toDataSource(LocalServer.base() + "/media/yt000000001-360.mp4"), shadowOf(mp()).getDataSource());
		assertTrue(mp().isPlaying());

		// Landscape makes the player full screen and hides the header; back in portrait, the
		// header returns.
		rotate("+land");
		assertTrue(player().isFullScreen());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_header).getVisibility());
		rotate("+port");
		assertFalse(player().isFullScreen());
		View header = activity.findViewById(R.id.layout_header);
		assertEquals(View.VISIBLE, header.getVisibility());
		int[] headerAt = new int[2], playerAt = new int[2];
		header.getLocationInWindow(headerAt);
		activity.findViewById(R.id.layout_player).getLocationInWindow(playerAt);
		// Compares y values: the player's top must lie at or below the header's bottom edge.
		assertTrue(playerAt[1] >= headerAt[1] + header.getHeight());
	}

	/** A page answer that names no usable stream fails the track and goes on to the next. */
	@Test
	public void customPlayerSkipsATrackWhosePageGivesNoStream() throws Exception {
		start();
		tap(search(true, "Aurora Lane"), 0);
		WebView page = loaderPage();
		shadowOf(page).getWebViewClient().onPageFinished(page, "");
		alert(page, "no streams");
		idle(100);
		// The failed first track gives way to the next track in the queue.
		assertEquals("yt000000002", AppManager.mPlayingListInfo.currentVideoInfo.id);
		// a list with neither the saved quality nor 360
		page = loaderPage();
		shadowOf(page).getWebViewClient().onPageFinished(page, "");
		// The list offers only 144, so the second track fails as well and the third, yt000000011,
		// becomes current.
		alert(page, "[{\"quality\":\"144\",\"url\":\"" + LocalServer.base() + "/media/yt000000002-144.mp4\"}]");
		idle(100);
		assertEquals("yt000000011", AppManager.mPlayingListInfo.currentVideoInfo.id);
	}

	/** The page does not answer within the player's time-out: the track fails with a network error. */
	@Test
	public void customPlayerReportsAPageThatDoesNotAnswer() throws Exception {
		start();
		// The time-out is cut to 300 ms so that the 3 s wait below covers it.
		AppManager.getConfig().playerTimeOut = 300;
		tap(search(true, "Aurora Lane"), 0);
		WebView page = loaderPage();
		// The page finishes loading but never alerts, so only the time-out can end the track.
		shadowOf(page).getWebViewClient().onPageFinished(page, "");
		assertTrue(waitUntil(() -> org.robolectric.shadows.ShadowToast.showedToast("Network error."), 3000));
	}

	/** A new load of the loader drops its earlier page, whose late callbacks then reach nothing. */
	@Test
	public void customPlayerLoadDropsTheEarlierPage() throws Exception {
		start();
		tap(search(true, "Aurora Lane"), 0);
		WebView first = loaderPage();
		((unnamed.VideoUrlLoader) field(player(), "videoUrlLoader")).loadVideoMp4URL("yt000000001");
		assertNull(shadowOf(first).getWebViewClient());
		// Only the new page is answered, and playback still starts.
		answerPage(loaderPage(), "yt000000001");
		assertTrue(mp().isPlaying());
	}

	@Test
	public void customPlayerPlaysADownloadedVideoFromItsFile() throws Exception {
		start();
		// The file is placed in the track's folder before it is played, so the player takes the
		// track as downloaded.
		File file = new File(AppConstants.DIRECTORY_APP, "app_data/yt000000003/video.mp4");
		file.getParentFile().mkdirs();
		Files.copy(new File("stubs/data/video.mp4").toPath(), file.toPath());
		tap(search(true, "Timberline"), 0);
		// mp() throws until the player exists, so the poll counts an exception as not playing yet.
		assertTrue(waitUntil(() -> { try { return mp().isPlaying(); } catch (Exception e) { return false; } }, 5000));
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(mp()).getDataSource());
		assertTrue(mp().isPlaying());
		// No loader is made, since the file is played without resolving a page.
		assertNull(field(player(), "videoUrlLoader"));
	}

	@Test
	public void itunesTrackIsFoundBySearchAndFallsBackToItsLyricsVideo() throws Exception {
		start();
		tap(search(false, "Glass Harbor"), 0);
		// The wait's result is not asserted; the checks that follow fail if the matched video
		// never becomes current.
		waitUntil(() -> "yt000000001".equals(AppManager.mPlayingListInfo.currentVideoInfo.id), 10000);
		// The matched track carries a lyrics video, which serves as its fallback.
		assertEquals("yt000000011", AppManager.mPlayingListInfo.currentVideoInfo.videoInfoLyrics.id);
		assertEquals("yt000000001", PlayHistory.Store.getAll().firstElement().id);
		assertFullPlayer("Glass Harbor");
		// The page finds no stream: the lyrics video is played instead.
		WebView page = loaderPage();
		shadowOf(page).getWebViewClient().onPageFinished(page, "");
		// A null message stands for a page that found nothing.
		alert(page, null);
		assertTrue(AppManager.mPlayingListInfo.currentVideoInfo.isLyricsSong);
		// The loader now loads the lyrics video's page.
		assertEquals(LocalServer.base() + "/watch?v=yt000000011", shadowOf(loaderPage()).getLastLoadedUrl());
	}

	@Test
	public void iframePlayerFollowsThePageMessages() throws Exception {
		LocalServer.version.put("playerType", "1");
		start();
		tap(search(true, "Aurora Lane"), 0);
		assertFullPlayer("Aurora Lane - Glass Harbor (Official Video)");
		WebView page = (WebView) player().findViewById(R.id.web_view);
		assertEquals("http://player.example/apps/music//iframe.html?videoId=yt000000001&quality=360p", shadowOf(page).getLastLoadedUrl());
		// Each alert is one JSON message of the kind the page sends, with an action and its
		// result.
		alert(page, "{\"action\":\"onPlayerReady\",\"result\":\"true\"}");
		alert(page, "{\"action\":\"getDuration\",\"result\":\"200\"}");
		alert(page, "{\"action\":\"getPlaybackQuality\",\"result\":\"360p,720p\"}");
		alert(page, "{\"action\":\"onPlayerStateChange\",\"result\":\"playing\"}");
		alert(page, "{\"action\":\"getCurrentPosition\",\"result\":\"50.0\"}");
		assertTrue(player().isPlaying());
		// Position 50.0 s of 200 s gives 250 on a 1000-step bar. 50.7 s gives 253.5, which shows
		// as 253, so the value is cut down, not rounded.
		assertEquals(250, player().getController().getProgress());
		alert(page, "{\"action\":\"getCurrentPosition\",\"result\":\"50.7\"}");
		assertEquals(253, player().getController().getProgress());
		assertEquals("[360p, 720p]", player().getQualityList().toString());
		// An ended state moves to the next track and tells the page to start it through a
		// javascript: URL.
		alert(page, "{\"action\":\"onPlayerStateChange\",\"result\":\"ended\"}");
		assertEquals("yt000000002", AppManager.mPlayingListInfo.currentVideoInfo.id);
		assertEquals("javascript:startVideo('yt000000002')", shadowOf(page).getLastLoadedUrl());
		// An error on the new track skips on to the third track, yt000000011.
		alert(page, "{\"action\":\"onPlayerError\",\"result\":\"150\"}");
		assertEquals("javascript:startVideo('yt000000011')", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void apiPlayerPlaysWithTheYouTubePlayerAndItsControls() throws Exception {
		LocalServer.version.put("playerType", "0");
		start();
		// Position 1 starts the middle track of the three, yt000000002.
		tap(search(true, "Aurora Lane"), 1);
		assertTrue(waitUntil(() -> activity.playerViewYoutubeApi.isPlaying(), 5000));
		assertFullPlayer("Aurora Lane - Paper Skies (Official Video)");
		View controls = activity.findViewById(R.id.layout_player_controls);
		// The play button toggles: the first press pauses and the second resumes.
		click(controls, R.id.btn_play);
		assertTrue(waitUntil(() -> !activity.playerViewYoutubeApi.isPlaying(), 2000));
		click(controls, R.id.btn_play);
		assertTrue(waitUntil(() -> activity.playerViewYoutubeApi.isPlaying(), 2000));
		// From the middle track, two nexts wrap past the end of the queue to the first track, and
		// previous goes back to the last.
		click(controls, R.id.btn_next);
		click(controls, R.id.btn_next);
		assertEquals("yt000000001", AppManager.mPlayingListInfo.currentVideoInfo.id);
		click(controls, R.id.btn_previous);
		assertEquals("yt000000011", AppManager.mPlayingListInfo.currentVideoInfo.id);
		// One press of each turns repeat from Off to RepeatOne and shuffle on.
		click(controls, R.id.btn_repeat);
		click(controls, R.id.btn_shuffle);
		assertEquals(AppConstants.RepeatMode.RepeatOne, activity.playerViewYoutubeApi.mRepeatType);
		assertEquals(AppConstants.ToggleState.On, activity.playerViewYoutubeApi.mShuffleType);
		// Four plays: the tapped track, two nexts and one previous. Pause and resume add none.
		assertEquals(4, AppUtils.getSharedPrefValue("plays_num", 0));
	}

	/** J13a: an iTunes song that no search finds, last in its list: the API player's busy sign goes. */
	@Test
	public void apiPlayerHidesItsBusySignForALastSongWithNoVideo() throws Exception {
		LocalServer.version.put("playerType", "0");
		start();
		tap(search(false, "Quiet Room"), 0);
		// A queue of one, so there is no next track to move on to after the search finds nothing.
		assertEquals(1, AppManager.mPlayingListInfo.videoList.size());
		// The busy view counts as gone once it has no parent.
		assertTrue(waitUntil(() -> { try { return ((View) field(activity.playerViewYoutubeApi, "_busyView")).getParent() == null; } catch (Exception e) { return false; } }, 5000));
	}

	@Test
	public void customAndIframePlayersHideTheirBusySignForALastSongWithNoVideo() throws Exception {
		start();
		tap(search(false, "Quiet Room"), 0);
		assertTrue(waitUntil(() -> { try { return ((View) field(player(), "_busyView")).getParent() == null; } catch (Exception e) { return false; } }, 5000));
		// After the restart, the test waits until the app has read the new player type before it
		// taps.
		LocalServer.version.put("playerType", "1");
		restart();
		assertTrue(waitUntil(() -> AppManager.getVersion().playerType == 1, 10000));
		tap(search(false, "Quiet Room"), 0);
		assertTrue(player() instanceof PlayerIFrameView);
		assertTrue(waitUntil(() -> { try { return ((View) field(player(), "_busyView")).getParent() == null; } catch (Exception e) { return false; } }, 5000));
	}

	@Test
	public void customPlayerControls() throws Exception {
		start();
		tap(search(true, "Aurora Lane"), 0);
		answerPage(loaderPage(), "yt000000001");
		View c = player().getController();
		click(c, R.id.btn_pause);
		assertFalse(mp().isPlaying());
		click(c, R.id.btn_pause);
		assertTrue(mp().isPlaying());
		SeekBar bar = (SeekBar) c.findViewById(R.id.seekbar_progress);
		// 500 of the bar's 1000 steps. The seek is made only when tracking stops, so the listener
		// is called by hand.
		bar.setProgress(500);
		((SeekBar.OnSeekBarChangeListener) field(c, "mSeekListener")).onStopTrackingTouch(bar);
		idle(100);
		assertAt(LENGTH / 2);
		click(c, R.id.btn_forward);
		// Forward adds 15 s. Two rewinds take off 30 s, which ends 15 s before the middle.
		assertAt(LENGTH / 2 + 15000);
		click(c, R.id.btn_rewind);
		click(c, R.id.btn_rewind);
		assertAt(LENGTH / 2 - 15000);
		// Locking asks for sensor landscape, and a second press clears the request.
		click(c, R.id.btn_lock_rotation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		click(c, R.id.btn_lock_rotation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		click(c, R.id.btn_player_minimize);
		assertTrue(activity.isMiniPlayer());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_player_bottom).getVisibility());
		// The maximize button sits outside the controller, so it is looked up from the window's
		// root.
		click(activity.getWindow().getDecorView(), R.id.btn_player_maximize);
		assertFullPlayer("Aurora Lane - Glass Harbor (Official Video)");
		click(player().getController(), R.id.btn_player_close);
		assertEquals(View.GONE, activity.findViewById(R.id.layout_player).getVisibility());
		assertFalse(activity.mIsPlayerShowing);

		// Collapsed, the player is dragged onto the bottom strip and let go there: it closes.
		tap(search(true, "Aurora Lane"), 1);
		click(player().getController(), R.id.btn_player_minimize);
		View mini = activity.findViewById(R.id.layout_player_video);
		long t = android.os.SystemClock.uptimeMillis();
		// Down, move and up share one time. The move to y 5000 goes well past the screen, so the
		// release falls on the bottom strip.
		mini.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		mini.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 5000, 0));
		mini.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 5000, 0));
		idle(200);
		assertEquals(View.GONE, activity.findViewById(R.id.layout_player).getVisibility());
	}

	/** Next and previous under each repeat mode: a natural end (the media completes) and the buttons. */
	@Test
	public void customPlayerNextAndPreviousRules() throws Exception {
		start();
		tap(search(true, "Aurora Lane"), 0);
		answerPage(loaderPage(), "yt000000001");
		View c = player().getController();
		// From the first track, previous wraps to the last one, yt000000011, and that track's
		// natural end wraps back to the first.
		click(c, R.id.btn_previous);
		assertPlaying("yt000000011");
		end();
		assertPlaying("yt000000001");
		click(c, R.id.btn_repeat);
		assertEquals(AppConstants.RepeatMode.RepeatOne, player().getRepeatType());
		// Under RepeatOne, the same MediaPlayer plays on at the end, with no new page to answer.
		MediaPlayer before = mp();
		end();
		assertSame(before, mp());
		assertTrue(mp().isPlaying());
		assertEquals("yt000000001", AppManager.mPlayingListInfo.currentVideoInfo.id);
		click(c, R.id.btn_next);
		assertPlaying("yt000000002");
		// A second press turns repeat from RepeatOne back to Off.
		click(c, R.id.btn_repeat);
		assertEquals(AppConstants.RepeatMode.Off, player().getRepeatType());
		// With repeat off, the end of the middle track stops playback and the current track does
		// not change.
		end();
		assertFalse(mp().isPlaying());
		assertEquals("yt000000002", AppManager.mPlayingListInfo.currentVideoInfo.id);
		click(c, R.id.btn_next);
		assertPlaying("yt000000011");
		click(c, R.id.btn_next);
		assertPlaying("yt000000001");
	}

	/** Shuffle draws from the whole queue: on a one-track queue next and previous play that track again. */
	@Test
	public void shuffleOnAOneTrackQueuePlaysItAgain() throws Exception {
		start();
		tap(search(true, "Timberline"), 0);
		answerPage(loaderPage(), "yt000000003");
		View c = player().getController();
		click(c, R.id.btn_shuffle);
		click(c, R.id.btn_next);
		click(c, R.id.btn_previous);
		// Three plays: the first, then one each for next and previous, all of the same track.
		assertEquals(3, AppUtils.getSharedPrefValue("plays_num", 0));
		assertPlaying("yt000000003");
	}

	@Test
	public void repeatAndShuffleAreRestoredByTheNextPlayer() throws Exception {
		start();
		tap(search(true, "Timberline"), 0);
		click(player().getController(), R.id.btn_repeat);
		click(player().getController(), R.id.btn_shuffle);
		// Repeat and shuffle set before this restart must be there again for the next player.
		restart();
		tap(search(true, "Timberline"), 0);
		assertEquals(AppConstants.RepeatMode.RepeatOne, player().getRepeatType());
		assertEquals(AppConstants.ToggleState.On, player().getShuffleType());
		LocalServer.version.put("playerType", "1");
		restart();
		assertTrue(waitUntil(() -> AppManager.getVersion().playerType == 1, 10000));
		tap(search(true, "Timberline"), 0);
		assertTrue(player() instanceof PlayerIFrameView);
		assertEquals(AppConstants.RepeatMode.RepeatOne, player().getRepeatType());
		// In the iframe player, these presses turn repeat and shuffle off; the custom player must
		// see Off after the next restart.
		click(player().getController(), R.id.btn_repeat);
		click(player().getController(), R.id.btn_shuffle);
		LocalServer.version.put("playerType", "2");
		restart();
		assertTrue(waitUntil(() -> AppManager.getVersion().playerType == 2, 10000));
		tap(search(true, "Timberline"), 0);
		assertEquals(AppConstants.RepeatMode.Off, player().getRepeatType());
		assertEquals(AppConstants.ToggleState.Off, player().getShuffleType());
	}

	@Test
	public void iframePlayerNextAndPreviousRules() throws Exception {
		LocalServer.version.put("playerType", "1");
		start();
		// Position 2 starts the last track, yt000000011.
		tap(search(true, "Aurora Lane"), 2);
		WebView page = (WebView) player().findViewById(R.id.web_view);
		alert(page, "{\"action\":\"onPlayerStateChange\",\"result\":\"playing\"}");
		View c = player().getController();
		// An end on the last track wraps round to the first.
		alert(page, "{\"action\":\"onPlayerStateChange\",\"result\":\"ended\"}");
		assertEquals("javascript:startVideo('yt000000001')", shadowOf(page).getLastLoadedUrl());
		click(c, R.id.btn_previous);
		assertEquals("yt000000011", AppManager.mPlayingListInfo.currentVideoInfo.id);
		// Under RepeatOne, an end replays the video in place through playVideo, and the current
		// track stays the same.
		click(c, R.id.btn_repeat);
		alert(page, "{\"action\":\"onPlayerStateChange\",\"result\":\"ended\"}");
		assertEquals("javascript:playVideo()", shadowOf(page).getLastLoadedUrl());
		assertEquals("yt000000011", AppManager.mPlayingListInfo.currentVideoInfo.id);
		click(c, R.id.btn_next);
		assertEquals("yt000000001", AppManager.mPlayingListInfo.currentVideoInfo.id);
		click(c, R.id.btn_repeat);
		alert(page, "{\"action\":\"onPlayerStateChange\",\"result\":\"ended\"}");
		assertEquals("yt000000001", AppManager.mPlayingListInfo.currentVideoInfo.id);
		click(c, R.id.btn_shuffle);
		// Under shuffle, a next must count exactly one new play.
		int plays = AppUtils.getSharedPrefValue("plays_num", 0);
		click(c, R.id.btn_next);
		assertEquals(AppConstants.ToggleState.On, player().getShuffleType());
		assertEquals(plays + 1, AppUtils.getSharedPrefValue("plays_num", 0));
	}

	/** J15 on the custom player: the settings button lists the qualities; the current one changes nothing, the other reloads at the same place. */
	@Test
	public void customPlayerQualityChoice() throws Exception {
		start();
		tap(search(true, "Aurora Lane"), 0);
		answerPage(loaderPage(), "yt000000001");
		// Seeks to 60 s so the reload can be checked to resume at the same place.
		mp().seekTo(60000);
		idle(100);
		MediaPlayer first = mp();
		assertEquals("[360p, 720p]", player().getQualityList().toString());
		assertEquals("360p", player().getCurrentQuality());
		// Row 0 is the current 360p, so the same MediaPlayer stays.
		pickQuality(0);
		assertSame(first, mp());
		assertEquals("360", AppManager.getQuality());
		// Row 1 saves 720 and reloads from the 720 stream at 60 s.
		pickQuality(1);
		assertEquals("720", AppManager.getQuality());
		assertEquals("720p", player().getCurrentQuality());
		assertEquals(DataSource.toDataSource(LocalServer.base() + "/media/yt000000001-720.mp4"), shadowOf(mp()).getDataSource());
		assertAt(60000);
		assertTrue(mp().isPlaying());
		pickQuality(0);
		assertEquals("360", AppManager.getQuality());
	}

	void pickQuality(int row) {
		// A tap on the video shows the controls (and restarts their 4 s auto-hide, which would close the popup).
		View video = player().findViewById(R.id.videoSurfaceContent);
		long t = android.os.SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		click(player().getController(), R.id.btn_settings);
		// The settings popup is the latest ListPopupWindow the application's shadow recorded.
		ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(popup.performItemClick(row));
		idle(200);
	}

	// ---------------------------------------------------------------- helpers

	void assertPlaying(String id) throws Exception {
		assertEquals(id, AppManager.mPlayingListInfo.currentVideoInfo.id);
		// The new track's page must be answered before its stream can be set as the data source.
		answerPage(loaderPage(), id);
		assertEquals(DataSource.toDataSource(LocalServer.base() + "/media/" + id + "-360.mp4"), shadowOf(mp()).getDataSource());
		assertTrue(mp().isPlaying());
	}

	/** Lets the playing media run to its end. */
	void end() {
		// Advances the main looper past the media's length so the shadow player completes, then
		// idles for the work the completion sets off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 1000));
		idle(200);
	}

	IPlayerView player() {
		return activity.mPlayerYoutubeView;
	}

	/** The app's current MediaPlayer. */
	MediaPlayer mp() throws Exception {
		return (MediaPlayer) field(player(), "player");
	}

	/** The media is at about ms (time runs on while the test idles). */
	void assertAt(int ms) throws Exception {
		int at = mp().getCurrentPosition();
		// For example, assertAt(100000) passes for any position from 100000 to 100999.
		assertTrue("at " + at, at >= ms && at < ms + 1000);
	}

	void assertFullPlayer(String title) {
		// Full player: the container and bottom bar are shown, the action strip is hidden and the
		// title matches.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_player).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_player_bottom).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_player_action).getVisibility());
		assertEquals(title, ((TextView) activity.findViewById(R.id.text_view_title)).getText().toString());
		assertTrue(activity.isPlayerOpeningMax());
	}

	void rotate(String qualifiers) {
		// Sets the qualifiers, then hands the controller a copy of the resulting configuration.
		RuntimeEnvironment.setQualifiers(qualifiers);
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		idle(300);
	}

	/** The hidden WebView of the custom player's VideoUrlLoader. */
	WebView loaderPage() throws Exception {
		// Two reflective hops: from the player to its videoUrlLoader, then to that loader's
		// _webView; this fails when the player has no loader.
		return (WebView) field(field(player(), "videoUrlLoader"), "_webView");
	}

	/** Plays the watch page's part: page loaded, parse script run, its alert with the streams the server's page lists. */
	void answerPage(WebView page, String id) throws Exception {
		shadowOf(page).getWebViewClient().onPageFinished(page, LocalServer.base() + "/watch?v=" + id);
		shadowOf(page).getWebViewClient().onPageFinished(page, LocalServer.base() + "/watch?v=" + id);
		// With \A as the delimiter, next() returns the whole stream as one token.
		String html = new Scanner(new URL(LocalServer.base() + "/watch?v=" + id).openStream(), "UTF-8").useDelimiter("\\A").next();
		Matcher m = Pattern.compile("<script id=\"streams\" type=\"application/json\">(.*?)</script>").matcher(html);
		assertTrue(m.find());
		alert(page, m.group(1));
		idle(100);
	}

	static void alert(WebView page, String message) {
		// No idling here: the controller's timer would load its own script over the one asserted.
		shadowOf(page).getWebChromeClient().onJsAlert(page, "", message, new JsResult(r -> { }));
	}

	static Object field(Object o, String name) throws Exception {
		// Walks from the runtime class up through its superclasses, so private fields declared
		// higher up are found; the lowest declaration wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}

	static void click(View root, int id) {
		// performClick returns false when the view has no click listener, so a button that does
		// nothing fails the test here.
		assertTrue(root.findViewById(id).performClick());
		idle(150);
	}

	static void tap(ListView list, int position) {
		// Builds the row view from the adapter and performs an item click with the row's position
		// and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle(300);
	}
}
