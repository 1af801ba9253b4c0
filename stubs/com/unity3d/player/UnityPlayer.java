// Stand-in for the Unity engine's player, which hosts the game that loads this plug-in.
// Only what the plug-in uses: the current activity, and the messages to the game, written to the log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	/**
	 * Unity's player sets this itself; here only tests do.
	 */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
