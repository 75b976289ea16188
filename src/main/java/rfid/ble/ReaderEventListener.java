/*
 * Routes GattHelper events into a BleRfidReader. Byte-array events are appended to receivedBuffer
 * under the BleRfidReader.class monitor that the reader's drains also use. String events update
 * connectionState, statusOk or sendDone, and any string not ending in the done suffix is
 * dispatched as a ReaderEvent.
 */
package rfid.ble;

import app.log.Log2;
import pelbero.reader2.ReaderEvent;

class ReaderEventListener extends GattHelper.GattCallback {
    final BleRfidReader reader;

    ReaderEventListener(BleRfidReader reader, GattHelper gattHelper) {
        gattHelper.super();
        this.reader = reader;
    }

    @Override
    public void onEvent(GattHelper.GattEvent gattEvent) {
        // The class is compared exactly, so only byte[] sources are buffered; sources of other
        // types are ignored.
        if (gattEvent.getSource().getClass() == byte[].class) {
            synchronized (BleRfidReader.class) {
                byte[] data = (byte[]) gattEvent.getSource();
                for (int i = 0; i < data.length; i++)
                    reader.receivedBuffer.add(data[i]);
            }
            return;
        }
        if (gattEvent.getSource().getClass() == String.class) {
            if (((String) gattEvent.getSource()).endsWith(GattHelper.connectedSuffix))
                reader.connectionState = 2;
            else if (((String) gattEvent.getSource()).endsWith(GattHelper.disconnectedSuffix))
                reader.connectionState = 0;
            else if (((String) gattEvent.getSource()).endsWith("status not right")) {
                Log2.info("honRfid", "status not right");
                reader.statusOk = false;
            }
            // This check is separate from the state checks above, so connected and disconnected
            // strings are also dispatched.
            if (((String) gattEvent.getSource()).endsWith(GattHelper.doneSuffix))
                reader.sendDone = true;
            else {
                ReaderEvent event = new ReaderEvent(gattEvent.getSource());
                reader.dispatcher.dispatch(event);
            }
        }

    }
}
