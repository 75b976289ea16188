/*
 * Runs one RFID reader, reached through a built-in serial module, USB or Bluetooth, and exposes it
 * to clients through RfidServiceBinder. A single broadcast receiver follows connect, disconnect,
 * USB attach and detach, trigger and adapter events, updates the connection flags and forwards
 * each event to the EventListeners. After a connect, createReader, initUsbUpdate or
 * createReaderAsync builds the underlying reader, passes it to rfidReader through setRawReader2
 * and reports through onReaderCreated2. onReaderCreated2 applies the region frequencies read from
 * the module and manages the Bluetooth auto-reconnect daemon. Tag reads set beepPending, which a
 * dedicated thread turns into start and stop messages for the beeper handler.
 */
package com.honeywell.rfidservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.honeywell.UpdateService.FirmwareActionController;
import com.honeywell.UpdateService.UpdateService;
import com.honeywell.rfidservice.rfid.AbstractRfidReader2;
import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.LocateListener;
import com.honeywell.rfidservice.rfid.LocateTagHelper;
import com.honeywell.rfidservice.rfid.AbstractRfidReader;
import com.honeywell.rfidservice.rfid.RawReaderSetter;
import com.honeywell.rfidservice.rfid.ReadTagListener;
import com.honeywell.rfidservice.rfid.ReaderController;
import com.honeywell.rfidservice.rfid.ReaderFactory;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RegionFreqTable;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.honeywell.rfidservice.rfid.RfidReaderException;
import com.honeywell.rfidservice.rfid.RfidReaderImpl;
import com.honeywell.rfidservice.rfid.SilionReader;
import scan.device.DeviceInfo;
import lib.api.FirmwareUpdateException;
import scan.device.ScanCallback;
import rfid.ble.BleRfidReader;
import app.broadcast.LocalBroadcastManager;
import pelbero.firmware.FirmwareExtractor;
import app.rfid.ReaderModel;
import lib.regulatory.RegulatoryHelper;
import rfid.comm.ParamStoreException;
import pelbero.reader2.AntennaSlot;
import pelbero.reader2.ParamKey;
import pelbero.reader2.ReaderConfig;
import pelbero.reader2.RfidException;
import pelbero.reader2.RfidReader2;
import scan.rfid.ReaderException;
import scan.rfid.ScanReader;
import app.log.Log2;
import lib.util.VolumeManager;
import lib.verify.FirmwareChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * State is shared between the main thread, the receiver, the beep threads and the reader-creation
 * workers. The service object's own monitor guards daemonRunning, connectionDaemon,
 * createRequestId and createReader's completion flag. The listener set is locked on itself, and
 * readLock guards Bluetooth service discovery.
 */
public class RfidService extends Service {

  private static final String TAG = "RfidService";


  private RfidServiceBinder binder;
  private LocalBroadcastManager broadcastManager;

  private Handler mainHandler;
  /**
   * Every add, remove and dispatch loop in this class locks the set itself, so a listener may be
   * added from another thread while events are being sent.
   */
  private final Set<EventListener> listeners;
  /**
   * True only after readRegionFlash has parsed a valid region index and frequency bitmap.
   * resetRegionFreq2 applies frequencies only while it is true, and scheduleReaderInit and
   * reinitRegion clear it before reading again.
   */
  private boolean hasReadFlash;
  /**
   * 保存所有的频点是否可用
   */

  private List<Boolean> frequencyFlags;

  private ConnectionState connectionState;

  /**
   * The binder's setAutoReconnect turns it on or off, and a USB attach while Bluetooth is
   * connected turns it off. onReaderCreated2 creates a daemon only while it is true.
   */
  private boolean autoReconnect;

  private ConnectionDaemon connectionDaemon;

  private com.honeywell.rfidservice.rfid.ReaderController readerAdapter;
  RfidReader rfidReader;

  /**
   * Read and written under the service monitor together with connectionDaemon. The receiver calls
   * into the daemon only while this is true.
   */
  private boolean daemonRunning;

  /**
   * Set only by a successful Bluetooth connectTo. The daemon needs it, because the daemon's
   * constructor rejects null.
   */
  private String macAddress;

  boolean usbConnected;   // whether the USB reader is connected
  private boolean btConnected;   // whether the Bluetooth reader is connected
  private String usbFirmwareVersion;
  private String btFirmwareVersion;

  /**
   * Set by setupUpdateReader or connectBluetooth, either to a newly opened RfidReader2 or to
   * rfidReader itself. UpdateConnection reads it when the update service connects.
   */
  Object activeReader;

  /**
   * Volatile because the tag listener and startBeep set it while the beep thread polls and clears
   * it. The beep thread clears it only after the stop message, so reads that arrive while a beep
   * plays are absorbed into that beep.
   */
  private volatile boolean beepPending;
  /**
   * Replaced with a fresh one-count latch after each beep, so each beep waits for its own stop
   * message.
   */
  private CountDownLatch beepLatch;   // used to block thread

  private Handler beeperHandler;

  private Thread beepThread;
  private HandlerThread beeperThread;

  /**
   * Written by onInventoryTag and startBeep, and copied into the start message by the beep thread
   * when it sends it.
   */
  private int beepCount;
  private int beepDuration;

  /**
   * Set by a USB disconnect and cleared on the next connect broadcast. While set, the beeper
   * handler does not start a beep.
   */
  private boolean stopping;

  /**
   * Serializes service discovery and UUID configuration between the connect broadcast's discovery
   * thread, connectBluetooth and createReaderAsync.
   */
  private final Object readLock;

  /**
   * Incremented under the service monitor by each createReaderAsync call. A worker whose id no
   * longer matches stops before its next attempt.
   */
  private int createRequestId;

  /**
   * Records which transport connectTo last opened, and is NONE after a failed connect. Only
   * isSerialMode reads it, so only the SERIAL value changes behavior.
   */
  private ConnectionType deviceType;


  private RegulatoryHelper regulatoryHelper;
  private BroadcastReceiver deviceReceiver;

  private ReadTagListener tagListener;

  //raw reader which created by adaptor
  private Object rawReader;

  private final Runnable beepRunnable;

  public BleRfidReader btReader;
  public ScanReader usbReader;


  // ---------------------- lifecycle methods -------------------

  public RfidService() {
    binder = new RfidServiceBinder();

    mainHandler = new Handler();
    listeners = new HashSet<>();
    // Created here, so rfidReader is non-null from construction on. Whether it has a usable reader
    // is asked through available().
    rfidReader = new RfidReader();
    readerAdapter = new ReaderController(rfidReader);

    autoReconnect = false;

    daemonRunning = false;

    beepLatch = new CountDownLatch(1);

    beepCount = 0;
    beepDuration = 0;

    readLock = new Object();

    createRequestId = 0;

    deviceType = ConnectionType.NONE;

    regulatoryHelper = null;

    // One receiver handles two sources. Local broadcasts carry device connect and disconnect,
    // remote RSSI, and the trigger and mode actions. System broadcasts carry USB attach and detach
    // and the Bluetooth adapter state. initService registers the receiver once with each source.
    deviceReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // stopping is cleared first so beeps can start again. Then the region read is scheduled
        // and the reader's current trigger mode is written back to it, before any listener hears
        // of the connection.
        if ("HON_RFID_DEV_CONNECTED".equals(action)) {
          stopping = false;
          setConnectionState(ConnectionState.STATE_CONNECTED);
          scheduleReaderInit();
          updateTriggerMode();
          // Any connection while DeviceConfig is not USB goes down the else branch, which sets the
          // device type to BLE.
          if (isUsbDevice()) {
            usbConnected = true;
            String device = intent.getStringExtra("device");
            synchronized (listeners) {
              if (listeners.size() > 0) {
                for (EventListener e : listeners) {
                  e.onDeviceConnected(device);
                }
              }
            }
          } else {
            DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_BLE);
            btConnected = true;
            String mac = intent.getStringExtra("mac");
            synchronized (listeners) {
              if (listeners.size() > 0) {
                for (EventListener e : listeners) {
                  e.onDeviceConnected(mac);
                }
              }
            }
            // A running daemon rebuilds the reader on every connect. This closes the daemon's
            // loop: its reconnectRunnable only restores the link, and this broadcast creates the
            // reader.
            synchronized (RfidService.this) {
              if (daemonRunning) {
                connectionDaemon.attemptCreate();
              }
            }
            // Discovers services in the background: up to 8 tries of a 200 ms discovery, stopping
            // at the first try whose UUID configuration succeeds. An exception ends only that try.
            Thread serviceThread = new Thread(new Runnable() {
              @Override
              public void run() {
                for (int i = 0; i < 8; i++) {
                  try {
                    final List services;
                    synchronized (readLock) {
                      services = btReader.findServices(200);
                      if (services != null && services.size() > 0) {
                        if (btReader.configureUuids("e093f3b5-00a3-a9e5-9eca-40016e0edc24",
                            "e093f3b5-00a3-a9e5-9eca-40026e0edc24",
                            "e093f3b5-00a3-a9e5-9eca-40036e0edc24")) {
                          break;
                        }
                      }
                    }

                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }
            });
            serviceThread.start();
          }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
          UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          // Only one vendor and product id pair counts as a supported reader; any other USB device
          // is ignored.
          if (isSupportedUsb(device)) {
            // A supported USB reader takes over. A connected Bluetooth reader is dropped, and auto
            // reconnect is turned off so that a later reader creation does not start a new daemon.
            if (btConnected) {
              autoReconnect = false;
              disconnect();
            }
            DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_USB);
            synchronized (listeners) {
              if (listeners.size() > 0) {
                for (EventListener e : listeners) {
                  e.onUsbDeviceAttached(getDeviceInfo());
                }
              }
            }
          }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
          UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          if (isSupportedUsb(device)) {
            // The reader is closed only if the service was in USB mode. The device type is then
            // detected again, which falls back to serial or BLE when no USB reader remains
            // present.
            if (isUsbDevice()) {
              usbReader.closeReader();
            }
            detectDeviceType();
            synchronized (listeners) {
              if (listeners.size() > 0) {
                for (EventListener e : listeners) {
                  e.onUsbDeviceDetached(getDeviceInfo());
                }
              }
            }
          }
        } else if ("HON_RFID_DEV_DISCONNECTED".equals(action)) {
          // The raw reader is detached and the tag listener removed before the type is detected
          // again. The branch below therefore follows the newly detected type, not the one the
          // device was connected with.
          setConnectionState(ConnectionState.STATE_DISCONNECTED);
          setRawReader2(null);
          detectDeviceType();
          if (isUsbDevice()) {
            usbConnected = false;
            String device = intent.getStringExtra("device");
            Log2.info(TAG, "Device disconnected: " + device
                + " listener.size=" + listeners.size());
            synchronized (listeners) {
              if (listeners.size() > 0) {
                for (EventListener e : listeners) {
                  e.onDeviceDisconnected(device);
                }
              }
            }
          } else {
            btConnected = false;
            // Both flags are cleared on this path, and a running daemon queues a reconnect three
            // seconds later.
            usbConnected = false;
            String mac = intent.getStringExtra("mac");
            Log2.info(TAG, "Device disconnected: " + mac
                + "    listener.size=" + listeners.size());
            synchronized (listeners) {
              if (listeners.size() > 0) {
                for (EventListener e : listeners) {
                  e.onDeviceDisconnected(mac);
                }
              }
            }
            synchronized (RfidService.this) {
              if (daemonRunning) {
                connectionDaemon.onDisconnect();
              }
            }
          }
        } else if ("com.honeywell.bccrfid.BEGIN_INVENTORY".equals(action)) {
          notifyTrigger(true);
        } else if ("com.honeywell.bccrfid.STOP_INVENTORY".equals(action)) {
          notifyTrigger(false);
        } else if ("com.honeywell.bccrfid.MODE_SWITCH".equals(action)) {
          // A mode of 0, or a missing extra, means BARCODE; any other value means RFID.
          int mode = intent.getIntExtra("mode", 0);
          synchronized (listeners) {
            if (listeners.size() > 0) {
              for (EventListener e : listeners) {
                e.onTriggerModeSwitched(mode == 0 ? TriggerMode.BARCODE : TriggerMode.RFID);
              }
            }
          }
        } else if ("HON_RFID_READ_REMOTE_RSSI".equals(action)) {
          synchronized (listeners) {
            if (listeners.size() > 0) {
              for (EventListener e : listeners) {
                // A missing rssi extra is reported as 0.
                e.onReadRemoteRssi(
                    (BluetoothDevice)intent.getParcelableExtra("device"),
                    intent.getIntExtra("rssi", 0));
              }
            }
          }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
          // disconnect when the Bluetooth adapter is turning off
          if (!isBluetoothAvailable() && !isUsbAvailable()) {
            // Reached only when DeviceConfig is neither serial nor USB. Only STATE_TURNING_OFF
            // disconnects; other states, and a missing extra read as 0, do nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (BluetoothAdapter.STATE_TURNING_OFF == state) {
              disconnect();
            }
          }
        }
      }
    };

    // Receives callbacks from rfidReader and is attached only while a raw reader is set. Inventory
    // reads request a beep. Locate reads go both to the listeners and to LocateTagHelper, which
    // holds locateListener so that it can drive the beeper directly.
    tagListener = new ReadTagListener() {
      @Override
      public void onInventoryTag() {
        // A volume ordinal of 0 is silent. On USB the count is always 5 and the duration is 2v-1.
        // On Bluetooth both are 2^v-1. For example, ordinal 2 gives count 5, duration 3 on USB and
        // count 3, duration 3 on Bluetooth.
        int volume = VolumeManager.getInstance(RfidService.this).getVolume().ordinal();
        if (volume > 0) {
          if (isUsbDevice()) {
            beepCount = 5;
            beepDuration = (volume * 2) - 1;
          } else {
            beepDuration = beepCount = ((int) Math.pow(2, volume)) - 1;
          }
          beepPending = true;
        }
      }

      @Override
      public void onLocateTagRead(int rssi) {
        synchronized (listeners) {
          if (listeners.size() > 0) {
            for (EventListener e : listeners) {
              e.onReceivedFindingTag(rssi);
            }
          }
        }
        LocateTagHelper.onTagRead(rssi);
      }

      @Override
      public void onStartLocateTag() {
        LocateTagHelper.startLocating(locateListener);
      }

      @Override
      public void onStopLocateTag() {
        LocateTagHelper.stopLocating();
      }
    };

    // Runs on its own thread until the service is destroyed, looking for a pending beep every 5 ms.
    // For each pending beep it posts a start message (what 0) at once and a stop message (what 1)
    // 50 ms later, then waits on beepLatch, which the stop message releases.
    beepRunnable = new Runnable() {
      @Override
      public void run() {
        while (!Thread.currentThread().isInterrupted()) {
          if (beepPending) {
            Message message = Message.obtain();
            message.arg1 = beepCount;
            message.arg2 = beepDuration;
            message.what = 0;
            // Both messages run on the beeper handler's thread. The stop message is sent 50 ms
            // after the start, and the latch keeps a second beep from starting before the stop has
            // been handled.
            beeperHandler.sendMessage(message);

            Message message1 = Message.obtain();
            message1.what = 1;
            beeperHandler.sendMessageDelayed(message1, 50);
            try {
              beepLatch.await();
            } catch (InterruptedException e) {
              e.printStackTrace();
              // The interrupt flag is restored, so the loop's interrupt check ends the loop once
              // this beep has been cleared.
              Thread.currentThread().interrupt();
            }
            beepPending = false;
            beepLatch = new CountDownLatch(1);
          } else {
            SystemClock.sleep(5);
          }
        }
      }
    };

    // Lets LocateTagHelper start and stop beeps itself through setBeepRaw, without going through
    // the beep thread.
    locateListener = new LocateListener() {
      @Override
      public void setBeepRaw(boolean flag, int count, int duration) {
        RfidService.this.setBeepRaw(flag, count, duration);
      }
    };

    hasReadFlash = false;
  }

  private LocateListener locateListener;

  /**
   * Package-level entry point for UpdateOperations.open, which passes null as the target.
   */
  static boolean connectReader(RfidService service, Object target) {
    return service.connectTo(target);
  }


  // ---------------------- life cycle methods --------------------------

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    initService();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (beepThread != null) {
      beepThread.interrupt();
    }
    if (beeperThread != null) {
      beeperThread.quit();
    }
    try {
      broadcastManager.unregisterReceiver(deviceReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      unregisterReceiver(deviceReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  // ---------------------- private methods --------------------------------

  private void initService() {
    Log2.info(TAG, "RfidService    init()    " + Build.DEVICE);
    setConnectionState(ConnectionState.STATE_DISCONNECTED);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter btFilter = new IntentFilter();
    btFilter.addAction("HON_RFID_DEV_CONNECTED");
    btFilter.addAction("HON_RFID_DEV_DISCONNECTED");
    btFilter.addAction("HON_RFID_READ_REMOTE_RSSI");
    btFilter.addAction("com.honeywell.bccrfid.BEGIN_INVENTORY");
    btFilter.addAction("com.honeywell.bccrfid.STOP_INVENTORY");
    btFilter.addAction("com.honeywell.bccrfid.MODE_SWITCH");
    // Device and trigger actions come through the in-process LocalBroadcastManager. USB and
    // adapter actions are system broadcasts, so they need a second registration on the context.
    broadcastManager.registerReceiver(deviceReceiver, btFilter);

    IntentFilter usbFilter = new IntentFilter();
    usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    usbFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    registerReceiver(deviceReceiver, usbFilter);
    // Both readers must exist before detectDeviceType, which asks usbReader whether a device is
    // present.
    btReader = new BleRfidReader(this);
    usbReader = new ScanReader(this);
    detectDeviceType();

    beepThread = new Thread(beepRunnable);
    beepThread.setDaemon(true); // neither beep thread keeps the process from ending
    beepThread.start();

    beeperThread = new HandlerThread("BeeperHandlerThread");
    beeperThread.setDaemon(true);
    beeperThread.start();

    // Runs on BeeperHandlerThread. A what 0 message starts a beep unless a USB disconnect has set
    // stopping. A what 1 message always stops the beep, sending count 1 and duration 1.
    beeperHandler = new Handler(beeperThread.getLooper()){
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);

        if(msg==null) return;

        switch (msg.what){
          case 0:
            int count = msg.arg1;
            int duration = msg.arg2;
            if(!stopping) {
              setBeepRaw(true, count, duration);
            }
            break;

          case 1:
            setBeepRaw(false, 1, 1);
            // The latch is always released, so the beep thread never stays blocked in await.
            beepLatch.countDown();
            break;
        }
      }
    };
  }

  /**
   * Picks the flag for the current transport: usbConnected in USB mode, btConnected otherwise.
   * connectTo also sets btConnected for the serial module.
   */
  private boolean isDeviceConnected() {
    if (isUsbDevice()) {
      return usbConnected;
    }
    return btConnected;
  }

  /**
   * Depends on deviceType from the last connectTo, not on DeviceConfig.
   */
  private boolean isSerialMode() {
    return ConnectionType.SERIAL == deviceType;
  }

  private boolean isUsbDevice() {
    return isUsbAvailable();
  }

  /**
   * True when DeviceConfig reports the serial module. connectTo relies on it to connect that
   * module without a MAC.
   */
  private boolean isBluetoothAvailable() {
    return DeviceConfig.isSerial();
  }

  private boolean isUsbAvailable() {
    return DeviceConfig.isUsb();
  }

  /**
   * Uses the same volume mapping as onInventoryTag (see the worked values there). Reached through
   * the binder's playReaderBeeper.
   */
  private void startBeep() {
    VolumeManager volumeManager = VolumeManager.getInstance(this);
    int volume = volumeManager.getVolume().ordinal();
    if (volume > 0) {
      if (isUsbDevice()) {
        beepCount = 5;
        beepDuration = (volume * 2) - 1;
      } else {
        beepDuration = beepCount = ((int) Math.pow(2, volume)) - 1;
      }
      beepPending = true;
    }
  }

  /**
   * Runs only if rfidReader already has a usable reader when the connect broadcast arrives. It
   * resets the region state at once. The flash read happens 1 s later on a new thread posted from
   * the main handler, so the receiver returns without waiting for the module.
   */
  private void scheduleReaderInit() {
    if (rfidReader != null && rfidReader.available()) {
      hasReadFlash = false;
      DeviceConfig.deviceNumber = -1;
      //读到模块频点
      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          Thread readMacThread = new Thread(new Runnable() {
            @Override
            public void run() {
              readRegionFlash();
            }
          });
          readMacThread.start();
        }
      }, 1000);
    }
  }

  /**
   * Queries the module up to 5 times, waiting 10 ms before each read and 100 ms after a bad
   * response. A valid response is exactly 34 bytes and starts with 85 then 170. Byte 2 holds the
   * region index, and bytes 3 onward hold one availability bit per frequency, lowest bit first.
   */
  private void readRegionFlash() {
    boolean success = false;
    int tryCount = 5;
    byte[] data = null;
    while (tryCount-- > 0) {
      queryDevice();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      data = readResponseBytes();
      Log2.dump(TAG, data);
      if (data.length == 34) {
        if ((data[0] & 0xff) == 85) {
          if ((data[1] & 0xff) == 170) {
            success = true;
            break;
          }
        }
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    if (success) {
      // 获取当前 region id
      DeviceConfig.deviceNumber = data[2] & 0xff;
      // An index past Region.values() returns with hasReadFlash still false, so no frequencies are
      // applied for it, and the region stays unknown.
      if (DeviceConfig.deviceNumber >= Region.values().length) {
        Log2.error(TAG, "Invalid region id: " + DeviceConfig.deviceNumber);
        DeviceConfig.deviceNumber = -1;
        return;
      }

      //保存当前的频点状态
      frequencyFlags = new ArrayList<>();
      // The table length decides how many flag bytes are read: the model's own table for the Hon
      // reader, and the shared RegionFreqTable otherwise.
      int frequencyCount;
      if (rfidReader.isHonReader()) {
        frequencyCount = AbstractRfidReader2.getModelFreqTable(readerAdapter.getReaderType())
            .length;
      } else {
        frequencyCount = RegionFreqTable.frequencies.length;
      }
      // Rounds up to whole bytes. For example, a 50-entry table gives 50/8 = 6 remainder 2, so 7
      // bytes (data[3] to data[9]) and 56 flags; the last 6 flags match no table entry.
      int freqFlagCount = frequencyCount % 8 == 0
          ? frequencyCount / 8 : frequencyCount / 8 + 1;
      int index = 0, validCount = 0;
      for (int i = 0; i < freqFlagCount; i++) {
        int freqFlag = data[i + 3] & 0xff;
        for (int j = 0; j < 8; j++) {
          // Bit j of flag byte i becomes flag 8*i+j. For example, a byte of 0x05 sets the first
          // and third flags of its group of eight.
          boolean flag = ((freqFlag >> j) & 0x1) == 1;
          frequencyFlags.add(index++, flag);
          if (flag) {
            ++validCount;
          }
        }
      }
      Log2.info(TAG, "Common.regionId = " + DeviceConfig.deviceNumber
          + "    Frequencies count = " + validCount);
      hasReadFlash = true;
    }
  }

  /**
   * Synchronous form of scheduleReaderInit for the create paths: it clears the region state and
   * reads the flash on the calling worker thread.
   */
  private void reinitRegion() {
    if (rfidReader != null && rfidReader.available()) {
      hasReadFlash = false;
      DeviceConfig.deviceNumber = -1;
      readRegionFlash();
    }
  }

  private boolean isReaderAvailable() {
    return rfidReader != null && rfidReader.available();
  }

  /**
   * Two device names, or the ro.vendor.hon.rfid system property set to yes, select the serial
   * module. Otherwise a present USB reader selects USB, and BLE is the fallback.
   */
  private void detectDeviceType() {
    String device = Build.DEVICE;
    if (device.equalsIgnoreCase("EDA51K-0R")
        || device.equalsIgnoreCase("EDA51K-1R")) {
      DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_SERIAL);
    } else {
      String prop = System.getProperty("ro.vendor.hon.rfid", "no");
      if ("yes".equals(prop)) {
        DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_SERIAL);
      } else if (usbReader.isDevicePresent()) {
        DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_USB);
      } else {
        DeviceConfig.setDeviceType(DeviceType.DEVICE_TYPE_BLE);
      }
    }
  }

  private void releaseReader() {
    if (rfidReader != null) {
      rfidReader.release();
    }
  }

  /**
   * Reached through the binder's decreaseReaderRef. It returns false before asking the reader
   * whenever the current transport's connected flag is false.
   */
  private boolean isConnectedAndReady() {
    if (!isDeviceConnected()) {
      return false;
    }
    if (isUsbDevice()) {
      return usbReader.isReady();
    } else {
      return btReader.isReady();
    }
  }

  /**
   * Builds the hop table from the region flash: every frequency whose flag is set is kept, in
   * table order, and the region and list go to the raw reader through setFrequencyHop. Nothing is
   * sent when the flash was not read, when the table or flag list is empty, or when no flag is
   * set. Exceptions are only logged.
   */
  private void resetRegionFreq2() {
    Log2.debug(TAG, "resetRegionFreq()    mHasReadFlash=" + hasReadFlash);
    if (rfidReader == null || !rfidReader.available()) {
      return;
    }
    if (hasReadFlash) {
      try {
        int[] frequencies = RegionFreqTable.frequencies;
        if (rfidReader.isHonReader()) {
          frequencies = AbstractRfidReader2
              .getModelFreqTable(readerAdapter.getReaderType());
        }
        if (frequencies.length < 1 || frequencyFlags.size() < 1) {
          return;
        }
        ArrayList<Integer> freqs = new ArrayList<>();
        for (int i = 0; i < frequencies.length; i++) {
          if (frequencyFlags.get(i)) {
            Log2.debug(TAG, "available freq " + i + " : " + frequencies[i]);
            freqs.add(frequencies[i]);
          }
        }
        if (freqs.size() > 0) {
          Log2.debug(TAG, "Set freq hop table,    size=" + freqs.size());
          setFrequencyHop(freqs, true);
        }
      } catch (Exception e) {
        e.printStackTrace();
        Log2.error(TAG, "resetRegionFreq() Exception: " + e.getMessage());
      }
    }
  }

  private boolean queryDevice() {
    return btReader.sendQuery();
  }

  /**
   * The service monitor is reentrant, so onReaderCreated2 and setAutoReconnect can call this while
   * already holding it. stop also cancels any reconnect already queued on the handler.
   */
  private void stopConnectionDaemon2() {
    Log2.info(TAG, "stopConnectionDaemon()");
    synchronized (this) {
      daemonRunning = false;
      if (connectionDaemon != null) {
        connectionDaemon.stop();
        connectionDaemon = null;
      }
    }
  }

  /**
   * Reached through the binder's enableBluetoothFota. USB always answers false; Bluetooth answers
   * with the module's self test.
   */
  private boolean isInventoryAvailable() {
    boolean result;
    if (!isUsbDevice()) {
      result = btReader.sendSelfTest();
    } else {
      result = false;
    }
    return result;
  }

  /**
   * Reads the mode from the reader for the current transport and writes the same mode back.
   */
  private void updateTriggerMode() {
    setTriggerMode(getTriggerMode());
  }

  private String getReaderModel() {
    String result = "";
    if (!isUsbDevice()) {
      result = btReader.getSwVersion();
    }
    return result;
  }

  /**
   * Backs getBatteryChargeCycle. USB returns queryChecksum directly. Bluetooth parses
   * getModuleInfo as an int and gives 0 for text that is not a number, such as "" or "12a".
   */
  private int getReaderPower() {
    if (isUsbDevice()) {
      return usbReader.queryChecksum();
    } else {
      String result = btReader.getModuleInfo();
      try {
        return Integer.parseInt(result);
      } catch (NumberFormatException e) {
        e.printStackTrace();
        return 0;
      }
    }
  }

  private String getReaderString() {
    String result;
    if (isUsbDevice()) {
      result = usbReader.queryStatusText();
    } else {
      result = btReader.getBatteryLevel();
    }
    return result;
  }

  /**
   * Backs getBatteryTemperature. The module text is parsed as a float, and text that cannot be
   * parsed, such as "" or "n/a", gives 0.
   */
  private float getReaderFloat() {
    float result;
    String module;
    if (isUsbDevice()) {
      module = usbReader.readTagId();
    } else {
      module = btReader.getModuleId();
    }
    try {
      result = Float.parseFloat(module);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      result = 0;
    }
    return result;
  }


  /**
   * USB reports only connected or disconnected, taken from usbConnected. For Bluetooth the link
   * state is combined with btConnected: a linked device counts as connecting until the connect
   * broadcast has set btConnected. Any other link state, such as disconnecting, reports
   * disconnected.
   */
  private ConnectionState getConnectionState() {
    if (isUsbDevice()) {
      if (usbConnected) {
        return ConnectionState.STATE_CONNECTED;
      } else {
        return ConnectionState.STATE_DISCONNECTED;
      }
    } else {
      int state = btReader.getConnectionState();
      if (state == BluetoothProfile.STATE_CONNECTED) {
        if (btConnected) {
          return ConnectionState.STATE_CONNECTED;
        } else {
          return ConnectionState.STATE_CONNECTING;
        }
      } else if (state == BluetoothProfile.STATE_CONNECTING) {
        return ConnectionState.STATE_CONNECTING;
      } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
        return ConnectionState.STATE_DISCONNECTED;
      }
    }
    return ConnectionState.STATE_DISCONNECTED;
  }


  private byte[] readResponseBytes() {
    //从btReader的接收数据管道中读取
    return btReader.getRawData();
  }

  //获取当前读到的EPC
  private String getLocateEpc() {
    return rfidReader.getLocateEPC();
  }

  //获取当前读到的版本信息

  private String getFirmwareVersion() {
    // Backs getRFIDAppVersion. USB reads readBarcode from usbReader; other transports ask
    // rfidReader for its software version and give "" when that throws.
    if (isUsbDevice()) {
      return usbReader.readBarcode();
    } else {
      try {
        return rfidReader.getSoftwareVersion();
      } catch (RfidReaderException e) {
        e.printStackTrace();
        return "";
      }
    }
  }

  /**
   * Like the version and temperature getters next to it, this gives "" (or 0 for temperature) when
   * rfidReader throws.
   */
  private String getHardwareVersion() {
    try {
      return rfidReader.getHardwareVersion();
    } catch (RfidReaderException e) {
      e.printStackTrace();
      return "";
    }
  }

  private String getSoftwareVersion() {
    try {
      return rfidReader.getSoftwareVersion();
    } catch (RfidReaderException e) {
      e.printStackTrace();
      return "";
    }
  }

  private float getTemperature() {
    try {
      return rfidReader.getTemperature();
    } catch (RfidReaderException e) {
      e.printStackTrace();
    }
    return 0;
  }

  private RfidReader getReader() {
    return rfidReader;
  }

  private ReaderVolume getVolume() {
    VolumeManager volumeManager = VolumeManager.getInstance(this);
    return volumeManager.getVolume();
  }

  private String getReaderSerial() {
    String result;
    if (isUsbDevice()) {
      result = usbReader.readSerial();
    } else {
      result = btReader.readSerialNumber();
    }
    return result;
  }

  private DeviceInfo getDeviceInfo() {
    return usbReader.getDeviceInfo();
  }

  //获取天线功率等级
  private AntennaPower[] getAntennaPowers() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    String antPower = pref.getString("__ant_powers", null); //读取天线功率
    // A missing preference yields null, which createReader treats as nothing to apply.
    return parseAntennaPowers(antPower);
  }

  private TriggerMode getTriggerMode() {
    TriggerMode result;
    if (isUsbDevice()) {
      result = usbReader.readTriggerMode();
    } else {
      result = btReader.getTriggerMode();
    }
    return result;
  }

  /**
   * Reached through the binder's increaseReaderRef; it is false whenever the current transport is
   * not connected.
   */
  public boolean isInventoryEnabled() {
    if (!isDeviceConnected()) {
      return false;
    }

    if (isUsbDevice()) {
      return usbReader.isEnabled();
    } else {
      return btReader.isEnabled();
    }
  }

  // Creates the serial reader, waiting at most two seconds for the worker thread
  private void createReader() {
    // The worker and this thread race to set completed[0] under the service monitor, and whichever
    // does so first decides the outcome. If the wait times out first, the worker's later result is
    // discarded and never passed to setRawReader2.
    final ConditionVariable condition = new ConditionVariable();
    final boolean[] completed = {false};

    final boolean[] success = {false};

    new Thread(new Runnable() {
      @Override
      public void run() {
        final long startAt = System.currentTimeMillis();

        // The type is captured before release. 1 means the Hon reader and 0 the other module. -1
        // means no reader was available, so the module model has to be probed.
        int readerType = -1;
        //当前模块不为空
        if (rfidReader != null) {
          if (rfidReader.available()) {
            readerType = rfidReader.isHonReader() ? 1 : 0;
          }
          rfidReader.release();
        }

        if (rfidReader == null) {
          rfidReader = new RfidReader();
          readerAdapter = new ReaderController(rfidReader);
        }

        String result = "";
        AbstractRfidReader createdReader = null;
        boolean ok;
        if (readerType > 0) {
          AbstractRfidReader2 rfidReader2 = ReaderFactory.create(getApplication());
          if (!rfidReader2.isConnected()) {
            result = "Failed to initialize reader";
            ok = false;
          } else {
            createdReader = rfidReader2;
            ok = true;
          }
        } else if (readerType == 0) {
          com.uhf.api.cls.a uhf = new com.uhf.api.cls.a();
          com.uhf.api.cls.a.l ret = uhf.g(DeviceConfig.getPortPath(), 1);
          Log2.info(TAG, "Connect serial port, ret is: " + ret.toString() +
              "    spend time: " + (System.currentTimeMillis() - startAt) +
              " address=" + DeviceConfig.getPortPath());

          // Only MT_OK_ERR is accepted; for any other value, its name becomes the logged failure
          // reason.
          if (ret != com.uhf.api.cls.a.l.MT_OK_ERR) {
            Log2.error(TAG, "Failed to connected: " + ret.toString());
            result = ret.toString();
            ok = false;
          } else {
            createdReader = new SilionReader(uhf, getApplication());
            ok = true;
          }
        } else {
          // Unknown type: ReaderFactory probes the model. UNKNOWN fails. A model other than SILION
          // is used if it is connected. SILION releases the probe and takes the same g and
          // SilionReader route as type 0.
          AbstractRfidReader2 rfidReader2 = ReaderFactory.create(getApplication());
          ReaderModel model = rfidReader2.getDeviceInfo();
          if (ReaderModel.UNKNOWN == model) {
            result = "Failed to detect module type";
            rfidReader2.release();
            ok = false;
          } else if (ReaderModel.SILION != model) {
            if (!rfidReader2.isConnected()) {
              result = "Failed to initialize reader";
              ok = false;
            } else {
              createdReader = rfidReader2;
              ok = true;
            }
          } else {
            rfidReader2.release();
            com.uhf.api.cls.a uhf = new com.uhf.api.cls.a();
            com.uhf.api.cls.a.l ret = uhf.g(DeviceConfig.getPortPath(), 1);
            Log2.info(TAG, "Connect serial port, ret is: " + ret.toString() +
                "    spend time: " + (System.currentTimeMillis() - startAt) +
                " address=" + DeviceConfig.getPortPath());

            if (ret != com.uhf.api.cls.a.l.MT_OK_ERR) {
              Log2.error(TAG, "Failed to connected: " + ret.toString());
              result = ret.toString();
              ok = false;
            } else {
              createdReader = new SilionReader(uhf, getApplication());
              ok = true;
            }
          }
        }

        synchronized (RfidService.this) {
          if (!completed[0]) {
            if (ok) {
              setRawReader2(createdReader);
              success[0] = true;
            } else {
              Log2.error(TAG, "Failed to create reader for reason: " + result);

            }
            condition.open();
            completed[0] = true;
          }
        }
      }
    }).start();

    boolean result;
    // block returns false after 2000 ms. The worker can still finish between the timeout and this
    // lock, so completed is checked again and the worker's success is used if it got there first.
    if (condition.block(2000)) {
      result = success[0];
    } else {
      synchronized (this) {
        if (!completed[0]) {
          completed[0] = true;
          result = false;
        } else {
          result = success[0];
        }
      }
    }

    // On failure, no antenna or frequency settings are applied and listeners are told of the
    // failure with a null reader.
    if (!result) {
      onReaderCreated2(false, null);
      return;
    }

    // Saved antenna powers are applied before the frequency table. An exception here is logged,
    // and creation still reports success.
    AntennaPower[] powers = getAntennaPowers();
    if (powers != null) {
      try {
        applyAntennaPowers(powers);
      } catch (RfidReaderException e) {
        e.printStackTrace();
      }
    }

    resetRegionFreq2();

    onReaderCreated2(true, rfidReader);
  }

  // Prepares the USB reader for a firmware update
  private boolean setupUpdateReader() {
    try {
      // Up to 3 attempts to set communication mode 2 and the SLR5300 module. After the loop,
      // retryCount is 0 or more only if an attempt reached break: success on the third try leaves
      // 0, while three failures leave -1.
      int retryCount = 3;
      while (retryCount-- > 0) {
        if (!usbReader.setParam(ParamKey.COMMUNICATION_MODE, Integer.valueOf(2))) {
          Log2.error(TAG, "Failed to set param -- communication mode");
          continue;
        }
        if (!usbReader.setParam(ParamKey.COMMUNICATION_MODULE,
            ReaderConfig.ModuleModel.MODOULE_SLR5300)) {
          Log2.error(TAG, "Failed to set param -- communication module");
          continue;
        }
        break;
      }
      if (retryCount < 0) {
        return false;
      }

      // For modules other than the Hon reader, a new RfidReader2 on antenna slot 1 becomes
      // activeReader; otherwise rfidReader itself does. Any exception during setup returns false.
      if (!rfidReader.isHonReader()) {
        RfidReader2 reader = null;
        // Create RFID reader
        int count = 3;
        while (count-- > 0) {
          try {
            reader = RfidReader2.open(AntennaSlot.of(1), this.usbReader);
          } catch (RfidException e) {
            e.printStackTrace();
            continue;
          }
          break;
        }

        // count is below 0 only when all 3 opens threw.
        if (count < 0 || reader == null) {
          Log2.error(TAG, "Failed to create reader for update");
          return false;
        }
        activeReader = reader;
      } else {
        activeReader = rfidReader;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  // Creates the USB reader on a worker thread
  private void initUsbUpdate() {
    // Captures the type and releases the reader the same way createReader does, but on the calling
    // thread before the worker starts.
    int readerType = -1;
    if (rfidReader != null) {
      if (rfidReader.available()) {
        readerType = rfidReader.isHonReader() ? 1 : 0;
      }
      rfidReader.release();
    }
    if (rfidReader == null) {
      rfidReader = new RfidReader();
      readerAdapter = new ReaderController(rfidReader);
    }
    final int detectedType = readerType;
    new Thread(new Runnable() {
      @Override
      public void run() {
        int count = 3;
        boolean result = false;
        // Up to 3 attempts, each setting communication mode 0 and the SLR5300 module without
        // checking the setParam results. Type 1 builds the rfid package BleRfidReader over
        // usbReader. Type 0 opens an RfidReader2 wrapped in RfidReaderImpl. An unknown type probes
        // the model and takes whichever route fits. An UNKNOWN model or an unconnected wrapper
        // ends only that attempt.
        while (count-- > 0) {
          try {
            usbReader.setParam(ParamKey.COMMUNICATION_MODE, Integer.valueOf(0));
            usbReader.setParam(ParamKey.COMMUNICATION_MODULE, ReaderConfig.ModuleModel.MODOULE_SLR5300);

            AbstractRfidReader2 rfidReader2;
            RfidReader2 reader;
            if (detectedType > 0) {
              rfidReader2 = new com.honeywell.rfidservice.rfid.BleRfidReader.ReaderBuilder()
                  .setContext(getApplication())
                  .setReader(usbReader)
                  .build();
              boolean flag;
              if (!rfidReader2.isConnected()) {
                flag = false;
                rfidReader2.release();
                Log2.error(TAG, "Init failure");
              } else {
                flag = true;
                setRawReader2(rfidReader2);
              }

              if (flag) {
                result = true;
                break;
              }
            } else if (detectedType == 0) {
              try {
                reader = RfidReader2.open(AntennaSlot.of(1), usbReader);
              } catch (RfidException e) {
                e.printStackTrace();
                continue;
              }
              RfidReaderImpl readerImpl = new RfidReaderImpl(reader, getApplication());
              setRawReader2(readerImpl);
              result = true;
              break;
            } else {
              rfidReader2 = new com.honeywell.rfidservice.rfid.BleRfidReader.ReaderBuilder()
                  .setContext(getApplication())
                  .setReader(usbReader)
                  .build();
              ReaderModel model = rfidReader2.getDeviceInfo();
              if (ReaderModel.UNKNOWN == model) {
                Log2.error(TAG, "Failed to detect module type.");
                rfidReader2.release();
              } else if (ReaderModel.SILION == model) {
                rfidReader2.release();
                try {
                  reader = RfidReader2.open(AntennaSlot.of(1), usbReader);
                } catch (RfidException e) {
                  e.printStackTrace();
                  continue;
                }
                RfidReaderImpl readerImpl = new RfidReaderImpl(reader, getApplication());
                setRawReader2(readerImpl);
                result = true;
                break;
              } else {
                if (rfidReader2.isConnected()) {
                  setRawReader2(rfidReader2);
                  result = true;
                  break;
                } else {
                  rfidReader2.release();
                  Log2.error(TAG, "Init failure");
                }
              }
            }
          } catch (RfidException e) {
            e.printStackTrace();
            result = false;
          }
        }

        // On success, the region flash is read again before listeners are told. On failure,
        // listeners are told first, and then the cached version is cleared and the USB reader
        // closed.
        if (result) {
          reinitRegion();
          usbFirmwareVersion = usbReader.readBarcode();
          // notify listener
          onReaderCreated2(true, rfidReader);
        } else {
          onReaderCreated2(false, null);

          usbFirmwareVersion = null;
          usbReader.closeReader();
        }
      }
    }).start();
  }

  //断开连接
  public boolean disconnect() {
    // USB sets stopping so no beep starts until the next connect broadcast, closes the reader,
    // detaches the raw reader and always returns true. Every other mode stops the daemon before
    // dropping the link, so the disconnect broadcast finds no daemon running and queues no
    // reconnect; the result is whether btReader.disconnect returned 0.
    if (isUsbDevice()) {
      stopping = true;
      usbReader.closeReader();
      setRawReader2(null); //通知到RfidReader断开连接
      setConnectionState(ConnectionState.STATE_DISCONNECTED);
    } else { // Bluetooth device
      btConnected = false;
      stopConnectionDaemon2();
      setRawReader2(null);
      return btReader.disconnect() == 0;
    }
    return true;
  }

  //强制触发读写
  private boolean setTriggerRaw(boolean flag) {
    if (isUsbDevice()) {
      return false;
    }
    return btReader.sendByte(flag ? (byte) 1 : 0);
  }

  // Prepares the connected reader for a firmware update
  private boolean checkConnected() {
    // Serial mode needs no preparation. The USB and Bluetooth paths set activeReader for the
    // update, and both ask rfidReader whether it is the Hon reader.
    if (!isDeviceConnected()) {
      Log2.error(TAG, "Not connected");
      return false;
    } else {
      if (isSerialMode()) {
        return true;
      } else {
        if (isUsbDevice()) {
          return setupUpdateReader();
        } else {
          return connectBluetooth();
        }
      }
    }
  }

  //触发读标签
  private void notifyTrigger(boolean flag) {
    // don't run if having no listeners
    synchronized (listeners) {
      if (listeners.size() > 0) {
        for (EventListener listener : listeners) {
          listener.onRfidTriggered(flag);
        }
      }
    }
  }

  //设置读标签时的EPC
  private void setLocateEpc(String epc) {
    if (rfidReader != null) {
      rfidReader.setLocateEPC(epc);
    }
  }

  //设置读写器对象
  private void setRawReader2(Object reader) {
    Log2.debug(TAG, "setRawReader(" + reader + ")");
    new RawReaderSetter(rfidReader).apply(reader);
    rawReader = reader;
    if (rawReader != null) {
      rfidReader.setTagReadListener(tagListener);
    } else {
      rfidReader.removeTagReadListener(tagListener);
    }
  }

  //将指定蓝牙设置为 beep 或者 non-beep
  private void setBeepEnabled(boolean enabled) throws FirmwareUpdateException {
    // Backs setTriggerSwitchStatus. Each transport's firmware exception becomes a
    // FirmwareUpdateException naming the cached firmware version, which is null when no create has
    // succeeded or the last one failed.
    try {
      if (isUsbDevice()) {
        usbReader.setBuzzer(enabled);
      } else {
        btReader.setBeep(enabled);
      }
    } catch (BtFirmwareException e) {
      throw new FirmwareUpdateException("Unsupported BT Firmware Version: " + btFirmwareVersion);
    } catch (ReaderException e) {
      throw new FirmwareUpdateException("Unsupported USB Firmware Version: " + usbFirmwareVersion);
    }
  }

  //连接蓝牙
  private boolean connectBluetooth() {
    // Prepares Bluetooth for an update in up to 3 rounds: service discovery (2000), UUID
    // configuration, communication mode 2, the SLR5300 module, then timeouts of 20 and 100. A
    // failing step starts the next round. Once every step passes, the method returns from inside
    // the loop: true when activeReader is set, false if the RfidReader2 could not be opened or
    // anything threw.
    int retryCount = 3;
    while (retryCount-- > 0) {
      try {
        synchronized (readLock) {
          //获取蓝牙模块中的支持的全部uuid服务
          btReader.findServices(2000);
          //判断蓝牙中是否存在对应的uuid
          boolean ok = btReader.configureUuids("e093f3b5-00a3-a9e5-9eca-40016e0edc24",
              "e093f3b5-00a3-a9e5-9eca-40026e0edc24", "e093f3b5-00a3-a9e5-9eca-40036e0edc24");
          if (!ok) {
            Log2.error(TAG, "Failed to find services");
            continue;
          }
        }

        if (!btReader.setParam(ParamKey.COMMUNICATION_MODE, Integer.valueOf(2))) {
          Log2.error(TAG, "Failed to set param -- communication mode");
          continue;
        }
        if (!btReader.setParam(ParamKey.COMMUNICATION_MODULE,
            ReaderConfig.ModuleModel.MODOULE_SLR5300)) {
          Log2.error(TAG, "Failed to set param -- communication module");
          continue;
        }

        btReader.setTimeouts(20, 100);

        RfidReader2 reader = null;
        if (!rfidReader.isHonReader()) {
          int count = 3;
          while (count-- > 0) {
            try {
              // Create RFID reader
              reader = RfidReader2.open(AntennaSlot.of(1), btReader);
            } catch (RfidException e) {
              e.printStackTrace();
              continue;
            }
            break;
          }

          if (count < 0 || reader == null) {
            Log2.error(TAG, "Failed to create reader for update");
            return false;
          }
          activeReader = reader;
        } else {
          activeReader = rfidReader;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
      return true;
    }
    return false;
  }

  // Connects to the USB reader, or to the Bluetooth reader with the given MAC
  private boolean connectTo(Object target) {
    boolean result = false;
    // target is used only for Bluetooth and must be a MAC string. With isBluetoothAvailable() true
    // (a handheld with the built-in module) a non-String target connects that module; USB ignores
    // the target.
    if (isBluetoothAvailable() && !(target instanceof String)) {
      deviceType = ConnectionType.SERIAL;
      btConnected = result = true;
    } else if (isUsbAvailable()) {
      try {
        result = usbReader.open();
        if (result) {
          deviceType = ConnectionType.USB;
        }
      } catch (ParamStoreException e) {
        e.printStackTrace();
      }
    } else if (!(target instanceof String)) {
      Log2.error(TAG, "Parameter should be a String object.");
    } else {
      // An existing or pending link is dropped before the new connect.
      if (ConnectionState.STATE_DISCONNECTED != getConnectionState()) {
        btReader.disconnect();
      }
      Log2.info(TAG, "connect(" + target + ")");
      // Only a return of 0 counts as connected, and only then is the MAC kept for the daemon.
      // btConnected is not set here; the connect broadcast sets it.
      int ret = btReader.connect((String) target, 4);
      if (ret != 0) {
        Log2.error(TAG, "connect()    rc = " + ret);
      } else {
        macAddress = (String) target;
        deviceType = ConnectionType.BLUETOOTH;
        result = true;
      }
    }

    // Any failed path, including a caught ParamStoreException, leaves deviceType NONE, which makes
    // isSerialMode false.
    if (!result) {
      deviceType = ConnectionType.NONE;
    }
    return result;
  }

  private void setConnectionState(ConnectionState state) {
    connectionState = state;
  }

  /**
   * The regulatory lookups share one pattern. A null region gives null. Those that pass rfidReader
   * to the helper also need it to be available. RegulatoryHelper is created on first use and then
   * kept.
   */
  private Regulatory[] getRegulatoryRegionsAll(RegulatoryRegion region) {
    if (region == null) {
      Log2.error(TAG, "Invalid region parameter.");
      return null;
    }
    if (rfidReader == null || !rfidReader.available()) {
      Log2.error(TAG, "Reader not available");
      return null;
    }
    if (regulatoryHelper == null) {
      regulatoryHelper = new RegulatoryHelper(RfidService.this);
    }
    return regulatoryHelper.regulatoryRegionsAll(rfidReader, region);
  }

  /**
   * Only vendor id 3118 with product id 4330 is accepted; a null device is not.
   */
  private boolean isSupportedUsb(UsbDevice device) {
    if (device == null) {
      return false;
    }
    return device.getVendorId() == 3118
        && device.getProductId() == 4330;
  }

  //异步创建读写器对象
  private void createReaderAsync() {
    int readerType = -1;
    if (rfidReader != null) {
      if (rfidReader.available()) {
        readerType = rfidReader.isHonReader() ? 1 : 0;
      }
      rfidReader.release();
    }
    if (rfidReader == null) {
      rfidReader = new RfidReader();
      readerAdapter = new ReaderController(rfidReader);
    }

    // The id is taken under the service monitor and each worker attempt checks it again, so a
    // newer call supersedes an older worker. A superseded worker returns without calling
    // onReaderCreated2.
    synchronized (this) {
      final int requestId = ++createRequestId;
      final int detectedType = readerType;
      Thread neThread = new Thread(new Runnable() {
        @Override
        public void run() {
          int retryCount = 3;
          boolean result = false;
          // Each of up to 3 attempts first runs discovery and UUID configuration under readLock;
          // if that fails, the attempt ends without a log. Otherwise mode 0, the SLR5300 module
          // and the timeouts are set, and the reader is built as in initUsbUpdate but over
          // btReader. An exception ends only that attempt.
          while (retryCount-- > 0) {
            //新的重连请求到来了，抛弃此次请求
            synchronized (RfidService.this) {
              if (createRequestId != requestId) {
                Log2.warn(TAG, "A new create reader request is processing, ignore this request.");
                return;
              }
            }
            try {
              boolean servOk;
              AbstractRfidReader2 rfidReader2;
              RfidReader2 reader;
              //初始化UUID通信协议号
              synchronized (readLock) {
                //获取蓝牙模块支持的全部服务号
                btReader.findServices(2000);
                servOk = btReader.configureUuids("e093f3b5-00a3-a9e5-9eca-40016e0edc24",
                    "e093f3b5-00a3-a9e5-9eca-40026e0edc24",
                    "e093f3b5-00a3-a9e5-9eca-40036e0edc24");
              }
              if (servOk) {

                btReader.setParam(ParamKey.COMMUNICATION_MODE, Integer.valueOf(0));
                btReader.setParam(ParamKey.COMMUNICATION_MODULE, ReaderConfig.ModuleModel.MODOULE_SLR5300);
                btReader.setTimeouts(20, 100);
                //连接RFID的协议
                if (detectedType > 0) {
                  rfidReader2 = new com.honeywell.rfidservice.rfid.BleRfidReader.ReaderBuilder()
                      .setContext(getApplication())
                      .setReader(btReader)
                      .build();
                  boolean flag;
                  if (!rfidReader2.isConnected()) {
                    flag = false;
                    rfidReader2.release();
                    Log2.error(TAG, "Init failure");
                  } else {
                    flag = true;
                    setRawReader2(rfidReader2);
                  }

                  if (flag) {
                    result = true;
                    break;
                  }
                } else if (detectedType == 0) {
                  try {
                    reader = RfidReader2.open(AntennaSlot.of(1), btReader);
                  } catch (RfidException e) {
                    e.printStackTrace();
                    continue;
                  }
                  RfidReaderImpl readerImpl = new RfidReaderImpl(reader, getApplication());
                  setRawReader2(readerImpl);
                  result = true;
                  break;
                } else {
                  rfidReader2 = new com.honeywell.rfidservice.rfid.BleRfidReader.ReaderBuilder()
                      .setContext(getApplication())
                      .setReader(btReader)
                      .build();
                  ReaderModel model = rfidReader2.getDeviceInfo();
                  if (ReaderModel.UNKNOWN == model) {
                    Log2.error(TAG, "Failed to detect module type.");
                    rfidReader2.release();
                  } else if (ReaderModel.SILION == model) {
                    rfidReader2.release();
                    try {
                      reader = RfidReader2.open(AntennaSlot.of(1), btReader);
                    } catch (RfidException e) {
                      e.printStackTrace();
                      continue;
                    }
                    RfidReaderImpl readerImpl = new RfidReaderImpl(reader, getApplication());
                    setRawReader2(readerImpl);
                    result = true;
                    break;
                  } else {
                    if (rfidReader2.isConnected()) {
                      setRawReader2(rfidReader2);
                      result = true;
                      break;
                    } else {
                      rfidReader2.release();
                      Log2.error(TAG, "Init failure");
                    }
                  }
                }
              }
            } catch (Exception e) {
              Log2.error(TAG, "Exception on create ble reader: " + e.toString());
              e.printStackTrace();
              result = false;
            }
          }

          // On success, the region flash is read again and the module's app version cached for
          // later error messages.
          if (result) {
            reinitRegion();
            btFirmwareVersion = btReader.getAppVersion();
            onReaderCreated2(true, rfidReader);
          } else {
            btFirmwareVersion = null;
            onReaderCreated2(false, null);
          }
        }
      });
      neThread.start();
    }
  }

  private Regulatory[] getRegionRegulatoriesAll(Region region) {
    if (region == null) {
      Log2.error(TAG, "Invalid region parameter.");
      return null;
    }
    if (rfidReader == null || !rfidReader.available()) {
      Log2.error(TAG, "Reader not available");
      return null;
    }
    if (regulatoryHelper == null) {
      regulatoryHelper = new RegulatoryHelper(RfidService.this);
    }
    return regulatoryHelper.regionRegulatoriesAll(rfidReader, region);
  }

  private void setTriggerMode(TriggerMode mode) {
    if (isUsbDevice()) {
      usbReader.setTriggerMode(mode);
    } else {
      btReader.setTriggerMode(mode);
    }
  }

  /**
   * flag1 true replaces rfidReader before the create paths read its type. In serial mode
   * createReader runs instead of the USB or Bluetooth path.
   */
  private void reconnectReader(boolean flag1) {
    // Does nothing while the current transport is disconnected. The daemon's attemptCreate passes
    // this check because it runs after the connect broadcast has set btConnected.
    if (!isDeviceConnected()) {
      return;
    }
    if (flag1) {
      if (rfidReader != null) {
        rfidReader.release();
      }
      rfidReader = new RfidReader();
      readerAdapter = new ReaderController(rfidReader);
    }

    if (isSerialMode()) {
      createReader();
    } else if (isUsbDevice()) {
      initUsbUpdate();
    } else {
      createReaderAsync();
    }
  }

  private Regulatory[] getRegionRegulatoryList(Region region, int index) {
    if (region == null) {
      Log2.error(TAG, "Invalid region parameter.");
      return null;
    }
    if (rfidReader == null || !rfidReader.available()) {
      Log2.error(TAG, "Reader not available");
      return null;
    }
    if (regulatoryHelper == null) {
      regulatoryHelper = new RegulatoryHelper(RfidService.this);
    }
    return regulatoryHelper.regionRegulatoryList(rfidReader, region, index);
  }

  /**
   * On success, any daemon is replaced with a fresh one when autoReconnect is on and a Bluetooth
   * address is known. On failure, the reader is disconnected only while a daemon runs. Listeners
   * are called on the main handler.
   */
  private void onReaderCreated2(final boolean flag1, final RfidReader mRfidReader) {
    Log2.info(TAG, "onReaderCreated()    succ=" + flag1
        + "    reader=" + mRfidReader);
    synchronized (this) {
      if (flag1) {
        stopConnectionDaemon2();
        if (autoReconnect && macAddress != null) {
          Log2.info(TAG, "Create connection daemon.");
          daemonRunning = true;
          connectionDaemon = new ConnectionDaemon(macAddress, mainHandler);
        }
      } else {
        if (daemonRunning) {
          disconnect();
        }
      }
    }
    // Runs outside the monitor after either outcome, and returns early unless a reader is
    // available and the flash has been read.
    resetRegionFreq2();
    // Listener calls are posted to the main handler, so they run after this method returns, on the
    // main looper, even when creation ran on a worker.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        synchronized (listeners) {
          for (EventListener e : listeners) {
            e.onReaderCreated(flag1, mRfidReader);
          }
        }
      }
    });
  }

  private void setVolume(ReaderVolume volume) {
    VolumeManager volumeManager = VolumeManager.getInstance(this);
    volumeManager.setVolume(volume);
  }

  // Drives the reader's beeper
  private boolean setBeepRaw(boolean flag, int count, int duration) {
    // Always returns true. USB passes the values to setScanParams; Bluetooth sends the flag, count
    // and duration, each cast to a byte.
    if (isUsbDevice()) {
      usbReader.setScanParams(flag, count, duration);
    } else {
      btReader.sendThreeBytes(flag ? (byte) 1 : 0, (byte) count, (byte) duration);
    }
    return true;
  }

  /**
   * A missing or unreadable file returns false before any connection check; otherwise the path
   * becomes a file Uri and goes to startFirmwareUpdate.
   */
  private boolean updateFromFile(String path, RfidFirmwareUpdateListener listener) {
    File file = new File(path);
    if (!file.exists() || !file.canRead()) {
      return false;
    } else {
      return startFirmwareUpdate(getApplicationContext(), Uri.fromFile(file), listener);
    }
  }

  //升级蓝牙模块的对应硬件设备的固件
  private boolean startFirmwareUpdate(final Context context, final Uri uri,
      final RfidFirmwareUpdateListener listener) {
    // The array lets the connection find itself: UpdateConnection is stored in slot 0, and
    // UpdateCallback later unbinds connections[0].
    final ServiceConnection[] connections = new ServiceConnection[1];
    // Serial mode skips checkConnected entirely. In other modes, a failed preparation returns
    // false and nothing is bound.
    if (!isSerialMode() && !checkConnected()) {
      return false;
    } else {
      FirmwareActionController actionController = new FirmwareActionController() {
        @Override
        public FirmwareActionController.ActionResult getAction(
            FirmwareExtractor.FirmwareComponent component) {
          // On USB the SILION_RFID firmware component is skipped. Every other component continues,
          // and so does every component on other transports.
          if (isUsbDevice() && FirmwareExtractor.FirmwareComponent.SILION_RFID == component) {
            return FirmwareActionController.ActionResult.ACTION_SKIP;
          } else {
            return FirmwareActionController.ActionResult.ACTION_CONTINUE;
          }
        }
      };
      connections[0] = new UpdateConnection(this, connections, context, uri, listener,
          actionController);
      // Returns true once binding has been requested, whatever bindService returns. The update
      // itself starts in UpdateConnection after the service connects.
      bindService(new Intent(this, UpdateService.class), connections[0],
          Context.BIND_AUTO_CREATE);
      return true;
    }
  }

  //更新固件服务升级入口
  private boolean startUpdateService(Uri uri, ScanCallback listener) {
    // Unlike startFirmwareUpdate, there is no connection check here; UpdateOperations.open
    // connects the reader when the update service asks for it. Always returns true.
    ServiceConnection[] connections = new ServiceConnection[1];
    connections[0] = new FirmwareUpdateConnection(this, listener, connections, uri);
    bindService(new Intent(this, UpdateService.class), connections[0],
        Context.BIND_AUTO_CREATE);
    return true;
  }

  /**
   * A null stream, an IOException or a failed FirmwareChecker check all give INVALID_FILE. A
   * stream that was opened is closed in every case.
   */
  private BTFirmwareErrorCode validateBtFirmware(Uri uri) {
    InputStream in = null;
    try {
      in = getContentResolver().openInputStream(uri);
      if (in == null) {
        return BTFirmwareErrorCode.INVALID_FILE;
      }
      return FirmwareChecker.check(in) ? BTFirmwareErrorCode.VALID_FILE
          : BTFirmwareErrorCode.INVALID_FILE;
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return BTFirmwareErrorCode.INVALID_FILE;
  }

  //升级蓝牙RFID主机固件
  private BTFirmwareErrorCode updateBtFirmware(Uri uri, String address) {
    return UpdateService.validateFirmware(getApplicationContext(), uri, address);
  }

  //设置自定义频点
  private void setFrequencyHop(ArrayList<Integer> frequencyList,
      boolean includeInCustomerList) {
    // Needs a raw reader and a valid region index. It is reached only from resetRegionFreq2 while
    // hasReadFlash is true, and readRegionFlash sets that only for an index inside
    // Region.values().
    if (rawReader == null) {
      Log2.error(TAG, "Raw reader not exist!");
      return;
    }
    Region region = Region.values()[DeviceConfig.deviceNumber];
    try {
      readerAdapter.setReaderRegion(rawReader, region);
      readerAdapter.setReaderFrequencies(rawReader, frequencyList, includeInCustomerList);
    } catch (RfidReaderException e) {
      e.printStackTrace();
    }
  }

  //解码天线对应的功率
  private AntennaPower[] parseAntennaPowers(String antPower) {
    if (antPower == null) {
      return null;
    }
    // split antenna, and read settings.
    // antenna e.g. "1-33-2"
    String[] antennas = antPower.split(";");
    // Parsing is all or nothing. "1-33-2;2-30-1" gives two entries, but any part without exactly
    // three numbers, such as "1-33", or any non-integer returns null for the whole string. An
    // empty string also gives null, since it splits into one part with one item.
    AntennaPower[] antennaPowers = new AntennaPower[antennas.length];

    for (int i = 0; i < antennas.length; i++) {
      String[] items = antennas[i].split("-");
      if (3 != items.length) {
        return null;
      }
      try {
        antennaPowers[i] = new AntennaPower(Integer.parseInt(items[0]),
            Integer.parseInt(items[1]), Integer.parseInt(items[2]));
      } catch (NumberFormatException e) {
        e.printStackTrace();
        return null;
      }
    }

    return antennaPowers;
  }

  //设置设备天线对应的功率
  private void applyAntennaPowers(AntennaPower[] antennaPowers) throws RfidReaderException {
    if (rfidReader != null) {
      rfidReader.setAntennaPower(antennaPowers);
    }
  }

  private Regulatory getRegulatory(RegulatoryRegion region, int number) {
    if (region == null) {
      Log2.error(TAG, "Invalid region parameter.");
      return null;
    }
    if (rfidReader == null || !rfidReader.available()) {
      Log2.error(TAG, "Reader not available");
      return null;
    }
    if (regulatoryHelper == null) {
      regulatoryHelper = new RegulatoryHelper(RfidService.this);
    }
    return regulatoryHelper.regulatory(rfidReader, region, number);
  }

  private Regulatory[] getRegulatoryRegions(RegulatoryRegion region) {
    if (region == null) {
      Log2.error(TAG, "Invalid region parameter.");
      return null;
    }
    if (regulatoryHelper == null) {
      regulatoryHelper = new RegulatoryHelper(this);
    }
    return regulatoryHelper.regulatoryRegions(region);
  }

  private Regulatory getRegionRegulatory(Region region, int index) {
    if (region == null) {
      Log2.error(TAG, "Invalid region parameter.");
      return null;
    }
    if (rfidReader == null || !rfidReader.available()) {
      Log2.error(TAG, "Reader not available");
      return null;
    }
    if (regulatoryHelper == null) {
      regulatoryHelper = new RegulatoryHelper(RfidService.this);
    }
    return regulatoryHelper.regionRegulatory(rfidReader, region, index);
  }

  private Regulatory[] getRegionRegulatories(Region region) {
    if (region == null) {
      Log2.error(TAG, "Invalid region parameter.");
      return null;
    }
    if (regulatoryHelper == null) {
      regulatoryHelper = new RegulatoryHelper(RfidService.this);
    }
    return regulatoryHelper.regionRegulatories(region);
  }

  private Regulatory[] getRegulatoryList(RegulatoryRegion region, int index) {
    if (region == null) {
      Log2.error(TAG, "Invalid region parameter.");
      return null;
    }
    if (rfidReader == null || !rfidReader.available()) {
      Log2.error(TAG, "Reader not available");
      return null;
    }
    if (regulatoryHelper == null) {
      regulatoryHelper = new RegulatoryHelper(RfidService.this);
    }
    return regulatoryHelper.regulatoryList(rfidReader, region, index);
  }

  // ---------------------- inner classes ----------------------------------

  private enum ConnectionType {
    NONE,
    SERIAL,
    USB,
    BLUETOOTH
  }

  //binder类
  public class RfidServiceBinder extends Binder {

    public boolean readerAvailable() {
      return RfidService.this.isReaderAvailable();
    }

    public void releaseReader() {
      RfidService.this.releaseReader();
    }

    /**
     * Returns isInventoryEnabled, and decreaseReaderRef returns isConnectedAndReady; neither keeps
     * a reference count.
     */
    public boolean increaseReaderRef() {
      return RfidService.this.isInventoryEnabled();
    }

    public boolean decreaseReaderRef() {
      return RfidService.this.isConnectedAndReady();
    }

    public boolean enableBluetoothFota() {
      return RfidService.this.isInventoryAvailable();
    }

    public boolean connect(Object target) {
      return RfidService.this.connectTo(target);
    }

    public boolean disconnect() {
      return RfidService.this.disconnect();
    }

    public void setTriggerSwitchStatus(boolean enabled) throws FirmwareUpdateException {
      RfidService.this.setBeepEnabled(enabled);
    }

    public String getBluetoothModuleAppVersion() {
      return RfidService.this.getAppVersion();
    }

    public String getBluetoothModuleHwVersion() {
      return RfidService.this.getHwVersion();
    }

    public String getBluetoothModuleSwVersion() {
      return RfidService.this.getReaderModel();
    }

    /**
     * The three battery getters map to getReaderPower, getReaderString and getReaderFloat, each
     * choosing its USB or Bluetooth source by the current device type.
     */
    public int getBatteryChargeCycle() {
      return RfidService.this.getReaderPower();
    }

    public String getBatteryLevel() {
      return RfidService.this.getReaderString();
    }

    public float getBatteryTemperature() {
      return RfidService.this.getReaderFloat();
    }

    public ConnectionState getConnectionState() {
      return RfidService.this.getConnectionState();
    }

    public String getLocateEPC() {
      return RfidService.this.getLocateEpc();
    }

    public String getRFIDAppVersion() {
      return RfidService.this.getFirmwareVersion();
    }

    public String getRFIDModuleHWVersion() {
      return RfidService.this.getHardwareVersion();
    }

    public String getRFIDModuleSWVersion() {
      return RfidService.this.getSoftwareVersion();
    }

    public float getRFIDModuleTemperature() {
      return RfidService.this.getTemperature();
    }

    public RfidReader getReader() {
      return RfidService.this.getReader();
    }

    public ReaderVolume getReaderVolume() {
      return RfidService.this.getVolume();
    }

    public String getSN() {
      return RfidService.this.getReaderSerial();
    }

    public TriggerMode getTriggerMode() {
      return RfidService.this.getTriggerMode();
    }

    public boolean getTriggerSwitchStatus() throws FirmwareUpdateException {
      return RfidService.this.checkFirmwareVersion();
    }

    public boolean isConnected() {
      return RfidService.this.isDeviceConnected();
    }

    public boolean isConnectedBySerial() {
      return RfidService.this.isSerialMode();
    }

    public boolean isUsbDevice() {
      return RfidService.this.isUsbDevice();
    }

    public boolean isSerialDevice() {
      return RfidService.this.isBluetoothAvailable();
    }

    public boolean isConnectedByUsb() {
      return RfidService.this.isUsbAvailable();
    }

    public void playReaderBeeper() {
      RfidService.this.startBeep();
    }

    /**
     * Passes true, so rfidReader is released and replaced with a new wrapper before the create
     * path reads its type.
     */
    public void createReader() {
      RfidService.this.reconnectReader(true);
    }

    public void setTriggerMode(TriggerMode mode) {
      RfidService.this.setTriggerMode(mode);
    }

    public void setReaderVolume(ReaderVolume volume) {
      RfidService.this.setVolume(volume);
    }

    public BTFirmwareErrorCode checkUpdateBTFirmware(Uri uri) {
      return RfidService.this.validateBtFirmware(uri);
    }

    public BTFirmwareErrorCode extractBTFirmware(Uri uri, String address) {
      return RfidService.this.updateBtFirmware(uri, address);
    }

    public boolean firmwareUpdateForUsb(Uri uri, ScanCallback listener) {
      return RfidService.this.startUpdateService(uri, listener);
    }

    public void setLocateTagEPC(String epc) {
      RfidService.this.setLocateEpc(epc);
    }

    public boolean firmwareUpdate(String path, RfidFirmwareUpdateListener listener) {
      return RfidService.this.updateFromFile(path, listener);
    }

    public boolean firmwareUpdate(Context context, Uri uri,
        RfidFirmwareUpdateListener listener) {
      return RfidService.this.startFirmwareUpdate(context, uri, listener);
    }

    public Regulatory getRegulatoryForRegion(RegulatoryRegion region, int index) {
      return RfidService.this.getRegulatory(region, index);
    }

    public Regulatory[] getRegulatoryArrayForRegion(RegulatoryRegion region) {
      return RfidService.this.getRegulatoryRegions(region);
    }

    public Regulatory getRegulatoryForRegion(Region region, int index) {
      return RfidService.this.getRegionRegulatory(region, index);
    }

    public Regulatory[] getRegulatoryArrayForRegion(Region region) {
      return RfidService.this.getRegionRegulatories(region);
    }

    /**
     * Enabling starts a daemon at once only if a reader is available and no daemon runs. It needs
     * a MAC from an earlier Bluetooth connectTo, since the daemon's constructor throws on null.
     */
    public void setAutoReconnect(boolean enabled) {
      Log2.info(TAG, "setAutoReconnect("
          + enabled + ")");
      synchronized (RfidService.this) {
        autoReconnect = enabled;
        if (enabled) {
          if (rfidReader.available() && !daemonRunning) {
            Log2.info(TAG, "Create connection daemon.");
            daemonRunning = true;
            connectionDaemon = new ConnectionDaemon(macAddress, mainHandler);
          }
        } else {
          stopConnectionDaemon2();
        }
      }
    }

    public void removeEventListener(EventListener listener) {
      synchronized (listeners) {
        listeners.remove(listener);
      }
    }

    public DeviceInfo getAttachedUsbDevice() {
      return RfidService.this.getDeviceInfo();
    }

    public boolean setLEDBlink(boolean flag) {
      return RfidService.this.setTriggerRaw(flag);
    }

    public Regulatory[] getRegulatoryArrayForRegionWithReader(RegulatoryRegion region) {
      return RfidService.this.getRegulatoryRegionsAll(region);
    }

    public Regulatory[]  getRegulatoryArrayForRegionWithReader(Region region) {
      return RfidService.this.getRegionRegulatoriesAll(region);
    }

    public Regulatory[]  getRegulatoryForRegionV2(RegulatoryRegion region, int number) {
      return RfidService.this.getRegulatoryList(region, number);
    }

    public Regulatory[] getRegulatoryForRegionV2(Region region, int number) {
      return RfidService.this.getRegionRegulatoryList(region, number);
    }

    public void addEventListener(EventListener listener) {
      synchronized (listeners) {
        listeners.add(listener);
      }
    }
  }

  /**
   * Keeps a Bluetooth link coming back. Each disconnect broadcast schedules connectTo for the
   * stored MAC 3 s later on the given handler (mainHandler at both creation sites), repeating
   * every 3 s while it fails. Each connect broadcast asks the daemon to rebuild the reader. stop
   * clears running and drops any queued attempt, and every entry point checks running first.
   */
  private class ConnectionDaemon {
    private String mac;
    private volatile boolean running;
    private Handler handler;

    private ConnectionDaemon(String mac, Handler handler) {
      if (mac == null) {
        throw new IllegalArgumentException("The MAC cannot be null!");
      }
      this.running = true;
      this.mac = mac;
      this.handler = handler;
    }

    private void attemptCreate() {
      if (running) {
        Log2.info(TAG, "== Attempt to create reader ==");
        reconnectReader(false);
      }
    }

    private void onDisconnect() {
      if (running) {
        scheduleReconnect();
      }
    }

    /**
     * Removing first keeps at most one reconnect queued.
     */
    private void scheduleReconnect() {
      cancelReconnect();
      handler.postDelayed(reconnectRunnable, 3000);
    }

    private void stop() {
      this.running = false;
      cancelReconnect();
    }

    private void cancelReconnect() {
      handler.removeCallbacks(reconnectRunnable);
    }

    private Runnable reconnectRunnable = new Runnable() {
      @Override
      public void run() {
        if (running) {
          Log2.info(TAG, "======== Attempt to reconnect ========");
          // USB mode never reconnects here. The old link is dropped before each attempt.
          if (!isUsbDevice()) {
            // release previous connection
            btReader.disconnect();
            if (!connectTo(mac)) {
              scheduleReconnect();
            }
          }
        }
      }
    };
  }


  /**
   * Backs getTriggerSwitchStatus. USB calls probeRfid and Bluetooth calls isCommandOk. Each
   * transport's exception becomes a FirmwareUpdateException with the cached firmware version.
   */
  private boolean checkFirmwareVersion() throws FirmwareUpdateException{
    try {
      if (isUsbDevice()) {
        return usbReader.probeRfid();
      } else {
        return btReader.isCommandOk();
      }
    } catch (ReaderException e) {
      throw new FirmwareUpdateException("Unsupported USB Firmware Version: " + usbFirmwareVersion);
    } catch (BtFirmwareException e) {
      throw new FirmwareUpdateException("Unsupported BT Firmware Version: " + btFirmwareVersion);
    }
  }

  /**
   * 获取蓝牙模块中的应用版本信息
   */
  private String getAppVersion() {
    // USB mode gives an empty string.
    if (!isUsbDevice()) {
      return btReader.getAppVersion();
    }
    return "";
  }

  /**
   * 获取蓝牙模块的硬件版本信息
   */
  private String getHwVersion() {
    if (!isUsbDevice()) {
      return btReader.getBleHwVersion();
    }
    return "";
  }

}
