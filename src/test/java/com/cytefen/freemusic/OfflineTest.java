/*
 * Robolectric tests that drive the app's offline-playlist downloads from start to finish. The
 * user's steps are replayed through real views. The test plays the part of each hidden watch page:
 * it fetches the page from LocalServer and feeds the page's embedded stream list back through that
 * WebView's chrome client as an alert. Progress is read back as the comma-joined status texts of
 * the visible playlist rows, and results are checked on disk in each track's folder. The tests
 * reach into AppManager's static download lists and a private flag, so newProcess must run before
 * each test and endProcess after it, or one test's downloaders and lists carry into the next.
 */
package com.cytefen.freemusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.LocalServer;
import unnamed.AppConstants;
import unnamed.AppManager;
import unnamed.VideoDownloader;

/** J27: "download to playlist" on an offline playlist, the downloads, their progress rows, retry, resume and removal. */
public class OfflineTest extends AppTest {
	/**
	 * Track ids the stub server knows. pageOf matches them against the end of the watch URL and
	 * file() uses them as folder names, so they must match the server's ids.
	 */
	static final String TIMBERLINE = "yt000000003", COLD_RIVER = "yt000000004", INK = "yt000000005";
	/**
	 * The bytes every finished download must hold. If the stub file is missing, read returns an
	 * empty array, and the byte comparisons then fail.
	 */
	static final byte[] MEDIA = read(new File("stubs/data/video.mp4"));

	/** Each test is a new process of the app: no download list yet, and resumeDownloads not run. */
	@Before
	public void newProcess() throws Exception {
		// The stub's media failure counter starts at zero in every test. Tests set it to 1, and
		// the resume test waits for it to fall back to 0.
		LocalServer.mediaFailures.set(0);
		// The field is static and private, so it is reset by reflection with a null target. If it
		// were left true from an earlier test, the restart in the resume test would not count as a
		// new process.
		Field resumed = AppManager.class.getDeclaredField("_resumedDownloading");
		resumed.setAccessible(true);
		resumed.setBoolean(null, false);
		// Fresh lists replace whatever an earlier test, or the first half of the resume test, left
		// behind.
		AppManager.mDownloadSongList = new Vector<>();
		AppManager.mDownloadManagerList = new Vector<>();
	}

	/** The process ends: its downloaders stop. */
	@After
	public void endProcess() {
		// Each downloader is told to exit and each item is flagged deleted. The resume test also
		// calls this partway through, to mimic the process dying while its files stay on disk.
		for (VideoDownloader d : AppManager.mDownloadManagerList) d.exit();
		for (unnamed.DownloadItem item : AppManager.mDownloadSongList) item.isDeleted = true;
	}

	@Test
	public void downloadToOfflinePlaylistTwoAtATimeThenRemove() throws Exception {
		start();
		createOfflinePlaylist("Travel");
		downloadToPlaylist("Timberline", "TIMBERLINE", "Travel");
		downloadToPlaylist("Timberline", "COLD RIVER", "Travel");
		downloadToPlaylist("Ink and Echo", "INK AND ECHO", "Travel");
		openPlaylist("Travel");
		// two downloads resolve their stream pages, the third waits in the queue
		assertEquals("Started,Started,Queue", statuses());
		// The third track has no watch page yet, because only two downloads run at once.
		assertNull(pageOf(INK));
		answerPage(TIMBERLINE);
		answerPage(COLD_RIVER);
		// Answering the first two pages lets them finish and frees a slot, after which the queued
		// third download loads its page.
		assertTrue(waitUntil(() -> pageOf(INK) != null, 10000));
		answerPage(INK);
		// Statuses are joined in row order, so all three rows must read Cached.
		assertTrue(waitUntil(() -> "Cached,Cached,Cached".equals(statuses()), 10000));
		for (String id : new String[] { TIMBERLINE, COLD_RIVER, INK }) {
			// Every track's file holds exactly the served bytes, and no .tmp file is left beside
			// it.
			assertArrayEquals(MEDIA, read(file(id, "video.mp4")));
			assertFalse(file(id, "video.tmp").exists());
		}
		assertTrue(ShadowToast.showedToast("Cold River downloaded"));

		// removing a track from the offline playlist deletes its files
		menu(row("COLD RIVER"), R.id.menu_item_remove);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The removal runs after the dialog's click, so the test idles before it reads rows and
		// files.
		idle(300);
		assertEquals("Cached,Cached", statuses());
		assertFalse(file(COLD_RIVER, "video.mp4").exists());
		// The track's download.xml goes along with its media, while the other tracks' files stay.
		assertFalse(file(COLD_RIVER, "download.xml").exists());
		assertTrue(file(INK, "video.mp4").exists());
	}

	@Test
	public void failedChunkRetriesAfter15sFromItsBytes() throws Exception {
		start();
		createOfflinePlaylist("Travel");
		downloadToPlaylist("Timberline", "TIMBERLINE", "Travel");
		openPlaylist("Travel");
		// One media request will fail, so the download stops partway and shows a percentage
		// instead of Cached.
		LocalServer.mediaFailures.set(1);
		// The time is taken before the page is answered, so the check below measures at least the
		// whole retry delay from the failure.
		long failed = System.currentTimeMillis();
		answerPage(TIMBERLINE);
		assertTrue(waitUntil(() -> "42%".equals(statuses()), 5000));
		// the failed chunk cleared the stream URL: after 15 s the page is asked again
		assertTrue(waitUntil(() -> pageOf(TIMBERLINE) != null, 20000));
		// The wait above would pass as soon as a page appears; this checks that it appeared only
		// after 15 s had gone by.
		assertTrue(System.currentTimeMillis() - failed >= 15000);
		// The progress already made is still shown while the page is asked again.
		assertEquals("42%", statuses());
		answerPage(TIMBERLINE);
		assertTrue(waitUntil(() -> "Cached".equals(statuses()), 10000));
		// The whole file matches, so the resumed chunks joined the earlier bytes with no gap or
		// overlap.
		assertArrayEquals(MEDIA, read(file(TIMBERLINE, "video.mp4")));
	}

	@Test
	public void openDownloadResumesAtNextStartFromItsBytes() throws Exception {
		start();
		createOfflinePlaylist("Travel");
		downloadToPlaylist("Timberline", "TIMBERLINE", "Travel");
		LocalServer.mediaFailures.set(1);
		answerPage(TIMBERLINE);
		// Waits until the injected failure has been used up and the part file has stopped at the
		// size it had when the chunk failed.
		assertTrue(waitUntil(() -> file(TIMBERLINE, "video.tmp").length() == 102401 && LocalServer.mediaFailures.get() == 0, 5000));

		// Ends this process and starts a new one in the same test: files stay on disk, while the
		// lists and the resumed flag are reset.
		endProcess();
		newProcess();
		// Cleared so that the last check sees only requests made after the restart.
		LocalServer.requests.clear();
		restart();
		openPlaylist("Travel");
		assertTrue(waitUntil(() -> "Cached".equals(statuses()), 10000));
		assertArrayEquals(MEDIA, read(file(TIMBERLINE, "video.mp4")));
		// No watch page was requested after the restart, so the resumed download reused its saved
		// stream URL.
		assertFalse(LocalServer.requests.stream().anyMatch(p -> p.startsWith("/watch")));
	}

	/** A size the server did not give (-1) does not end the download at its first chunk. */
	@Test
	public void unknownSizeDownloadsEveryChunk() throws Exception {
		start();
		// The item is built by hand and started directly, without the UI or a page, so the
		// downloader gets only a media URL and a fileSize of -1.
		unnamed.DownloadItem item = new unnamed.DownloadItem();
		item.id = TIMBERLINE;
		item.title = "Timberline";
		item.videoUrl = LocalServer.base() + "/media/" + TIMBERLINE + "-360.mp4";
		item.fileSize = -1;
		item.downloadStatus = AppConstants.DownloadStatus.Started;
		new VideoDownloader(item).startDownload();
		assertTrue(waitUntil(() -> file(TIMBERLINE, "video.mp4").exists(), 10000));
		// The full bytes match, so the download went on past its first chunk.
		assertArrayEquals(MEDIA, read(file(TIMBERLINE, "video.mp4")));
	}

	/** A page answer that is no stream list is asked for again after 15 s. */
	@Test
	public void unreadablePageAnswerIsAskedAgainAfter15s() throws Exception {
		start();
		createOfflinePlaylist("Travel");
		downloadToPlaylist("Timberline", "TIMBERLINE", "Travel");
		assertTrue(waitUntil(() -> pageOf(TIMBERLINE) != null, 10000));
		WebView page = pageOf(TIMBERLINE);
		// These are the same two calls answerPage makes, but the alert text here is not a stream
		// list.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebChromeClient().onJsAlert(page, "", "no streams", new JsResult(r -> { }));
		// The bad answer destroys that WebView, so the page found next must be a new one made for
		// the retry.
		assertTrue(shadowOf(page).wasDestroyCalled());
		assertTrue(waitUntil(() -> pageOf(TIMBERLINE) != null, 20000));
		answerPage(TIMBERLINE);
		assertTrue(waitUntil(() -> file(TIMBERLINE, "video.mp4").exists(), 10000));
	}

	// ---------------------------------------------------------------- the user's steps

	void createOfflinePlaylist(String name) {
		findText(root(), "Playlists").performClick();
		clickRow("Create new playlist");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextName)).setText(name);
		// Choosing offline makes the new playlist one that downloadToPlaylist can pick as a
		// target.
		dialog.findViewById(R.id.radio_btn_offline).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(200);
	}

	/** Album -> the song's "⋮" -> "Download to offline playlist" -> the playlist; then back home. */
	void downloadToPlaylist(String album, String song, String playlist) {
		findText(root(), "Top").performClick();
		clickRow(album);
		// The album screen fills in later, so the test waits for the song row before it opens the
		// row's menu.
		assertTrue(waitUntil(() -> findText(topScreen(), song) != null, 5000));
		menu(row(song), R.id.menu_item_download_to_playlist);
		idle(200);
		clickRow(playlist);
		// Reset after the match so that the next call's wait cannot be satisfied by this same
		// toast.
		assertTrue(waitUntil(() -> "Added to offline playlist, download started".equals(ShadowToast.getTextOfLatestToast()), 5000));
		ShadowToast.reset();
		idle(200);
		// Going back returns to the home screen, where the next step expects the root tabs.
		activity.onBackPressed();
		idle(300);
	}

	void openPlaylist(String name) {
		findText(root(), "Playlists").performClick();
		clickRow(name);
		idle(300);
	}

	/**
	 * Opens a row's action popup and then calls the shadow's menu listener with the chosen item,
	 * instead of touching the popup.
	 */
	static void menu(View row, int item) {
		row.findViewById(R.id.image_view_action).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		idle(200);
	}

	/** The page's part: the watch page loads, the app's script runs and alerts the page's streams. */
	void answerPage(String id) throws Exception {
		// Waits for the downloader's page, then fetches the same URL from LocalServer to get the
		// text the page's script would alert.
		assertTrue(waitUntil(() -> pageOf(id) != null, 10000));
		WebView page = pageOf(id);
		String url = shadowOf(page).getLastLoadedUrl();
		String html;
		try (InputStream in = new URL(url).openStream()) {
			html = new String(in.readAllBytes(), "UTF-8");
		}
		// Captures the JSON inside the script tag whose id is streams; the lazy match stops at the
		// first closing tag.
		Matcher streams = Pattern.compile("<script id=\"streams\"[^>]*>(.*?)</script>").matcher(html);
		assertTrue(streams.find());
		// Page finished first and alert second, in the order a loaded page would give them.
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		shadowOf(page).getWebChromeClient().onJsAlert(page, url, streams.group(1), new JsResult(r -> { }));
		idle(100);
	}

	/** The hidden WebView a downloader loads the track's watch page in, or null. */
	static WebView pageOf(String id) {
		try {
			// VideoDownloader keeps its page in a private field, so the field is read by
			// reflection.
			Field f = VideoDownloader.class.getDeclaredField("_webView");
			f.setAccessible(true);
			// The Vector is copied to an array first, so a downloader added by another thread
			// cannot disturb the loop.
			for (VideoDownloader d : AppManager.mDownloadManagerList.toArray(new VideoDownloader[0])) {
				WebView w = (WebView) f.get(d);
				// String.valueOf turns a null URL into a string, so endsWith does not throw before
				// a page has loaded anything.
				if (w != null && shadowOf(w).getWebChromeClient() == null && String.valueOf(shadowOf(w).getLastLoadedUrl()).endsWith("v=" + id)) return w;
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return null;
	}

	// ---------------------------------------------------------------- screen and files

	View root() {
		return activity.getWindow().getDecorView();
	}

	/** The download status texts of the shown offline playlist rows, in order. */
	String statuses() {
		StringBuilder s = new StringBuilder();
		collectStatus(topScreen(), s);
		return s.toString();
	}

	private static void collectStatus(View v, StringBuilder s) {
		// Hidden views and everything under them are skipped, so only the rows actually shown
		// count.
		if (!v.isShown()) return;
		// A comma goes before every text except the first, which gives strings such as
		// Cached,Cached.
		if (v.getId() == R.id.text_view_download_status) s.append(s.length() > 0 ? "," : "").append(((TextView) v).getText());
		if (v instanceof android.view.ViewGroup) {
			// A depth-first walk in child order, so the texts come out in layout order.
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectStatus(((android.view.ViewGroup) v).getChildAt(i), s);
		}
	}

	static File file(String id, String name) {
		return new File(AppConstants.DIRECTORY_APP, "app_data/" + id + "/" + name);
	}

	static byte[] read(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			// A missing file reads as empty, so a byte comparison fails instead of ending the test
			// with an exception.
			return new byte[0];
		}
	}
}
