// A plain stand-in for the Unity engine's player, which is not rebuilt: an empty view that
// knows the activity, and hands each message for the game to the log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public static Activity currentActivity;

	public UnityPlayer(Activity activity) {
		super(activity);
		currentActivity = activity;
	}

	public void quit() {
	}

	/**
	 * Unlike Unity, which delivers the message to the named game object's method, this stub only
	 * logs it under the "Unity" tag, where answer() reads it.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
