package pelbero.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDataCollectionServiceTest {
    private static final String SERVICE = "com.intermec.datacollectionservice.IDataCollectionService";

    /** The remote service's side of the binder: answers request, and calls back a registered listener. */
    private static class RemoteService extends Binder {
        IBinder listener;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(SERVICE);
            if (code == 1) {
                String request = data.readString();
                reply.writeNoException();
                reply.writeString("{\"echo\":" + request + "}");
            } else {
                listener = code == 3 ? data.readStrongBinder() : null;
                reply.writeNoException();
            }
            return true;
        }
    }

    @Test
    public void proxyCarriesRequestsAndListenerAcrossParcels() throws Exception {
        RemoteService remote = new RemoteService();
        IDataCollectionService service = IDataCollectionService.Stub.asInterface(remote);

        assertEquals("{\"echo\":{\"cmd\":\"scan\"}}", service.request("{\"cmd\":\"scan\"}"));

        StringBuilder got = new StringBuilder();
        DataCollectionListener.Stub listener = new DataCollectionListener.Stub() {
            @Override
            public void onMessage(String message) {
                got.append(message);
            }
        };
        service.register(listener);
        assertSame(listener, remote.listener);

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.intermec.datacollectionservice.IDataCollectionListener");
        data.writeString("barcode 123");
        remote.listener.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.readException();
        assertEquals("barcode 123", got.toString());

        service.unregister(listener);
        assertEquals(null, remote.listener);
    }
}
