/*
 * Binder interface with one call, sendEvents, that passes a Bundle across processes.
 * Stub.asInterface turns an IBinder into this interface. It returns a local object unchanged and
 * otherwise wraps the binder in a Proxy, which marshals each call into Parcels. A static
 * defaultImpl, read through getDefaultImpl, takes the call when the remote side reports the
 * transaction was not handled.
 */
package com.facebook.ppml.receiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReceiverService extends IInterface {
    public static abstract class Stub extends Binder implements IReceiverService {

        private static class Proxy implements IReceiverService {

            /**
             * Null unless assigned. When set, calls the remote side does not handle are passed to
             * it with the same bundle.
             */
            public static IReceiverService defaultImpl;

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int sendEvents(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The receiving stub compares this token with its own descriptor, so the call
                    // is accepted only by an implementation of the same interface.
                    data.writeInterfaceToken("com.facebook.ppml.receiver.IReceiverService");
                    // A leading 1 or 0 tells the receiver whether a Bundle follows, so null
                    // travels as 0 alone.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // transact returns false when the remote did not handle the code. The reply is
                    // read if the code was handled, or if there is no default implementation to
                    // fall back on. readException rethrows any exception the remote wrote ahead of
                    // the int result.
                    if (remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readInt();
                    }
                    return Stub.getDefaultImpl().sendEvents(bundle);
                } finally {
                    // Recycling in finally returns both parcels to the pool, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static IReceiverService asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy around nothing.
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.facebook.ppml.receiver.IReceiverService");
            // The instanceof check means a same-process object that does not implement this
            // interface still gets wrapped in a Proxy.
            if (localInterface == null || !(localInterface instanceof IReceiverService)) {
                return new Proxy(binder);
            }
            return (IReceiverService) localInterface;
        }

        public static IReceiverService getDefaultImpl() {
            return Proxy.defaultImpl;
        }
    }

    // Sends the bundle as transaction 1 and returns the int in the reply.
    int sendEvents(Bundle bundle) throws RemoteException;
}
