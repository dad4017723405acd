package com.velnenor.photoanalyzer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class represents a receiver to receive
 * the shutdown broadcast and stop the service.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String SUB_TAG = "[Photo Analyzer][BootReceiver]";

    /**
     * Called when BroadcastReceiver get the
     * Intent broadcast related to device shutdown.
     * @param aContext to communicate with framework
     * @param aIntent received
     */
    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        // The application context is used so that stopping the service does not depend on the
        // receiver's short-lived context.
        Context context = aContext.getApplicationContext();
        String action = aIntent.getAction();
        // Only the shutdown action stops the service, and any other action reaching this receiver
        // is ignored.
        if (Intent.ACTION_SHUTDOWN.equals(action)) {
            Intent intent = new Intent(context, PhotoAnalyzerService.class);
            context.stopService(intent);
        }
    }
}
