package rfid.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/** The sled's classic Bluetooth link: a serial-port (RFCOMM) socket. Each call gives 0 or a count, -1 on failure. */
class ClassicHelper {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private final BluetoothAdapter adapter;
    private BluetoothSocket socket;

    ClassicHelper(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    int connect(String address) {
        disconnect();
        try {
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            return 0;
        } catch (IOException | RuntimeException e) {
            disconnect();
            return -1;
        }
    }

    int disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            socket = null;
        }
    }

    /** Takes what has arrived, at most size bytes (size 0: all that fits); 0 when nothing has. */
    int read(byte[] bytes, int offset, int size) {
        try {
            int available = socket == null ? -1 : socket.getInputStream().available();
            int count = Math.min(available, size == 0 ? bytes.length - offset : size);
            return count <= 0 ? count : socket.getInputStream().read(bytes, offset, count);
        } catch (IOException e) {
            return -1;
        }
    }

    int write(byte[] bytes, int offset, int size) {
        try {
            if (socket == null) {
                return -1;
            }
            socket.getOutputStream().write(bytes, offset, size);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
