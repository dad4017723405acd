/*
 * Delivers the result of a face recognition request back to the client that asked for it. The
 * service side holds a Proxy built from the callback binder it received, and its
 * onRecognitionComplete parcels a FaceRecognitionResult behind a presence flag. The client's Stub
 * checks the token, rebuilds the result and calls the concrete onRecognitionComplete, then writes
 * an empty exception header for the Proxy to read.
 */
package com.velnenor.photoanalyzer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface of callback receiving the result of one face recognition request.
 */
public interface IRemoteFaceRecognitionCallback extends IInterface {
    /**
     * Event occurs once per request when its recognition ends.
     *
     * @param aResult result of the request
     *
     * @throws RemoteException
     */
    public abstract void onRecognitionComplete(FaceRecognitionResult aResult)
            throws RemoteException;

    /**
     * Stub class
     */
    public static abstract class Stub extends Binder implements IRemoteFaceRecognitionCallback {
        private static final String DESCRIPTOR = "com.velnenor.photoanalyzer.service.IRemoteFaceRecognitionCallback";
        /**
         * The only user call code of this interface.
         */
        static final int TRANSACTION_onRecognitionComplete = (IBinder.FIRST_CALL_TRANSACTION);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteFaceRecognitionCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within one process the callback is the Stub itself and is called directly.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteFaceRecognitionCallback) {
                return (IRemoteFaceRecognitionCallback) iin;
            }
            return new IRemoteFaceRecognitionCallback.Stub.Proxy(obj);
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
            case TRANSACTION_onRecognitionComplete:
                data.enforceInterface(DESCRIPTOR);
                FaceRecognitionResult _arg0 = null;
                // A 0 flag means the sender passed a null result.
                if (data.readInt() != 0) {
                    // FaceRecognitionResult reads the request uuid, then the typed list of
                    // FaceInfo entries, each with uuid, name, rectangle and error code.
                    _arg0 = FaceRecognitionResult.CREATOR.createFromParcel(data);
                }
                this.onRecognitionComplete(_arg0);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteFaceRecognitionCallback {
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
            public void onRecognitionComplete(final FaceRecognitionResult aResult)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null result travels as flag 0 and arrives as null.
                    if (aResult != null) {
                        _data.writeInt(1);
                        aResult.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Synchronous, so the sending thread waits until the client's
                    // onRecognitionComplete has returned.
                    mRemote.transact(Stub.TRANSACTION_onRecognitionComplete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The reply and data Parcels are returned to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
