/*
 * Streams the groups found by a similar-face search back to the client, then signals the end. The
 * searching side calls onUpdate on a Proxy once per group with the request id and an int array of
 * face ids, and onComplete once with the id and a result code. The client's Stub checks the token,
 * unpacks the fields in the order written and dispatches to the concrete methods. Neither method
 * sends a presence flag, because Parcel encodes a null string or a null int array itself.
 */
package com.velnenor.photoanalyzer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface of callback receiving the groups found by a similar-face search.
 */
public interface IRemoteSimilarFaceCallback extends IInterface {
    /**
     * Event occurs for each group of faces similar to the targets.
     *
     * @param aRequestId id of the request
     * @param aFaceIds ids of the similar faces
     *
     * @throws RemoteException
     */
    public abstract void onUpdate(String aRequestId, int[] aFaceIds) throws RemoteException;

    /**
     * Event occurs once when the search ends.
     *
     * @param aRequestId id of the request
     * @param aResult result code
     *
     * @throws RemoteException
     */
    public abstract void onComplete(String aRequestId, int aResult) throws RemoteException;

    /**
     * Stub class
     */
    public static abstract class Stub extends Binder implements IRemoteSimilarFaceCallback {
        private static final String DESCRIPTOR = "com.velnenor.photoanalyzer.service.IRemoteSimilarFaceCallback";
        /**
         * onUpdate is the first call code and onComplete the second; the Proxy sends these values
         * and onTransact switches on them.
         */
        static final int TRANSACTION_onUpdate = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onComplete = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteSimilarFaceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within one process this returns the Stub itself, so the id array is passed by
            // reference rather than copied through a Parcel.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteSimilarFaceCallback) {
                return (IRemoteSimilarFaceCallback) iin;
            }
            return new IRemoteSimilarFaceCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onUpdate:
                data.enforceInterface(DESCRIPTOR);
                // The id is read before the array, matching the Proxy's write order.
                String _arg0 = data.readString();
                // createIntArray returns null when the Proxy wrote a null array.
                this.onUpdate(_arg0, data.createIntArray());
                reply.writeNoException();
                return true;
            case TRANSACTION_onComplete:
                data.enforceInterface(DESCRIPTOR);
                String _arg = data.readString();
                // The result code is a plain int after the id, with no flag.
                this.onComplete(_arg, data.readInt());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteSimilarFaceCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onUpdate(final String aRequestId, final int[] aFaceIds)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(aRequestId);
                    // A null array is written as a negative length and read back as null.
                    _data.writeIntArray(aFaceIds);
                    // Synchronous, so each update waits for the client's onUpdate to return before
                    // the caller continues.
                    mRemote.transact(Stub.TRANSACTION_onUpdate, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onComplete(final String aRequestId, final int aResult)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(aRequestId);
                    _data.writeInt(aResult);
                    // Same blocking call as onUpdate, with the result code in place of the array.
                    mRemote.transact(Stub.TRANSACTION_onComplete, _data, _reply, 0);
                    // Rethrows here an exception the client wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
