package com.velnenor.photoanalyzer.message;

import com.velnenor.photoanalyzer.sequence.Sequence;

/**
 * This class represents background message abstract class.
 */
abstract class BackgroundMessage extends Message {

    /**
     * Constructor.
     * @param aSequence the Sequence of message
     * @param aType the type of message
     * @param aPriority the priority of message
     * @param aId the id of message
     * @param aStatus the MessageStatus of message
     */
    BackgroundMessage(Sequence aSequence, String aType, int aPriority,
                      String aId, MessageStatus aStatus) {
        // Every subclass is fixed to the BACKGROUND category; only type, priority, id and status
        // vary.
        super(aSequence, aType, Category.BACKGROUND, aPriority, aId, aStatus);
    }

    /**
     * Prepares the message and starts its sequence.
     */
    @Override
    void preProcess() {
        super.preProcess();
        // start runs after the base reset, so its result replaces the initial NOT_START. An ERROR
        // here ends the message before any doNext step.
        mProcessState = mSequence.start();
        if (mProcessState == Sequence.Status.ERROR) {
            mProcessErrorCode = mSequence.getError();
        }
    }
}
