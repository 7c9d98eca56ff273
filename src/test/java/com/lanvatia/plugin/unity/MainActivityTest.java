/*
 * Tests MainActivity the way a game would use it. Each test gets a freshly launched activity from
 * UnityHost.launch, drives it with UnityHost.step lines, then reads what reached the stubbed
 * engine and ad SDK back from Robolectric's ShadowLog. Those stubs only log, so the log is the
 * only output there is to check. The assertions match the stubs' exact log formats, so changing a
 * stub's log line breaks them. Positions such as sent().get(0) count every message logged since
 * launch, so the order of steps in a test matters.
 */
package com.lanvatia.plugin.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Each job as a game plays it: MainActivity launched, then called through UnityHost's steps. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * JUnit builds a new instance for every test, so each test has its own UnityHost and
	 * controller.
	 */
	private final UnityHost host = new UnityHost();
	private MainActivity activity;

	@Before
	public void launch() throws Exception {
		// launch returns only after the background first-launch copy has finished, so the file
		// assertions below see complete files.
		activity = host.launch();
	}

	/** The messages logged under a tag since launch. */
	private static List<String> logged(String tag) {
		List<String> lines = new ArrayList<String>();
		// Items come back in logging order, so the list order is the call order the index-based
		// assertions rely on.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** The messages Unity received. */
	private static List<String> sent() {
		List<String> messages = new ArrayList<String>();
		for (String line : logged("Unity")) {
			// Lifecycle lines such as "pause" share the "Unity" tag, so only message lines are
			// kept. For example, "UnitySendMessage Game.OnWidgetClick(\"coins\")" becomes
			// "Game.OnWidgetClick(\"coins\")".
			if (line.startsWith("UnitySendMessage ")) {
				messages.add(line.substring("UnitySendMessage ".length()));
			}
		}
		return messages;
	}

	/**
	 * Used where a log line also carries a value the test does not pin, such as a resource id or a
	 * readiness flag.
	 */
	private static boolean anyContains(List<String> lines, String part) {
		for (String line : lines) {
			if (line.contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launchPlacesUnityBehindTheLinearLayoutAndInitialisesMobileCoreFromResources() {
		ViewGroup layout = activity.findViewById(R.id.layout);
		// Children are drawn in index order, so UnityPlayer at index 0 sits behind and the linear
		// layout, as the last child, is drawn on top.
		assertTrue(layout.getChildAt(0) instanceof UnityPlayer);
		assertSame(activity.findViewById(R.id.linearLayout), layout.getChildAt(layout.getChildCount() - 1));
		assertSame(activity, UnityPlayer.currentActivity);
		// The stub marks every unit ready when it is given ALL_UNITS, and the readiness tests
		// below depend on that.
		assertTrue(logged("MobileCore").contains("init | token=YOUR_DEVELOPER_TOKEN | logType=DEBUG | adUnits=[ALL_UNITS]"));
		assertTrue(anyContains(logged("MobileCore"), "setContentViewWithSlider | layoutId=" + R.layout.activity_main));
	}

	@Test
	public void firstLaunchUnpacksTheFallbackFilesAndLaterLaunchesCopyNothing() throws Exception {
		File files = activity.getFilesDir();
		assertTrue(new File(files, "offerwall_assets/offerwall.html").isFile());
		assertTrue(new File(files, "slider.json").isFile());
		assertTrue(new File(files, "preloader.zip").isFile());
		// Expects both the zip and a file unpacked from it under preloader.
		assertTrue(new File(files, "preloader/img/spinner.txt").isFile());
		// The default here is true, so reading false proves the flag was written as false, not
		// merely left unset.
		assertFalse(activity.getSharedPreferences("com.lanvatia.plugin.unity", Context.MODE_PRIVATE)
				.getBoolean("com.lanvatia.plugin.unity.SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES", true));

		// Counts the tasks submitted to the AsyncTask pool before relaunching. An equal count
		// afterwards means the second launch started no copy task.
		long tasks = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getTaskCount();
		// relaunch tears the activity down and builds a new one, which shares the same files
		// directory and preferences.
		host.step("relaunch");
		assertEquals(tasks, ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getTaskCount());
	}

	@Test
	public void messagesGoToTheCallbackObjectAndAreDroppedWhileNoneIsSet() throws Exception {
		host.step("showOfferwall");
		host.step("setOfferwallReadyListener");
		host.step("click coins");
		// Every unit is ready, so each of these steps would answer at once; none may reach Unity
		// while no callback object is set.
		assertTrue(sent().isEmpty());
		// step splits the argument only as many times as the method has parameters, so "Game
		// Manager" stays one name, space included.
		host.step("setGameObjectForCallback Game Manager");
		host.step("showOfferwall");
		assertEquals("Game Manager.OnConfirmation(\"OFFERWALL_BACK\")", sent().get(0));
	}

	@Test
	public void offerwallAnswerReachesUnityInBothForms() throws Exception {
		host.step("setGameObjectForCallback Game");
		host.step("showOfferwall");
		// "true" matches the one-boolean overload, so two messages means both overloads forward
		// the answer.
		host.step("showOfferwall true");
		assertEquals(2, sent().size());
		assertEquals("Game.OnConfirmation(\"OFFERWALL_BACK\")", sent().get(1));
	}

	@Test
	public void offerwallReadinessIsReportedAndHeard() throws Exception {
		host.step("setGameObjectForCallback Game");
		// step hands back the method's boxed return value, so it is compared with Boolean true as
		// an object.
		assertEquals(true, host.step("isOfferwallReady"));
		host.step("refreshOffers");
		host.step("setOfferwallReadyListener");
		// The stub calls the listener at once when the unit is ready, so the message is sent
		// during setOfferwallReadyListener, with an empty argument.
		assertEquals("Game.OnOfferwallReady(\"\")", sent().get(0));
	}

	@Test
	public void backShowsTheOfferwallOnExitAndItsAnswerCloses() throws Exception {
		host.step("setGameObjectForCallback Game");
		host.step("showOfferwallOnExit true");
		host.step("back");
		assertTrue(activity.isFinishing());
		assertTrue(anyContains(logged("MobileCore"), "showOfferWall"));
		// The offerwall shown on exit ends the activity, and its answer is not forwarded to Unity,
		// even with a callback object set.
		assertTrue(sent().isEmpty());
	}

	@Test
	public void backLeavesWithoutTheOfferwallWhenOnExitIsOff() throws Exception {
		// Turning the flag on and then off checks that false really clears it, rather than relying
		// on a default.
		host.step("showOfferwallOnExit true");
		host.step("showOfferwallOnExit false");
		host.step("back");
		assertTrue(activity.isFinishing());
		assertFalse(anyContains(logged("MobileCore"), "showOfferWall"));
	}

	@Test
	public void stickeeShowsHidesAndReportsReady() throws Exception {
		host.step("setGameObjectForCallback Game");
		assertEquals(true, host.step("isStickeeReady"));
		host.step("showStickee");
		assertEquals(true, host.step("isStickeeShowing"));
		assertEquals(false, host.step("isStickeeShowingOffers"));
		host.step("hideStickee");
		assertEquals(false, host.step("isStickeeShowing"));
		host.step("setStickeezReadyListener");
		// This callback name starts with a lower-case letter, unlike OnOfferwallReady and
		// OnDirectToMarketReady, and the test pins it that way.
		assertEquals("Game.onStickeezReady(\"\")", sent().get(0));
	}

	@Test
	public void directToMarketReportsReady() throws Exception {
		host.step("setGameObjectForCallback Game");
		assertEquals(true, host.step("isDirectToMarketReady"));
		host.step("directToMarket");
		host.step("setDirectToMarketReadyListener");
		assertEquals("Game.OnDirectToMarketReady(\"\")", sent().get(0));
	}

	@Test
	public void openUrlStartsAViewOfThatUrl() throws Exception {
		// The two words after the method name fill url and the boolean, so the URL must contain no
		// space.
		host.step("openUrl https://example.com/offers true");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.com/offers"), started.getData());
	}

	@Test
	public void sliderMenuOpensTogglesAndCloses() throws Exception {
		host.step("openSliderMenu true");
		assertEquals(true, host.step("isSliderMenuOpen"));
		// Traced: opened, so true; toggled, so false; toggled again, so true; then closed, so
		// false.
		host.step("toggleSliderMenu false");
		assertEquals(false, host.step("isSliderMenuOpen"));
		host.step("toggleSliderMenu false");
		host.step("closeSliderMenu true");
		assertEquals(false, host.step("isSliderMenuOpen"));
	}

	@Test
	public void widgetTextsReadBackAndUnknownNamesAreIgnored() throws Exception {
		for (String property : new String[] {"MAIN_TEXT", "SECONDARY_TEXT", "BADGE_TEXT"}) {
			// For example, the argument "coins MAIN_TEXT MAIN_TEXT of coins" splits into three
			// parts, and the last part keeps its spaces as the text.
			host.step("setWidgetTextProperty coins " + property + " " + property + " of coins");
		}
		assertEquals("MAIN_TEXT of coins", host.step("getWidgetTextProperty coins MAIN_TEXT"));
		assertEquals("SECONDARY_TEXT of coins", host.step("getWidgetTextProperty coins SECONDARY_TEXT"));
		assertEquals("BADGE_TEXT of coins", host.step("getWidgetTextProperty coins BADGE_TEXT"));
		// TITLE is not one of the widget text properties. It must be dropped before the SDK, leave
		// no log line, and read back as an empty string rather than null.
		host.step("setWidgetTextProperty coins TITLE lost");
		assertEquals("", host.step("getWidgetTextProperty coins TITLE"));
		assertFalse(anyContains(logged("MobileCore"), "lost"));

		// A drawable name with no resource behind it must not reach the SDK; app_icon must arrive
		// as the id R.drawable.app_icon.
		host.step("setWidgetIconResource coins no_such_icon");
		assertFalse(anyContains(logged("MobileCore"), "setWidgetIconResource"));
		host.step("setWidgetIconResource coins app_icon");
		assertTrue(logged("MobileCore").contains("setWidgetIconResource | coins | resId=" + R.drawable.app_icon));
	}

	@Test
	public void widgetClickReachesUnityWithItsCallbackIdAndAnEmptyOneNothing() throws Exception {
		host.step("setGameObjectForCallback Game");
		// A click with no id broadcasts an empty callbackId, which must send nothing; only the
		// "coins" click counts.
		host.step("click");
		host.step("click coins");
		assertEquals(1, sent().size());
		assertEquals("Game.OnWidgetClick(\"coins\")", sent().get(0));
	}

	@Test
	public void lifecycleReachesUnityAndDestroyUnregistersTheReceiver() throws Exception {
		host.step("setGameObjectForCallback Game");
		// The click comes after destroy, so it checks that the broadcast receiver is gone: nothing
		// may be sent.
		for (String step : new String[] {"pause", "resume", "focus false", "rotate", "destroy", "click coins"}) {
			host.step(step);
		}
		List<String> unity = logged("Unity");
		int pause = unity.indexOf("pause");
		// indexOf gives -1 when "pause" is missing, so this also proves it was logged, after the
		// lines from launch.
		assertTrue(pause > 0);
		assertEquals("resume", unity.get(pause + 1));
		assertEquals("windowFocusChanged hasFocus=false", unity.get(pause + 2));
		assertTrue(unity.get(pause + 3).startsWith("configurationChanged"));
		// destroy runs pause, stop and destroy, so another "pause" may come before "quit"; hence a
		// search rather than a fixed index.
		assertTrue(unity.subList(pause + 4, unity.size()).contains("quit"));
		assertTrue(sent().isEmpty());
	}
}
