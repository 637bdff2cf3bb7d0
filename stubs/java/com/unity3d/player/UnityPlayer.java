package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not here: only the activity that the
 * engine runs in, as the game's Java helpers read it.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
