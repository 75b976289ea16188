package scan.rfid;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.InvalidScannerNameException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.honeywell.rfidservice.TriggerMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rfid.protocol.KeyEventListener;
import scan.relay.RelayHandler;

/**
 * The sled's session on the scanner service: the named device's reader. Bytes go to it; what it
 * sends back goes to the data listener, its trigger and mode switch to the key listener, and a
 * firmware update's progress to the relays.
 */
public class ScannerSession {
    private final BarcodeReader reader;
    private final List<RelayHandler> relays = new CopyOnWriteArrayList<>();
    private volatile DataListener dataListener;
    private volatile KeyEventListener keyListener;
    private volatile TriggerMode triggerMode = TriggerMode.RFID;

    public ScannerSession(AidcManager manager, String name) throws InvalidScannerNameException, ScannerUnavailableException {
        reader = manager.createBarcodeReader(name);
        reader.setListener(new BarcodeReader.Listener() {
            @Override
            public void onData(byte[] data) {
                DataListener listener = dataListener;
                if (listener != null) {
                    listener.onData(data, data.length);
                }
            }

            @Override
            public void onTrigger(boolean pressed) {
                KeyEventListener listener = keyListener;
                if (listener != null) {
                    listener.onTrigger(pressed, triggerMode == TriggerMode.RFID);
                }
            }

            @Override
            public void onModeSwitch(int mode) {
                KeyEventListener listener = keyListener;
                if (listener != null) {
                    listener.onModeSwitch(mode);
                }
            }

            @Override
            public void onFirmwareProgress(int percent) {
                for (RelayHandler relay : relays) {
                    relay.onProgress(percent);
                }
            }
        });
    }

    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    public void setKeyListener(KeyEventListener listener) {
        keyListener = listener;
    }

    /** The mode the sled reported. */
    public void applyTriggerMode(TriggerMode mode) {
        triggerMode = mode;
    }

    /** The mode the app chose. */
    public void setTriggerMode(TriggerMode mode) {
        triggerMode = mode;
    }

    public void addRelay(RelayHandler relay) {
        relays.add(relay);
    }

    public void removeRelay(RelayHandler relay) {
        relays.remove(relay);
    }

    /** Updates the sled's firmware from the file; the relays get its progress. */
    public void updateFirmware(String path) {
        reader.updateFirmware(path);
    }

    public void send(byte[] data) throws UnsupportedPropertyException {
        reader.send(data);
    }

    /** 1 while the reader is open, 0 once it is closed. */
    public int getState() {
        return reader.isOpen() ? 1 : 0;
    }

    public boolean isReady() {
        return reader.isOpen();
    }

    /** Whether the trigger runs an inventory. */
    public boolean isScanning() {
        return reader.isOpen() && triggerMode == TriggerMode.RFID;
    }

    public void close() {
        reader.close();
    }
}
