/*
 * Checks the device-video screens when the server's enableFullTab flag is off: the folder list, a
 * folder's videos with authors and thumbnails, name search, and playback in VideoPlayerActivity.
 * Before each test, device() fills a ContentProvider registered under the media authority with
 * four video rows, registers each path with ShadowMediaPlayer, and records every MediaPlayer
 * created, so player() returns the newest one. openPlayer builds the activity that MainActivity
 * asked to start. tap calls controls() before each click, which touches the video surface first.
 */
package com.cytefen.freemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Video.Media;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.util.DataSource;

import stubs.LocalServer;
import unnamed.LocalVideoFragment;

/** J28: with enableFullTab off, the device's videos by folder and by name, played by VideoPlayerActivity. */
public class LocalVideoTest extends AppTest {
	static final String HOLIDAY = "/storage/emulated/0/Movies/Holiday/", CAMERA = "/storage/emulated/0/DCIM/Camera/";
	/**
	 * Filled by the create listener in device(); the last entry is the newest player.
	 */
	final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Set by openPlayer() and read by the player helpers that follow it.
	 */
	Activity playerActivity;
	/**
	 * The provider instance, kept so tests can check that every cursor it handed out was closed.
	 */
	DeviceMedia media;

	/** The device: its MediaStore videos (one with no duration), their thumbnails and media files. */
	@Before
	public void device() {
		LocalServer.version.put("enableFullTab", "false");
		media = Robolectric.setupContentProvider(DeviceMedia.class, "media");
		// The arguments are path, duration in ms, artist and modified time. The row with duration
		// 0 is left out of the search results that searchTabFiltersByNameAndPlaysAMatch expects.
		video(HOLIDAY + "dunes.mp4", 90000, null, 2);
		video(HOLIDAY + "beach.mp4", 120000, "Ana", 3);
		video(CAMERA + "clip.mp4", 60000, "Bo", 4);
		video(CAMERA + "broken.mp4", 0, "Bo", 1);
		// Every thumbnail request returns a 320×240 bitmap, which the row shows at a width of 180.
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** A row that showed a local video and is then reused for an online track shows that track's picture again. */
	@Test
	public void rowReusedFromALocalVideoLoadsTheOnlinePicture() {
		start();
		unnamed.Track online = new unnamed.Track(), local = new unnamed.Track();
		online.id = "yt000000001";
		online.thumbnailUrl = LocalServer.base() + "/img/yt000000001.png";
		local.filePath = "/sdcard/Movies/a.mp4";
		// A null first argument makes a new row, which the next two calls then reuse.
		View row = unnamed.AppUtils.getVideoView(null, online, null, unnamed.AppConstants.ListType.Normal, null);
		unnamed.AppUtils.getVideoView(row, local, null, unnamed.AppConstants.ListType.Normal, new unnamed.ImageLoader(activity));
		ImageView thumb = row.findViewById(R.id.image_view_thumb);
		Object localPicture = thumb.getDrawable();
		unnamed.AppUtils.getVideoView(row, online, null, unnamed.AppConstants.ListType.Normal, null);
		// Checks that the online track does not keep the drawable the local video left in the row.
		assertFalse(localPicture == thumb.getDrawable());
	}

	@Test
	public void videoTabListsFoldersAndPlaysTheFolder() {
		start();
		clickRow("2. Holiday");
		View beach = row("BEACH.MP4");
		assertEquals("Ana", text(beach, R.id.text_view_author));
		// A video with no artist is shown as <unknown>.
		assertEquals("<unknown>", text(row("DUNES.MP4"), R.id.text_view_author));
		// The first query's cursor, made for the folder list, must be closed.
		assertTrue(media.cursors.get(0).isClosed());
		assertTrue(waitUntil(() -> ((ImageView) beach.findViewById(R.id.image_view_thumb)).getDrawable() instanceof BitmapDrawable, 5000));
		assertEquals(180, ((BitmapDrawable) ((ImageView) beach.findViewById(R.id.image_view_thumb)).getDrawable()).getBitmap().getWidth());

		clickRow("BEACH.MP4");
		openPlayer();
		assertEquals("beach.mp4", text(controls(), R.id.song_title));
		assertPlaying(HOLIDAY + "beach.mp4");
		tap(R.id.button_pause);
		assertFalse(player().isPlaying());
		tap(R.id.button_pause);
		assertTrue(player().isPlaying());
		tap(R.id.button_forward);
		// Forward moves 15000 ms from near 0, and rewind comes back to 0.
		assertAt(15000);
		tap(R.id.button_rewind);
		assertAt(0);
		SeekBar bar = controls().findViewById(R.id.seekbar_progress);
		// On this 120000 ms video, progress 45 seeks to 45000 ms. The tracking callbacks are
		// called by hand, and the seek happens on stop.
		bar.setProgress(45);
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(50);
		assertAt(45000);

		tap(R.id.button_previous); // wraps to the folder's last video
		assertPlaying(HOLIDAY + "dunes.mp4");
		tap(R.id.button_next);
		assertPlaying(HOLIDAY + "beach.mp4");
		playToEnd(); // repeat all: the next video
		assertPlaying(HOLIDAY + "dunes.mp4");
		tap(R.id.button_repeat); // repeat one: the same video again
		playToEnd();
		assertPlaying(HOLIDAY + "dunes.mp4");
		tap(R.id.button_repeat); // off: stops at the end
		playToEnd();
		assertFalse(player().isPlaying());

		tap(R.id.button_lock_rotation);
		// The first lock asks for sensor portrait and the second clears the request.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, playerActivity.getRequestedOrientation());
		tap(R.id.button_lock_rotation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, playerActivity.getRequestedOrientation());
	}

	@Test
	public void searchTabFiltersByNameAndPlaysAMatch() {
		start();
		TextView box = topScreen().findViewById(R.id.edit_text_search);
		box.setText("MP4");
		// The Enter key runs the search for the typed text.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle(200);
		ViewGroup list = topScreen().findViewById(R.id.listView);
		// Matching rows are listed in name order with their authors, and the row with no duration
		// is absent.
		assertEquals("BEACH.MP4\nAna\nCLIP.MP4\nBo\nDUNES.MP4\n<unknown>\n", titlesAndAuthors(list));
		box.setText("cl");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle(200);
		assertEquals("CLIP.MP4\nBo\n", titlesAndAuthors(list));
		// Every cursor the searches opened must be closed.
		assertTrue(media.cursors.stream().allMatch(Cursor::isClosed));
		clickRow("CLIP.MP4");
		openPlayer();
		assertPlaying(CAMERA + "clip.mp4");
	}

	@Test
	public void shuffleOnAOneVideoFolderPlaysItAgain() {
		start();
		clickRow("1. Camera");
		clickRow("CLIP.MP4");
		openPlayer();
		// With shuffle on in a folder that lists only this video, next makes a new MediaPlayer for
		// the same file.
		tap(R.id.button_shuffle);
		MediaPlayer before = player();
		tap(R.id.button_next);
		assertTrue(player() != before);
		assertPlaying(CAMERA + "clip.mp4");
		// Both videos were bound to the one surface holder, which keeps one callback.
		assertEquals(1, shadowOf((SurfaceView) playerActivity.findViewById(R.id.videoSurface)).getFakeSurfaceHolder().getCallbacks().size());
	}

	@Test
	public void noVideosShowsItsViewAgainWhenTheViewIsMadeAgain() {
		// All rows are deleted before start, so the video tab is empty.
		RuntimeEnvironment.getApplication().getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, null, null);
		start();
		FragmentManager fm = activity.getSupportFragmentManager().findFragmentByTag("unnamed.MainPagerFragment").getChildFragmentManager();
		Fragment videos = fm.getFragments().stream().filter(f -> f instanceof LocalVideoFragment).findFirst().get();
		// Detaching and attaching again recreates the fragment's view, which must still show the
		// no-video text.
		fm.beginTransaction().detach(videos).commitNow();
		fm.beginTransaction().attach(videos).commitNow();
		assertNotNull(findText(videos.getView(), activity.getString(R.string.no_video)));
	}

	// ---------------------------------------------------------------- the device

	public static class DeviceMedia extends ContentProvider {
		SQLiteDatabase db;
		final List<Cursor> cursors = new ArrayList<>();

		@Override
		public boolean onCreate() {
			// A null path creates an in-memory database.
			db = SQLiteDatabase.create(null);
			// The columns are named by the MediaStore constants so the app's projections,
			// selections and sort orders work against this table.
			db.execSQL("CREATE TABLE video (" + Media._ID + " INTEGER PRIMARY KEY, " + Media.DATA + " TEXT, " + Media.SIZE + " INTEGER, " + Media.DURATION
					+ " INTEGER, " + Media.DISPLAY_NAME + " TEXT, " + Media.ARTIST + " TEXT, " + Media.DATE_MODIFIED + " INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Every URI reads the one table, and each cursor is recorded before it is returned.
			Cursor cursor = db.query("video", projection, selection, args, null, null, sortOrder);
			cursors.add(cursor);
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the given URI with the new row id appended.
			return ContentUris.withAppendedId(uri, db.insert("video", null, values));
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("video", selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates change no rows.
			return 0;
		}
	}

	void video(String path, int duration, String artist, long modified) {
		ContentValues v = new ContentValues();
		v.put(Media.DATA, path);
		v.put(Media.SIZE, 1000);
		v.put(Media.DURATION, duration);
		// The display name is the part after the last slash, for example beach.mp4.
		v.put(Media.DISPLAY_NAME, path.substring(path.lastIndexOf('/') + 1));
		v.put(Media.ARTIST, artist);
		v.put(Media.DATE_MODIFIED, modified);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
		// Also registers the row's duration with ShadowMediaPlayer, with no preparation delay, so
		// the path can be played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	// ---------------------------------------------------------------- the player

	/** The activity MainActivity started, as the system launches it. */
	void openPlayer() {
		// The started intent is removed from the queue and must target VideoPlayerActivity.
		// setup() then takes the activity through create, start and resume.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		playerActivity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		idle(100);
	}

	MediaPlayer player() {
		// Throws IndexOutOfBoundsException if no player has been created yet.
		return players.get(players.size() - 1);
	}

	void assertPlaying(String path) {
		assertEquals(DataSource.toDataSource(path), shadowOf(player()).getDataSource());
		assertTrue(player().isPlaying());
	}

	/** Touches the video, which shows its controls. */
	/** The position, give or take the few clock milliseconds the steps take. */
	void assertAt(int ms) {
		// Allows 0 to 499 ms past the expected position; the failure message shows the expected
		// and actual values.
		int at = player().getCurrentPosition();
		assertTrue(ms + " ~ " + at, at >= ms && at < ms + 500);
	}

	View controls() {
		View screen = playerActivity.getWindow().getDecorView();
		// A single ACTION_DOWN at (10, 10) on the surface shows the controls before the decor view
		// is returned.
		screen.findViewById(R.id.videoSurface).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		return screen;
	}

	void tap(int button) {
		controls().findViewById(button).performClick();
		idle(50);
	}

	void playToEnd() {
		// Advances the main looper by the remaining duration plus 10 ms so the completion fires.
		// At 45000 ms into a 120000 ms video, it advances 75010 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player().getDuration() - player().getCurrentPosition() + 10));
		idle(50);
	}

	// ---------------------------------------------------------------- the screen

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String titlesAndAuthors(ViewGroup list) {
		// Each row adds its title line and then its author line, each ending in a newline.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			s.append(text(list.getChildAt(i), R.id.text_view_title)).append('\n').append(text(list.getChildAt(i), R.id.text_view_author)).append('\n');
		}
		return s.toString();
	}
}
