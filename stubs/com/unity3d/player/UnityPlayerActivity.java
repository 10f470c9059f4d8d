package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the game engine's activity, which is not rebuilt here. The notification opens it,
 * and the host hands it to Bridge.receiveUnityActivity.
 */
public class UnityPlayerActivity extends Activity {
}
