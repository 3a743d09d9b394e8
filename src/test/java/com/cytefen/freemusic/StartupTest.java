/*
 * Checks start-up against LocalServer: what start() sets up (storage, image loader, favourites,
 * pending downloads, call listener), which config files each start fetches, what happens when the
 * server is down, and how the home tabs and the back key behave. newProcess clears AppManager's
 * static version, config and resumed-download flag and DIRECTORY_APP, so each start acts like a
 * new process. fetched() reads LocalServer.requests, keeps only config file names and sorts them;
 * restartAndSettle counts version.xml requests before restarting and waits for a newer one to be
 * committed. restoreServer brings the server back up and restores its version map.
 */
package com.cytefen.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import com.google.android.gms.common.api.UserPlaylists;

import stubs.LocalServer;
import unnamed.AppConstants;
import unnamed.AppManager;
import unnamed.DownloadItem;
import unnamed.UrlImageLoader;
import unnamed.MusicCategory;

/** Start-up (J1 to J3): bootstrap, the version/config update and the home tabs. */
public class StartupTest extends AppTest {
	/**
	 * The names fetched() keeps; requests for artists, images or media are dropped.
	 */
	private static final List<String> CONFIG_FILES = Arrays.asList("version.xml", "config.xml", "ads.html", "lyrics_code.txt",
			"condition.html", "parse_code.txt", "houseAdsSettings.xml");
	/**
	 * Copied at construction, before any test writes to the map.
	 */
	private final java.util.Map<String, String> savedVersion = new java.util.LinkedHashMap<String, String>(LocalServer.version);

	@Before
	public void newProcess() throws Exception {
		// The app's static state lives as long as the process; each test starts as a new one (and the
		// last test's timers must not read its old folder meanwhile).
		AppConstants.DIRECTORY_APP = null;
		AppManager.setVersion(null);
		AppManager.setConfig(null);
		java.lang.reflect.Field resumed = AppManager.class.getDeclaredField("_resumedDownloading");
		resumed.setAccessible(true);
		// This flag is private static, so reflection is used to reset it like the other
		// process-wide state.
		resumed.set(null, false);
		// Cleared so fetched() sees only this test's requests.
		LocalServer.requests.clear();
	}

	@After
	public void restoreServer() {
		LocalServer.down = false;
		LocalServer.version.clear();
		LocalServer.version.putAll(savedVersion);
	}

	/** The config files requested so far, sorted (they are fetched at the same time). */
	private static List<String> fetched() {
		List<String> names = new ArrayList<String>();
		// Iterated under the list's lock, since requests arrive from fetches running at the same
		// time.
		synchronized (LocalServer.requests) {
			for (String path : LocalServer.requests) {
				// Keeps the last path segment; for example, .../version.xml gives version.xml.
				String name = path.substring(path.lastIndexOf('/') + 1);
				if (CONFIG_FILES.contains(name)) names.add(name);
			}
		}
		// Sorting removes any dependence on which concurrent fetch finished first.
		java.util.Collections.sort(names);
		return names;
	}

	private File appFile(String name) {
		return new File(activity.getExternalFilesDir(null), name);
	}

	/** Starts again and waits until the version.xml the new start asked for is committed. */
	private void restartAndSettle() {
		newProcessState();
		// Counted before the restart, so the wait needs a new version.xml request on top of this
		// count.
		int asked = java.util.Collections.frequency(fetched(), "version.xml");
		restart();
		// tmp/version.xml being gone is taken as the sign that the new file was committed.
		assertTrue(waitUntil(() -> java.util.Collections.frequency(fetched(), "version.xml") > asked && !appFile("tmp/version.xml").exists(), 10000));
		idle(300);
	}

	private static void newProcessState() {
		AppManager.setVersion(null);
		AppManager.setConfig(null);
	}

	private int favourites() {
		int n = 0;
		// Counts playlists whose id is the favourites string; 1 after a restart shows that none
		// was added twice.
		for (MusicCategory p : UserPlaylists.Store.getAllPlaylists()) if (p.id.equals(activity.getString(R.string.favourites))) n++;
		return n;
	}

	@Test
	public void startSetsUpStorageImagesFavouritesDownloadsAndCallListener() throws Exception {
		// A download left half done by an earlier run.
		AppConstants.DIRECTORY_APP = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
		DownloadItem pending = new DownloadItem();
		pending.id = "yt000000001";
		pending.title = "Glass Harbor";
		pending.videoUrl = "http://player.example/media/yt000000001-360.mp4";
		pending.downloadStatus = AppConstants.DownloadStatus.Downloading;
		com.google.android.gms.analytics.DownloadStore.saveDownloadSongInfo(pending);
		AppConstants.DIRECTORY_APP = null;

		start();
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), AppConstants.DIRECTORY_APP);
		assertTrue(UrlImageLoader.getInstance().isInited());
		// The loader shows the artists' pictures with its rounded displayer.
		assertTrue(waitUntil(() -> ((ImageView) activity.findViewById(R.id.grid_view).findViewById(R.id.image_view_thumb)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable, 10000));
		assertEquals(1, favourites());
		// start() resumed the half-done download, and its file appears under app_data/<id>.
		assertTrue("the download resumed and finished", waitUntil(() -> appFile("app_data/yt000000001/video.mp4").exists(), 10000));
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// start() registered a call-state listener with TelephonyManager.
		assertNotNull(shadowOf(phone).getListener());

		restart();
		assertEquals(1, favourites());
	}

	@Test
	public void firstStartFetchesChangedFilesThenOnlyWhatChanges() throws Exception {
		start();
		assertTrue(waitUntil(() -> appFile("houseAdsSettings.xml").exists(), 10000));
		// The first start fetches six files; ads.html is not among them.
		assertEquals(Arrays.asList("condition.html", "config.xml", "houseAdsSettings.xml", "lyrics_code.txt", "parse_code.txt", "version.xml"), fetched());
		for (String name : new String[] { "config.xml", "lyrics_code.txt", "condition.html", "parse_code.txt" }) {
			assertTrue(name, appFile(name).exists());
		}
		assertEquals("2", AppManager.getVersion().signalVersion);
		// The saved config points the search API at the local server.
		assertTrue(AppManager.getConfig().youtubeSearchApiUrl.startsWith(LocalServer.base()));

		LocalServer.requests.clear();
		restartAndSettle();
		// With nothing changed, a restart fetches only version.xml.
		assertEquals(Arrays.asList("version.xml"), fetched());

		// A new lyrics code version refetches only that file; a new artist version reloads the artists tab.
		LocalServer.requests.clear();
		LocalServer.version.put("lyricsCodeVersion", "3");
		LocalServer.version.put("artistVersion", "3");
		restartAndSettle();
		// Only the file whose version changed is fetched again.
		assertEquals(Arrays.asList("lyrics_code.txt", "version.xml"), fetched());
		assertEquals("3", AppManager.getVersion().lyricsCodeVersion);
		assertTrue(new String(Files.readAllBytes(appFile("version.xml").toPath())).contains("<lyricsCodeVersion value=\"3\"/>"));
		assertTrue(waitUntil(() -> "3".equals(com.startapp.android.publish.e.ArtistListStore.getArtistInfos().getKey()), 10000));
		// The artist list is reloaded from the path for artist version 3, and a name from it
		// appears on screen.
		assertTrue(LocalServer.requests.contains("/android_apps/free_music_for_youtube/Artist_3/artists.txt"));
		assertNotNull(findText(activity.getWindow().getDecorView(), "Neon Harbor"));
	}

	@Test
	public void serverDownTriesThreeTimesThenShowsErrorAndKeepsSavedConfig() throws Exception {
		start();
		LocalServer.down = true;
		LocalServer.requests.clear();
		// The restart now counts as a new process, so it must fetch version.xml from a server that
		// is down.
		newProcessState();
		restart();
		String error = activity.getString(R.string.network_error);
		assertTrue(waitUntil(() -> fetched().size() == 3 && ShadowToast.showedToast(error), 15000));
		// Another 2.5 s pass with no fourth attempt, as the next assert checks.
		idle(2500);
		assertEquals(Arrays.asList("version.xml", "version.xml", "version.xml"), fetched());
		// Files saved by the first start stay in use: the config still loads and the tabs stay
		// full.
		assertTrue(appFile("config.xml").exists());
		assertEquals("2", AppManager.getVersion().signalVersion);
		assertTrue(AppManager.getConfig().youtubeSearchApiUrl.startsWith(LocalServer.base()));
		assertEquals("Top\nArtists\nPlaylists\nRecent\n", texts(activity.findViewById(R.id.indicator)));
	}

	@Test
	public void homeTabsFollowEnableFullTabAndBackPopsThenExits() throws Exception {
		start();
		View search = activity.findViewById(R.id.image_view_search);
		assertEquals("Top\nArtists\nPlaylists\nRecent\n", texts(activity.findViewById(R.id.indicator)));
		assertEquals(View.VISIBLE, search.getVisibility());

		// Turned off remotely: the tabs are rebuilt when the new version.xml arrives.
		LocalServer.version.put("enableFullTab", "false");
		restartAndSettle();
		search = activity.findViewById(R.id.image_view_search);
		assertEquals("Video\nSearch\nPlaylists\nRecent\n", texts(activity.findViewById(R.id.indicator)));
		assertEquals(View.GONE, search.getVisibility());

		LocalServer.version.put("enableFullTab", "true");
		restartAndSettle();
		search = activity.findViewById(R.id.image_view_search);
		assertTrue(search.performClick());
		idle(300);
		// Search pushed a second back stack entry, which back then pops.
		assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
		activity.onBackPressed();
		idle(300);
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(View.VISIBLE, search.getVisibility());

		SecurityManager host = System.getSecurityManager();
		// Throws on checkExit and allows every other check, so a System.exit call raises
		// SecurityException instead of ending the test JVM; the finally block restores the old
		// manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.onBackPressed();
			idle(100);
			// The first back press only shows a toast, and the second one finishes the activity.
			assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());
			activity.onBackPressed();
			assertTrue(activity.isFinishing());
		} finally {
			System.setSecurityManager(host);
		}
	}

	/** A closed screen lets go of the phone's call-state listener and stops its usage-time timer. */
	@Test
	public void closedScreenLetsGo() throws Exception {
		start();
		controller.pause().stop().destroy();
		// getListenersForFlags is private in the shadow and is reached by reflection; an empty
		// result for LISTEN_CALL_STATE means the listener was removed.
		java.lang.reflect.Method listeners = org.robolectric.shadows.ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		Iterable<?> calls = (Iterable<?>) listeners.invoke(shadowOf(activity.getSystemService(TelephonyManager.class)), android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
		assertFalse(calls.iterator().hasNext());
		java.lang.reflect.Field timer = MainActivity.class.getDeclaredField("_timerUsingTime");
		timer.setAccessible(true);
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so reaching fail
		// means the timer was not cancelled.
		try {
			((java.util.Timer) timer.get(activity)).schedule(new java.util.TimerTask() {
				public void run() {
				}
			}, 1000);
			fail("the usage-time timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}
}
