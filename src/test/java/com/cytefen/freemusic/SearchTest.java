/*
 * Robolectric tests of online search and the lists it opens: the iTunes and YouTube search tabs, a
 * playlist's pages, a channel page and a song's videos, along with empty, failing and overlapping
 * queries. Tests drive the activity through header clicks and the search field's Enter key, then
 * read rows from whichever TabFragment is shown on top. rows waits for the LoadingView to hide,
 * then renders each adapter row and takes its first non-empty text, writing MORE for a null
 * load-more item. Before each test, the search fragment's mutable statics are cleared so that no
 * views carry over from an earlier activity, and the LocalServer settings are reset.
 */
package com.cytefen.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytefen.freemusic.main.*;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.LocalServer;
import unnamed.*;

/** J9 to J12: online search, a YouTube playlist, a channel page, a song's videos; paging and the error paths. */
public class SearchTest extends AppTest {
	/**
	 * rows writes MORE for a null item; RELOAD is the text of the error row that asks again when
	 * touched.
	 */
	static final String MORE = "<more>", RELOAD = "Network error.\nTap to retry";

	/** The search screen keeps its tab views in statics; a new process starts without them. Playback uses the player API stand-in. */
	@Before
	public void freshProcess() throws Exception {
		// Every static, non-final field of SearchFragment is reset: int fields to 0, all others to
		// null, so only int and reference statics are handled.
		for (Field f : SearchFragment.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				f.set(null, f.getType() == int.class ? (Object) 0 : null);
			}
		}
		// playerType "0" and no slow query are set for every test in this class.
		LocalServer.version.put("playerType", "0");
		LocalServer.slow = null;
	}

	@Test
	public void onlineSearch() {
		start();
		click(R.id.image_view_search);
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_search_type);
		// The first two spinner entries are the two search sources: iTunes, then Youtube.
		assertEquals(of("iTunes", "Youtube"), Arrays.asList(spinner.getAdapter().getItem(0), spinner.getAdapter().getItem(1)));
		AutoCompleteTextView edit = edit();
		edit.setText("aurora");
		// The suggestion adapter fills asynchronously, so the wait allows up to five seconds
		// before the count is checked.
		assertTrue(waitUntil(() -> edit.getAdapter() != null && edit.getAdapter().getCount() > 0, 5000));
		assertEquals(5, edit.getAdapter().getCount()); // of more
		// Picking suggestion 0 writes it into the field and runs the search, so the song tab is
		// read without pressing Enter.
		edit.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("aurora lane", edit.getText().toString());
		assertEquals(of("GLASS HARBOR", "PAPER SKIES"), rows(SearchSongView.class));
		// For iTunes, the pager's pages are songs, albums and artists, in that order.
		ViewPager pager = find(content(), ViewPager.class);
		pager.setCurrentItem(1);
		assertEquals(of("Northern Hours", "Paper Skies"), rows(AlbumListView.class));
		pager.setCurrentItem(2);
		assertEquals(of("Aurora Lane"), rows(SearchArtistView.class));

		// Choosing the YouTube entry is stored under search_type_info and swaps the tabs for
		// videos, playlists and channels.
		spinner.setSelection(1);
		idle(200);
		assertEquals(1, activity.getSharedPreferences("ApplicationPref", 0).getInt("search_type_info", 0));
		assertEquals("VIDEOS\nPLAYLISTS\nCHANNELS\n", texts(find(content(), TabPageIndicator.class)));
		pager.setCurrentItem(0);
		enter("lane");
		// The search page gives ids; the titles come from the details call.
		assertEquals(of("AURORA LANE - GLASS HARBOR (OFFICIAL VIDEO)", "AURORA LANE - PAPER SKIES (OFFICIAL VIDEO)", "AURORA LANE - GLASS HARBOR (LYRICS)"), rows(VideoListView.class));
		pager.setCurrentItem(1);
		assertEquals(of("Aurora Lane - All Videos"), rows(SearchPlaylistsTabView.class));
		// The only page had no token: the end of the list asks for nothing more.
		scrollToEnd(find(content(), SearchPlaylistsTabView.class), false);
		pager.setCurrentItem(2);
		assertEquals(of("Aurora Lane Official"), rows(SearchChannelTabView.class));
		((ViewTabPagerAdapter) pager.getAdapter()).setDataSource(new View[] { new View(activity), new View(activity) }, new String[] { "a", "b" });
		idle(100);
		assertEquals(2, pager.getChildCount());
	}

	@Test
	public void emptyQueryDoesNothingAndNoHitsShowTheEmptyView() {
		start();
		openYoutubeSearch();
		enter("lane");
		List<String> found = rows(VideoListView.class);
		// Requests are cleared first, so the check can show that a blank query sends nothing under
		// /youtube/ and leaves the old rows in place.
		LocalServer.requests.clear();
		enter("   ");
		idle(500);
		assertEquals(found, rows(VideoListView.class));
		assertFalse(LocalServer.requests.stream().anyMatch(p -> p.startsWith("/youtube/")));

		// A query with no hits shows each tab's empty text; the other two tabs are waited on after
		// paging to them.
		enter("zzzz");
		assertEquals(0, rows(VideoListView.class).size());
		assertNotNull(findText(find(content(), VideoListView.class), "No song found"));
		ViewPager pager = find(content(), ViewPager.class);
		pager.setCurrentItem(1);
		assertTrue(waitUntil(() -> findText(find(content(), SearchPlaylistsTabView.class), "No playlist found") != null, 5000));
		pager.setCurrentItem(2);
		assertTrue(waitUntil(() -> findText(find(content(), SearchChannelTabView.class), "No channel found") != null, 5000));
	}

	@Test
	public void aNewActivityGetsNewTabViews() {
		start();
		openYoutubeSearch();
		// After restart, the video tab must belong to the new activity; a static that still held a
		// view from the old one would fail this check.
		restart();
		openYoutubeSearch();
		assertTrue(find(content(), VideoListView.class).getContext() == activity);
	}

	@Test
	public void playlistPagesThenPlays() throws Exception {
		start();
		openPlaylist("pop hits");
		assertTrue(top() instanceof SongListFragment);
		Fragment playlist = top();
		List<String> first = of("AURORA LANE - GLASS HARBOR (OFFICIAL VIDEO)", "AURORA LANE - PAPER SKIES (OFFICIAL VIDEO)", "NEON HARBOR - AFTERGLOW AVENUE",
				"SAKURA DRIVE - HANAMI NIGHTS (OFFICIAL VIDEO)", "SAKURA DRIVE - SPRING LINE");
		// Page one is five videos followed by the load-more row.
		assertEquals(with(first, MORE), rows(content()));
		// Page two's details call fails; a tap on the error row asks page two again.
		LocalServer.requests.clear();
		AbsListView songs = (AbsListView) list(content());
		songs.setSelection(songs.getCount() - 1);
		idle(100);
		((AbsListView.OnScrollListener) top()).onScrollStateChanged(songs, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		for (int i = 0; i < 500 && !LocalServer.requests.stream().anyMatch(p -> p.endsWith("/playlistItems")); i++) Thread.sleep(10);
		Thread.sleep(300);
		LocalServer.down = true;
		idle(500);
		LocalServer.down = false;
		// The last row is now the error row, and tapping it asks for page two again.
		songs.performItemClick(null, songs.getCount() - 1, 0);
		// Page two was asked with the token (page one does not repeat); it is the last, so the load-more row goes.
		assertEquals(with(first, "AURORA LANE - GLASS HARBOR (LYRICS)", "MC QUILL - INK AND ECHO (OFFICIAL AUDIO)"), rows(content()));

		// Row 2 plays through the player API, and the playing video's id must be that of the third
		// video.
		list(content()).performItemClick(null, 2, 2);
		assertTrue(waitUntil(() -> activity.playerViewYoutubeApi != null && activity.playerViewYoutubeApi.isPlaying(), 5000));
		assertEquals("yt000000007", AppManager.mPlayingListInfo.currentVideoInfo.id);
		// A screen recreated from its arguments shows only page one again, with the load-more row.
		assertEquals(with(first, MORE), recreatedRows(playlist));
	}

	@Test
	public void takenDownVideoEmptyLastPageAndNotFound() {
		start();
		openPlaylist("old favourites");
		// The details call no longer returns one of the five ids; a full page still carries a token.
		List<String> shown = of("SAKURA DRIVE - HANAMI NIGHTS (OFFICIAL VIDEO)", "SAKURA DRIVE - SPRING LINE", "THE IRON PINES - TIMBERLINE (LIVE)", "THE IRON PINES - COLD RIVER");
		assertEquals(with(shown, MORE), rows(content()));
		// The full page carries a token, so the end of the list asks once more; that page is
		// empty, so the load-more row goes and no empty text appears.
		scrollToEnd((AbsListView.OnScrollListener) top(), true);
		assertEquals(shown, rows(content()));
		assertNull(findText(content(), "No song found"));

		// A private playlist's items answer 404: the error shows, and a tap on it asks again.
		activity.onBackPressed();
		idle(300);
		LocalServer.requests.clear();
		openPlaylist("private");
		assertEquals("Network error, please try again", ShadowToast.getTextOfLatestToast());
		TextView reload = findText(content(), RELOAD);
		((View) reload.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Two playlistItems requests in total and the error row shown again mean the retry was
		// sent and failed again.
		assertTrue(waitUntil(() -> LocalServer.requests.stream().filter(p -> p.endsWith("/playlistItems")).count() == 2 && findText(content(), RELOAD) != null, 5000));
	}

	@Test
	public void channelPage() {
		start();
		openYoutubeSearch();
		find(content(), ViewPager.class).setCurrentItem(2);
		enter("music mix");
		assertEquals(of("Music Mix Hub"), rows(SearchChannelTabView.class));
		list(find(content(), SearchChannelTabView.class)).performItemClick(null, 0, 0);
		idle(300);
		assertTrue(top() instanceof ChannelTabsFragment);
		// Opening the channel puts its title into the header.
		assertEquals("Music Mix Hub", ((TextView) activity.findViewById(R.id.text_view_title)).getText().toString());
		List<String> first = of("MC QUILL - INK AND ECHO (OFFICIAL AUDIO)", "MC QUILL - NIGHT SHIFT", "NEON HARBOR - AFTERGLOW AVENUE", "VELVET STATIC - STATIC BLOOM",
				"AURORA LANE - GLASS HARBOR (LYRICS)");
		assertEquals(with(first, MORE), rows(VideoListView.class));
		// The first channel page carries a token, so the end of the list loads one more video and
		// the load-more row goes.
		scrollToEnd(find(content(), VideoListView.class), true);
		assertEquals(with(first, "MC QUILL - INK AND ECHO (LYRICS)"), rows(VideoListView.class));
		assertEquals(of("Pop Hits Mix", "Private Mix"), rows(SearchPlaylistsTabView.class));
		// Their only page had no token: the end of the list asks for nothing more.
		scrollToEnd(find(content(), SearchPlaylistsTabView.class), false);
		assertEquals(of("Pop Hits Mix", "Private Mix"), rows(SearchPlaylistsTabView.class));
		assertEquals(with(first, MORE), recreatedRows(top()));
	}

	@Test
	public void songToVideos() {
		start();
		// With the setting on, a song tap opens the song's video list; once it is turned off, the
		// same tap plays at once.
		toggleSuggestions(true);
		click(R.id.image_view_search);
		enter("glass harbor");
		assertEquals(of("GLASS HARBOR"), rows(SearchSongView.class));
		list(find(content(), SearchSongView.class)).performItemClick(null, 0, 0);
		idle(300);
		assertTrue(top() instanceof SongVideoFragment);
		// Found by "Aurora Lane Glass Harbor"; a song's videos never page.
		assertEquals(of("AURORA LANE - GLASS HARBOR (OFFICIAL VIDEO)", "AURORA LANE - GLASS HARBOR (LYRICS)"), rows(content()));
		assertEquals(of("AURORA LANE - GLASS HARBOR (OFFICIAL VIDEO)", "AURORA LANE - GLASS HARBOR (LYRICS)"), recreatedRows(top()));
		// No player API view is made while only the list is shown.
		assertNull(activity.playerViewYoutubeApi);

		toggleSuggestions(false);
		click(R.id.image_view_search);
		list(find(content(), SearchSongView.class)).performItemClick(null, 0, 0);
		assertTrue(waitUntil(() -> activity.playerViewYoutubeApi != null && activity.playerViewYoutubeApi.isPlaying(), 5000));
		assertEquals("300001", AppManager.mPlayingListInfo.currentVideoInfo.iTunesId);
	}

	@Test
	public void newSongQueryWhileTheLastLoads() {
		start();
		click(R.id.image_view_search);
		newQueryWhileTheLastLoads(SearchSongView.class, "aurora", "sakura");
	}

	@Test
	public void newArtistQueryWhileTheLastLoads() {
		start();
		click(R.id.image_view_search);
		find(content(), ViewPager.class).setCurrentItem(2);
		newQueryWhileTheLastLoads(SearchArtistView.class, "aurora", "sakura");
	}

	@Test
	public void newChannelQueryWhileTheLastLoads() {
		start();
		openYoutubeSearch();
		find(content(), ViewPager.class).setCurrentItem(2);
		newQueryWhileTheLastLoads(SearchChannelTabView.class, "pines", "sakura");
	}

	@Test
	public void newVideoQueryWhileTheLastLoads() {
		start();
		openYoutubeSearch();
		newQueryWhileTheLastLoads(VideoListView.class, "aurora", "sakura");
	}

	/** A change of the video list reaches every screen that shows rows, also one added outside the back stack. */
	@Test
	public void videoListChangeReachesEveryScreen() {
		start();
		int[] heard = new int[1];
		// The Heard fragment is added with a tag but no container and no back stack entry;
		// notifyVideoListChanged must call its notifyDataSetChanged exactly once.
		activity.getSupportFragmentManager().beginTransaction().add(new Heard(heard), "heard").commitNow();
		activity.notifyVideoListChanged();
		assertEquals(1, heard[0]);
	}

	/**
	 * Counts its calls in the array it is given, so the test can read the count afterwards.
	 */
	public static class Heard extends Fragment implements DataChangeListener {
		final int[] heard;

		public Heard(int[] heard) {
			this.heard = heard;
		}

		@Override
		public void notifyDataSetChanged() {
			heard[0]++;
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Header menu, Settings, the suggestions check box, back. */
	void toggleSuggestions(boolean on) {
		click(R.id.image_view_action);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The shadow's listener is called directly with the settings item, as a tap on the menu
		// would call it.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_item_settings));
		idle(300);
		assertTrue(top() instanceof SettingsFragment);
		click(R.id.settings_check_suggestions);
		// The default is the opposite of on, so a missing key fails the check.
		assertEquals(on, activity.getSharedPreferences("ApplicationPref", 0).getBoolean("enable_suggestions", !on));
		activity.onBackPressed();
		idle(300);
	}

	/**
	 * Clicks a view of the activity by id, then idles 200 ms so the effects are done before the
	 * next step.
	 */
	void click(int id) {
		activity.findViewById(id).performClick();
		idle(200);
	}

	AutoCompleteTextView edit() {
		return activity.findViewById(R.id.edit_text_search);
	}

	/** Searches query, then a late one and query again at once: the tab shows query's results alone, not the late ones. */
	void newQueryWhileTheLastLoads(Class<? extends View> tab, String late, String query) {
		// query is searched first to record its rows; late then goes into LocalServer.slow before
		// it is entered, and after query is entered again and 1.5 seconds pass, the tab must still
		// show query's first rows.
		enter(query);
		List<String> shown = rows(tab);
		assertFalse(shown.isEmpty());
		LocalServer.slow = late;
		enter(late);
		enter(query);
		idle(1500);
		assertEquals(shown, rows(tab));
	}

	/** The rows a screen shows when the system recreates it from its class and arguments alone; it is then removed again. */
	List<String> recreatedRows(Fragment f) {
		// instantiate uses only the class name and arguments, as the system does; commitNow makes
		// the view exist before rows reads it.
		Fragment again = Fragment.instantiate(activity, f.getClass().getName(), f.getArguments());
		activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, again).commitNow();
		List<String> rows = rows(again.getView());
		activity.getSupportFragmentManager().beginTransaction().remove(again).commitNow();
		return rows;
	}

	void openYoutubeSearch() {
		click(R.id.image_view_search);
		((Spinner) activity.findViewById(R.id.spinner_search_type)).setSelection(1);
		idle(200);
	}

	void openPlaylist(String query) {
		openYoutubeSearch();
		find(content(), ViewPager.class).setCurrentItem(1);
		enter(query);
		// rows is called here only for its wait: the playlist results are loaded before row 0 is
		// clicked, and the opened playlist is loaded before the method returns.
		rows(SearchPlaylistsTabView.class);
		list(find(content(), SearchPlaylistsTabView.class)).performItemClick(null, 0, 0);
		idle(300);
		rows(content());
	}

	void enter(String query) {
		edit().setText(query);
		// Only an ACTION_DOWN of Enter is dispatched.
		edit().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** The screen on top: the last shown of the app's own fragments. */
	Fragment top() {
		// Later fragments in the manager's list win, so the last shown TabFragment is the top; the
		// result is null if none is shown.
		Fragment top = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof TabFragment && f.getView() != null && f.getView().isShown()) top = f;
		}
		return top;
	}

	View content() {
		// Throws NullPointerException when no TabFragment is shown.
		return top().getView();
	}

	/** Scrolls to the last row and tells the list's owner that the scroll ended, as a fling does; more: whether the list then changes. */
	void scrollToEnd(AbsListView.OnScrollListener owner, boolean more) {
		// A fragment owner is searched through its view; any other owner is itself the view to
		// search.
		AdapterView<?> list = list(owner instanceof Fragment ? ((Fragment) owner).getView() : (View) owner);
		List<Object> before = items(list);
		list.setSelection(list.getCount() - 1);
		idle(100);
		owner.onScrollStateChanged((AbsListView) list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// more sets both the expected answer and the wait: five seconds when a change is expected,
		// and one second to show that none comes.
		assertEquals(more, waitUntil(() -> !items(list).equals(before), more ? 5000 : 1000));
	}

	/**
	 * The lists are compared with equals, so items replaced by equal ones count as no change.
	 */
	static List<Object> items(AdapterView<?> list) {
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i));
		return out;
	}

	List<String> rows(Class<? extends View> tab) {
		return rows(find(content(), tab));
	}

	/** The rows of the list under root once loaded, as its adapter renders them (MORE for a load-more row). */
	static List<String> rows(View root) {
		// The result of the wait is ignored, so after five seconds the rows are read anyway;
		// idling 300 ms more comes before the read.
		waitUntil(() -> find(root, LoadingView.class) == null || !find(root, LoadingView.class).isShown(), 5000);
		idle(300);
		List<String> out = new ArrayList<String>();
		AdapterView<?> list = list(root);
		// getView without a convert view renders each row fresh, and first takes its first
		// non-empty text.
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(list.getAdapter().getItem(i) == null ? MORE : first(list.getAdapter().getView(i, null, list)));
		return out;
	}

	static AdapterView<?> list(View root) {
		return find(root, AdapterView.class);
	}

	static List<String> of(String... items) {
		return Arrays.asList(items);
	}

	/**
	 * Copies head into a new list, since the fixed-size list from Arrays.asList cannot take
	 * addAll.
	 */
	static List<String> with(List<String> head, String... tail) {
		List<String> out = new ArrayList<String>(head);
		out.addAll(of(tail));
		return out;
	}

	static String first(View v) {
		// Depth-first in child order: the view itself if it is a TextView with text, else the
		// first child subtree that has one; null when none does.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) return ((TextView) v).getText().toString();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = first(((ViewGroup) v).getChildAt(i));
			if (t != null) return t;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T find(View root, Class<T> type) {
		// Depth-first search that returns root itself when it matches, so list on an AdapterView
		// gives that view; null when no view of the type exists.
		if (type.isInstance(root)) return (T) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}
}
