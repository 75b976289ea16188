package com.honeywell.rfidservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.honeywell.rfidservice.rfid.RfidReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import app.log.Log2;
import common.ota.OtaChecksum;
import common.usb.DeviceException;
import scan.device.DeviceInfo;
import scan.device.ScanCallback;

/**
 * The RFID manager<br/>
 * 1. please get instance by RfidManager.getInstance(context) <br/>
 * 2. Before you use the manager to control a RFID reader,
 * please call increaseReaderRef() or createReader()
 * 3. When finish the reading work, call the decreaseReaderRef()
 *
 * Remember, calls for increaseReaderRef() and decreaseReaderRef() should be matched.
 * It's a simple reference counting implementation.
 *
 */
public class RfidManager {
    /**
     * One instance per process. The service binder arrives asynchronously through
     * onServiceConnected. Until then, most calls log a warning and return a default (false, null,
     * 0 or a fixed enum value) instead of failing.
     */
    private static final Object lock = new Object();
    private static RfidManager instance = null;
    /**
     * Null until binding connects. onServiceDisconnected leaves it unchanged.
     */
    private RfidService.RfidServiceBinder service;
    /**
     * Counts calls made through this manager. Every increase is forwarded to the service, but a
     * decrease is forwarded only when the count reaches exactly zero.
     */
    private int readerRefCount = 0;

    private boolean isServiceAvailable() {
        if (service == null) {
            Log2.warn("RfidManager", "Service not started!");
            return false;
        }
        return true;
    }

    interface IOnExtractBTFirmware {
        void onFirmwareFound(String filePath);
    }

    public interface CreatedCallback {
        void onCreated(RfidManager manager);
    }

    /**
     * Returns false when the file cannot be opened. The stream is closed in finally whether or not
     * verify succeeds.
     */
    @Deprecated
    public boolean otaFileChecksum(String filePath) {
        File file = new File(filePath);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return OtaChecksum.verify(inputStream);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    @Deprecated
    public boolean otaFileChecksum(Context context, Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            return OtaChecksum.verify(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * @deprecated
     * @param context
     * @param uri
     * @param listener
     */
    @Deprecated
    public boolean firmwareUpdate(final Context context, final Uri uri,
                                  final RfidFirmwareUpdateListener listener) {
        if (!isServiceAvailable()) {
            return false;
        }

        // Each failure is sent to all three onUpdateFailed overloads, so a listener that overrides
        // any one of them is told.
        RfidFirmwareUpdateListener l = new RfidFirmwareUpdateListener() {
            @Override
            public void onProgressChanged(int progress) {
                listener.onProgressChanged(progress);
            }

            @Override
            public void onUpdateFinished() {
                listener.onUpdateFinished();
            }

            @Override
            public void onUpdateFailed(String errorMsg, Errors errorCode) {
                listener.onUpdateFailed();
                listener.onUpdateFailed(errorMsg);
                listener.onUpdateFailed(errorMsg, errorCode);
            }
        };


        return service.firmwareUpdate(context, uri, l);
    }

    /**
     * Update the firmware from a file.
     *
     * @param filePath new firmware file path
     * @param listener firmware update call back.
     * @return false means the start is failed, then the listener will not be
     * used. true means the call back process has started.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean firmwareUpdate(final String filePath,
                                  final RfidFirmwareUpdateListener listener) {
        if (!isServiceAvailable()) {
            return false;
        }

        RfidFirmwareUpdateListener l = new RfidFirmwareUpdateListener() {
            @Override
            public void onProgressChanged(int progress) {
                listener.onProgressChanged(progress);
            }

            @Override
            public void onUpdateFinished() {
                listener.onUpdateFinished();
            }

            @Override
            public void onUpdateFailed(String errorMsg, Errors errorCode) {
                listener.onUpdateFailed();
                listener.onUpdateFailed(errorMsg);
                listener.onUpdateFailed(errorMsg, errorCode);
            }
        };

        return service.firmwareUpdate(filePath, l);
    }

    /**
     * Binds with the application context so the binding is not tied to the caller's component. The
     * service stays null until the connection callback runs.
     */
    private void bindToService(Context context) {
        Log2.info("RfidManager","init rfidmanager ts bindservice");
        final Context appContext = context.getApplicationContext();
        appContext.bindService(new Intent(appContext, RfidService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className,
                                                   IBinder iBinder) {
                        Log2.info("RfidManager", "onServiceConnected");
                        service = (RfidService.RfidServiceBinder) iBinder;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        Log2.info("RfidManager", "onServiceDisconnected");
                    }
                }, Context.BIND_AUTO_CREATE);
    }

    private RfidManager(Context context) {
        bindToService(context);
    }

    /**
     * The binder is usable at once. The extra binding overwrites the same field when it connects.
     */
    private RfidManager(final Context context, final IBinder service) {
        bindToService(context);
        this.service = (RfidService.RfidServiceBinder) service;
    }

    /**
     * Get the instance of the RFID manager.
     * Returns null if the context is null.
     * @param context
     */
    public static RfidManager getInstance(Context context) {
        // A null context returns null instead of throwing.
        if (context == null) {
            return null;
        }

        RfidManager manager;
        synchronized (lock) {
            // Only the first caller's context is used to bind. Later contexts are ignored.
            if (instance == null) {
                instance = new RfidManager(context);
            }
            manager = instance;
        }

        return manager;
    }

    /**
     * The callback runs only after the service connects. Every call binds again, hands the binder
     * to the existing instance (or creates it) under the lock, then releases its own binding.
     * The context must not be null.
     */
    public static void create(Context context, final CreatedCallback callback) {
        context = context.getApplicationContext();
        final Context finalAppContext = context;
        context.bindService(new Intent(context, RfidService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        Log2.info("RfidManager", "create onServiceConnected");
                        RfidManager manager;
                        synchronized (lock) {
                            if (instance == null) {
                                instance = new RfidManager(finalAppContext, iBinder);
                            } else {
                                instance.service = (RfidService.RfidServiceBinder) iBinder;
                            }
                            manager = instance;
                        }
                        finalAppContext.unbindService(this);
                        callback.onCreated(manager);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        Log2.info("RfidManager", "create onServiceDisconnected");
                    }
                }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Whether the service is available
     */
    public boolean isReady() {
        return isServiceAvailable();
    }

    /**
     * Get version name
     */
    public String getSDKVersionName() {
        // A fixed string that does not need the service.
        return "01.01.03.02.08";
    }

    /**
     * Check whether the reader is available.
     */
    public boolean readerAvailable() {
        if (isServiceAvailable()) {
            return service.readerAvailable();
        }
        return false;
    }

    /**
     * Create a RFID reader.
     */
    public void createReader() {
        if (isServiceAvailable()) {
            service.createReader();
        }
    }

    /**
     * Get the reader
     */
    public RfidReader getReader() {
        return isServiceAvailable() ? service.getReader() : null;
    }

    /**
     * Get the attached USB device information.
     */
    public DeviceInfo getAttachedUsbDevice() {
        return isServiceAvailable() ? service.getAttachedUsbDevice() : null;
    }

    /**
     * Enable BT FOTA channel
     */
    boolean enableBluetoothFota(){
        return isServiceAvailable() ? service.enableBluetoothFota() : false;
    }

    /**
     * Check if BT FW or RFID FW update
     * @param uri -> uri of fw file
     * @return BTFirmwareErrorCode
     */
    public BTFirmwareErrorCode checkUpdateBTFirmware(Uri uri){
        return isServiceAvailable() ? service.checkUpdateBTFirmware(uri) : BTFirmwareErrorCode.NONE;
    }

    /**
     * @param context
     * @param uri
     * @param listener
     */
    BTFirmwareErrorCode extractBTFirmware(Context context, Uri uri, IOnExtractBTFirmware listener) {

        if(isServiceAvailable()) {
            // Writes "temp_ota.bin" into the app's external files folder. getExternalFilesDir
            // returns null when that storage is unavailable, which makes getPath throw.
            String fileFolder = context.getExternalFilesDir("").getPath();
            String fileName = fileFolder + "/temp_ota.bin";
            BTFirmwareErrorCode code = service.extractBTFirmware(uri, fileName);
            // The listener runs synchronously, before this method returns, and only for
            // VALID_FILE.
            if(BTFirmwareErrorCode.VALID_FILE == code) {
                listener.onFirmwareFound(fileName);
            }
            return code;
        }

        return BTFirmwareErrorCode.NONE;
    }

    /**
     * @param uri -> uri of fw file
     * @param listener -> Update listener
     * return boolean true- started ota successfully or false.
     */
    public boolean firmwareUpdateForUsb(Uri uri, final ScanCallback listener){
        return isServiceAvailable() ? service.firmwareUpdateForUsb(uri,listener) : false;
    }

    /**
     * @param isOn
     */
    public boolean setLEDBlink(final boolean isOn) {
        return isServiceAvailable() ? service.setLEDBlink(isOn) : false;
    }

    /**
     * increase the reference count for reading
     */
    public boolean increaseReaderRef() {
        // The count rises even without a service, and true is returned in that case. Calls must be
        // matched with decreaseReaderRef or the count drifts.
        readerRefCount++;
        if (isServiceAvailable()) {
            return service.increaseReaderRef();
        }
        return true;
    }

    /**
     * Decrease the reference count for reading
     */
    public boolean decreaseReaderRef() {
        --readerRefCount;

        // Only the decrease that brings the count to zero reaches the service. If the service is
        // missing at that moment, nothing is forwarded.
        if (0 == readerRefCount) {
            if (isServiceAvailable()) {
                return service.decreaseReaderRef();
            }
        }

        return true;
    }

    /**
     * Release the RFID reader
     */
    public void releaseReader() {
        if (isServiceAvailable()) {
            service.releaseReader();
        }
    }

    /**
     * Add event listener
     * @param listener
     */
    public void addEventListener(EventListener listener) {
        if (isServiceAvailable()) {
            service.addEventListener(listener);
        }
    }

    /**
     * Remove event listener
     * @param listener
     */
    public void removeEventListener(EventListener listener) {
        if (isServiceAvailable()) {
            service.removeEventListener(listener);
        }
    }

    /**
     * Connect your device.
     * @param device
     */
    public boolean connect(Object device) {
        // Same check as isServiceAvailable, written inline.
        if (service == null) {
            Log2.warn("RfidManager", "Service not started!");
            return false;
        }
        boolean result = service.connect(device);
        return result;
    }

    /**
     * Check whether the RFID reader has been connected
     */
    public boolean isConnected() {
        return isServiceAvailable() ? service.isConnected() : false;
    }

    /**
     * Disconnect
     */
    public boolean disconnect() {
        return isServiceAvailable() ? service.disconnect() : false;
    }

    /**
     * Set reconnect automatically or not
     * @param autoReconnect true for reconnecting automatically
     */
    public void setAutoReconnect(boolean autoReconnect) {
        if (isServiceAvailable()) {
            service.setAutoReconnect(autoReconnect);
        }
    }

    /**
     * Check the device type
     */
    public boolean isUsbDevice() {
        return isServiceAvailable() ? service.isUsbDevice() : false;
    }

    /**
     * Check the device type
     */
    public boolean isSerialDevice() {
        return isServiceAvailable() ? service.isSerialDevice() : false;
    }

    /**
     * Check the usb connection
     */
    public boolean isConnectedByUsb() {
        return isServiceAvailable() ? service.isConnectedByUsb() : false;
    }

    /**
     * Get the connection state
     */
    public ConnectionState getConnectionState() {
        // Reports STATE_DISCONNECTED when the service is missing, which cannot be told apart from
        // a real disconnect.
        return isServiceAvailable() ? service.getConnectionState() : ConnectionState.STATE_DISCONNECTED;
    }

    /**
     * Check the serial connection
     */
    public boolean isConnectedBySerial() {
        return isServiceAvailable() ? service.isConnectedBySerial() : false;
    }

    /**
     * Play reader beeper.
     */
    public void playReaderBeeper() {
        if (isServiceAvailable()) {
            service.playReaderBeeper();
        }
    }

    /**
     * To locate the RFID tag with a EPC
     * @param epc EPC code of RFID tag
     */
    public void setLocateTagEPC(String epc) {
        if (isServiceAvailable()) {
            service.setLocateTagEPC(epc);
        }
    }

    /**
     * Get the EPC which has been set to be located.
     */
    public String getLocateEPC() {
        return isServiceAvailable() ? service.getLocateEPC() : null;
    }

    /**
     * Get the serial number of your RFID device.
     */
    public String getSN() {
        return isServiceAvailable() ? service.getSN() : null;
    }

    /**
     * Get the RFID module app version
     */
    public String getRFIDAppVersion() {
        return isServiceAvailable() ? service.getRFIDAppVersion() : null;
    }

    /**
     * Get the RFID module hardware version
     */
    public String getRFIDModuleHWVersion() {
        return isServiceAvailable() ? service.getRFIDModuleHWVersion() : null;
    }

    /**
     * Get the RFID module software version
     */
    public String getRFIDModuleSWVersion() {
        return isServiceAvailable() ? service.getRFIDModuleSWVersion() : null;
    }

    /**
     * Get the BT module hware version
     */
    public String getBluetoothModuleHwVersion() {
        return isServiceAvailable() ? service.getBluetoothModuleHwVersion() : null;
    }

    /**
     * Get the BT module app version
     */
    public String getBluetoothModuleAppVersion() {
        return isServiceAvailable() ? service.getBluetoothModuleAppVersion() : null;
    }

    /**
     * Get the BT module software version
     */
    public String getBluetoothModuleSwVersion() {
        return isServiceAvailable() ? service.getBluetoothModuleSwVersion() : null;
    }

    /**
     * Get the rfid module temperature
     */
    public float getRFIDModuleTemperature() {
        // 0.0f without a service, which cannot be told apart from a real reading.
        return isServiceAvailable() ? service.getRFIDModuleTemperature() : 0.0f;
    }

    /**
     * Get the battery charge cycle
     */
    public int getBatteryChargeCycle() {
        return isServiceAvailable() ? service.getBatteryChargeCycle() : 0;
    }

    /**
     * Get the battery level
     */
    public String getBatteryLevel() {
        return isServiceAvailable() ? service.getBatteryLevel() : null;
    }

    /**
     * Get the battery temperature
     */
    public float getBatteryTemperature() {
        return isServiceAvailable() ? service.getBatteryTemperature() : 0.0f;
    }

    /**
     * Get the current reader volume
     */
    public ReaderVolume getReaderVolume() {
        // MUTE is the fallback when the service is missing.
        return isServiceAvailable() ? service.getReaderVolume() : ReaderVolume.MUTE;
    }

    /**
     * Get all available reader volumes
     */
    public ReaderVolume[] getReaderVolumeValues() {
        // A fixed list that never asks the service.
        return new ReaderVolume[] {
                ReaderVolume.MUTE,
                ReaderVolume.LOW,
                ReaderVolume.MEDIUM,
                ReaderVolume.HIGH
        };
    }

    /**
     * Get trigger mode
     */
    public TriggerMode getTriggerMode() {
        // RFID is the fallback trigger mode when the service is missing.
        return isServiceAvailable() ? service.getTriggerMode() : TriggerMode.RFID;
    }

    /**
     * Set reader volume
     * @param volume
     */
    public void setReaderVolume(ReaderVolume volume) {
        if (isServiceAvailable()) {
            service.setReaderVolume(volume);
            // The beeper plays right after the change, so the new volume is heard.
            service.playReaderBeeper();
        }
    }

    /**
     * Set trigger mode
     * @param mode
     */
    public void setTriggerMode(TriggerMode mode) {
        if (isServiceAvailable()) {
            service.setTriggerMode(mode);
        }
    }

    /**
     * Enable or disable trigger
     * @param isEnable :true - enable trigger, false - disable trigger
     */
    public void setTriggerSwitchStatus(boolean isEnable) throws DeviceException {
        // DeviceException comes only from the service call. Nothing is thrown when the service is
        // missing.
        if (isServiceAvailable()) {
            service.setTriggerSwitchStatus(isEnable);
        }
    }

    /**
     * Get trigger status(enabled or disabled)
     * @return trigger status
     */
    public boolean getTriggerSwitchStatus() throws DeviceException {
        return isServiceAvailable() ? service.getTriggerSwitchStatus() : false;
    }

    /**
     * Get the regulations
     * @param region
     */
    public Regulatory[] getRegulatoryArrayForRegion(com.honeywell.rfidservice.rfid.Region region) {
        return isServiceAvailable() ? service.getRegulatoryArrayForRegion(region) : null;
    }

    public Regulatory[] getRegulatoryArrayForRegionWithReader(com.honeywell.rfidservice.rfid.Region region) {
        return isServiceAvailable() ? service.getRegulatoryArrayForRegionWithReader(region) : null;
    }

    /**
     * @deprecated Get the regulatory for region
     * @param region
     * @param type
     */
    @Deprecated
    public Regulatory getRegulatoryForRegion(com.honeywell.rfidservice.rfid.Region region, int type) {
        return isServiceAvailable() ? service.getRegulatoryForRegion(region, type) :null;
    }

    /**
     * Get the regulatory for region
     * @param region
     * @param type
     */
    public Regulatory[] getRegulatoryForRegionV2(com.honeywell.rfidservice.rfid.Region region, int type) {
        return isServiceAvailable() ? service.getRegulatoryForRegionV2(region, type) :null;
    }

    /**
     * Get the regulations
     * @param region
     */
    public Regulatory[] getRegulatoryArrayForRegion(RegulatoryRegion region) {
        return isServiceAvailable() ? service.getRegulatoryArrayForRegion(region) :null;
    }

    public Regulatory[] getRegulatoryArrayForRegionWithReader(RegulatoryRegion region) {
        return isServiceAvailable() ? service.getRegulatoryArrayForRegionWithReader(region) : null;
    }

    /**
     * @deprecated Get the regulatory for region
     * @param region
     * @param type
     */
    @Deprecated
    public Regulatory getRegulatoryForRegion(RegulatoryRegion region, int type) {
        return isServiceAvailable() ? service.getRegulatoryForRegion(region, type) :null;
    }

    /**
     * Get the regulatory for region
     * @param region
     * @param type
     */
    public Regulatory[] getRegulatoryForRegionV2(RegulatoryRegion region, int type) {
        return isServiceAvailable() ? service.getRegulatoryForRegionV2(region, type) :null;
    }

}
