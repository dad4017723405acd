package com.velnenor.photoanalyzer.control;

import android.content.ContentResolver;
import android.content.Context;

import com.velnenor.photoanalyzer.message.Message;
import com.velnenor.photoanalyzer.message.MessageHandler;
import com.velnenor.photoanalyzer.message.MessageObserver;
import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base class as subscriber of {@link MessageHandler}'s {@link MessageObserver}.
 * It keeps the Messages it has requested until they end, so that they can be
 * cancelled when a newer request is made.
 */
public abstract class Control implements PhotoAnalyzerProcessState.Observer {

    protected final Context mContext;
    protected final PhotoAnalyzerProcessState mState;
    private MessageHandler mMessageHandler = null;
    private Set<Message> mRequestedMessage = null;

    public Control(Context context, PhotoAnalyzerProcessState state, MessageHandler messageHandler) {
        mContext = context;
        mMessageHandler = messageHandler;
        // mObserver is a field initializer, so it is already set here even though it is declared
        // further down.
        mMessageHandler.addObserver(mObserver);
        // The set is synchronized because endMessage() removes entries from the handler's
        // callbacks while this control adds and cancels them.
        mRequestedMessage = Collections.synchronizedSet(new HashSet<Message>());
        mState = state;
        
        mState.addObserver(this);
    }

    /**
     * Registers the observers other than the message observer.
     */
    protected abstract void registerObserver();

    /**
     * Invokes Message request as per each control of sequence.
     */
    protected abstract void requestMessage();

    /**
     * Unregisters all the registered observer except for message observer.
     */
    protected abstract void unregisterObserver();

    /**
     * {@inheritDoc}
     *
     * @see com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState.Observer#onServiceStateChanged()
     */
    @Override
    public void onServiceStateChanged() {
        // Subclasses guard both methods with null checks, so repeated notifications of the same
        // state do not register twice or fail.
        if( processAvailable() ) {
            registerObserver();
        } else {
            unregisterObserver();
        }
    }
    
    
    /**
     * This decides whether observers are registered and whether an observed change leads to a new
     * message.
     */
    protected abstract boolean processAvailable();

    /**
     * @return {@link ContentResolver} to set {@link android.database.ContentObserver}.
     */
    protected final ContentResolver getContentResolver() {
        return mContext.getContentResolver();
    }

    /**
     * Executes the operation of put new Message to {@link MessageHandler}.
     * <p>Do not call this method concurrently.
     * @param message to execute.
     */
    protected final void putMessage(Message message) {
        synchronized (mRequestedMessage) {
            // The message is tracked until endMessage() so that a newer request can cancel it.
            mRequestedMessage.add(message);
            mMessageHandler.put(message);
        }
    }

    /**
     * Removes and cancels all the requested Messages from {@link MessageHandler}.
     * <p>Do not call this method concurrently.
     */
    protected final void cancelMessages() {
        synchronized (mRequestedMessage) {
            // Iterating a synchronizedSet requires holding its lock for the whole loop. Otherwise
            // a concurrent endMessage() could break the iteration.
            for (final Iterator<Message> itr = mRequestedMessage.iterator(); itr.hasNext();) {
                final Message message = itr.next();
                // Every tracked message is both removed and cancelled, so only the message put
                // next stays requested.
                mMessageHandler.remove(message);
                mMessageHandler.cancel(message);
                itr.remove();
            }
        }
    }

    /**
     * {@link MessageObserver}'s implementation of {@link Control}.
     * <p>Do not call this methods concurrently.
     *
     * @see {@link MessageObserver}
     */
    private MessageObserver mObserver = new MessageObserver() {

        @Override
        public void startMessage(Message message) {
            // Nothing to do.
        }


        @Override
        public void suspendMessage(Message message) {
            // Nothing to do.
        }

        @Override
        public void endMessage(Message message) {
            // Finished messages are dropped so later cancels skip them and the set does not grow.
            mRequestedMessage.remove(message);
        }
    };

    /**
     * Requests a new Message if the process is available.
     */
    void onChangeFromObserver() {
        // Availability is checked again because the state may have changed since the observer was
        // registered.
        if( processAvailable() ){
            requestMessage();
        }
    }

}
