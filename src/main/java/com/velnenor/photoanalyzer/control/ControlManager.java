/*
 * Builds and holds the image and contact merge controls, which share one context, process state
 * and message handler.
 */
package com.velnenor.photoanalyzer.control;

import android.content.Context;

import com.velnenor.photoanalyzer.message.MessageHandler;
import com.velnenor.photoanalyzer.service.PhotoAnalyzerProcessState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ControlManager {

    private ArrayList<Control> mControlList = new ArrayList<Control>();

    /**
     * Each call adds two new controls, each subscribing itself in its constructor, so calling this
     * twice leaves duplicate subscribers.
     */
    public void createControls(Context context, PhotoAnalyzerProcessState state, MessageHandler messageHandler ) {
        mControlList.add(new ImagesControl(context, state, messageHandler));
        mControlList.add(new ContactMergeControl(context, state, messageHandler));
    }

    public List<Control> getControls() {
        // Callers get a read-only view of the list.
        return Collections.unmodifiableList(mControlList);
    }
}
