/*
 * Exercises the library features through the UI under Robolectric: track popup menus per list
 * type, playlist create, rename, open and delete, adding to a playlist from a screen or a dialog,
 * favourites, offline playlists, share and history. Helpers find the shown ListView by the exact
 * class of its adapter, reach rows by adapter position, open a row's popup menu by clicking its
 * action button, and pick items by title through the listener the shadow recorded. One test turns
 * LocalServer's becomeDL flag off and restores it in finally, because the map is static and later
 * tests expect it on.
 */
package com.cytefen.freemusic;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.LocalServer;
import unnamed.*;

/** The library jobs (J21 to J26): track menu, playlists, add to playlist, favourites, share, history. */
public class LibraryTest extends AppTest {
	/**
	 * These are ViewPager page indices for the Top, Playlists and Recent tabs.
	 */
	private static final int TOP = 0, PLAYLISTS = 2, RECENT = 3;

	// ------------------------------------------------------------------ helpers

	private static ListView list(View v, Class<?> adapter) {
		// Matches only a ListView that is currently shown and whose adapter class is exactly the
		// given one, not a subclass. Lists on pages that are not shown are skipped.
		if (v instanceof ListView && v.isShown() && ((ListView) v).getAdapter().getClass() == adapter) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i), adapter);
			if (l != null) return l;
		}
		return null;
	}

	private ListView list(Class<?> adapter) {
		return list(activity.getWindow().getDecorView(), adapter);
	}

	/** The view of the screen the app launched on top of the home tabs. */
	private View screen(Class<?> fragment) {
		// Fragments are looked up by their class name as the tag. This throws a
		// NullPointerException if no such fragment is added.
		return activity.getSupportFragmentManager().findFragmentByTag(fragment.getName()).getView();
	}

	private void tab(int page) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
		idle(200);
	}

	/** The Top tab's songs; the list fills from the server once the nation's genres are saved (at the first start, after a restart). */
	private ListView songs() {
		tab(TOP);
		// A song list with more than one child counts as filled. If it has not filled within 3000
		// ms, the test restarts and waits up to 15000 ms; the result of that second wait is not
		// checked here, so a later assertion fails instead.
		if (!waitUntil(() -> list(SongAdapter.class).getChildCount() > 1, 3000)) {
			restart();
			tab(TOP);
			waitUntil(() -> list(SongAdapter.class).getChildCount() > 1, 15000);
		}
		return list(SongAdapter.class);
	}

	private static View row(ListView l, int pos) {
		// Only visible rows can be reached. With the first visible position at 3, position 5 is
		// child 2.
		return l.getChildAt(pos - l.getFirstVisiblePosition());
	}

	private static Track track(ListView l, int pos) {
		// The track comes from the tag on the row's action button, not from the adapter.
		return (Track) row(l, pos).findViewById(R.id.image_view_action).getTag();
	}

	private static void click(ListView l, int pos) {
		// The row view goes in with the position, and the id is set equal to the position.
		l.performItemClick(row(l, pos), pos, pos);
		idle(300);
	}

	private static PopupMenu menu(View button) {
		button.performClick();
		// The shadow records the last PopupMenu shown, which is the one the click opened.
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static PopupMenu menu(ListView l, int pos) {
		return menu(row(l, pos).findViewById(R.id.image_view_action));
	}

	private static List<String> items(PopupMenu m) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < m.getMenu().size(); i++) out.add(m.getMenu().getItem(i).getTitle().toString());
		return out;
	}

	private static void pick(PopupMenu m, String title) {
		for (int i = 0; i < m.getMenu().size(); i++) {
			MenuItem item = m.getMenu().getItem(i);
			// Every item with a matching title is clicked. With no match nothing is clicked, but
			// the idle still runs.
			if (item.getTitle().toString().equals(title)) shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(item);
		}
		idle(300);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses OK on the latest dialog, after typing the name into a playlist dialog. */
	private static void ok(String... name) {
		// Only the first name is used; with no name the dialog is confirmed as it is.
		if (name.length > 0) ((EditText) dialog().findViewById(R.id.editTextName)).setText(name[0]);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(300);
	}

	private boolean toast(int res) {
		// Waits up to 10000 ms for a toast whose text is that string resource.
		return waitUntil(() -> ShadowToast.showedToast(activity.getString(res)), 10000);
	}

	private View header(int id) {
		// The lookup is limited to the header because rows use the same view ids.
		return activity.findViewById(R.id.layout_header).findViewById(id);
	}

	private void play(ListView l, int pos) {
		// The track is read before the click. Play then waits until the header shows its title and
		// the track's id is filled, since a chart song gets its id only when it is played.
		Track t = track(l, pos);
		click(l, pos);
		assertTrue(waitUntil(() -> t.getTitle().equals(((TextView) header(R.id.text_view_title)).getText().toString()) && !AppUtils.isNullOrEmpty(t.id), 15000));
	}

	private static List<String> titles(ListView l) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < l.getChildCount(); i++) {
			// Children without a title view, such as the history's clear row, are skipped.
			TextView t = l.getChildAt(i).findViewById(R.id.text_view_title);
			if (t != null) out.add(t.getText().toString());
		}
		return out;
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void trackMenuOffersItemsByListTypeAndWatchesOnYouTube() {
		start();
		ListView songs = songs();
		// A song from the charts has no YouTube id yet: no "Watch on YouTube", no "Remove".
		assertEquals(asList("Add to playlist", "Download to offline playlist", "Add to Favourites", "Share"), items(menu(songs, 0)));
		play(songs, 0);
		// The id of the track now playing, which the YouTube view intent must carry.
		String id = AppManager.mPlayingListInfo.currentVideoInfo.id;
		PopupMenu m = menu(header(R.id.image_view_action));
		assertEquals(asList("Add to playlist", "Download to offline playlist", "Add to Favourites", "Share", "Watch on YouTube"), items(m));
		ResolveInfo youTube = new ResolveInfo();
		youTube.activityInfo = new ActivityInfo();
		youTube.activityInfo.packageName = "com.google.android.youtube";
		youTube.activityInfo.name = "Watch";
		// Registers an app for the view intent so the Watch on YouTube action has an activity to
		// start.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id)), youTube);
		pick(m, "Watch on YouTube");
		assertEquals("vnd.youtube:" + id, shadowOf(activity).getNextStartedActivity().getDataString());
		tab(RECENT);
		// History position 0 is the clear row, so position 1 is the first track.
		assertTrue(items(menu(list(HistoryAdapter.class), 1)).contains("Remove from history"));
	}

	@Test
	public void withoutDownloadsThereIsNoOfflineChoice() {
		LocalServer.version.put("becomeDL", "false");
		try {
			start();
			assertFalse(items(menu(songs(), 0)).contains("Download to offline playlist"));
			tab(PLAYLISTS);
			click(list(PlaylistAdapter.class), 0);
			// Without downloads, the new-playlist dialog hides the online or offline choice.
			assertEquals(View.GONE, dialog().findViewById(R.id.layout_playlist_type).getVisibility());
		} finally {
			LocalServer.version.put("becomeDL", "true");
		}
	}

	/** A playlist row's count of thousands of videos is grouped as the smaller counts are. */
	@Test
	public void playlistCountOfThousandsIsGrouped() {
		unnamed.MusicCategory playlist = new unnamed.MusicCategory();
		playlist.videoCount = 5000;
		// Checks that a count of 5000 is shown with its thousands grouped.
		assertEquals("5,000 videos", playlist.getDisplayCount());
	}

	@Test
	public void playlistsTabCreatesRenamesOpensAndRemoves() {
		start();
		tab(PLAYLISTS);
		ListView pl = list(PlaylistAdapter.class);
		// Playlist position 0 opens the create dialog, 1 is Favourites and 2 is the first user
		// playlist.
		assertEquals(View.GONE, row(pl, 1).findViewById(R.id.image_view_more).getVisibility()); // Favourites
		click(pl, 0);
		AlertDialog d = dialog();
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_playlist_type).getVisibility());
		// An offline playlist shows its save icon, and the restart then checks that it was stored.
		d.findViewById(R.id.radio_btn_offline).performClick();
		ok("Road");
		assertEquals(View.VISIBLE, row(pl, 2).findViewById(R.id.image_view_save).getVisibility());
		restart();
		tab(PLAYLISTS);
		pl = list(PlaylistAdapter.class);
		assertEquals("Road", ((TextView) row(pl, 2).findViewById(R.id.text_view_title)).getText().toString());
		assertEquals("Road", ((MusicCategory) pl.getItemAtPosition(2)).name);
		pick(menu(row(pl, 2).findViewById(R.id.image_view_more)), "Rename");
		// The rename dialog starts with the current name filled in.
		assertEquals("Road", ((EditText) dialog().findViewById(R.id.editTextName)).getText().toString());
		ok("Trip");
		assertNull(findText(pl, "Road"));
		assertEquals(View.VISIBLE, row(pl, 2).findViewById(R.id.image_view_save).getVisibility()); // still offline
		click(pl, 2);
		assertEquals("Trip", ((TextView) header(R.id.text_view_title)).getText().toString());
		// Opening the empty playlist shows its name in the header and the No video text.
		assertNotNull(findText(screen(PlaylistVideosFragment.class), "No video"));
		activity.onBackPressed();
		idle(300);
		pick(menu(row(pl, 2).findViewById(R.id.image_view_more)), "Delete");
		assertEquals(3, pl.getCount()); // asks first
		ok();
		assertEquals(2, pl.getCount());
		assertNull(findText(pl, "Trip"));
	}

	@Test
	public void addToPlaylistFromScreenAndPlayerDialogRefusesDuplicates() {
		start();
		ListView songs = songs();
		Track song = track(songs, 0);
		pick(menu(songs, 0), "Add to playlist");
		ListView pl = list(screen(AddToPlaylistFragment.class), PlaylistAdapter.class);
		click(pl, 1); // Favourites; the song has no id, so it is searched first
		assertTrue(toast(R.string.added));
		assertFalse(AppUtils.isNullOrEmpty(song.id));
		tab(PLAYLISTS);
		assertNotNull(findText(list(PlaylistAdapter.class), "1 video"));
		ShadowToast.reset();
		pick(menu(songs, 0), "Add to playlist");
		// Recreated by the system from its class and arguments, the screen still adds to the playlist picked.
		android.support.v4.app.Fragment again = android.support.v4.app.Fragment.instantiate(activity, AddToPlaylistFragment.class.getName(),
				activity.getSupportFragmentManager().findFragmentByTag(AddToPlaylistFragment.class.getName()).getArguments());
		activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, again).commitNow();
		click(list(again.getView(), PlaylistAdapter.class), 1);
		activity.getSupportFragmentManager().beginTransaction().remove(again).commitNow();
		assertTrue(toast(R.string.error_occured));
		assertNotNull(findText(list(PlaylistAdapter.class), "1 video"));
		// With the player open, the playlists come in a dialog.
		play(songs, 1);
		ShadowToast.reset();
		pick(menu(header(R.id.image_view_action)), "Add to playlist");
		Dialog dialog = ShadowDialog.getLatestDialog();
		click(list(dialog.getWindow().getDecorView(), PlaylistAdapter.class), 1);
		assertTrue(toast(R.string.added));
		assertTrue(shadowOf(dialog).hasBeenDismissed());
		assertEquals(2, com.google.android.gms.common.api.UserPlaylists.Store.getVideosInPlaylist(activity.getString(R.string.favourites)).size());
	}

	@Test
	public void favouritesListPlaysAndRemovesTracks() {
		start();
		ListView songs = songs();
		pick(menu(songs, 0), "Add to Favourites");
		assertTrue(toast(R.string.added_to_favourites));
		tab(PLAYLISTS);
		ListView pl = list(PlaylistAdapter.class);
		assertNotNull(findText(pl, "1 video"));
		click(pl, 1);
		ListView fav = list(screen(PlaylistVideosFragment.class), SongAdapter.class);
		// Only the one added track is listed, as shown by its title view.
		assertEquals(asList("GLASS HARBOR"), titles(fav));
		play(fav, 0);
		// Removing asks first; after OK the list is empty and the Favourites row reads 0 video.
		pick(menu(fav, 0), "Remove from playlist");
		ok();
		assertEquals(0, fav.getCount());
		assertNotNull(findText(screen(PlaylistVideosFragment.class), "No video"));
		assertNotNull(findText(pl, "0 video"));
	}

	@Test
	public void offlinePlaylistDownloadsShowsStateAndDeletesFiles() {
		start();
		ListView songs = songs();
		// The tracks are kept before adding because their ids are filled in as they are added.
		Track[] t = { track(songs, 0), track(songs, 1) };
		for (int i = 0; i < 2; i++) {
			pick(menu(songs, i), "Download to offline playlist");
			ListView pl = list(screen(AddToPlaylistFragment.class), PlaylistAdapter.class);
			if (i == 0) {
				// At first the only row is the create row. A playlist made from here has its type
				// radio disabled.
				assertEquals(1, pl.getCount()); // only offline playlists: none yet
				click(pl, 0);
				assertFalse(dialog().findViewById(R.id.radio_btn_offline).isEnabled());
				ok("Cache");
			}
			click(pl, 1);
			assertTrue(toast(R.string.added_to_cache));
			ShadowToast.reset();
			String id = t[i].id;
			// The added track must appear in AppManager's download list, matched by id.
			assertTrue(AppManager.mDownloadSongList.stream().anyMatch(s -> s.id.equals(id)));
		}
		File[] tmp = new File[2];
		for (int i = 0; i < 2; i++) {
			// An empty video.tmp is made in each track's app_data folder so that deleting it can
			// be observed.
			tmp[i] = new File(AppConstants.DIRECTORY_APP, "app_data/" + t[i].id + "/video.tmp");
			tmp[i].getParentFile().mkdirs();
			try { tmp[i].createNewFile(); } catch (Exception e) { throw new AssertionError(e); }
		}
		tab(PLAYLISTS);
		ListView pl = list(PlaylistAdapter.class);
		click(pl, 2);
		ListView cache = list(screen(PlaylistVideosFragment.class), SongAdapter.class);
		// The download status text of the first row is visible.
		assertEquals(View.VISIBLE, row(cache, 0).findViewById(R.id.text_view_download_status).getVisibility());
		pick(menu(cache, 0), "Remove from playlist");
		ok();
		assertEquals(1, cache.getCount());
		// Removing the first track deletes its tmp file. Deleting the playlist deletes the second
		// file and drops that track from the download list.
		assertFalse(tmp[0].exists());
		activity.onBackPressed();
		idle(300);
		pick(menu(row(pl, 2).findViewById(R.id.image_view_more)), "Delete");
		ok();
		assertFalse(tmp[1].exists());
		assertTrue(AppManager.mDownloadSongList.stream().noneMatch(s -> s.id.equals(t[1].id)));
	}

	@Test
	public void shareSearchesTheIdThenSendsItsLink() {
		start();
		pick(menu(songs(), 0), "Share");
		// The chooser starts only after the song's id has been searched, so this waits up to 10000
		// ms.
		assertTrue(waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the share_video_content string formatted with the id, here
		// yt000000001.
		assertEquals(activity.getString(R.string.share_video_content, "yt000000001"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void historyListsPlaysLatestFirstRemovesAndClears() {
		start();
		ListView songs = songs();
		play(songs, 0);
		play(songs, 1);
		// Playing song 0 again moves it to the top of the history without adding a second row.
		play(songs, 0);
		tab(RECENT);
		ListView h = list(HistoryAdapter.class);
		assertEquals(asList("GLASS HARBOR", "PAPER SKIES"), titles(h));
		// Playing the track at position 2 moves it to the top of the history.
		click(h, 2);
		assertTrue(waitUntil(() -> titles(h).equals(asList("PAPER SKIES", "GLASS HARBOR")), 10000));
		// After confirming, the track at position 2 is removed and one track remains.
		pick(menu(h, 2), "Remove from history");
		ok();
		assertEquals(asList("PAPER SKIES"), titles(h));
		// Position 0 asks to clear the history; OK then empties the list and shows No video.
		click(h, 0);
		assertEquals(activity.getString(R.string.clear_history), shadowOf(dialog()).getMessage());
		ok();
		assertEquals(0, h.getCount());
		assertNotNull(findText(h.getRootView(), "No video"));
	}
}
