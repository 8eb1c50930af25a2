package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer. It holds the activity that Unity reports as current
 * and logs each message that would go to a game object, so a run shows what the game receives.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs; Unity's own method delivers the message to the game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
