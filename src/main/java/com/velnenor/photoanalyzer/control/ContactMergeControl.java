/*
 * Watches the contacts provider and, while the service state allows background work, queues a
 * contact merge message for each change after cancelling the ones still pending.
 * Control.onServiceStateChanged calls registerObserver when processAvailable is true and
 * unregisterObserver otherwise. Each change notification goes through onChangeFromObserver, which
 * checks availability again before requestMessage runs.
 */
package com.velnenor.photoanalyzer.control;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.ContactsContract;

import com.velnenor.photoanalyzer.message.ContactMergeMessage;
import com.velnenor.photoanalyzer.message.DefaultBgMessageStatus;
import com.velnenor.photoanalyzer.message.Message;
import com.velnenor.photoanalyzer.message.MessageHandler;
import com.velnenor.photoanalyzer.message.MessageIdGenerator;
import com.velnenor.photoanalyzer.sequence.ContactMergeSequence;
import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState;

/**
 * Control of contact merge sequence.
 */
public class ContactMergeControl extends Control {
    private static final String SUB_TAG = "[ContactMergeControl]";

    /**
     * Null whenever no observer is registered; the null checks in registerObserver and
     * unregisterObserver stop repeated state changes from registering twice or unregistering an
     * absent observer.
     */
    private ContactMergeContentObserver mContactMergeContentObserver = null;

    /**
     * The super constructor subscribes this control to the message handler and to the process
     * state.
     */
    ContactMergeControl(Context context, PhotoAnalyzerProcessState state, MessageHandler messageHandler) {
        super(context, state, messageHandler);
    }

    @Override
    protected final void registerObserver() {
        if (mContactMergeContentObserver == null) {
            mContactMergeContentObserver = new ContactMergeContentObserver();
            // Passing true also reports changes to descendant URIs, so any change under the
            // contacts authority triggers a request.
            getContentResolver().registerContentObserver(
                    ContactsContract.AUTHORITY_URI, true, mContactMergeContentObserver);
        }
    }

    @Override
    protected final void requestMessage() {
        // Cancel messages of contact merge
        // We want to run only latest one, that has been requested lastly
        cancelMessages();

        ContactMergeSequence sequence = new ContactMergeSequence(mContext);
        // Each message gets a fresh id and a status built on the shared state, the same status
        // class that processAvailable consults.
        Message message = new ContactMergeMessage(
                sequence,
                MessageIdGenerator.newId(),
                new DefaultBgMessageStatus(mState));

        // putMessage records the message in the requested set before handing it over, so the next
        // request can cancel it; the set drops it when endMessage is called.
        putMessage(message);
    }

    @Override
    protected final void unregisterObserver() {
        if (mContactMergeContentObserver != null) {
            getContentResolver().unregisterContentObserver(mContactMergeContentObserver);
            mContactMergeContentObserver = null;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.velnenor.photoanalyzer.control.Control#processAvailable()
     */
    @Override
    protected boolean processAvailable() {
        // A new status is built on each call, so the answer reflects mState at the moment of the
        // check.
        DefaultBgMessageStatus messageStatus = new DefaultBgMessageStatus(mState);
        return messageStatus.isAvailable();
    }

    private class ContactMergeContentObserver extends ContentObserver {

        public ContactMergeContentObserver() {
            // No Handler is given, so onChange is not posted to a particular thread's Handler.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChangeFromObserver();
        }

    }

}
