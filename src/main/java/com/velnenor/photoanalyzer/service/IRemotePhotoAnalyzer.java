/*
 * Lets a client register and unregister progress observers with the analyzer in another process.
 * Both methods send only the observer's binder: the Proxy routes them through one call helper that
 * differs only by transaction code, and the Stub turns the binder back into an
 * IRemoteAnalysisProgressObserver before calling the concrete method. For a remote observer the
 * Stub builds a fresh Proxy on every call, so unregistering matches by the Proxy equality over the
 * binder defined in IRemoteAnalysisProgressObserver, not by object identity.
 */
package com.velnenor.photoanalyzer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface through which a client follows the analysis progress.
 */
public interface IRemotePhotoAnalyzer extends IInterface {
    /**
     * Registers an observer; it hears the current progress at once.
     *
     * @param aObserver observer, not null
     *
     * @throws RemoteException
     */
    public abstract void registerObserver(IRemoteAnalysisProgressObserver aObserver)
            throws RemoteException;

    /**
     * Unregisters an observer.
     *
     * @param aObserver observer, not null
     *
     * @throws RemoteException
     */
    public abstract void unregisterObserver(IRemoteAnalysisProgressObserver aObserver)
            throws RemoteException;

    /**
     * Stub class
     */
    public static abstract class Stub extends Binder implements IRemotePhotoAnalyzer {
        private static final String DESCRIPTOR = "com.velnenor.photoanalyzer.service.IRemotePhotoAnalyzer";
        /**
         * Register is the first call code and unregister the second; the Stub and the call helper
         * must agree on both.
         */
        static final int TRANSACTION_registerObserver = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_unregisterObserver = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemotePhotoAnalyzer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When client and analyzer share a process this returns the Stub itself, and observers
            // pass by reference.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemotePhotoAnalyzer) {
                return (IRemotePhotoAnalyzer) iin;
            }
            return new IRemotePhotoAnalyzer.Stub.Proxy(obj);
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
            case TRANSACTION_registerObserver:
                data.enforceInterface(DESCRIPTOR);
                // Turns the binder into the observer; for a remote observer this is a new Proxy
                // each time, and a null binder gives null.
                this.registerObserver(
                        IRemoteAnalysisProgressObserver.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_unregisterObserver:
                data.enforceInterface(DESCRIPTOR);
                // Same layout as register: only the transaction code differs.
                this.unregisterObserver(
                        IRemoteAnalysisProgressObserver.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemotePhotoAnalyzer {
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
            public void registerObserver(final IRemoteAnalysisProgressObserver aObserver)
                    throws RemoteException {
                // Register and unregister write an identical Parcel, so the code passed here is
                // all that tells them apart.
                call(TRANSACTION_registerObserver, aObserver);
            }

            @Override
            public void unregisterObserver(final IRemoteAnalysisProgressObserver aObserver)
                    throws RemoteException {
                call(TRANSACTION_unregisterObserver, aObserver);
            }

            private void call(int code, IRemoteAnalysisProgressObserver aObserver)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the observer's binder, or a null binder for a null observer, which the
                    // Stub turns back into null.
                    _data.writeStrongBinder(aObserver != null ? aObserver.asBinder() : null);
                    // Synchronous: returns after the analyzer's method has run and replied.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows here an exception the analyzer wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
