/*
 * Each test starts from wiped external files and cleared app statics. It then checks, through the
 * screens, what the browse pages fetch from the local server and what they cache on disk. The
 * helpers find pages by walking child fragment managers (home, child, page). They read lists
 * through their adapters, building every row view afresh, so a row counts as shown even when it
 * was never laid out. Server state changed by a test, the versions and the down flag, is restored
 * after each test. check waits with a time-out and fails with the screen's texts; fixed idles
 * follow taps.
 */
package com.cytefen.freemusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.cytefen.freemusic.main.AlbumListView;
import com.google.android.gms.dynamic.SettingsStore;

import stubs.LocalServer;
import unnamed.*;

/** Browse jobs J4 to J8: top charts, nation, genres, albums, artists, with their caches and versions. */
public class BrowseTest extends AppTest {
	/**
	 * One day in milliseconds; songListsAreCachedForADay ages files an hour either side of it.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	/**
	 * findText matches this exactly, newline included.
	 */
	private static final String RELOAD = "Network error.\nTap to retry";

	/** A fresh install in a new process: no files, no state kept by the app's statics. */
	@Before
	public void freshInstall() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Reverse order visits files before their folders, so each folder is already empty when it
		// is deleted. The top directory itself is kept.
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).filter(f -> !f.equals(dir)).forEach(File::delete);
		newProcess();
		// The playing list is static too, so it is cleared before
		// albumFromChartAndSearchListsItsSongsAndASongPlays reads it after a tap.
		AppManager.mPlayingListInfo = null;
	}

	@After
	public void serverDefaults() {
		// LocalServer's fields are static and outlive a test, so the values the other tests expect
		// are put back here.
		LocalServer.version.put("musicVersion", "2");
		LocalServer.version.put("artistVersion", "2");
		LocalServer.down = false;
	}

	private static void newProcess() {
		// Nulling these makes the next start read directory, version, config and nation again, as
		// a fresh process would.
		AppConstants.DIRECTORY_APP = null;
		AppManager.setVersion(null);
		AppManager.setConfig(null);
		AppManager.setMusicNation(null);
	}

	@Test
	public void topChartsFillForTheNationAtFirstStart() {
		start();
		MusicTabsFragment top = child(home(), MusicTabsFragment.class);
		View songs = page(top, GenreTopSongsFragment.class), albums = page(top, AlbumListFragment.class), genres = page(top, GenreListFragment.class);
		// The US chart holds Cold River and the GB chart Afterglow Avenue, so these two checks
		// together tell which nation's chart loaded.
		check(() -> shows(songs, "Cold River"), 10000);
		assertFalse(shows(songs, "Afterglow Avenue"));
		assertFalse(shows(songs, "Tap to retry"));
		check(() -> shows(albums, "Northern Hours") && shows(genres, "Rock"), 10000);
		// Checks that no load ended in the network error toast, even though the pages filled.
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.network_error)));
	}

	@Test
	public void pickedNationChangesChartsAndFlagAndSurvivesRestart() {
		start();
		View songs = page(child(home(), MusicTabsFragment.class), GenreTopSongsFragment.class);
		ImageView flag = (ImageView) activity.findViewById(R.id.image_view_nation);
		// Before any choice, the flag shows the US drawable.
		assertEquals(R.drawable.us, shadowOf(flag.getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.layout_header_left).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		AbsListView nations = list(shadowOf(dialog).getView());
		assertEquals(17, nations.getAdapter().getCount());
		// tap builds the row through the adapter, so the flag thumbnail is checked on that freshly
		// built row.
		View row = tap(nations, "United Kingdom");
		assertNotNull(row.findViewById(R.id.image_view_thumb));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		// After OK, the choice is stored under nation_setting as the code GB.
		assertEquals("GB", SettingsStore.getSettingInfo("nation_setting").value);
		check(() -> shows(songs, "Afterglow Avenue") && !shows(songs, "Cold River"), 10000);
		check(() -> shadowOf(flag.getDrawable()).getCreatedFromResId() != R.drawable.us, 5000);
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.network_error)));

		// Clearing statics before the restart makes the nation come back from stored settings
		// rather than from memory.
		newProcess();
		restart();
		assertEquals("GB", AppManager.getMusicNation().nationCode);
		View songs2 = page(child(home(), MusicTabsFragment.class), GenreTopSongsFragment.class);
		check(() -> shows(songs2, "Afterglow Avenue"), 10000);
	}

	@Test
	public void tappedGenreOpensItsSongsAndAlbums() {
		start();
		AbsListView genres = list(page(child(home(), MusicTabsFragment.class), GenreListFragment.class));
		check(() -> shows(genres, "Rock"), 10000);
		// The genre list is cached per nation under a lower-case file name.
		assertTrue(new File(activity.getExternalFilesDir(null), "music/genres/us.xml").exists());
		tap(genres, "Rock");
		idle(300);
		Fragment tabs = shown();
		assertTrue(tabs instanceof GenreTabsFragment);
		assertEquals("Rock", ((TextView) activity.findViewById(R.id.text_view_title)).getText().toString());
		View songs = page(tabs, GenreTopSongsFragment.class), albums = page(tabs, AlbumListFragment.class);
		check(() -> shows(songs, "Cold River") && shows(albums, "Static Bloom"), 10000);
		assertFalse(shows(songs, "Glass Harbor"));
		assertFalse(shows(albums, "Northern Hours"));
		// The genre's songs are cached in a file under the nation's folder.
		assertTrue(new File(activity.getExternalFilesDir(null), "app_data/US/21.xml").exists());
	}

	@Test
	public void albumFromChartAndSearchListsItsSongsAndASongPlays() {
		start();
		AbsListView chart = list(page(child(home(), MusicTabsFragment.class), AlbumListFragment.class));
		check(() -> shows(chart, "Northern Hours"), 10000);
		// A server error shows the reload view, and a touch on it loads the songs.
		LocalServer.down = true;
		tap(chart, "Northern Hours");
		View album = shownView(AlbumSongsFragment.class);
		// Waits until the album screen has swapped its list for the reload view.
		check(() -> findText(album, RELOAD) != null, 5000);
		LocalServer.down = false;
		((View) findText(album, RELOAD).getParent()).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		AbsListView albumSongs = list(album);
		check(() -> shows(albumSongs, "Glass Harbor"), 10000);
		// Paper Skies is on another album, so the list holds only this album's songs.
		assertFalse(shows(albumSongs, "Paper Skies"));
		tap(albumSongs, "Glass Harbor");
		idle(300);
		// Tapping a song plays it: the queue's current track carries the tapped row's iTunes id
		// and the player shows.
		assertEquals("300001", AppManager.mPlayingListInfo.currentVideoInfo.iTunesId);
		assertTrue(activity.mIsPlayerShowing);

		activity.findViewById(R.id.image_view_search).performClick();
		idle(300);
		EditText box = (EditText) activity.findViewById(R.id.edit_text_search);
		box.setText("Paper Skies");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		View search = shownView(SearchFragment.class);
		ViewPager pager = find(search, ViewPager.class);
		// The album results are on page 1 of the search pager, where the AlbumListView lives.
		pager.setCurrentItem(1);
		AbsListView found = list(find(pager, AlbumListView.class));
		check(() -> shows(found, "Paper Skies"), 10000);
		tap(found, "Paper Skies");
		AbsListView searchSongs = list(shownView(AlbumSongsFragment.class));
		check(() -> shows(searchSongs, "Paper Skies"), 10000);
	}

	@Test
	public void artistsTabKeepsTheListAndOpensAnArtist() throws Exception {
		start();
		AbsListView artists = list(page(home(), ArtistsFragment.class));
		check(() -> shows(artists, "Velvet Static"), 10000);
		assertTrue(new File(activity.getExternalFilesDir(null), "music/artists.txt").exists());
		// A download that reads as no artists keeps the shown list, and a tap opens the artist shown.
		java.lang.reflect.Field done = ArtistsFragment.class.getDeclaredField("downloadCompleted");
		done.setAccessible(true);
		((ResultListener) done.get(child(home(), ArtistsFragment.class))).returnResult(null, ResultListener.ResultCode.Done, "unavailable".getBytes());
		idle(300);
		tap(artists, "Aurora Lane");
		idle(300);
		Fragment artist = shown();
		assertTrue(artist instanceof ArtistFragment);
		View songs = page(artist, ArtistSongsFragment.class), albums = page(artist, AlbumListFragment.class);
		// Cold River and Timberline are songs and albums of other lists, so these two checks show
		// the pages are limited to the tapped artist.
		check(() -> shows(songs, "Paper Skies") && shows(albums, "Northern Hours"), 10000);
		assertFalse(shows(songs, "Cold River"));
		assertFalse(shows(albums, "Timberline"));
		// The artist's song list is cached under music, named by the artist's id.
		assertTrue(new File(activity.getExternalFilesDir(null), "music/100001.xml").exists());
		ArtistInfo aurora = new ArtistInfo();
		aurora.name = "Aurora Lane";
		// An album-songs screen opened for an ArtistInfo takes its tab title from the artist's
		// name.
		assertEquals("Aurora Lane", AlbumSongsFragment.newInstance(aurora).getTab().getTitle());
		// On a first visit a server error shows the reload view, not a spinner that never ends.
		activity.onBackPressed();
		idle(300);
		LocalServer.down = true;
		// Velvet Static has not been opened in this test, so no cache exists to fall back on.
		tap(artists, "Velvet Static");
		idle(300);
		View failed = page(shown(), ArtistSongsFragment.class);
		check(() -> findText(failed, RELOAD) != null, 5000);
	}

	/** Chart and artist song lists: a cache younger than a day is shown as is, an older one is fetched again. */
	@Test
	public void songListsAreCachedForADay() throws Exception {
		start();
		// These are the cache files of the US top chart and of the artist's song list.
		File chart = new File(activity.getExternalFilesDir(null), "app_data/US/0.xml"), artist = new File(activity.getExternalFilesDir(null), "music/100001.xml");
		openArtist();
		check(() -> chart.exists() && artist.exists(), 10000);

		for (File f : new File[] { chart, artist }) {
			// DAY minus one hour makes them 23 hours old, still inside the day.
			age(f, DAY - 3600000L);
		}
		restart();
		View songs = page(child(home(), MusicTabsFragment.class), GenreTopSongsFragment.class);
		View artistSongs = openArtist();
		check(() -> shows(songs, "Cached Harbor") && shows(artistSongs, "Cached Harbor"), 5000);
		// After 1.5 s more, the renamed song still shows, so no background refresh replaced the
		// cached list.
		idle(1500);
		assertTrue(shows(songs, "Cached Harbor") && shows(artistSongs, "Cached Harbor"));

		for (File f : new File[] { chart, artist }) {
			// DAY plus one hour makes them 25 hours old, past the day, so both lists must be
			// fetched again.
			age(f, DAY + 3600000L);
		}
		restart();
		View songs2 = page(child(home(), MusicTabsFragment.class), GenreTopSongsFragment.class);
		View artistSongs2 = openArtist();
		check(() -> shows(songs2, "Glass Harbor") && shows(artistSongs2, "Glass Harbor"), 10000);
		assertFalse(shows(songs2, "Cached Harbor") || shows(artistSongs2, "Cached Harbor"));
		// The refetch also rewrites the cache files, so the renamed song is gone from disk as
		// well.
		assertFalse(read(chart).contains("Cached Harbor") || read(artist).contains("Cached Harbor"));
	}

	/** The genre and artist lists are downloaded again only when version.xml names another version. */
	@Test
	public void genreAndArtistListsFollowTheirVersions() throws Exception {
		start();
		File genres = new File(activity.getExternalFilesDir(null), "music/genres/us.xml"), artists = new File(activity.getExternalFilesDir(null), "music/artists.txt");
		check(() -> genres.exists() && artists.exists(), 10000);
		// A fixed old modification time, compared after the restart to show neither file was
		// written again.
		genres.setLastModified(1000000000L);
		artists.setLastModified(1000000000L);
		restart();
		idle(1500);
		assertEquals(1000000000L, genres.lastModified());
		assertEquals(1000000000L, artists.lastModified());

		// Raising both versions on the server must make the next start download both lists.
		LocalServer.version.put("musicVersion", "3");
		LocalServer.version.put("artistVersion", "3");
		restart();
		// Each downloaded file records its version in a Version element.
		check(() -> read(genres).contains("<Version value=\"3\"") && read(artists).contains("<Version value=\"3\""), 10000);
		View genrePage = page(child(home(), MusicTabsFragment.class), GenreListFragment.class);
		assertTrue(shows(genrePage, "Rock"));
		LocalServer.requests.clear();
		GenreListFragment.newInstance().loadNewData(); // before its first load
		// A request path containing GenreData_3 shows that later loads use the new version.
		check(() -> LocalServer.requests.stream().anyMatch(r -> r.contains("/GenreData_3/")), 5000);
	}

	// ---------------------------------------------------------------- helpers

	/** Waits for the condition; on time-out fails with the texts on screen. */
	private void check(BooleanSupplier condition, long ms) {
		if (!waitUntil(condition, ms)) {
			fail("time-out; on screen:\n" + texts(activity.getWindow().getDecorView()));
		}
	}

	private View openArtist() {
		AbsListView artists = list(page(home(), ArtistsFragment.class));
		check(() -> shows(artists, "Aurora Lane"), 10000);
		tap(artists, "Aurora Lane");
		idle(300);
		return page(shown(), ArtistSongsFragment.class);
	}

	/** Marks the cached list as saved ago ms before now and renames one song, to tell it from a fresh one. */
	private static void age(File f, long ago) throws Exception {
		// replaceAll rewrites every Version value in the file, and Glass Harbor is renamed to
		// Cached Harbor wherever it appears.
		String xml = read(f).replaceAll("<Version value=\"\\d+\"", "<Version value=\"" + (System.currentTimeMillis() - ago) + "\"").replace("Glass Harbor", "Cached Harbor");
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any read error, including a missing file, yields empty text, so the contains checks
			// simply come out false.
			return "";
		}
	}

	private Fragment home() {
		// The home pager fragment is found by its class name used as a tag.
		return activity.getSupportFragmentManager().findFragmentByTag(MainPagerFragment.class.getName());
	}

	/** The fragment on top of the content frame. */
	private Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private View shownView(Class<? extends Fragment> type) {
		idle(300);
		assertTrue(type.isInstance(shown()));
		return shown().getView();
	}

	/**
	 * Searches only the parent's direct child fragments. fail throws, so the null return below is
	 * never reached.
	 */
	private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		fail("no " + type.getSimpleName() + " in " + parent);
		return null;
	}

	private static View page(Fragment parent, Class<? extends Fragment> type) {
		return child(parent, type).getView();
	}

	private static AbsListView list(View root) {
		return find(root, AbsListView.class);
	}

	/**
	 * Depth-first, testing v itself first. Unlike the AppTest finders, this also looks inside
	 * hidden views.
	 */
	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Whether the page shows the text (any case), in a row of its list (laid out or not) or elsewhere. */
	private static boolean shows(View page, String text) {
		StringBuilder all = new StringBuilder(texts(page));
		// The page may itself be the list; otherwise the first AbsListView under it is used.
		AbsListView list = page instanceof AbsListView ? (AbsListView) page : list(page);
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			// Each row is built with a null convertView, so rows that are not laid out are read
			// too.
			all.append(rowText(list.getAdapter().getView(i, null, list)));
		}
		return all.toString().toLowerCase().contains(text.toLowerCase());
	}

	private static String rowText(View v) {
		// Every TextView text is followed by a newline, which tap relies on to match the ends of
		// texts.
		String text = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			text += rowText(((ViewGroup) v).getChildAt(i));
		}
		return text;
	}

	/** Taps the row of the list that shows the text, as a user does; returns the row's view. */
	private static View tap(AbsListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The first row with a line ending in the text wins, case ignored. For example, Rock
			// matches the rows Rock and Hard Rock but not Rockabilly.
			if (row != null && rowText(row).toLowerCase().contains(text.toLowerCase() + "\n")) {
				// The click passes the freshly built row, position i and the adapter's id to the
				// list's item click listener.
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return row;
			}
		}
		fail("no row " + text + " in " + texts(list));
		return null;
	}
}
