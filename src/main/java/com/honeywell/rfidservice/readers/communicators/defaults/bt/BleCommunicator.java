/*
 * Connects to a Bluetooth LE device over GATT and forwards the bytes it sends to the channel
 * listeners. startReading opens the connection; on connect, service discovery runs, and once
 * services are found, notifications are switched on for the notify characteristic. Outgoing data
 * is cut into 20-byte chunks written to the write characteristic, one at a time: a busy flag
 * guarded by lock is set before each write and cleared by the write callback, by a failed write,
 * by a disconnect or by closeGatt. While reading is true, a disconnect makes the same gatt
 * reconnect, and connect and disconnect events are broadcast locally with the device address.
 */
package com.honeywell.rfidservice.readers.communicators.defaults.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;

import com.honeywell.rfidservice.utils.ByteUtils;
import app.channel.ChannelDefaults;
import app.log.Log2;

import java.util.UUID;

public class BleCommunicator extends AbstractBtCommunicator {

	/**
	 * Bytes per characteristic write; longer data is split into pieces of this size.
	 */
	private final int chunkSize = 20;
	/**
	 * Default time in milliseconds that each chunk waits for the previous write to finish.
	 */
	private final long writeTimeout = 100L;
	private static final UUID SERVICE_UUID = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40016e0edc24");
	private static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40026e0edc24");
	private static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("e093f3b5-00a3-a9e5-9eca-40036e0edc24");
	private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * True while a characteristic write is waiting for its callback; read and changed only while
	 * holding lock.
	 */
	private boolean busy = false;
	/**
	 * Volatile because the GATT callback thread reads it to decide whether to reconnect.
	 */
	private volatile boolean reading = false;
	private final BluetoothAdapter adapter;
	private final Object lock = new Object();
	private BluetoothGatt gatt;
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Each listener gets the value notified by the device, with its length.
			for (var item : getListeners()) {
				item.onReceived(characteristic.getValue(), characteristic.getValue().length);
			}
			Log2.info("BleCommunicator", "onCharacteristicChanged len " + characteristic.getValue().length);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log2.info("BleCommunicator", "onCharacteristicRead status=" + status);
			super.onCharacteristicRead(gatt, characteristic, status);

			for (var item : getListeners()) {
				item.onReceived(characteristic.getValue(), characteristic.getValue().length);
			}

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log2.info("BleCommunicator", "onCharacteristicWrite status=" + status + " data="
					+ ByteUtils.bytes2HexStr_v3(characteristic.getValue()));
			super.onCharacteristicWrite(gatt, characteristic, status);

			byte[] value = characteristic.getValue();
			// The lock is released before listeners are told, so the next chunk waiting in
			// acquireWriteLock can go ahead.
			releaseWriteLock(gatt);
			for (var item : getListeners()) {
				item.notifyData(value);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log2.info("BleCommunicator", "onConnectionStateChange newState=" + newState);
			// 2 and 0 are the values of BluetoothProfile.STATE_CONNECTED and STATE_DISCONNECTED.
			if (2 == newState) {
				// Discovery is started here; its callback, onServicesDiscovered, is what turns on
				// notifications.
				gatt.discoverServices();
				for (var item : getListeners()) {
					item.notifyStart();
				}
				var intent = new Intent("HON_RFID_DEV_CONNECTED");
				intent.putExtra("mac", gatt.getDevice().getAddress());
				app.broadcast.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
			} else if (0 == newState) {
				var intent = new Intent("HON_RFID_DEV_DISCONNECTED");
				intent.putExtra("mac", gatt.getDevice().getAddress());
				app.broadcast.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				for (var item : getListeners()) {
					item.notifyStop();
				}
				// A write awaiting its callback will not be confirmed on this link.
				releaseWriteLock(gatt);
				// After a disconnect the same gatt tries to reconnect on its own while reading.
				if (reading) {
					gatt.connect();
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log2.info("BleCommunicator", "onDescriptorRead");
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log2.info("BleCommunicator", "onDescriptorWrite");
		}

		@Override
		public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
			Log2.info("BleCommunicator", "onPhyUpdate");
			super.onPhyUpdate(gatt, txPhy, rxPhy, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log2.info("BleCommunicator", "onReadRemoteRssi");
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			Log2.info("BleCommunicator", "onReliableWriteCompleted");
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log2.info("BleCommunicator", "onServicesDiscovered status=" + status);
			super.onServicesDiscovered(gatt, status);

			// Runs whatever the status is; enableNotify only logs if the service or characteristic
			// is not there.
			enableNotify();
		}
	};

	BleCommunicator(Context context) {
		super(context);
		this.adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Turns on local notification for the notify characteristic, then writes
	 * ENABLE_NOTIFICATION_VALUE to its descriptor so the device starts sending; without a
	 * descriptor only the local part is done.
	 */
	private void enableNotify() {
		var service = gatt.getService(SERVICE_UUID);
		if (service != null) {
			var characteristic = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
			if (characteristic == null) {
				Log2.error("BleCommunicator", "Failed to get notify characteristic.");
				return;
			}

			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
		} else {
			Log2.error("BleCommunicator", "setNotify failed");
		}
	}

	@Override
	public int getStatus() {
		return ChannelDefaults.getStatus(this);
	}

	@Override
	public void startReading() {
		var address = getAddress();
		BluetoothDevice device;

		// With no address, no adapter or no device, listeners get notifyReady and no connection is
		// made.
		if (address != null && adapter != null) {
			device = adapter.getRemoteDevice(address);
			if (device == null) {
				for (var item : listeners) {
					item.notifyReady();
				}
				return;
			}

			// Any previous gatt is closed first so that its lock and connection do not carry over
			// to the new one.
			closeGatt();
			// Set before connecting, so a disconnect reported for this gatt leads to a reconnect.
			reading = true;
			gatt = device.connectGatt(getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
			return;
		}

		for (var item : listeners) {
			item.notifyReady();
		}
	}

	@Override
	public void stopReading() {
		// Cleared before disconnecting so the disconnect callback does not reconnect.
		reading = false;
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	@Override
	public void release() {
		// Disconnects first, then closes the gatt and drops it, so later writes fail with the
		// missing-service message.
		stopReading();
		closeGatt();
	}

	/** Closes the current gatt, if any; a write still awaiting its callback is given up. */
	private void closeGatt() {
		if (gatt != null) {
			gatt.close();
			releaseWriteLock(gatt);
			gatt = null;
		}
	}

	@Override
	public void writeData(byte[] data) {
		writeData(data, writeTimeout);
	}

	/**
	 * Returns true once every chunk has been handed to the gatt; for 45 bytes this writes chunks
	 * of 20, 20 and 5. On the first failure listeners get the whole data and the reason, and false
	 * is returned; chunks already sent are not taken back.
	 */
	public boolean writeData(byte[] data, long timeout) {
		var service = gatt == null ? null : gatt.getService(SERVICE_UUID);
		Log2.info("BleCommunicator", "writeData cmd=" + ByteUtils.bytes2HexStr_v3(data));
		// Fails when there is no gatt or the service is not found.
		if (service == null) {
			for (var item : listeners) {
				item.notifyStringData(data, "Failed to get bluetooth gatt service");
			}
			return false;
		}

		var characteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
		int sent, left;

		var length = data.length;
		if (length <= chunkSize) {
			// Data of up to 20 bytes goes out as one write, without copying.
			var result = writeChunk(characteristic, data, timeout);
			if (result != null) {
				for (var item : listeners) {
					item.notifyStringData(data, result);
				}
				return false;
			}
		} else {
			byte[] chunk;
			for (sent = 0; sent < length; ) {
				left = length - sent;
				if (left > chunkSize) {
					chunk = new byte[chunkSize];
					System.arraycopy(data, sent, chunk, 0, chunkSize);
					sent += chunkSize;
				} else {
					chunk = new byte[left];
					System.arraycopy(data, sent, chunk, 0, left);
					sent += left;
				}

				var result = writeChunk(characteristic, chunk, timeout);
				if (result != null) {
					for (var item : listeners) {
						item.notifyStringData(data, result);
					}
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Returns null when the write was submitted, or a message saying why not.
	 */
	private String writeChunk(BluetoothGattCharacteristic characteristic, byte[] chunk, long timeout) {
		String result = null;
		if (!acquireWriteLock(timeout)) {
			return "Device busy";
		}
		characteristic.setValue(chunk);
		boolean sent = gatt.writeCharacteristic(characteristic);

		// A write that was not submitted gets no callback, so the lock is freed here or later
		// chunks would wait until they time out.
		if (!sent) {
			releaseWriteLock(gatt);
		}

		if (sent) {
			result = null;
		} else {
			result = "Failed to write characteristic";
		}
		return result;
	}

	/**
	 * Polls every 10 ms until no write is pending and a gatt exists, then claims the flag under
	 * lock; it gives up once timeout milliseconds have passed. An interrupt is printed and the
	 * polling goes on.
	 */
	private boolean acquireWriteLock(long timeout) {
		boolean success = true;
		long current = System.currentTimeMillis();

		while (true) {
			if (System.currentTimeMillis() - current < timeout) {
				synchronized (lock) {
					if (!busy && gatt != null) {
						busy = true;
						break;
					}
				}

				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				success = false;
				break;
			}
		}

		if (!success) {
			Log2.error("BleCommunicator", "Device Busy");
		}

		return success;
	}

	private void releaseWriteLock(BluetoothGatt gatt) {
		synchronized (lock) {
			// Only the current gatt can clear the flag, so a callback from a gatt that was already
			// replaced does not free a write on the new one.
			if (gatt == this.gatt) {
				busy = false;
			}
		}
	}
}
