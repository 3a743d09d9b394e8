/*
 * Drives the app's main activity under Robolectric to check the settings screen, the rate prompt,
 * where banners sit and whether ads block the app, house-ad rotation, and the play and usage
 * counters. Each test writes entries into LocalServer.version (and houseAds) before start(), and
 * StartupTest shows the app fetching that map as its version.xml. keepServer copies the map before
 * each test; restoreServer tears the activity down first, so its timers stop, then puts the map
 * back. The helpers settings, play, dialog, chosen and assertBanner turn menu taps, search
 * results, showing dialogs, chooser intents and the banner's parent into one-line steps.
 */
package com.cytefen.freemusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.cytefen.freemusic.services.PopupShowingService;

import com.startapp.android.publish.StartAppAd;

import stubs.LocalServer;
import unnamed.AppManager;
import unnamed.AppUtils;
import unnamed.LoadMoreVideoAdapter;

/** J29 settings, About and feedback; J30 rate prompt; J31 ads and house ads; J32 usage figures. */
public class SettingsAdsTest extends AppTest {
	/**
	 * Filled in keepServer from LocalServer.version, so restoreServer can undo whatever entries a
	 * test put.
	 */
	private final Map<String, String> version = new LinkedHashMap<String, String>();
	/**
	 * Read at construction, and JUnit builds a new instance for each test, so this holds the value
	 * from before the test changed it.
	 */
	private final String houseAds = LocalServer.houseAds;

	@Before
	public void keepServer() {
		version.putAll(LocalServer.version);
	}

	@After
	public void restoreServer() {
		// this test's screen leaves, so its timers no longer count time in use for the next test
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Cleared before refilling, so keys a test added, such as bannerTypes, do not reach the
		// next test.
		LocalServer.version.clear();
		LocalServer.version.putAll(version);
		LocalServer.houseAds = houseAds;
	}

	@Test
	public void settingsAboutFeedbackAndInvite() {
		start();
		settings();
		View root = activity.findViewById(R.id.layout_container);
		assertTrue(texts(root).contains("Invite friends"));

		activity.findViewById(R.id.settings_check_floating).performClick();
		activity.findViewById(R.id.settings_check_suggestions).performClick();
		// Both the stored preference and AppManager's flag must follow the click, and a default of
		// false makes a missing key fail.
		assertTrue(AppUtils.getSharedPrefValue("enable_floating", false) && AppManager.getEnableFloating());
		assertTrue(AppUtils.getSharedPrefValue("enable_suggestions", false));
		activity.findViewById(R.id.settings_check_floating).performClick();
		// A second click turns floating off again, and a default of true makes only a stored false
		// pass.
		assertFalse(AppUtils.getSharedPrefValue("enable_floating", true) || AppManager.getEnableFloating());

		activity.findViewById(R.id.settings_invite).performClick();
		// chosen() checks that a chooser was started and returns the send intent wrapped inside
		// it.
		Intent share = chosen();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Free music for you", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Listen with me: \n" + LocalServer.base() + "/", share.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.settings_about).performClick();
		idle(300);
		assertTrue(texts(root).contains("About\n"));
		assertTrue(texts(root).contains("write to us: support@app-host.example\n"));
		assertNotNull(topScreen().getBackground());
		assertTrue(texts(root).contains("Version 1.0\n"));
		activity.findViewById(R.id.layout_send_feedback).performClick();
		Intent mail = chosen();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"support@app-host.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void ratePromptOnTheFourthAndSeventhStartInsteadOfStartAds() {
		LocalServer.version.put("showIntersitialAdsWhenStart", "true");
		LocalServer.version.put("bannerTypes", "startapp");
		LocalServer.version.put("startupDevID", "dev-1");
		LocalServer.version.put("startupID", "app-1");
		start();
		restart();
		restart();
		// 3rd start: no prompt; the start ads run, and StartApp's no-ad branch registers the ads again (a new banner)
		assertNull(dialog());
		View banner = activity.getBannerAds();
		// banner is captured before the wait, so the lambda sees a change only if the ads are
		// registered again as a new View; it polls for up to 5 s.
		assertTrue(waitUntil(() -> activity.getBannerAds() != banner, 5000));
		assertNull(dialog());

		restart();
		// The fourth start shows the rate dialog.
		AlertDialog rate = dialog();
		assertEquals(activity.getString(R.string.rate_app_title), shadowOf(rate).getTitle().toString());
		View same = activity.getBannerAds();
		idle(4000);
		// After 4 s, longer than the 3.5 s start-ads tick in the next test, the banner is still
		// the same object, so the start ads did not run while the prompt was up.
		assertSame("start ads skipped", same, activity.getBannerAds());
		// The positive button opens the store page for the app's own package.
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(200);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.cytefen.freemusic", market.getDataString());

		restart();
		restart();
		// Starts five and six show nothing, and start seven prompts again.
		assertNull(dialog());
		restart();
		assertNotNull(dialog());
	}

	@Test
	public void adsWithNothingToShowLetTheAppGoOn() {
		// Every network and the start interstitials are configured; the test checks that the app
		// carries on when none of them shows an ad.
		LocalServer.version.put("showBannerAds", "true");
		LocalServer.version.put("bannerTypes", "admob,startapp,smaato");
		LocalServer.version.put("admobAdUnitId", "ca-banner");
		LocalServer.version.put("admobIntersitialAdUnitId", "ca-interstitial");
		LocalServer.version.put("startupDevID", "dev-1");
		LocalServer.version.put("startupID", "app-1");
		LocalServer.version.put("smaatoPublisherIDIntersitial", "11");
		LocalServer.version.put("smaatoAdSpaceIDIntersitial", "12");
		LocalServer.version.put("showIntersitialAdsWhenStart", "true");
		LocalServer.version.put("showAdsInRunningTime", "0");
		start();
		// start() passed the server's dev and app ids on to StartAppAd.
		assertEquals("dev-1", StartAppAd.sDevId);
		assertEquals("app-1", StartAppAd.sAppId);
		assertBanner(R.id.layout_banner_ads, View.VISIBLE);
		idle(3500); // a start-ads tick
		assertNull(dialog());
		// No dialog and no ad activity came from the start-ads tick.
		assertNull(shadowOf(activity).getNextStartedActivity());

		play("Glass Harbor", 0);
		assertTrue(activity.isPlayerOpeningMax());
		assertEquals(1, AppUtils.getSharedPrefValue("plays_num", 0));
		// Opening the player moves the banner into the player's bottom layout but leaves it GONE;
		// in the next test, where enableFullAds is true, it is VISIBLE there.
		assertBanner(R.id.layout_player_bottom_1, View.GONE);
	}

	@Test
	public void bannerInThePlayerWithFullAdsAndInTheFloatingPlayer() {
		LocalServer.version.put("showBannerAds", "true");
		LocalServer.version.put("enableFullAds", "true");
		start();
		play("Glass Harbor", 0);
		assertBanner(R.id.layout_player_bottom_1, View.VISIBLE);
		activity.onBackPressed(); // collapsed
		activity.closePlayer(); // as a drop on the close strip does

		settings();
		// This turns the floating player on, and back then leaves the settings screen.
		activity.findViewById(R.id.settings_check_floating).performClick();
		activity.onBackPressed();
		idle(300);
		play("Glass Harbor", 1);
		Intent started;
		// Drains the started services until PopupShowingService appears, skipping any started
		// earlier; if it never started, started ends up null and the next assert fails.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (started != null && !PopupShowingService.class.getName().equals(started.getComponent().getClassName()));
		assertNotNull(started);
		// Robolectric only records started services, so the test builds this one from the captured
		// intent and runs onCreate, then onStartCommand with flags 0 and startId 1.
		Robolectric.buildService(PopupShowingService.class, started).create().startCommand(0, 1);
		idle(300);
		assertBanner(R.id.service_layout_player_bottom, View.VISIBLE);
	}

	@Test
	public void houseAdsRotateUntilEachReachesItsCap() throws Exception {
		LocalServer.version.put("popupAdVersion", "7");
		// RotateTime 0 with caps 1 and 2 means a1 may show once and a2 twice: three dialogs, then
		// none.
		LocalServer.houseAds = "<Apps RotateTime=\"0\">" + app("a1", 1) + app("a2", 2) + "</Apps>";
		// a new process: the app reads houseAdsSettings.xml once per process
		Field cached = AppManager.class.getDeclaredField("_houseAdsSettingInfo");
		cached.setAccessible(true);
		// The field is static, so set(null, null) clears it without an instance.
		cached.set(null, null);
		start();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			assertTrue(waitUntil(() -> dialog() != null, 5000));
			AlertDialog ad = dialog();
			shown.append(shadowOf(ad).getTitle()).append(' ');
			// The first dialog is a1, and its positive button opens its AppURL; the later ones are
			// dismissed with the negative button.
			if (i == 0) {
				assertEquals("Try a1", shadowOf(ad).getMessage().toString());
				ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle(100);
				assertEquals("http://app-host.example/a1", shadowOf(activity).getNextStartedActivity().getDataString());
			} else {
				ad.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			}
			idle(100);
		}
		// a1 once, then a2 twice, which matches the caps of 1 and 2.
		assertEquals("App a1 App a2 App a2 ", shown.toString());
		// No fourth dialog comes within 3 s, because both caps are used up.
		assertFalse(waitUntil(() -> dialog() != null, 3000));
		// Cleared again so the next test does not start with this cached house-ads list.
		cached.set(null, null);
	}

	@Test
	public void playsAndTimeInUse() {
		// The wall-clock start bounds how many seconds the usage counter can hold.
		long begun = System.currentTimeMillis();
		start();
		// The default of -1 tells a missing counter apart from a stored 0.
		assertEquals(0, AppUtils.getSharedPrefValue("plays_num", -1));
		play("Glass Harbor", 0);
		play("Glass Harbor", 1);
		assertEquals(2, AppUtils.getSharedPrefValue("plays_num", 0));
		controller.pause();
		int used = AppUtils.getSharedPrefValue("total_using_time", 0);
		// Pausing stores the usage total, which must lie between 1 s and the real seconds elapsed
		// since begun.
		assertTrue(used + " s", used >= 1 && used <= (System.currentTimeMillis() - begun) / 1000);
		controller.resume();
		// Over a second passes while resumed, so the next pause must store a larger total.
		idle(1100);
		controller.pause();
		assertTrue(AppUtils.getSharedPrefValue("total_using_time", 0) > used);

		// an install from before the counter: it starts from the history's size
		activity.getSharedPreferences("ApplicationPref", 0).edit().remove("plays_num").commit();
		controller.stop().destroy();
		start();
		// 2 is the two plays above, recounted from the history.
		assertEquals(2, AppUtils.getSharedPrefValue("plays_num", 0));
	}

	/**
	 * Builds one App entry of the house-ads XML; for example, app("a1", 1) gives DisplayNumber 1,
	 * title "App a1", message "Try a1" and a URL ending in /a1.
	 */
	private static String app(String id, int cap) {
		return "<App><AppId>" + id + "</AppId><DisplayNumber>" + cap + "</DisplayNumber><MessageTitle>App " + id + "</MessageTitle><Message>Try " + id
				+ "</Message><ShowButtonTitle>Get</ShowButtonTitle><AppURL>http://app-host.example/" + id + "</AppURL></App>";
	}

	/** Header menu, Settings. */
	private void settings() {
		activity.findViewById(R.id.image_view_action).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the shadow's listener with the Settings item directly, as a tap on that menu item
		// would.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_item_settings));
		idle(300);
	}

	/** The alert dialog on screen, or null. */
	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already be dismissed, and only a showing one counts.
		return d != null && d.isShowing() ? d : null;
	}

	/** The intent offered by the chooser the app started last. */
	private Intent chosen() {
		// getNextStartedActivity removes the intent it returns, so each call sees the next started
		// activity.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private void assertBanner(int parentId, int visibility) {
		View banner = activity.getBannerAds();
		// Compares resource entry names rather than ids, so a failure shows readable names; the
		// banner's parent must be a View with that id.
		assertEquals(activity.getResources().getResourceEntryName(parentId), activity.getResources().getResourceEntryName(((View) banner.getParent()).getId()));
		assertEquals(visibility, banner.getVisibility());
	}

	/** Searches videos (unless their list is there) and taps the result at index. */
	private void play(String query, int index) {
		// Reuses a video list already on screen instead of searching again.
		if (videoList(activity.getWindow().getDecorView()) != null) {
			videoList(activity.getWindow().getDecorView()).performItemClick(null, index, 0);
			idle(500);
			return;
		}
		ListView[] list = { search(true, query) };
		// Waits up to 10 s for the result at index to load.
		assertTrue(waitUntil(() -> list[0].getAdapter().getItem(index) != null, 10000));
		list[0].performItemClick(null, index, 0);
		idle(500);
	}

	private static ListView videoList(View v) {
		// Depth-first: the first shown, non-empty ListView backed by a LoadMoreVideoAdapter wins.
		if (v instanceof ListView && v.isShown() && ((ListView) v).getAdapter() instanceof LoadMoreVideoAdapter && ((ListView) v).getCount() > 0) {
			return (ListView) v;
		}
		// The loop condition also ends at once for views that are not ViewGroups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = videoList(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
