/*
 * Defines the Binder contract through which a caller receives the outcome of one face-recognition
 * request: a single `onComplete` call carrying an int result and a URI string. On the calling
 * side, `asInterface` returns the local object when the binder lives in the same process, or else
 * a `Proxy` that writes the arguments into a Parcel and calls `transact`. On the receiving side,
 * `Stub.onTransact` reads them back in the same order and dispatches to the implementation's
 * `onComplete`. Both sides must agree on the descriptor string, the transaction code and the
 * argument order.
 */
package com.velnenor.photoanalyzer.service.face;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteFaceRecognitionCallback extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements
            IRemoteFaceRecognitionCallback {
        private static final String DESCRIPTOR = "com.velnenor.photoanalyzer.service.face.IRemoteFaceRecognitionCallback";

        /**
         * Shared by `Proxy` and `onTransact`; any further method would need its own code above
         * FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onComplete = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets `queryLocalInterface` in `asInterface` return this
            // object directly for same-process callers, so no marshalling happens.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteFaceRecognitionCallback
         * interface, generating a proxy if needed.
         */
        public static IRemoteFaceRecognitionCallback asInterface(
                IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteFaceRecognitionCallback) {
                return ((IRemoteFaceRecognitionCallback) iin);
            }
            // The binder belongs to another process, so calls go through a `Proxy` that marshals
            // them.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onComplete: {
                    // Rejects a parcel whose interface token, written first by `Proxy`, does not
                    // match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // The read order, int then string, must mirror the write order in
                    // `Proxy.onComplete`.
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    this.onComplete(_arg0, _arg1);
                    // The no-exception header is what `Proxy` consumes with `readException`.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteFaceRecognitionCallback {
            private IBinder mRemote;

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
            public void onComplete(int aResult, String aUri)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(aResult);
                    _data.writeString(aUri);

                    // Flags 0 makes the call synchronous, so it blocks until the receiver has run
                    // `onComplete` and replied.
                    mRemote.transact(Stub.TRANSACTION_onComplete, _data,
                            _reply, 0);
                    // Rethrows here any exception the receiving side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both pooled parcels are returned in `finally`, even when `transact` throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * aResult  result code of the request
     * aUri     Uri of the requested image
     */
    public void onComplete(int aResult, String aUri) throws RemoteException;
}
