/*
 * Copies contact details into face clusters that are linked to contacts. start() collects the
 * contact_id of every Clustering row with contact_id > 0, and doNext() is then called repeatedly
 * to step a small state machine kept in mNextMode. In the merge step it reads every contact from
 * the Contacts provider. For each contact whose _ID was collected, it writes that contact's
 * display name, phonetic name and photo ID into all Clustering rows carrying that contact_id.
 * mStatus holds the result of the last step and is what start(), doNext() and end() all return.
 * start() must run first, since only a start() that leaves status 2 moves the machine out of
 * INITIAL_STATE.
 */
package com.velnenor.photoanalyzer.lib.face;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;

import com.velnenor.photoanalyzer.lib.PaCommonSequence;
import com.velnenor.photoanalyzer.lib.PaRequestParameter;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.ArrayList;

/**
 * Contact Identification
 *
 */
public class FrContactMergeSequence extends PaCommonSequence {
    /**
     * start() moves the sequence to REFLECT_CONTACT_MERGE, and a completed merge moves it to
     * END_STATE, after which every doNext() returns 3.
     */
    private static final int INITIAL_STATE = 1;
    private static final int REFLECT_CONTACT_MERGE = 2;
    private static final int END_STATE = 3;

    private final Uri URI_CLUSTERING = FaceRecognitionStore.Images.Clustering.CONTENT_URI;
    private final Uri URI_CONTACTS = Contacts.CONTENT_URI;

    private int mNextMode = INITIAL_STATE;
    /**
     * Result of the last step, shared by all public methods; 2 is also the value start() resets it
     * to and a successful merge step returns.
     */
    private int mStatus = Status.INTERMEDIATE;

    /**
     * Filled by start() in Clustering _ID order and may hold one contact ID several times when
     * clusters share a contact. That does not change the merge, because each update already
     * targets every row with that contact_id.
     */
    private ArrayList<Integer> mFaceContactIdList;

    /**
     * @param aContext
     *            Application context
     */
    public FrContactMergeSequence(Context aContext) {
        super(aContext);

        mFaceContactIdList = new ArrayList<Integer>();
    }

    @Override
    public int doNext() {
        // Runs one step for the current mode. Example: after a start() that found rows, the first
        // doNext() merges and returns 2, and the second returns 3.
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
                // Only reached if mNextMode holds a value other than the three states.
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

    @Override
    public int start() {
        // Resets error and status so an earlier failure does not carry over; the collection step
        // may then set mStatus to -1 on a failed query or to 3 when there are no linked clusters.
        setError(Error.NO_ERROR);
        mStatus = Status.INTERMEDIATE;

        // Creates the list of Contact ID that will be merged.
        makeTargetMergeContactIdList();

        // Only a collection that found at least one row schedules the merge. With status 3 or -1,
        // mNextMode is left as it was, which on a new instance is INITIAL_STATE, whose doNext()
        // returns 1.
        if (mStatus == Status.INTERMEDIATE) {
            mNextMode = REFLECT_CONTACT_MERGE;
        }

        return mStatus;
    }

    @Override
    public int start(PaRequestParameter aRequest) {
        throw new UnsupportedOperationException("start(FrRequestParameter) is not supported by FrContactMergeSequence.");
    }

    /*
     * Creates the Contact ID list that will be merged.
     */
    private void makeTargetMergeContactIdList() {
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = null;
        // Clusters with contact_id 0 or below are left out, so only clusters tied to a contact are
        // collected.
        String selection = FaceRecognitionStore.Images.Clustering.CONTACT_ID + " > 0 ";
        String sortOrder = FaceRecognitionStore.Images.Clustering._ID + " ASC";
        String[] projections = {
            FaceRecognitionStore.Images.Clustering.CONTACT_ID
        };
        int cid;

        // Cleared first so that repeated start() calls do not accumulate IDs from earlier runs.
        mFaceContactIdList.clear();

        try {
            cursor = resolver.query(URI_CLUSTERING, projections, selection, null, sortOrder);
            if (cursor == null) {
                setError(Error.INTERNAL_CURSOR_NULL);
                mStatus = Status.ERROR;
            } else {
                if (cursor.moveToFirst()) {
                    do {
                        cid = cursor.getInt(cursor.getColumnIndex(FaceRecognitionStore.Images.Clustering.CONTACT_ID));
                        mFaceContactIdList.add(cid);
                    } while (cursor.moveToNext());
                } else {
                    // With no linked clusters the status becomes 3, so start() returns it without
                    // scheduling the merge.
                    mStatus = Status.COMPLETE;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /*
     * Does the Contact Merge to update the Face Recognition information.
     */
    private int doContactMerge() {
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = null;
        String selection = null;
        String sortOrder = Contacts._ID + " ASC";
        String[] projections = {
                Contacts._ID,
                Contacts.PHOTO_ID,
                Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHONETIC_NAME
        };
        String faceName;
        String facePhoneticName;
        int photoId;
        int contactId;

        try {
            // Reads all contacts with no selection and matches them in memory against the
            // collected list; ArrayList.contains is a linear scan, so the cost grows with the
            // number of contacts times the list size.
            cursor = resolver.query(URI_CONTACTS, projections, selection, null, sortOrder);
            if (cursor == null) {
                setError(Error.INTERNAL_CURSOR_NULL);
                mStatus = Status.ERROR;
                // On a failed query the mode stays REFLECT_CONTACT_MERGE, so a later doNext() runs
                // the merge again.
                return mStatus;
            }

            if (cursor.moveToFirst()) {
                do {
                    contactId = cursor.getInt(cursor.getColumnIndex(Contacts._ID));
                    if (mFaceContactIdList.contains(contactId)) {
                        faceName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                        facePhoneticName = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
                        photoId = cursor.getInt(cursor.getColumnIndex(Contacts.PHOTO_ID));
                        updateFaceClusterTable(contactId, photoId, faceName, facePhoneticName);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached after a full pass even if no contact matched; clusters whose contact no longer
        // exists are left untouched.
        mNextMode = END_STATE;
        mStatus = Status.INTERMEDIATE;
        return mStatus;
    }

    private void updateFaceClusterTable(int aContactId, int aPhotoId, String aFaceName, String aFacePhoneticName) {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        String where;

        values.put(FaceRecognitionStore.Images.Clustering.PHOTO_ID, aPhotoId);
        values.put(FaceRecognitionStore.Images.Clustering.FACE_NAME, aFaceName);
        values.put(FaceRecognitionStore.Images.Clustering.FACE_PHONETIC_NAME, aFacePhoneticName);

        where = FaceRecognitionStore.Images.Clustering.CONTACT_ID + "=" + aContactId;
        // Updates every Clustering row with this contact_id, and the number of changed rows is not
        // checked. Example: contact 12 linked to clusters 3 and 8 updates both rows in one call.
        resolver.update(URI_CLUSTERING, values, where, null);
    }
}
