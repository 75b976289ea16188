/*
 * Client binding for a remote service that answers request strings with response strings and
 * accepts listeners for pushed messages. Stub.asInterface turns a service IBinder into an
 * IDataCollectionService: the local object when the service was attached in this process,
 * otherwise a Proxy. The Proxy marshals each call into a Parcel headed by the interface token,
 * sends it with a blocking transact and reads the reply. Remote exceptions are rethrown in the
 * caller, and both parcels are recycled on every path.
 */
package pelbero.datacollection;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDataCollectionService extends IInterface {
    String request(String jsonRequest) throws RemoteException;
    void register(DataCollectionListener listener) throws RemoteException;
    void unregister(DataCollectionListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IDataCollectionService {
        private static final String DESCRIPTOR = "com.intermec.datacollectionservice.IDataCollectionService";

        // Transaction codes used by the remote service
        static final int TRANSACTION_request = 1;
        /**
         * Unregister is 2 and register is 3, so swapping these values would make each call perform
         * the other operation.
         */
        static final int TRANSACTION_unregister = 2;
        static final int TRANSACTION_register = 3;

        public static IDataCollectionService asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A local match exists only if an object was attached with this same descriptor in
                // this process; otherwise every call crosses the binder through a Proxy.
                return (iin != null && iin instanceof IDataCollectionService) ? (IDataCollectionService) iin
                        : new IDataCollectionService.Stub.Proxy(obj);
            }
        }

        private static class Proxy implements IDataCollectionService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public String request(String jsonRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String response = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(jsonRequest);
                    // Flags 0 make a two-way call, so this thread waits until the service has
                    // written its reply.
                    mRemote.transact(TRANSACTION_request, data, reply, 0);
                    // Rethrows an exception the remote side wrote, before the response string is
                    // read.
                    reply.readException();
                    response = reply.readString();
                } finally {
                    // Parcels come from a shared pool, so both are returned even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return response;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void register(DataCollectionListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The listener travels as its binder so the service can call back into it; a
                    // null listener is sent as a null binder.
                    data.writeStrongBinder(listener!=null?listener.asBinder():null);
                    mRemote.transact(TRANSACTION_register, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregister(DataCollectionListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener!=null?listener.asBinder():null);
                    mRemote.transact(TRANSACTION_unregister, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
