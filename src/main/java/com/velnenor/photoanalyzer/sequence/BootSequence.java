package com.velnenor.photoanalyzer.sequence;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence which boot Photo Analysis.
 *
 */
public class BootSequence extends MultipleSequence {

    /**
     * Constructor.
     *
     * @param context The Context to be used by this Sequence.
     */
    public BootSequence(Context context) {
        super(context);
    }

    @Override
    protected List<Sequence> getSequences() {
        // A new list with new sequence instances is built on every call. Contact merge is listed
        // before image processing.
        List<Sequence> list = new ArrayList<Sequence>();
        list.add(new ContactMergeSequence(getContext()));
        list.add(new ImageSequence(getContext()));
        return list;
    }
}
