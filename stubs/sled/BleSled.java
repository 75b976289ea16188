package sled;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import rfid.protocol.ScanTiming;

/**
 * Stand-in for the Bluetooth LE RFID sled (a device, not rebuilt): its GATT services and what it
 * answers, from the values it was given. Its control service (rfid.protocol.ScanTiming's UUIDs)
 * takes command frames on COMMAND_UUID, keeps what each one set and answers it with a done event
 * on NOTIFY_UUID, where its trigger and mode switch send their events too; the device information,
 * battery and module characteristics hold its values. Its data service answers the serial-number
 * frame with its serial in two notifications, and hands every other write, as it does any other
 * bytes written to the command characteristic, to the RFID module behind it, whose answer, and
 * whatever it sends on its own, is notified on the data service. A host plays it on a
 * GATT link: it offers services(), passes each write to write(), and notifies what the radio sends.
 */
public class BleSled {
    public static final UUID DATA_SERVICE_UUID = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40016e0edc24");
    public static final UUID DATA_NOTIFY_UUID = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40026e0edc24");
    public static final UUID DATA_WRITE_UUID = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40036e0edc24");
    private static final UUID CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** How the sled sends: a value notified on one of its characteristics. */
    public interface Radio {
        void send(UUID characteristic, byte[] value);
    }

    /** What the sled was given. */
    public String appVersion = "";
    public String hwVersion = "";
    public String swVersion = "";
    public String moduleInfo = "";
    public String moduleId = "";
    public String serial = "";
    public int battery;
    public int rssi;
    public byte[] rawData = new byte[0];
    public UnaryOperator<byte[]> module;
    /** The arguments of the last command of each opcode. */
    public final Map<Byte, byte[]> settings = new ConcurrentHashMap<>();
    private final Radio radio;

    public BleSled(Radio radio) {
        this.radio = radio;
    }

    public List<BluetoothGattService> services() {
        BluetoothGattService control = new BluetoothGattService(ScanTiming.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(control, ScanTiming.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        add(control, ScanTiming.COMMAND_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        add(control, ScanTiming.MODULE_INFO_UUID, BluetoothGattCharacteristic.PROPERTY_READ, text(moduleInfo));
        add(control, ScanTiming.MODULE_ID_UUID, BluetoothGattCharacteristic.PROPERTY_READ, text(moduleId));
        add(control, ScanTiming.RAW_DATA_UUID, BluetoothGattCharacteristic.PROPERTY_READ, rawData);
        BluetoothGattService info = new BluetoothGattService(ScanTiming.DEVICE_INFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(info, ScanTiming.APP_VERSION_UUID, BluetoothGattCharacteristic.PROPERTY_READ, text(appVersion));
        add(info, ScanTiming.HW_VERSION_UUID, BluetoothGattCharacteristic.PROPERTY_READ, text(hwVersion));
        add(info, ScanTiming.SW_VERSION_UUID, BluetoothGattCharacteristic.PROPERTY_READ, text(swVersion));
        BluetoothGattService power = new BluetoothGattService(ScanTiming.BATTERY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(power, ScanTiming.BATTERY_LEVEL_UUID, BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {(byte) battery});
        BluetoothGattService data = new BluetoothGattService(DATA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(data, DATA_NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        add(data, DATA_WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        return List.of(control, info, power, data);
    }

    /** A value the host wrote to one of the sled's characteristics. */
    public void write(UUID characteristic, byte[] value) {
        byte[] command = ScanTiming.COMMAND_UUID.equals(characteristic) ? ScanTiming.payload(value) : null;
        if (command != null && command.length > 0) {
            settings.put(command[0], Arrays.copyOfRange(command, 1, command.length));
            event(ScanTiming.EVENT_DONE, 1);
        } else if (Arrays.equals(value, ScanTiming.serialNumberCommand())) {
            byte[] number = Arrays.copyOf(text(serial), 24);
            radio.send(DATA_NOTIFY_UUID, Arrays.copyOf(number, 20));
            radio.send(DATA_NOTIFY_UUID, Arrays.copyOfRange(number, 20, 24));
        } else if (module != null) {
            byte[] reply = module.apply(value);
            if (reply != null) {
                radio.send(DATA_NOTIFY_UUID, reply);
            }
        }
    }

    /** What the RFID module sends on its own. */
    public void fromModule(byte[] data) {
        radio.send(DATA_NOTIFY_UUID, data);
    }

    /** The sled's trigger is pressed or let go. */
    public void pressTrigger(boolean pressed) {
        event(ScanTiming.EVENT_TRIGGER, pressed ? 1 : 0);
    }

    /** The sled's mode switch is turned: 1 for RFID, 0 for barcodes. */
    public void switchMode(int mode) {
        event(ScanTiming.EVENT_MODE_SWITCH, mode);
    }

    private void event(byte event, int value) {
        radio.send(ScanTiming.NOTIFY_UUID, ScanTiming.frame(new byte[] {event, (byte) value}));
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void add(BluetoothGattService service, UUID uuid, int property, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, property,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
    }
}
