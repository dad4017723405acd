/*
 * Copies contact details into face-clustering rows that are linked to a contact, as a small state
 * machine driven by its caller. start() gathers the contact ids referenced by clustering rows and,
 * if any exist, schedules the merge mode. The following doNext() reads every contact and, for each
 * id found in that list, writes its photo id, display name and phonetic name into the matching
 * clustering rows. A further doNext() then reports completion. The id list and the mode are
 * instance state shared between these calls, so start() must run before doNext().
 */
package com.velnenor.photoanalyzer.sequence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.velnenor.photoanalyzer.provider.face.FaceRecognitionInternalStore;

import java.util.ArrayList;

/**
 * A sequence which executes Contact merger process.
 *
 */
public class ContactMergeSequence extends Sequence{
    private static final String TAG = "[Photo Analyzer][ContactMergeSequence]";
    private final Uri URI_CLUSTERING = FaceRecognitionInternalStore.Images.Clustering.CONTENT_URI;
    private final Uri URI_CONTACTS = Contacts.CONTENT_URI;
    /**
     * Mode codes 1, 2 and 3; 0x02 is simply 2.
     */
    private static final int INITIAL_STATE = 1;
    private static final int REFLECT_CONTACT_MERGE = 0x02;
    private static final int END_STATE = 3;
    /**
     * start() only ever changes this to REFLECT_CONTACT_MERGE, and doContactMerge only to
     * END_STATE. If start() finds no linked rows on a fresh instance, the mode stays
     * INITIAL_STATE, so a later doNext() reports NOT_START.
     */
    private int mNextMode = INITIAL_STATE;
    private int mStatus = Status.INTERMEDIATE;
    /**
     * A contact linked to several clusters appears here several times. The merge only uses
     * contains(), so duplicates cause no repeated work.
     */
    private ArrayList<Integer> mFaceContactIdList =  new ArrayList<Integer>();

    /**
     * Constructor.
     *
     * @param context The Context to be used by this Sequence.
     */
    public ContactMergeSequence(Context context) {
        super(context);
    }

    @Override
    public int start() {
        // Each call resets the error to NO_ERROR and the status to 2. Only if the list build leaves
        // the status at 2 does the merge step get scheduled.
        setError(Error.NO_ERROR);
        mStatus = Status.INTERMEDIATE;

        makeTargetMergeContactIdList();
        if (mStatus == Status.INTERMEDIATE) {
            mNextMode = REFLECT_CONTACT_MERGE;
        }
        return mStatus;
    }

    @Override
    public int start(RequestParameter requestParameter) {
        throw new UnsupportedOperationException(
                "start(FrRequestParameter) is not supported by FrContactMergeSequence.");
    }

    @Override
    public int doNext() {
        switch (mNextMode) {
        case INITIAL_STATE:
            mStatus = Status.NOT_START;
            break;
        case REFLECT_CONTACT_MERGE:
            mStatus = doContactMerge();
            break;
        case END_STATE:
            mStatus = Status.COMPLETE;
            break;
        default:
            setError(Error.INTERNAL_INCORRECT_MODE);
            mStatus = Status.ERROR;
            break;
        }
        return mStatus;
    }

    @Override
    public int end() {
        return mStatus;
    }

    /**
     * Create a list of contacts merged by face recognition.
     */
    private void makeTargetMergeContactIdList() {
        ContentResolver cr = getContext().getContentResolver();
        // Cleared so that calling start() again does not accumulate ids from earlier runs.
        mFaceContactIdList.clear();
        String where = "contact_id" + " > 0 ";
        String orderBy = "_id" + " ASC";
        String[] projections = { "contact_id" };

        Cursor faceCursor = null;
        try {
            // Rows whose contact_id is 0 or below are excluded, since they are not linked to a
            // contact.
            faceCursor = cr.query(URI_CLUSTERING, projections, where, null, orderBy);
            if (faceCursor == null) {
                setError(Error.INTERNAL_CURSOR_NULL);
                // The ERROR status makes start() skip scheduling the merge.
                mStatus = Status.ERROR;
                return;
            }

            if (faceCursor.moveToFirst()) {
                do {
                    int faceContactId = faceCursor.getInt(faceCursor.getColumnIndex("contact_id"));
                    mFaceContactIdList.add(faceContactId);
                } while (faceCursor.moveToNext());
            } else {
                // No linked rows: start() returns COMPLETE and schedules nothing.
                mStatus = Status.COMPLETE;
            }
        } finally {
            if (faceCursor != null) {
                faceCursor.close();
            }
        }
    }

    /**
     * Execute contact merger process.
     *
     * @return Returns the status of this Sequence.
     */
    private int doContactMerge() {
        ContentResolver cr = getContext().getContentResolver();
        String where = null;
        String orderBy = Contacts._ID + " ASC";
        String[] projections = { Contacts._ID, Contacts.PHOTO_ID, Contacts.DISPLAY_NAME,
                Contacts.PHONETIC_NAME };

        Cursor contactCursor = null;
        // With an empty list the query is skipped, but the sequence still moves on to END_STATE.
        if (mFaceContactIdList.size() > 0) {
            try {
                // All contacts are read and filtered in memory against the id list, rather than
                // selected by id.
                contactCursor = cr.query(URI_CONTACTS, projections, where, null, orderBy);
                if (contactCursor == null) {
                    setError(Error.INTERNAL_CURSOR_NULL);
                    mStatus = Status.ERROR;
                    // Returns ERROR with the mode still REFLECT_CONTACT_MERGE, so another doNext()
                    // would retry the merge.
                    return mStatus;
                }

                if (contactCursor.moveToFirst()) {
                    do {
                        int contactId = contactCursor.getInt(contactCursor.getColumnIndex(Contacts._ID));
                        if (mFaceContactIdList.contains(contactId)) {
                            String faceName = contactCursor.getString(contactCursor.getColumnIndex(Contacts.DISPLAY_NAME));
                            String facePhoneticName = contactCursor.getString(contactCursor.getColumnIndex(Contacts.PHONETIC_NAME));
                            // An empty or null phonetic name falls back to the display name; for
                            // example, a null phonetic name with name "Ann" stores "Ann" in both
                            // fields.
                            if (facePhoneticName == null || facePhoneticName.equals("")) {
                                facePhoneticName = faceName;
                            }
                            int photoId = contactCursor.getInt(contactCursor.getColumnIndex(Contacts.PHOTO_ID));
                            updateFaceClusterTable(contactId, photoId, faceName, facePhoneticName);
                        }
                    } while (contactCursor.moveToNext());
                }
            } finally {
                if (contactCursor != null) {
                    contactCursor.close();
                }
            }
        }
        // This call reports INTERMEDIATE; only the next doNext() returns COMPLETE.
        mNextMode = END_STATE;
        mStatus = Status.INTERMEDIATE;
        return mStatus;
    }

    private void updateFaceClusterTable(int contactId, int photoId, String faceName,
            String facePhoneticName) {
        ContentResolver cr = getContext().getContentResolver();
        ContentValues faceSeqValues = new ContentValues();
        faceSeqValues.put("photo_id", photoId);
        faceSeqValues.put("face_name", faceName);
        faceSeqValues.put("face_phonetic_name", facePhoneticName);

        // Every clustering row linked to this contact is updated in a single call.
        String where = "contact_id" + "=" + contactId;
        cr.update(URI_CLUSTERING, faceSeqValues, where, null);
    }
}
