/*
 * A plain stand-in for the Unity engine's player view, which no registry serves. It renders
 * nothing and runs no game: it is an empty view, and each call it gets, and each message sent to
 * the game, is logged under the tag "Unity" so that a run shows what reached the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	private static final String TAG = "Unity";

	public static Activity currentActivity;

	private final Bundle mSettings = new Bundle();

	public UnityPlayer(Context context) {
		super(context);
	}

	/**
	 * Only logs the message here, unlike Unity, where it calls the named method on the named game
	 * object.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(\"" + message + "\")");
	}

	public Bundle getSettings() {
		return mSettings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i(TAG, "init glesMode=" + glesMode + " trueColor8888=" + trueColor8888);
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void quit() {
		Log.i(TAG, "quit");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.i(TAG, "configurationChanged orientation=" + newConfig.orientation);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "windowFocusChanged hasFocus=" + hasFocus);
	}
}
