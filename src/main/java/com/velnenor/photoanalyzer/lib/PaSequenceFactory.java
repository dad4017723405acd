/*
 * Hands out one sequence per mode string. It creates the sequence on the first request and returns
 * the same instance on later ones. Each new sequence is tagged with its mode and stored in a list,
 * and getInstance finds it again by comparing getMode with the request.
 */
package com.velnenor.photoanalyzer.lib;

import android.content.Context;

import com.velnenor.photoanalyzer.lib.face.FrContactMergeSequence;

import java.util.ArrayList;

/** Provides class implementing PaSequence.
  *
  */
public class PaSequenceFactory{

    /**
     * Represents an instance execution mode
     */
    public static final class Mode {

        /**
         * boot scan mode
         */
        public static final String BOOT = "boot";

        /**
         * image scan mode
         */
        public static final String IMAGE = "image";

        /**
         * merging with contact info
         */
        public static final String CONTACT_MERGE = "contact_merge";

        /**
         * idle processing
         */
        public static final String IDLE = "idle";
    }

    /**
     *Cache stores an instance of sequence. 
     */    
    private final ArrayList<PaSequence> mSequenceList = new ArrayList<PaSequence>();
    private final Context mContext;

    public PaSequenceFactory(Context context) {
        mContext = context;
    }

    public PaSequence getInstance(String sequenceMode) {
        // This is a linear search over the cached sequences. sequenceMode must not be null, since
        // equals is called on it.
        int sequence_size = mSequenceList.size();
        PaSequence sequence; 
        for(int count=0; count < sequence_size; count++){
            sequence = mSequenceList.get(count);
            if(sequenceMode.equals(sequence.getMode())){
                return sequence;
            }
        }
        sequence = create(sequenceMode);
        return sequence;
    }

    /**
     * An unknown mode leaves sequence null, and null is returned without being cached. Every call
     * with that mode therefore runs create again.
     */
    private PaSequence create(String sequenceMode) {
        PaSequence sequence = null;
        if (sequenceMode.equals("boot")){
            sequence = new PaBootSequence(mContext);
            // Tagging the sequence with its mode is what lets getInstance find this instance on
            // later calls.
            sequence.setMode(sequenceMode);
        } else if (sequenceMode.equals("image")){
            sequence = new PaImageSequence(mContext);
            sequence.setMode(sequenceMode);
        } else if (sequenceMode.equals("contact_merge")){
            sequence = new FrContactMergeSequence(mContext);
            sequence.setMode(sequenceMode);
        } else if (sequenceMode.equals("idle")){
            sequence = new IdleSequence(mContext);
            sequence.setMode(sequenceMode);
        }
        if(sequence != null) {
            mSequenceList.add(sequence);
        }

        return sequence;
    }
}
