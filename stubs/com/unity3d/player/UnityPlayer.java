// Stand-in for the Unity engine's UnityPlayer: Unity itself is not served anywhere. It holds the
// current activity and logs each message sent to a Unity object, under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
