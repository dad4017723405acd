/*
 * Watches the contacts provider, including descendant URIs, and queues at most one contact-merge
 * message at a time. Change notifications go through onChangeFromObserver. The base handler calls
 * requestFaceRecognition only while background processing is available.
 */
package com.velnenor.photoanalyzer.service;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

/**
 * Control for watching contact merge.
 */
public class PaContactMergeControl extends PaControl {

    private static final String SUB_TAG = "[PaContactMergeControl]: ";

    private static final Uri URI_CONTACTS = ContactsContract.AUTHORITY_URI;

    private ContactMergeContentObserver iContactMergeContentObserver = null;

    private Handler iHandler = new Handler();

    PaContactMergeControl(final PhotoAnalyzerService aService) {
        super(aService);
        // Sets the burst-mode delay limit to CONTACT_MERGE (5000 ms); with the base default of 0,
        // bursts would get no delay.
        setMaxMessageDelayMills(OptimizationConstants.MessageDelayMills.CONTACT_MERGE);
        // iHandler is already set here, because field initializers run after super() and before
        // this body.
        iContactMergeContentObserver = new ContactMergeContentObserver(iHandler);
    }

    @Override
    protected final void registerObserver() {

        // Passing true also reports changes to URIs below the contacts authority.
        getContentResolver().registerContentObserver(URI_CONTACTS, true, iContactMergeContentObserver);
    }

    @Override
    protected final void requestFaceRecognition() {

        boolean contained = iMessageQueue.isContainMessage(Message.Type.CONTACT_MERGE);

        if (!contained) {
            Message message = new ContactMergeMessage(iService.getSequenceFactory());
            iMessageQueue.put(message);
        }
    }

    @Override
    protected final void unregisterObserver() {

        getContentResolver().unregisterContentObserver(iContactMergeContentObserver);
    }

    private class ContactMergeContentObserver extends ContentObserver {

        public ContactMergeContentObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange) {

            onChangeFromObserver();
        }
    }
}
