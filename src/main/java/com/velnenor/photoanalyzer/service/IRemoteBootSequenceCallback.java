/*
 * Defines a one-call Binder interface that reports the result of a boot sequence as an int. Stub
 * is the receiving side: its constructor registers itself under DESCRIPTOR, and onTransact unpacks
 * incoming calls into onComplete. Proxy is the sending side and writes the same token and int into
 * a Parcel. asInterface picks which side a caller gets for a given IBinder.
 */
package com.velnenor.photoanalyzer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface of callback for monitoring boot sequence.
 */
public interface IRemoteBootSequenceCallback extends IInterface {
    /**
     * Event occurs on a previously monitored boot sequence complete.
     *
     * @param aResult result of boot sequence
     *
     * @throws RemoteException
     */
    public abstract void onComplete(int aResult) throws RemoteException;

    /**
     * Stub class
     */
    public static abstract class Stub extends Binder implements
            IRemoteBootSequenceCallback {
        private static final String DESCRIPTOR = "com.velnenor.photoanalyzer.service.IRemoteBootSequenceCallback";
        /**
         * Proxy sends this code and onTransact matches it, so both sides must use the same value.
         */
        static final int TRANSACTION_onComplete = (IBinder.FIRST_CALL_TRANSACTION);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteBootSequenceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within one process this returns the Stub attached in the constructor, so calls skip
            // parceling; otherwise calls go through a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteBootSequenceCallback) {
                return (IRemoteBootSequenceCallback) iin;
            }
            return new IRemoteBootSequenceCallback.Stub.Proxy(obj);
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
            case TRANSACTION_onComplete:
                // Checks the token that Proxy wrote with writeInterfaceToken and throws on a
                // mismatch. Reads must follow the write order: token first, then the int.
                data.enforceInterface(DESCRIPTOR);
                int _arg0;
                _arg0 = data.readInt();
                this.onComplete(_arg0);
                // Marks the reply as successful so that readException in the caller does not
                // throw.
                reply.writeNoException();
                return true;
            }
            // Codes not handled here fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteBootSequenceCallback {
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
            public void onComplete(final int aResult) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(aResult);
                    mRemote.transact(Stub.TRANSACTION_onComplete, _data,
                            _reply, 0);
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Runs in finally so both parcels are returned to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
