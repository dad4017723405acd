/*
 * Lets a client send face recognition requests to another process and cancel them through Binder.
 * The Proxy writes the interface token, then the arguments, and transacts; the Stub checks the
 * token, reads the same fields in the same order and calls the concrete requestFaceRecognition or
 * cancel. A request carries a FaceRecognitionParam behind a presence flag and the callback as a
 * binder, which the receiving side turns back into an IRemoteFaceRecognitionCallback so the result
 * can be sent later.
 */
package com.velnenor.photoanalyzer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface through which a client asks for the names of the faces in a picture.
 */
public interface IRemoteFaceRecognition extends IInterface {
    /**
     * Queues a recognition request; the callback hears its result once.
     *
     * @param aParam picture and face rectangles
     * @param aCallback callback of the result
     *
     * @throws RemoteException
     */
    public abstract void requestFaceRecognition(FaceRecognitionParam aParam,
            IRemoteFaceRecognitionCallback aCallback) throws RemoteException;

    /**
     * Cancels a queued request.
     *
     * @param aRequestUuid uuid of the request
     *
     * @throws RemoteException
     */
    public abstract void cancel(String aRequestUuid) throws RemoteException;

    /**
     * Stub class
     */
    public static abstract class Stub extends Binder implements IRemoteFaceRecognition {
        private static final String DESCRIPTOR = "com.velnenor.photoanalyzer.service.IRemoteFaceRecognition";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION: request is the first, cancel the
         * second. Changing the order on one side only would route calls to the wrong method.
         */
        static final int TRANSACTION_requestFaceRecognition = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_cancel = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteFaceRecognition asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within one process this returns the Stub itself, so the param and callback objects
            // pass by reference instead of being parceled.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteFaceRecognition) {
                return (IRemoteFaceRecognition) iin;
            }
            return new IRemoteFaceRecognition.Stub.Proxy(obj);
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
            case TRANSACTION_requestFaceRecognition:
                data.enforceInterface(DESCRIPTOR);
                FaceRecognitionParam _arg0 = null;
                // A 0 flag means the client passed a null param; the implementation then receives
                // null.
                if (data.readInt() != 0) {
                    // FaceRecognitionParam reads uuid, JPEG bytes, angle, rectangle count and then
                    // each uuid and rectangle, the order its writeToParcel uses.
                    _arg0 = FaceRecognitionParam.CREATOR.createFromParcel(data);
                }
                // The callback binder follows the param in the Parcel; asInterface returns null
                // for a null binder, so the implementation may get a null callback.
                this.requestFaceRecognition(_arg0,
                        IRemoteFaceRecognitionCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_cancel:
                data.enforceInterface(DESCRIPTOR);
                // A cancel carries only the request uuid string.
                this.cancel(data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteFaceRecognition {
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
            public void requestFaceRecognition(final FaceRecognitionParam aParam,
                    final IRemoteFaceRecognitionCallback aCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (aParam != null) {
                        _data.writeInt(1);
                        aParam.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Only the callback's binder crosses the process; a null callback travels as a
                    // null binder.
                    _data.writeStrongBinder(aCallback != null ? aCallback.asBinder() : null);
                    // Synchronous: returns once the service's requestFaceRecognition has returned,
                    // which the interface describes as queuing the request.
                    mRemote.transact(Stub.TRANSACTION_requestFaceRecognition, _data, _reply, 0);
                    // Rethrows here an exception the service wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancel(final String aRequestUuid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(aRequestUuid);
                    mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
