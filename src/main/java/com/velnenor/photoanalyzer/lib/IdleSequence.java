/*
 * Does no work: start returns 2 and both doNext and end return 3 right away, so a driver that
 * steps this sequence is done after a single step.
 */
package com.velnenor.photoanalyzer.lib;

import android.content.Context;

/**
 * Idle sequence is the sequence invoking Idle state.
 */

public class IdleSequence extends PaSequence {

    private static final String TAG = ("[Photo Analyzer]") + "IdleSequence";

    /**
     * IdleSequence Constructor.
     * @param context the context.
     */
    public IdleSequence(Context context) {
        super(context);
    }

    @Override
    public int start(){
        // Passes a null request, which the other overload ignores.
        return start(null);
    }

    @Override
    public int start(PaRequestParameter request) {
        return Status.INTERMEDIATE;
    }

    // The idle sequence ends at once.
    @Override
    public int doNext() {
        return Status.COMPLETE;
    }

    @Override
    public int end() {
        return Status.COMPLETE;
    }
}
