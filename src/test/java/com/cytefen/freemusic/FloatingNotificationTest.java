/*
 * Drives the app under Robolectric to check the floating player overlay, the foreground
 * notification's buttons, pausing for phone calls, and the pictures of the header flag, list rows
 * and notification. Each playback test sets server flags in LocalServer.version, copies a test
 * video into each track's app_data folder so the player plays a local file, and then plays the
 * first result of a search. The app only queues the start of a service, so started() takes that
 * intent from the shadow application and builds the service with Robolectric. The popup field
 * holds the PopupShowingService controller, and window() reads the overlay views from it.
 */
package com.cytefen.freemusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import com.cytefen.freemusic.services.NotificationService;
import com.cytefen.freemusic.services.PopupShowingService;

import stubs.LocalServer;
import unnamed.*;

/** J18 floating player, J19 notification controls, J20 interruptions, and the pictures of rows, header and notification. */
public class FloatingNotificationTest extends AppTest {
	/**
	 * Masking the activity window's flags with this gives a nonzero value exactly when the
	 * keep-screen-on flag is set.
	 */
	private static final int KEEP_ON = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	/**
	 * These are the titles expected for the first search result and for the track that next, and
	 * the notification's pre button, move between.
	 */
	private static final String FIRST = "Aurora Lane - Glass Harbor (Official Video)", SECOND = "Aurora Lane - Glass Harbor (Lyrics)";
	/**
	 * Only the two floating tests set this, right after started(). window() dereferences it, so
	 * calling window() before then throws a NullPointerException.
	 */
	private ServiceController<PopupShowingService> popup;

	/** Header menu, Settings, the floating checkbox on, back home. */
	private void floatingOn() {
		// A PopupMenu's items are not views, so the Settings item is delivered through the
		// listener that the shadow recorded.
		activity.findViewById(R.id.image_view_action).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_item_settings));
		// The idle lets the Settings screen appear before the checkbox is looked up in the
		// activity.
		idle(300);
		((CheckBox) activity.findViewById(R.id.settings_check_floating)).performClick();
		// Going back leaves Settings, and the assertion checks that the checkbox click was stored.
		activity.onBackPressed();
		idle(300);
		assertTrue(AppManager.getEnableFloating());
	}

	/** The video downloaded for these ids, so the Custom player plays the file. */
	private void cache(String... ids) throws Exception {
		for (String id : ids) {
			// Every id gets its own app_data/<id>/video.mp4, which is overwritten if it already
			// exists.
			File mp4 = new File(activity.getExternalFilesDir(null), "app_data/" + id + "/video.mp4");
			mp4.getParentFile().mkdirs();
			Files.copy(new File("stubs/data/video.mp4").toPath(), mp4.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// ShadowMediaPlayer rejects a data source it has no info for. This registers a
			// duration of 200000 ms with no preparation delay for the copied path.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp4.getPath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
		}
	}

	private void playFromSearch(String query) {
		// search(true, query) gives the result list, and the click on position 0 plays the first
		// result.
		search(true, query).performItemClick(null, 0, 0);
		idle(300);
	}

	/**
	 * Depth-first search that tests a parent before its children and returns the first match, or
	 * null when nothing matches. Views that are not ViewGroups are tested but never descended
	 * into.
	 */
	private static View find(View v, Predicate<View> test) {
		if (test.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The service the app started, created as the system would; its first intent must be the wanted one. */
	private <T extends android.app.Service> ServiceController<T> started(Class<T> type) {
		// A one-element array lets the lambda keep the last intent it polled.
		Intent[] next = new Intent[1];
		// getNextStartedService removes the intent it returns. An intent for another service is
		// therefore consumed, and the next poll looks at the one after it, for up to 5000 ms.
		assertTrue(waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& next[0].getComponent().getClassName().equals(type.getName()), 5000));
		// create() runs before startCommand(flags 0, startId 1), which is the order the system
		// uses.
		ServiceController<T> service = Robolectric.buildService(type, next[0]).create().startCommand(0, 1);
		idle(300);
		return service;
	}

	/** The overlay window holding the id, or (id 0) the bottom close strip. */
	private View window(int id) {
		// The windows searched are the views that the popup service added through its own
		// WindowManager, as recorded by the shadow.
		for (View w : ((ShadowWindowManagerImpl) Shadow.extract(popup.get().getSystemService(WindowManager.class))).getViews()) {
			// With id 0 the match is the window laid out with bottom-left gravity; any other id
			// matches the window that contains that view. The method returns null when nothing
			// matches, and the last assertion of floatingPlayer relies on that.
			if (id == 0 ? params(w).gravity == (Gravity.BOTTOM | Gravity.LEFT) : w.findViewById(id) != null) {
				return w;
			}
		}
		return null;
	}

	private static WindowManager.LayoutParams params(View window) {
		return (WindowManager.LayoutParams) window.getLayoutParams();
	}

	private static int shown(View root, int id) {
		// Returns a View visibility constant. It throws a NullPointerException if the id is not
		// under root.
		return root.findViewById(id).getVisibility();
	}

	/** A finger down on the mini player's action row (left, off its buttons), moved by (dx, dy), lifted. */
	private static void drag(View player, int dx, int dy) {
		int[] at = new int[2];
		// The touch starts 5 px right of and below the action row's top-left corner in window
		// coordinates, so it lands on the row rather than on a button.
		player.findViewById(R.id.service_layout_player_action).getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			// d is 0 for DOWN and 1 for MOVE and UP. Starting from (100, 200) with dx -40 and dy
			// -30, DOWN lands at (105, 205) and MOVE and UP at (65, 175), 50 ms apart.
			int d = Math.min(i, 1);
			player.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], at[0] + 5 + d * dx, at[1] + 5 + d * dy, 0));
		}
		idle(300);
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle(300);
	}

	@Test
	public void floatingPlayer() throws Exception {
		// With becomeBG on, the activity keeps the screen on, and leaving it to the home screen
		// keeps the player open.
		LocalServer.version.put("becomeBG", "true");
		start();
		floatingOn();
		// The second id is cached because btn_next plays the second result.
		cache("yt000000001", "yt000000011");
		playFromSearch("Glass Harbor");
		popup = started(PopupShowingService.class);
		// The player window and the bottom close strip, which stays GONE until a drag starts.
		View player = window(R.id.service_view_container), strip = window(0);
		assertTrue(waitUntil(activity::isCustomPlaying, 5000));
		assertEquals(FIRST, ((TextView) player.findViewById(R.id.service_text_view_title)).getText().toString());
		assertTrue(texts(player).contains("Aurora Lane Official"));
		assertEquals(View.GONE, strip.getVisibility());
		assertEquals(View.VISIBLE, shown(player, R.id.service_layout_header));
		assertNotEquals(0, activity.getWindow().getAttributes().flags & KEEP_ON);

		click(player, R.id.service_layout_header_left);
		assertTrue(activity.mIsMiniPlayer);
		assertEquals(AppUtils.getMiniplayerWidth(), params(player).width);
		// A drag moves the window's layout params by exactly the finger's offset: x - 40 and y -
		// 30 for a drag of (-40, -30).
		int x = params(player).x, y = params(player).y;
		drag(player, -40, -30);
		assertEquals(x - 40, params(player).x);
		assertEquals(y - 30, params(player).y);
		// the mini header goes with the controller's time-out and comes back with a tap on the video
		assertTrue(waitUntil(() -> shown(player, R.id.service_layout_player_action) == View.INVISIBLE, 8000));
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5) on the video surface counts as the tap that brings the
		// header back.
		player.findViewById(R.id.videoSurfaceContent).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle(200);
		assertEquals(View.VISIBLE, shown(player, R.id.service_layout_player_action));

		click(player, R.id.btn_next);
		assertEquals(SECOND, ((TextView) player.findViewById(R.id.service_text_view_title)).getText().toString());
		assertTrue(waitUntil(activity::isCustomPlaying, 5000));

		// the activity's pause collapses; its resume resumes a player maximized meanwhile, header and all
		click(player, R.id.service_btn_player_maximize);
		assertFalse(activity.mIsMiniPlayer);
		controller.pause();
		idle(300);
		assertTrue(activity.mIsMiniPlayer);
		click(player, R.id.service_btn_player_maximize);
		assertEquals(View.GONE, shown(player, R.id.service_layout_header));
		controller.resume();
		idle(300);
		assertEquals(View.VISIBLE, shown(player, R.id.service_layout_header));

		// Under becomeBG the screen-off broadcast does not pause the video, unlike in
		// floatingOrientationAndScreenOff.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(300);
		assertTrue(activity.isCustomPlaying());
		assertTrue(backUntilHome());
		assertFalse(activity.isFinishing());

		// dropped on the bottom strip, the player closes
		click(player, R.id.service_layout_header_left);
		// A 5000 px drag down moves the mini player onto the strip. That hides the player, stops
		// the popup service and clears keep-screen-on.
		drag(player, 0, 5000);
		assertFalse(activity.mIsPlayerShowing);
		assertEquals(PopupShowingService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, activity.getWindow().getAttributes().flags & KEEP_ON);
		// Destroying the controller removes the overlay windows, so window() finds none.
		popup.destroy();
		assertNull(window(R.id.service_view_container));
	}

	@Test
	public void floatingOrientationAndScreenOff() throws Exception {
		// With becomeBG off, screen off pauses the video and screen on resumes it.
		LocalServer.version.put("becomeBG", "false");
		start();
		floatingOn();
		cache("yt000000001");
		playFromSearch("Glass Harbor");
		popup = started(PopupShowingService.class);
		View player = window(R.id.service_view_container), strip = window(0);
		assertTrue(waitUntil(activity::isCustomPlaying, 5000));
		// over another app, the maximized player's rotation button locks then unlocks both windows
		controller.pause();
		idle(300);
		click(player, R.id.service_btn_player_maximize);
		click(player, R.id.btn_lock_rotation);
		// The lock is written into the layout params of both overlay windows.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, params(player).screenOrientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, params(strip).screenOrientation);
		click(player, R.id.btn_lock_rotation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, params(player).screenOrientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, params(strip).screenOrientation);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(300);
		assertFalse(activity.isCustomPlaying());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(300);
		assertTrue(activity.isCustomPlaying());
	}

	private boolean backUntilHome() {
		// Presses back up to five times and returns true once a home-category activity start is
		// queued. Each check removes one queued intent.
		for (int i = 0; i < 5; i++) {
			activity.onBackPressed();
			idle(200);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.hasCategory(Intent.CATEGORY_HOME)) {
				return true;
			}
		}
		return false;
	}

	/** The foreground notification as drawn. */
	private static View drawn(NotificationService ns) {
		// Each call applies the latest foreground notification's RemoteViews to a fresh
		// FrameLayout, so it always reflects the most recently posted notification.
		return shadowOf(ns).getLastForegroundNotification().contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
	}

	private static String title(NotificationService ns) {
		return ((TextView) drawn(ns).findViewById(R.id.notification_title)).getText().toString();
	}

	@Test
	public void notificationControls() throws Exception {
		// becomeBG on: the screen is kept on, and pausing the activity does not stop playback.
		LocalServer.version.put("becomeBG", "true");
		start();
		cache("yt000000001", "yt000000011");
		playFromSearch("Glass Harbor");
		ServiceController<NotificationService> service = started(NotificationService.class);
		NotificationService ns = service.get();
		assertTrue(waitUntil(activity::isCustomPlaying, 5000));
		assertEquals(FIRST, title(ns));
		// with becomeBG the screen stays on and leaving the activity keeps playing
		assertNotEquals(0, activity.getWindow().getAttributes().flags & KEEP_ON);
		controller.pause();
		idle(300);
		assertTrue(activity.isCustomPlaying());
		// The activity is resumed before the notification's play button toggles pause and play.
		controller.resume();
		click(drawn(ns), R.id.notification_play);
		assertFalse(activity.isCustomPlaying());
		click(drawn(ns), R.id.notification_play);
		assertTrue(activity.isCustomPlaying());
		// a second start command leaves one receiver, so each press moves one track
		service.startCommand(0, 2);
		click(drawn(ns), R.id.notification_next);
		assertTrue(waitUntil(() -> title(ns).equals(SECOND), 5000));
		click(drawn(ns), R.id.notification_pre);
		assertTrue(waitUntil(() -> title(ns).equals(FIRST), 5000));
		// Close hides the player, finishes the activity and makes the service stop itself.
		click(drawn(ns), R.id.notification_close);
		assertFalse(activity.mIsPlayerShowing);
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(ns).isStoppedBySelf());
	}

	@Test
	public void interruptions() throws Exception {
		// With becomeBG off, no keep-screen-on flag is set, and pausing the activity pauses the
		// video.
		LocalServer.version.put("becomeBG", "false");
		start();
		cache("yt000000001");
		playFromSearch("Glass Harbor");
		assertTrue(waitUntil(activity::isCustomPlaying, 5000));
		assertEquals(0, activity.getWindow().getAttributes().flags & KEEP_ON);
		ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
		// Both ringing and off-hook pause the video. Back at idle, the video is still paused after
		// 100 ms and must resume within 5000 ms.
		for (int call : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK }) {
			phone.setCallState(call);
			idle(100);
			assertFalse(activity.isCustomPlaying());
			phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
			idle(100);
			assertFalse(activity.isCustomPlaying());
			assertTrue(waitUntil(activity::isCustomPlaying, 5000));
		}
		controller.pause();
		idle(200);
		assertFalse(activity.isCustomPlaying());
		controller.resume();
		idle(200);
		assertTrue(activity.isCustomPlaying());
	}

	@Test
	public void images() throws Exception {
		// These names are never served, so the second search row (yt000000012) has no picture.
		LocalServer.missingImages.add("video_yt000000012");
		LocalServer.missingImages.add("video_yt000000012_mq");
		start();
		// the header flag of a picked nation
		activity.findViewById(R.id.layout_header_left).performClick();
		idle(300);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView nations = (ListView) find(dialog.getWindow().getDecorView(), v -> v instanceof ListView);
		int gb = 0;
		// Walks the nation list until the GB code is found. The loop assumes GB is in the list.
		while (!"GB".equals(((Nation) nations.getItemAtPosition(gb)).nationCode)) {
			gb++;
		}
		nations.performItemClick(null, gb, gb);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ImageView flag = activity.findViewById(R.id.image_view_nation);
		// The flag counts as loaded once its drawable is no longer the default BitmapDrawable. Its
		// file must also have been requested from the server.
		assertTrue(waitUntil(() -> !(flag.getDrawable() instanceof BitmapDrawable), 5000));
		assertTrue(LocalServer.requests.contains("/android_apps/free_music_for_youtube/flags/gb.png"));
		// rows: a served picture replaces the default (a bitmap resource), a missing one leaves it
		cache("yt000000005");
		ListView rows = search(true, "Ink and Echo");
		idle(300);
		// The cached track comes first in the rows and yt000000012 second.
		assertEquals("yt000000005", ((Track) rows.getItemAtPosition(0)).id);
		assertEquals("yt000000012", ((Track) rows.getItemAtPosition(1)).id);
		ImageView[] thumb = { rows.getChildAt(0).findViewById(R.id.image_view_thumb), rows.getChildAt(1).findViewById(R.id.image_view_thumb) };
		assertTrue(waitUntil(() -> !(thumb[0].getDrawable() instanceof BitmapDrawable), 5000));
		// Each thumbnail's tag holds the URL string of its picture, and the path of that URL must
		// appear among the server's requests.
		assertTrue(LocalServer.requests.contains(new URL((String) thumb[0].getTag()).getPath()));
		String lacking = new URL((String) thumb[1].getTag()).getPath();
		assertTrue(waitUntil(() -> LocalServer.requests.contains(lacking), 5000));
		// The missing picture was requested, and after a further 500 ms the row still shows the
		// default bitmap.
		idle(500);
		assertTrue(thumb[1].getDrawable() instanceof BitmapDrawable);
		// the notification shows the playing track's picture
		rows.performItemClick(null, 0, 0);
		NotificationService ns = started(NotificationService.class).get();
		String url = AppManager.mPlayingListInfo.currentVideoInfo.thumbnailUrl;
		// Waits until the loader's cache holds the playing track's picture and that bitmap has the
		// same pixels as the notification's icon.
		assertTrue(waitUntil(() -> UrlImageLoader.getInstance().getCachedBitmap(url) != null
				&& UrlImageLoader.getInstance().getCachedBitmap(url).sameAs(((BitmapDrawable) ((ImageView) drawn(ns).findViewById(R.id.just_icon)).getDrawable()).getBitmap()), 5000));
	}

	/** A service action or notification refresh runs through a one-shot timer whose thread ends once it has run. */
	@Test
	public void serviceActionsLeaveNoTimerThreads() {
		start();
		// The snapshot is taken before the refreshes, so any Timer- thread that appears afterwards
		// and is still alive fails the test.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		for (int i = 0; i < 3; i++) activity.refreshNotificationState();
		idle(500);
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
	}
}
