/*
 * Prepares each test in two stages. host runs before every test. Then the test calls start, which
 * fakes the running task list before building MainActivity. All waiting works by idling the
 * Robolectric main looper in short passes with sleeps between them, so results posted from
 * background threads get applied. The other helpers walk the view tree depth-first and skip views
 * that are not shown. They read texts, find lists and rows, and tap them through
 * AdapterView.performItemClick.
 */
package com.cytefen.freemusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.LocalServer;

/**
 * Base of the app's tests: plays the host's part (storage mounted, MainActivity reported as the top
 * task, the local server as the network) and drives MainActivity as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Set by start and replaced on each restart; null until start has run.
	 */
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void host() throws Exception {
		LocalServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts MainActivity and waits until its start-up requests are answered (version and config saved). */
	protected MainActivity start() {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// setup drives the activity through create, start, resume and visible, so its views exist
		// when it returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The existence of version.xml is the sign that start-up requests have finished. The
		// boolean result is not checked, so a 20 s time-out just lets the test go on.
		waitUntil(() -> new java.io.File(activity.getExternalFilesDir(null), "version.xml").exists(), 20000);
		// Half a second more of idling runs what was posted after the file appeared.
		idle(500);
		return activity;
	}

	/** Closes the running MainActivity and starts a new one in the same process (a restart of the app's screen). */
	protected MainActivity restart() {
		// Only the activity is torn down. App statics survive because the JVM is the same, which
		// is why BrowseTest clears them with newProcess.
		controller.pause().stop().destroy();
		return start();
	}

	/** Runs the main looper for about ms milliseconds while the app's threads answer. */
	protected static void idle(long ms) {
		// The do-while always makes at least one idle pass, even for ms of 0. Each pass drains the
		// main looper and then sleeps 20 ms, so idle(300) makes at most about 15 passes.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Idles the main looper until the condition holds; false after the time-out. */
	protected static boolean waitUntil(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// The looper is idled before each check, so posted callbacks are applied before the
			// condition is read. With ms of 0 the loop never runs and false returns at once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			sleep(20);
		}
		return false;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored rather than lost; the current wait simply ends early.
			Thread.currentThread().interrupt();
		}
	}

	/** The texts of the shown views under root, in order, one per line. */
	protected static String texts(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		// A hidden view ends the walk for its whole subtree, so the result lists only what a user
		// could see.
		if (!v.isShown()) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their texts are included. Empty texts add
		// no line.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The first shown view under root whose text is the given one, or null. */
	protected static TextView findText(View root, String text) {
		if (!root.isShown()) {
			return null;
		}
		// contentEquals compares the plain characters, with case, so a styled text matches by its
		// characters alone.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens the search, picks iTunes (false) or YouTube (true), searches and returns the first result list once filled. */
	protected ListView search(boolean video, String query) {
		activity.findViewById(R.id.image_view_search).performClick();
		idle(200);
		((Spinner) activity.findViewById(R.id.spinner_search_type)).setSelection(video ? 1 : 0);
		idle(200);
		AutoCompleteTextView edit = (AutoCompleteTextView) activity.findViewById(R.id.edit_text_search);
		edit.setText(query);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// A one-element array lets the lambda store the list it found, since captured locals must
		// be effectively final.
		ListView[] found = new ListView[1];
		// Passes only when the SearchFragment's view holds a shown ListView with at least one row.
		// The assertion fails after 10 s.
		assertTrue(waitUntil(() -> (found[0] = firstList(activity.getSupportFragmentManager().findFragmentByTag("unnamed.SearchFragment").getView())) != null
				&& found[0].getCount() > 0, 10000));
		return found[0];
	}

	protected static ListView firstList(View v) {
		// Unlike find in BrowseTest, this one accepts null and stops at hidden views.
		if (v == null || !v.isShown()) return null;
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = firstList(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	/** The screen on top: the last fragment view stacked in the content frame. */
	protected View topScreen() {
		ViewGroup frame = activity.findViewById(R.id.content_frame);
		// Fragment views are appended to the frame, so the last child is the newest screen. For an
		// empty frame, getChildAt(-1) returns null.
		return frame.getChildAt(frame.getChildCount() - 1);
	}

	/** The list row holding the shown text. */
	protected View row(String text) {
		View v = findText(topScreen(), text);
		while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		return v;
	}

	/** Waits for the text to show, then taps its list row. */
	protected void clickRow(String text) {
		assertTrue(text, waitUntil(() -> findText(topScreen(), text) != null, 5000));
		View row = row(text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		// performItemClick needs the adapter position and id, so both are looked up from the row,
		// as the list does on a real tap.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		idle(300);
	}
}
