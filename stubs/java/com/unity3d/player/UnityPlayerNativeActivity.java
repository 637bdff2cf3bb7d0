package com.unity3d.player;

/**
 * Stand-in for the Unity engine's native activity, which is not here: like UnityPlayerActivity,
 * it runs no engine and only makes itself the engine's current activity.
 */
public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
