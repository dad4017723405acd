/*
 * Lets a client start and cancel searches, across processes through Binder, for faces similar to a
 * set of target faces. requestSearchSimilarFaces sends the request id, the target ids, the
 * excluded ids and the callback binder in that order. The Stub reads them back in the same order,
 * wraps the binder as an IRemoteSimilarFaceCallback and hands everything to the concrete
 * implementation, which reports through that callback. cancelRequest sends only the request id.
 */
package com.velnenor.photoanalyzer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface through which a client searches the unnamed faces similar to given faces.
 */
public interface IRemoteSimilarFaceRecognition extends IInterface {
    /**
     * Queues a search; the callback hears each group found, then the end.
     *
     * @param aRequestId id of the request
     * @param aTargetFaces ids of the faces to look for
     * @param aExceptedFaces ids of the faces left out
     * @param aCallback callback of the result
     *
     * @throws RemoteException
     */
    public abstract void requestSearchSimilarFaces(String aRequestId, int[] aTargetFaces,
            int[] aExceptedFaces, IRemoteSimilarFaceCallback aCallback) throws RemoteException;

    /**
     * Cancels a queued search.
     *
     * @param aRequestId id of the request
     *
     * @throws RemoteException
     */
    public abstract void cancelRequest(String aRequestId) throws RemoteException;

    /**
     * Stub class
     */
    public static abstract class Stub extends Binder implements IRemoteSimilarFaceRecognition {
        private static final String DESCRIPTOR = "com.velnenor.photoanalyzer.service.IRemoteSimilarFaceRecognition";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION: search first, cancel second.
         * Changing one side alone would send a search to cancelRequest or the reverse.
         */
        static final int TRANSACTION_requestSearchSimilarFaces = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_cancelRequest = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteSimilarFaceRecognition asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within one process this returns the Stub itself and the arrays pass by reference.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteSimilarFaceRecognition) {
                return (IRemoteSimilarFaceRecognition) iin;
            }
            return new IRemoteSimilarFaceRecognition.Stub.Proxy(obj);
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
            case TRANSACTION_requestSearchSimilarFaces:
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                // Target ids come before the excluded ids; swapping these two reads would search
                // for the faces meant to be left out.
                int[] _arg1 = data.createIntArray();
                int[] _arg2 = data.createIntArray();
                // asInterface returns null for a null binder, so the implementation may receive a
                // null callback.
                this.requestSearchSimilarFaces(_arg0, _arg1, _arg2,
                        IRemoteSimilarFaceCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_cancelRequest:
                data.enforceInterface(DESCRIPTOR);
                // A cancel carries only the request id string.
                this.cancelRequest(data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteSimilarFaceRecognition {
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
            public void requestSearchSimilarFaces(final String aRequestId,
                    final int[] aTargetFaces, final int[] aExceptedFaces,
                    final IRemoteSimilarFaceCallback aCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(aRequestId);
                    // The two arrays must keep this order, the order the Stub reads them; a null
                    // array travels as a negative length and arrives as null.
                    _data.writeIntArray(aTargetFaces);
                    _data.writeIntArray(aExceptedFaces);
                    // Only the callback's binder crosses the process; a null callback travels as a
                    // null binder.
                    _data.writeStrongBinder(aCallback != null ? aCallback.asBinder() : null);
                    // Synchronous: returns once the remote requestSearchSimilarFaces has returned,
                    // which the interface describes as queuing the search.
                    mRemote.transact(Stub.TRANSACTION_requestSearchSimilarFaces, _data, _reply,
                            0);
                    _reply.readException();
                } finally {
                    // Both Parcels go back to the pool even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelRequest(final String aRequestId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(aRequestId);
                    // Blocks until the remote cancelRequest has returned and replied.
                    mRemote.transact(Stub.TRANSACTION_cancelRequest, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
