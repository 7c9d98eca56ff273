/*
 * Plays a game's side against MainActivity under Robolectric. launch builds the activity and waits
 * until the AsyncTask pool has drained. step turns one script line into a lifecycle call, a
 * broadcast or a reflective call to a public method, and idle then runs the main looper so that
 * posted work finishes before the next line. The controller is the shared state: step needs launch
 * to have run first, relaunch replaces the controller and destroy ends it. MainActivityTest reuses
 * launch and step, while play feeds them lines from a file.
 */
package com.lanvatia.plugin.unity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start. Android (here Robolectric) launches MainActivity, then this plays the game's part from
 * a script file, one step a line: "method [args...]" calls MainActivity's public method by name from
 * a thread of its own, as a Unity script does, and prints what it returns; back, pause, resume,
 * focus true|false, rotate, click CALLBACK_ID, files, relaunch and destroy do the device's part.
 * Run: mvn -q test -Dtest=UnityHost -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	private ActivityController<MainActivity> controller;

	@Test
	public void play() throws Exception {
		// Sends every log line to standard output, so a script run shows what reached the stubs.
		ShadowLog.stream = System.out;
		launch();
		// The script system property must name a readable file. Lines starting with "#" and blank
		// lines are skipped, and the rest are trimmed first.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				step(line.trim());
			}
		}
	}

	/** Launches MainActivity as Android does, and waits for its first-launch copy. */
	MainActivity launch() throws InterruptedException {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Polls until the pool has completed as many tasks as were submitted to it, so it waits
		// for the first-launch copy.
		while (pool.getCompletedTaskCount() < pool.getTaskCount()) {
			Thread.sleep(10);
		}
		// Runs what those tasks posted back to the main thread, such as onPostExecute, which the
		// paused main looper would otherwise hold.
		idle();
		return controller.get();
	}

	/** Plays one line of a script; gives back what a called method returned. */
	Object step(String line) throws Exception {
		// Only the first word is split off. For example, "setWidgetTextProperty coins MAIN_TEXT
		// Main text" gives the name "setWidgetTextProperty" and the argument "coins MAIN_TEXT Main
		// text".
		String[] words = line.split(" +", 2);
		String arg = words.length > 1 ? words[1] : "";
		MainActivity activity = controller.get();
		switch (words[0]) {
			case "back": activity.onBackPressed(); break;
			case "pause": controller.pause(); break;
			case "resume": controller.resume(); break;
			case "focus": controller.windowFocusChanged(Boolean.parseBoolean(arg)); break;
			case "rotate": {
				// Works on a copy of the current configuration: landscape becomes portrait, and
				// any other orientation becomes landscape.
				Configuration config = new Configuration(activity.getResources().getConfiguration());
				config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
						? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
				controller.configurationChange(config);
				break;
			}
			case "click":
				// An empty argument sends an empty callbackId.
				activity.sendBroadcast(new Intent("com.ironsource.mcslidermenu.MCWidgetCallbackAction").putExtra("callbackId", arg));
				break;
			case "files": list(activity.getFilesDir(), ""); break;
			case "relaunch": controller.pause().stop().destroy(); launch(); break;
			case "destroy": controller.pause().stop().destroy(); break;
			// call prints and returns its own result, so the idle and the "done" line below are
			// skipped for method calls.
			default: return call(activity, words[0], arg);
		}
		idle();
		System.out.println(line + " done" + (activity.isFinishing() ? "; the activity is finishing" : ""));
		return null;
	}

	/** Calls a public method of MainActivity as a Unity script does, off the main thread. */
	private Object call(final MainActivity activity, String name, String arg) throws Exception {
		for (final Method method : MainActivity.class.getMethods()) {
			int count = method.getParameterCount();
			// The split limit equals the parameter count, so the last parameter takes the
			// remaining text, spaces and all. With a count of 0 the split is unlimited, so a
			// non-empty argument never matches a method without parameters. For example,
			// "showOfferwall true" fits only the one-parameter overload.
			final String[] parts = arg.isEmpty() ? new String[0] : arg.split(" +", count);
			// getMethods includes inherited public methods. The first one whose name and parameter
			// count match is used.
			if (!method.getName().equals(name) || parts.length != count) {
				continue;
			}
			final Object[] args = new Object[count];
			for (int i = 0; i < count; i++) {
				Class<?> type = method.getParameterTypes()[i];
				// Only boolean parameters are parsed, and any word but "true" (in any case)
				// becomes false. Every other parameter is passed as a String.
				args[i] = type == boolean.class ? (Object) Boolean.parseBoolean(parts[i]) : parts[i];
			}
			FutureTask<Object> task = new FutureTask<Object>(() -> method.invoke(activity, args));
			// The call runs on a thread of its own, as Unity's calls do, so the activity's
			// handling of calls from off the main thread is exercised.
			new Thread(task, "UnityMain").start();
			while (!task.isDone()) {
				// The main looper keeps running while the call is under way, so work the call
				// posts to the main thread runs, and a call that waits for that work can finish.
				idle();
				Thread.yield();
			}
			idle();
			try {
				Object result = task.get();
				System.out.println(name + (method.getReturnType() == void.class ? " done" : " returned " + result));
				return result;
			} catch (ExecutionException e) {
				// The ExecutionException wraps the InvocationTargetException from invoke, and the
				// cause of that is the exception the method threw.
				System.out.println(name + " threw " + e.getCause().getCause());
				return null;
			}
		}
		// Reached when no method has both this name and a parameter count equal to the number of
		// words in the argument.
		System.out.println("no public method " + name + " taking " + (arg.isEmpty() ? 0 : arg.split(" +").length) + " argument(s)");
		return null;
	}

	private static void list(File dir, String indent) {
		for (File file : dir.listFiles()) {
			System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : ""));
			if (file.isDirectory()) {
				list(file, indent + "  ");
			}
		}
	}

	private static void idle() {
		// Runs every task queued on the main looper so far.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
