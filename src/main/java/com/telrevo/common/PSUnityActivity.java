package com.telrevo.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;

import unity.telrevo.com.psplugin.gcm.PSGcmMessage;
import unity.telrevo.com.psplugin.unity.PSUnityConfig;
import unity.telrevo.com.psplugin.unity.PSUnityWrapper;
import unity.telrevo.com.psplugin.utils.PSMessage;

/**
 * The game's activity: hands a message opened from a notification to Unity, and tells the
 * listener service whether the game is in front.
 */
public class PSUnityActivity extends UnityPlayerActivity {
    private static final String TAG = "PSUnityActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity, or one reopened from recents, still holds the message it handed on.
        if (savedInstanceState == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
            handleLaunchNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchNotification(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PSUnityWrapper.IsPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        PSUnityWrapper.IsPaused = true;
    }

    private void handleLaunchNotification(Intent intent) {
        String launchMsg = intent.getStringExtra(PSUnityConfig.EXTRA_LAUNCH_NOTIFCATION);
        if (launchMsg == null)
            return;
        try {
            new PSMessage(PSUnityConfig.OnPushMessage, new PSGcmMessage(launchMsg)).Send();
        } catch (JSONException jsonEx) {
            Log.e(TAG, "Failed to read the notification's message", jsonEx);
        }
    }
}
