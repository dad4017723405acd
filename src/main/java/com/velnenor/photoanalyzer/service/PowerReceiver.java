/*
 * Turns the system's charger connected and disconnected broadcasts into start requests for
 * PhotoAnalyzerService. Each request carries this package's own action string, so the service
 * learns of power changes through the intents it is started with.
 */
package com.velnenor.photoanalyzer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for receiving Power plugged/unplugged action.
 */
public class PowerReceiver extends BroadcastReceiver {

    private static final boolean DEBUG = false;
    private static final String TAG = "[Photo Analyzer][PowerReceiver]";

    /**
     * Called when broadcast is received.
     *
     * @param aContext
     *            to communicate with framework
     * @param intent to start process
     */
    @Override
    public void onReceive(final Context aContext, final Intent intent) {
        // Uses the application context to start the service instead of the receiver's short-lived
        // context.
        Context context = aContext.getApplicationContext();
        String action = intent.getAction();

        // Any other action is ignored.
        if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            startServiceByPowerConnected(context);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            startServiceByPowerDisconnected(context);
        }
    }

    private void startServiceByPowerConnected(final Context context) {
        Intent intent = new Intent(context, PhotoAnalyzerService.class);
        // The service must compare against this exact string to tell the two power events apart.
        intent.setAction("com.velnenor.photoanalyzer.intent.action.POWER_CONNECTED");
        context.startService(intent);
    }

    private void startServiceByPowerDisconnected(final Context context) {
        Intent intent = new Intent(context, PhotoAnalyzerService.class);
        intent.setAction("com.velnenor.photoanalyzer.intent.action.POWER_DISCONNECTED");
        context.startService(intent);
    }
}
