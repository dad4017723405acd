/*
 * Carries analysis progress updates from one process to another through Binder. A sender gets a
 * Proxy from asInterface, and its onChange writes the interface token, a presence flag and the
 * parceled RemoteAnalysisProgress, then transacts. The receiving Stub checks the token, rebuilds
 * the progress (null when the flag is 0), calls the concrete onChange and writes an empty
 * exception header that the Proxy reads back. Both sides must agree on the code and the field
 * order, since the Parcel carries no field names.
 */
package com.velnenor.photoanalyzer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface of an observer that hears the analysis progress.
 */
public interface IRemoteAnalysisProgressObserver extends IInterface {
    /**
     * Event occurs when the analysis progress changes.
     *
     * @param aProgress total and analyzed image counts
     *
     * @throws RemoteException
     */
    public abstract void onChange(RemoteAnalysisProgress aProgress) throws RemoteException;

    /**
     * Stub class
     */
    public static abstract class Stub extends Binder implements
            IRemoteAnalysisProgressObserver {
        private static final String DESCRIPTOR = "com.velnenor.photoanalyzer.service.IRemoteAnalysisProgressObserver";
        /**
         * The first user call code; onTransact dispatches on it, so the Proxy must send this same
         * value.
         */
        static final int TRANSACTION_onChange = (IBinder.FIRST_CALL_TRANSACTION);

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // callers in the same process call it directly and skip the Parcel round trip.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteAnalysisProgressObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within one process this returns the Stub itself; a binder from another process
            // yields null here and gets wrapped in a Proxy below.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteAnalysisProgressObserver) {
                return (IRemoteAnalysisProgressObserver) iin;
            }
            return new IRemoteAnalysisProgressObserver.Stub.Proxy(obj);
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
            case TRANSACTION_onChange:
                // Rejects a Parcel whose token names another interface before any field is read.
                data.enforceInterface(DESCRIPTOR);
                RemoteAnalysisProgress _arg0 = null;
                // A 0 flag marks a null progress sent by the Proxy; any other value means the
                // progress fields follow.
                if (data.readInt() != 0) {
                    _arg0 = RemoteAnalysisProgress.CREATOR.createFromParcel(data);
                }
                this.onChange(_arg0);
                // Writes the no-error header that the caller's readException consumes.
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteAnalysisProgressObserver {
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

            /**
             * Observers are kept in a set and unregistered by equality, so two proxies of one
             * binder are the same observer.
             */
            @Override
            public boolean equals(Object o) {
                return o instanceof Proxy && mRemote.equals(((Proxy) o).mRemote);
            }

            @Override
            public int hashCode() {
                // Hashing the binder keeps hashCode consistent with equals, so a hash set finds a
                // proxy made for the same binder.
                return mRemote.hashCode();
            }

            @Override
            public void onChange(final RemoteAnalysisProgress aProgress) throws RemoteException {
                // Both Parcels come from the pool and go back in finally, even when transact
                // throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (aProgress != null) {
                        _data.writeInt(1);
                        aProgress.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes the call synchronous: it returns only after the remote onChange
                    // has run and replied.
                    mRemote.transact(Stub.TRANSACTION_onChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
