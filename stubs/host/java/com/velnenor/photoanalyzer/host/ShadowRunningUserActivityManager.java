/*
 * Stand-in for the platform's knowledge of running users, which Robolectric's activity manager
 * lacks (isUserRunning answers false): on the device the user this app runs as is running.
 */
package com.velnenor.photoanalyzer.host;

import android.app.ActivityManager;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowRunningUserActivityManager extends ShadowActivityManager {

    @Implementation
    protected boolean isUserRunning(int userId) {
        return userId == Process.myUserHandle().getIdentifier();
    }
}
