/*
 * Defines a Binder callback through which a remote process pushes text messages into this one; a
 * subclass of Stub implements onMessage, its binder is handed to the sender, and onTransact
 * unpacks each incoming call into onMessage.
 */
package pelbero.datacollection;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DataCollectionListener extends IInterface {
    void onMessage(String message);

    abstract class Stub extends Binder implements DataCollectionListener {
        private static final String DESCRIPTOR = "com.intermec.datacollectionservice.IDataCollectionListener";

        static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Attaching under the descriptor lets queryLocalInterface return this object directly
            // when caller and stub share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_onMessage: {
                    // Throws if the sender's interface token differs from DESCRIPTOR, so a parcel
                    // meant for another interface is rejected before its string is read.
                    data.enforceInterface(DESCRIPTOR);
                    String message = data.readString();
                    this.onMessage(message);
                    // The caller's readException expects this header first, even though onMessage
                    // returns nothing.
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
