/*
 * Runs firmware updates for RFID readers from a packaged firmware file, as a bound Android
 * service. Entry points open the file with FirmwareExtractor, read the image, component list and
 * status, close it, and then check that the components fit the requested update. A matching
 * section is copied to one fixed temporary file, or for reader-based updates copied later by a
 * per-family routine. The update is then queued on the shared UpdateProcessor, which is locked
 * with tryAcquire and driven by a FirmwareOperation. Failures found before queueing go through
 * postResult and postFailure, which deliver them on the main thread.
 */
package com.honeywell.UpdateService;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.honeywell.rfidservice.BTFirmwareErrorCode;
import com.honeywell.rfidservice.DeviceConfig;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import com.honeywell.rfidservice.rfid.ReaderController;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.honeywell.rfidservice.rfid.RfidReaderException;
import com.honeywell.rfidservice.utils.FotaUtil;

import java.io.File;
import java.util.Map;

import app.broadcast.LocalBroadcastManager;
import pelbero.firmware.FirmwareExtractor;
import app.firmware.FirmwareImage;
import app.firmware.FirmwareSection;
import app.firmware.FirmwareStream;
import pelbero.firmware.FirmwareTree;
import app.firmware.FirmwareType;
import app.log.Log2;
import rfid.reader.ReaderErrorCode;
import pelbero.reader2.RfidReader2;

public class UpdateService extends Service {
    /**
     * Static, so it needs no running service. It checks that the file holds an IH45_BLUETOOTH or
     * IH25_BLUETOOTH component and copies the chosen Bluetooth section to path. It returns
     * VALID_FILE only when that copy succeeded.
     */
    public static BTFirmwareErrorCode validateFirmware(Context context, Uri fileUri, String path) {
        return prepareFirmware(context, fileUri, path);
    }

    private enum ConnectionType {
        BLUETOOTH,
        USB,
        SERIAL
    }
    /**
     * Looks up one of the reader's current versions by key, so checkBaseVersions can take the key
     * from section attributes.
     */
    private interface VersionSource {
        String getVersion(String name) throws RfidReaderException;
    }
    /**
     * Fetches each version on first request and caches it, so several sections asking for the same
     * key reuse one reader query. Only software and baseband are known keys; any other key throws,
     * and checkBaseVersions turns that exception's message into the failure reason.
     */
    private static class VersionReader implements VersionSource {
        String softwareVersion;
        String hardwareVersion;
        final RfidReader reader;
        VersionReader(RfidReader reader) throws RfidReaderException {
            softwareVersion = null;
            hardwareVersion = null;
            this.reader = reader;
        }
        @Override
        public String getVersion(String name) throws RfidReaderException {
            if ("software".equals(name)) {
                if (softwareVersion == null) {
                    softwareVersion = reader.getSoftwareVersion();
                }
                return softwareVersion;
            } else if ("baseband".equals(name)) {
                if (hardwareVersion == null) {
                    hardwareVersion = reader.getHardwareVersion();
                }
                return hardwareVersion;
            } else {
                throw new RfidReaderException("Invalid version key: " + name);
            }
        }
    }
    /**
     * Handed to every client in onBind; its methods forward to the private update entry points of
     * this service.
     */
    private final UpdateBinder binder = new UpdateBinder();
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * service. postResult and postFailure compare the current thread against that looper's thread
     * to decide between a direct call and a post.
     */
    private final Handler mainHandler = new Handler();

    private HandlerThread boundThread;
    private HandlerThread workThread;

    /**
     * Shared by the USB path and the reader path, and stays null until onCreate builds it.
     */
    private UpdateProcessor updateManager = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both threads are started before their loopers are read, because HandlerThread.getLooper
        // returns null for a thread that is not alive. The processor gets the bound thread's
        // looper for its first two arguments and the work thread's looper for the third.
        this.boundThread = new HandlerThread("UpdateManagerBound");
        this.boundThread.start();
        this.workThread = new HandlerThread("UpdateManagerWork");
        this.workThread.start();
        this.updateManager = new UpdateProcessor(this.boundThread.getLooper(),
                this.boundThread.getLooper(),
                this.workThread.getLooper());
        // Connection events come through the app-local broadcast manager, not system broadcasts;
        // onDestroy unregisters this same receiver instance.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("HON_RFID_DEV_CONNECTED");
        filter.addAction("HON_RFID_DEV_DISCONNECTED");
        this.broadcastManager.registerReceiver(this.connectivityReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each thread is interrupted, its looper is quit, and then it is joined, so destruction
        // waits for both threads to end. An interrupted join only prints the trace and moves on.
        this.boundThread.interrupt();
        this.boundThread.quit();
        try {
            this.boundThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.workThread.interrupt();
        this.workThread.quit();
        try {
            this.workThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.broadcastManager.unregisterReceiver(connectivityReceiver);
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events that arrive when there is no processor to forward to are dropped.
            if (null == updateManager) {
                return;
            }
            String action = intent.getAction();
            // 1 = device connected, 2 = device disconnected
            if ("HON_RFID_DEV_CONNECTED".equals(action)) {
                updateManager.sendMessage(1);
            } else if ("HON_RFID_DEV_DISCONNECTED".equals(action)) {
                updateManager.sendMessage(2);
            }
        }
    }
    private LocalBroadcastManager broadcastManager;
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    /**
     * Client-facing API. Failures found before an update is queued go to the passed callbacks
     * instead of being thrown.
     */
    public class UpdateBinder extends Binder {
        public void startUpdate(Uri fileUri, FirmwareOperation communicator, FirmwareCallback listener) {
            UpdateService.this.startUsbUpdate(fileUri, communicator, listener);
        }

        /**
         * extraReader is used only by the Silion path, which casts it to RfidReader2. controller
         * may be null, in which case no component is checked with it.
         */
        public void startUpdateWithReader(Context context, Uri fileUri, RfidReader reader, Object extraReader, FirmwareCallback callback, RfidFirmwareUpdateListener progressListener, FirmwareActionController controller) {
            UpdateService.this.startFirmwareUpdate(context, fileUri, reader, extraReader, callback, progressListener, controller);
        }
    }

    /**
     * Everything needed is read from the extractor before its handle is closed and the extractor
     * released, so the checks below work only on the image, components and status already read.
     */
    private static BTFirmwareErrorCode prepareFirmware(Context context, Uri fileUri, String path) {
        FirmwareExtractor extractor = FirmwareExtractor.getInstance(context);
        int extractHandle = extractor.open(fileUri);
        extractor.parseFirmware(extractHandle);
        FirmwareImage image = extractor.getFirmware(extractHandle);
        FirmwareExtractor.FirmwareComponent[] components = extractor.getComponents(extractHandle);
        FirmwareExtractor.ExtractStatus status = extractor.getStatus(extractHandle);
        extractor.close(extractHandle);
        extractor.release();

        // Any extraction status other than SUCCESS is rejected here, whereas the update paths go
        // on whenever an image with a family was read.
        if (null == image || null == image.getFamily() || FirmwareExtractor.ExtractStatus.SUCCESS != status) {
            return BTFirmwareErrorCode.INVALID_FILE;
        }
        boolean foundMatching = false;
        // Only IH45_BLUETOOTH or IH25_BLUETOOTH counts as a match.
        for (FirmwareExtractor.FirmwareComponent component : components) {
            switch (component) {
                case IH45_BLUETOOTH:
                case IH25_BLUETOOTH:
                    foundMatching = true;
                    break;
            }
        }
        if (!foundMatching) {
            return BTFirmwareErrorCode.INVALID_FILE;
        }
        // Sections are tried in a fixed order: FIRMWARE_IH45_BLE_3_2 first, then
        // FIRMWARE_IH45_BLE, then FIRMWARE_SILION_IH25_FOTA. The first one found is the one
        // copied.
        final FirmwareType preferType = FirmwareType.FIRMWARE_IH45_BLE_3_2;
        FirmwareSection updateSection = FirmwareTree.findNode(image, preferType);
        if (null == updateSection) {
            updateSection = FirmwareTree.findNode(image, FirmwareType.FIRMWARE_IH45_BLE);
        }
        if (null == updateSection) {
            updateSection = FirmwareTree.findNode(image, FirmwareType.FIRMWARE_SILION_IH25_FOTA);
        }
        if (null == updateSection) {
            return BTFirmwareErrorCode.INVALID_FILE;
        }
        // Only the preferred type is copied through a FirmwareStream over the section's range. The
        // other two are copied by start and size straight from the file URI.
        if (updateSection.getType() == preferType) {
            FirmwareStream stream = new FirmwareStream(context, fileUri, updateSection.getStart(), updateSection.getSize());
            if (!FotaUtil.saveFirmwareToNewFile(stream, path)) {
                return BTFirmwareErrorCode.INVALID_FILE;
            }
        } else if (!FotaUtil.saveFirmwareToNewFile(context, fileUri, path, updateSection.getStart(), updateSection.getSize())) {
            return BTFirmwareErrorCode.INVALID_FILE;
        }

        return BTFirmwareErrorCode.VALID_FILE;
    }

    /**
     * USB is checked before serial, so a configuration that reports both counts as USB; anything
     * else falls back to Bluetooth.
     */
    private ConnectionType detectConnectionType() {
        if (DeviceConfig.isUsb()) {
            return ConnectionType.USB;
        }
        if (DeviceConfig.isSerial()) {
            return ConnectionType.SERIAL;
        }
        return ConnectionType.BLUETOOTH;
    }

    /**
     * Always the same file in the app's external files directory, whatever URI is passed, so each
     * prepare step overwrites what the previous one wrote.
     */
    private String getTempFirmwarePath(Uri fileUri) {
        return getExternalFilesDir("").getPath() + "/temp_ota.bin";
    }
    private void startUsbUpdate(Uri fileUri, FirmwareOperation communicator, FirmwareCallback listener) {
        // This path takes only USB firmware, so devices whose detected connection is not USB are
        // rejected first with DEVICE_TYPE_NOT_MATCH.
        final ConnectionType contype = ConnectionType.USB;
        if (contype != detectConnectionType()) {
            postResult(listener, 1,
                    FirmwareCallback.UpdateResult.DEVICE_TYPE_NOT_MATCH,
                    "Device[" + detectConnectionType() + "] and firmware type["
                            + contype + "] not match");
            return;
        }
        FirmwareExtractor extractor = FirmwareExtractor.getInstance(getApplicationContext());
        int extractHandle = extractor.open(fileUri);
        extractor.parseFirmware(extractHandle);
        FirmwareImage image = extractor.getFirmware(extractHandle);
        FirmwareExtractor.FirmwareComponent[] components = extractor.getComponents(extractHandle);
        FirmwareExtractor.ExtractStatus status = extractor.getStatus(extractHandle);
        extractor.close(extractHandle);
        extractor.release();

        boolean foundMatching = false;
        // With no usable image, the extractor status picks the error. EMPTY_FIRMWARE or
        // INVALID_FIRMWARE means a bad file and maps to INVALID_FILE; any other status maps to
        // IO_ERR.
        if (null == image || null == image.getFamily()) {
            if (null != listener) {
                switch (status) {
                    case EMPTY_FIRMWARE:
                    case INVALID_FIRMWARE:
                        postResult(listener, 1,
                                FirmwareCallback.UpdateResult.INVALID_FILE,
                                "Invalid Firmware");
                        break;
                    default:
                        postResult(listener, 1,
                                FirmwareCallback.UpdateResult.IO_ERR,
                                "Internal Error");
                        break;
                }
            }
            return;
        }
        // The file must list an IH45_USB component; a file with only other components is rejected
        // as NOT USB Firmware.
        for (FirmwareExtractor.FirmwareComponent component : components) {
            if (component == FirmwareExtractor.FirmwareComponent.IH45_USB) {
                foundMatching = true;
                break;
            }
        }
        if (!foundMatching) {
            postResult(listener, 1,
                    FirmwareCallback.UpdateResult.INVALID_FILE,
                    "NOT USB Firmware");
            return;
        }
        String path = getTempFirmwarePath(fileUri);
        FirmwareSection updateSection = FirmwareTree.findNode(image, FirmwareType.FIRMWARE_IH45_USB);
        if (null == updateSection) {
            postResult(listener, 1,
                    FirmwareCallback.UpdateResult.INVALID_FILE,
                    "Empty Content in USB Firmware");
            return;
        }
        if (!FotaUtil.saveFirmwareToNewFile(getApplicationContext(),
                fileUri, path,
                updateSection.getStart(), updateSection.getSize())) {
            postResult(listener, 1,
                    FirmwareCallback.UpdateResult.IO_ERR,
                    "Prepare Firmware Failure");
            return;
        }
        // The processor is locked before the communicator is set. If locking works but
        // setCommunicator refuses, the lock is released again so this failed request does not keep
        // it; both failures report BUSY.
        boolean acquired = updateManager.tryAcquire();
        if (!acquired || !updateManager.setCommunicator(communicator)) {
            if (acquired) {
                updateManager.release();
            }
            postResult(listener, 1,
                    FirmwareCallback.UpdateResult.BUSY,
                    "Busy");
            return;
        }
        // The listener is set only after the lock and communicator are in place. The update then
        // starts on the prepared temporary file, not on fileUri.
        updateManager.setListener(listener);
        updateManager.startUpdate(Uri.fromFile(new File(path)));
    }
    /**
     * Delivers a result on the main thread: directly when already on it, otherwise by posting to
     * mainHandler. A null listener is ignored.
     */
    private void postResult(FirmwareCallback listener, int err, FirmwareCallback.UpdateResult result, String message) {
        if (null == listener) {
            return;
        }
        if (Thread.currentThread().getId() == mainHandler.getLooper().getThread().getId()) {
            listener.onResult(err, result, message);
        } else {
            // The posted task runs on the main thread, so dispatchResult's call back into
            // postResult takes the direct branch.
            mainHandler.post(()->dispatchResult(listener, err, result, message));
        }
    }
    private void dispatchResult(FirmwareCallback listener, int err, FirmwareCallback.UpdateResult result, String message) {
        postResult(listener, err, result, message);
    }

    /**
     * Follows the same thread rule as postResult, for the progress listener's failure callback;
     * the message goes before the error code, in onUpdateFailed's order.
     */
    private void postFailure(RfidFirmwareUpdateListener listener, RfidFirmwareUpdateListener.Errors err, String message) {
        if (null == listener) {
            return;
        }
        if (Thread.currentThread().getId() == mainHandler.getLooper().getThread().getId()) {
            listener.onUpdateFailed(message, err);
        } else {
            mainHandler.post(()->dispatchFailure(listener, err, message));
        }
    }
    private void dispatchFailure(RfidFirmwareUpdateListener listener, RfidFirmwareUpdateListener.Errors err, String message) {
        postFailure(listener, err, message);
    }
    /**
     * Returns an empty string when every base version is met, otherwise the first reason found. A
     * plain base-version attribute is checked against the passed key, and each base-version-<key>
     * attribute names its own key. A negative compareVersions result means the current version is
     * older than the base, so the check fails. Errors from reading a version are logged and their
     * message is returned as the reason.
     */
    private String checkBaseVersions(FirmwareSection section, VersionSource source, String key) {
        String base = section.getAttribute("base-version", null);
        if (null != base) {
            try {
                if (0 > FirmwareExtractor.compareVersions(source.getVersion(key), base, false, false)) {
                    return "Expected current " + key + " version is " + base + " or later";
                }
            } catch (RfidReaderException e) {
                Log2.logError(e);
                return e.getMessage();
            } catch (RuntimeException e) {
                Log2.logError(e);
                return e.getMessage();
            }
        }
        Map<String, String> markedBase = section.getAttributesWithPrefix("base-version-");
        for (Map.Entry<String, String> entry : markedBase.entrySet()) {
            // Strips the prefix to get the key; for example, base-version-baseband=2.0 checks the
            // reader's baseband version against 2.0.
            String checkKey = entry.getKey().substring("base-version-".length());
            try {
                if (FirmwareExtractor.compareVersions(source.getVersion(checkKey), entry.getValue(), false, false) < 0) {
                    return "Expected current " + checkKey + " version is " + entry.getValue() + " or later";
                }
            } catch (RfidReaderException e) {
                Log2.logError(e);
                return e.getMessage();
            } catch (RuntimeException e) {
                Log2.logError(e);
                return e.getMessage();
            }
        }

        return "";
    }
    /**
     * Flashes the E710 children of the first top-level FIRMWARE section in child order, after
     * checking every child's base versions. It returns false without flashing if there is no such
     * section or a check fails. Each part's progress is scaled into one 0 to 100 range for
     * progressListener.
     */
    private boolean updateE710(Context context, Uri fileUri, String path, RfidReader reader, FirmwareImage image, RfidFirmwareUpdateListener progressListener) {
        FirmwareSection firmware = null;
        for (FirmwareSection section : image.getSections()) {
            if (FirmwareType.FIRMWARE == section.getType()) {
                firmware = section;
                break;
            }
        }
        if (null == firmware) {
            return false;
        }

        // Counts the parts that will be flashed. total scales the progress and is the number
        // completed must reach for onUpdateFinished to be sent.
        int count = 0;
        for (FirmwareSection section : firmware.getChildren()) {
            switch (section.getType()) {
                case FIRMWARE_E710_BASEBAND:
                case FIRMWARE_E710_BASEBAND_3_2:
                case FIRMWARE_E710_SOFTWARE:
                case FIRMWARE_E710_SOFTWARE_3_2:
                    ++count;
                    break;
                default:
                    break;
            }
        }
        final int total = count;
        final int[] completed = new int[]{0};
        // Wraps progressListener for one part at a time. completed counts finished parts and is
        // set to -1 on failure, which the flashing loop checks in order to stop. Progress is step
        // * completed + percent / total: with 2 parts, 1 done and the second at 50%, 50 + 25 gives
        // 75. The finish of a single part is not forwarded; only the finish of the whole run is.
        RfidFirmwareUpdateListener subListener = new RfidFirmwareUpdateListener() {
            @Override
            public void onProgressChanged(int percent) {
                float step = 100f / total;
                float result = step * completed[0] + (1f / total) * percent;
                progressListener.onProgressChanged((int) (result));
            }

            @Override
            public void onUpdateFinished() {
                ++completed[0];
            }

            @Override
            public void onUpdateFailed(String reason, Errors errors) {
                completed[0] = -1;
                progressListener.onUpdateFailed(reason, errors);
            }
        };
        // One VersionReader is shared by all checks, so a version fetched for one section is
        // reused by the next.
        VersionReader versionReader;
        try {
            versionReader = new VersionReader(reader);
        } catch (RfidReaderException e) {
            Log2.logError(e);
            progressListener.onUpdateFailed(e.getMessage(), RfidFirmwareUpdateListener.Errors.CANNOT_GET_VERSION);
            return false;
        }
        // All version checks run before anything is flashed, so one unsatisfied part stops the
        // whole update with VERSION_NOT_SATISFIED before any part is written.
        for (FirmwareSection section : firmware.getChildren()) {
            switch (section.getType()) {
                case FIRMWARE_E710_BASEBAND:
                case FIRMWARE_E710_BASEBAND_3_2:
                    try {
                        String reason = checkBaseVersions(section, versionReader, "baseband");
                        if (!reason.isEmpty()) {
                            progressListener.onUpdateFailed(reason, RfidFirmwareUpdateListener.Errors.VERSION_NOT_SATISFIED);
                            return false;
                        }
                    } catch (RuntimeException e) {
                        Log2.logError(e);
                        progressListener.onUpdateFailed(e.getMessage(), RfidFirmwareUpdateListener.Errors.INTERNAL_ERROR);
                        return false;
                    }
                    break;
                case FIRMWARE_E710_SOFTWARE:
                case FIRMWARE_E710_SOFTWARE_3_2:
                    try {
                        String reason = checkBaseVersions(section, versionReader, "software");
                        if (!reason.isEmpty()) {
                            progressListener.onUpdateFailed(reason, RfidFirmwareUpdateListener.Errors.VERSION_NOT_SATISFIED);
                            return false;
                        }
                    } catch (RuntimeException e) {
                        Log2.logError(e);
                        progressListener.onUpdateFailed(e.getMessage(), RfidFirmwareUpdateListener.Errors.INTERNAL_ERROR);
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        ReaderController controller = new ReaderController(reader);
        // waitMs starts at 0, so the first part is flashed with no wait.
        long waitMs = 0L;
        boolean result = false;
        for (FirmwareSection section : firmware.getChildren()) {
            // wait between consecutive parts once one has been flashed
            if (completed[0] != 0) {
                waitMs = 400L;
            }
            switch (section.getType()) {
                case FIRMWARE_E710_BASEBAND:
                    // Each part is copied to the same temporary path before flashing, overwriting
                    // the previous part.
                    if (!FotaUtil.saveFirmwareToNewFile(context, fileUri, path, section.getStart(), section.getSize())) {
                        // Reporting through subListener sets completed to -1, so the check after
                        // the switch ends the loop; this break only leaves the switch.
                        subListener.onUpdateFailed("Prepare Firmware Failure", RfidFirmwareUpdateListener.Errors.INTERNAL_ERROR);
                        result = false;
                        break;
                    }
                    // Baseband parts go through upgradeFirmware and software parts through
                    // upgradeFirmwareAlt; the 3_2 variants below follow the same split.
                    result = controller.upgradeFirmware(
                            path,
                            subListener,
                            true,
                            waitMs);
                    break;
                case FIRMWARE_E710_SOFTWARE:
                    if (!FotaUtil.saveFirmwareToNewFile(context, fileUri, path, section.getStart(), section.getSize())) {
                        subListener.onUpdateFailed("Prepare Firmware Failure", RfidFirmwareUpdateListener.Errors.INTERNAL_ERROR);
                        result = false;
                        break;
                    }
                    result = controller.upgradeFirmwareAlt(
                            path,
                            subListener,
                            true,
                            waitMs);
                    break;
                case FIRMWARE_E710_BASEBAND_3_2:
                case FIRMWARE_E710_SOFTWARE_3_2:
                    // 3_2 parts are copied through a FirmwareStream over the section's byte range
                    // instead of by start and size from the URI.
                    FirmwareStream stream = new FirmwareStream(context, fileUri, section.getStart(), section.getSize());
                    if (!FotaUtil.saveFirmwareToNewFile(stream, path)) {
                        subListener.onUpdateFailed("Prepare Firmware Failure", RfidFirmwareUpdateListener.Errors.INTERNAL_ERROR);
                        result = false;
                        break;
                    }
                    if (FirmwareType.FIRMWARE_E710_SOFTWARE_3_2 == section.getType()) {
                        result = controller.upgradeFirmwareAlt(
                                path,
                                subListener,
                                true,
                                waitMs);
                    } else {
                        result = controller.upgradeFirmware(
                                path,
                                subListener,
                                true,
                                waitMs);
                    }
                    break;
                default:
                    break;
            }
            // A failure reported by any part stops the remaining parts from being flashed.
            if (completed[0] < 0) {
                break;
            }
        }
        // onUpdateFinished is sent only when every counted part reported finishing. The return
        // value is the result of the last part handled.
        if (completed[0] == total) {
            progressListener.onUpdateFinished();
        }
        return result;
    }
    /**
     * Scans the image's top-level sections and acts on the first FIRMWARE_SILION_SERIAL or
     * FIRMWARE_SILION_IH25_FOTA section. Whichever of the two comes first ends the scan, even when
     * it does not fit the connection and nothing is flashed, which leaves result false.
     */
    private boolean updateSilion(Context context, Uri fileUri, String path, Object extraReader, FirmwareImage image, RfidFirmwareUpdateListener progressListener) {
        boolean result = false;
        for (FirmwareSection section : image.getSections()) {
            boolean finished = false;
            switch (section.getType()) {
                case FIRMWARE_SILION_SERIAL:
                    // Serial sections apply only to serial devices, and IH25 sections only to
                    // devices that are not serial.
                    if (!DeviceConfig.isSerial()) {
                        finished = true;
                        break;
                    }
                    FotaUtil.saveFirmwareToNewFile(context, fileUri, path, section.getStart(), section.getSize());
                    Log2.logDebug("UpdateService", "update serialAddress=" + DeviceConfig.getPortPath() + " path=" + path);
                    // This path reports a single fixed progress of 50 before the call.
                    progressListener.onProgressChanged(50);
                    // The returned code is compared with MT_OK_ERR. Any other code is turned into
                    // a message through ReaderErrorCode and reported as UPGRADE_FAILURE.
                    com.uhf.api.cls.a.l err = com.uhf.api.cls.a.h(DeviceConfig.getPortPath(), path);
                    Log2.logDebug("UpdateService", "update err=" + err);
                    if (err == com.uhf.api.cls.a.l.MT_OK_ERR) {
                        progressListener.onUpdateFinished();
                        result = true;
                    } else {
                        progressListener.onUpdateFailed(ReaderErrorCode.fromErrorCode(err).getMessage(), RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE);
                        result = false;
                    }
                    finished = true;
                    break;
                case FIRMWARE_SILION_IH25_FOTA:
                    if (DeviceConfig.isSerial()) {
                        finished = true;
                        break;
                    }
                    if (!FotaUtil.saveFirmwareToNewFile(context, fileUri, path, section.getStart(), section.getSize())) {
                        progressListener.onUpdateFailed("Prepare Firmware Failure", RfidFirmwareUpdateListener.Errors.INTERNAL_ERROR);
                        finished = true;
                        break;
                    }
                    // extraReader must be an RfidReader2. A wrong type or any failure is
                    // reported to the listener and leaves result false.
                    try {
                        ((RfidReader2) extraReader).updateFirmware(path, progressListener);
                        result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressListener.onUpdateFailed(e.getMessage(), RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE);
                    }
                    finished = true;
                    break;
            }
            if (finished) {
                break;
            }
        }
        return result;
    }
    /**
     * Validates the reader and the file, asks the optional controller about each component, then
     * queues a FirmwareOperation whose process step flashes sections chosen by the image's family.
     * Failures found here are reported to both progressListener and callback.
     */
    private void startFirmwareUpdate(Context context, Uri fileUri, RfidReader reader, Object extraReader, FirmwareCallback callback, RfidFirmwareUpdateListener progressListener, FirmwareActionController controller) {
        if (null == reader || !reader.available()) {
            postFailure(progressListener, RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE, "Reader not available");
            postResult(callback, 1, FirmwareCallback.UpdateResult.IO_ERR, "Reader not available");
            return;
        }
        FirmwareExtractor extractor = FirmwareExtractor.getInstance(context);
        int extractHandle = extractor.open(fileUri);
        extractor.parseFirmware(extractHandle);
        FirmwareImage image = extractor.getFirmware(extractHandle);
        FirmwareExtractor.FirmwareComponent[] components = extractor.getComponents(extractHandle);
        FirmwareExtractor.ExtractStatus status = extractor.getStatus(extractHandle);
        extractor.close(extractHandle);
        extractor.release();
        // Uses the same status mapping as the USB path, sent to both listeners; each post method
        // ignores a null listener.
        if (null == image || null == image.getFamily()) {
            if (null != progressListener || null != callback) {
                switch (status) {
                    case EMPTY_FIRMWARE:
                    case INVALID_FIRMWARE:
                        postFailure(progressListener, RfidFirmwareUpdateListener.Errors.INVALID_FIRMWARE_FILE, "Invalid Firmware");
                        postResult(callback, 1, FirmwareCallback.UpdateResult.INVALID_FILE, "Invalid Firmware");
                        break;
                    default:
                        postFailure(progressListener, RfidFirmwareUpdateListener.Errors.INTERNAL_ERROR, "Internal Error");
                        postResult(callback, 1, FirmwareCallback.UpdateResult.IO_ERR, "Internal Error");
                        break;
                }
            }
            return;
        }
        boolean foundMatching = false;
        RfidFirmwareUpdateListener.Errors errors = null;
        FirmwareCallback.UpdateResult result = null;
        String message = null;
        // A component counts as RFID if it is HON_RFID or SILION_RFID. The breaks inside the
        // switches leave only the switch, so every component is visited and checked with the
        // controller unless one is terminated.
        for (FirmwareExtractor.FirmwareComponent component : components) {
            switch (component) {
                case HON_RFID:
                case SILION_RFID:
                    foundMatching = true;
                    break;
                default:
                    break;
            }
            if (null != controller) {
                // CONTINUE moves on without touching the error state, and TERMINATE reports and
                // returns at once. SKIP or any other action records an error and sets the message,
                // but scanning goes on, and a later CONTINUE does not clear that error.
                switch (controller.getAction(component)) {
                    case ACTION_CONTINUE:
                        continue;
                    case ACTION_TERMINATE:
                        postFailure(progressListener, RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE, "Upgrade failure");
                        postResult(callback, 1, FirmwareCallback.UpdateResult.IO_ERR, "Upgrade failure");
                        return;
                    case ACTION_SKIP:
                        errors = RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE;
                        result = FirmwareCallback.UpdateResult.IO_ERR;
                        Log2.logInfo("UpdateService", "Skip firmware update by controller.");
                        break;
                    default:
                        errors = RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE;
                        result = FirmwareCallback.UpdateResult.IO_ERR;
                        Log2.logInfo("UpdateService", "Un-handle action from controller.");
                        break;
                }
                message = "Upgrade failure";
            }
        }
        // A file with no RFID component is rejected as NOT RFID Firmware, replacing any error set
        // by the controller.
        if (!foundMatching) {
            errors = RfidFirmwareUpdateListener.Errors.NOT_RFID_FIRMWARE;
            result = FirmwareCallback.UpdateResult.INVALID_FILE;
            message = "NOT RFID Firmware";
        }
        if (null != errors) {
            postFailure(progressListener, errors, message);
            postResult(callback, 1, result, message);
            return;
        }
        String path = getTempFirmwarePath(fileUri);
        // The communicator handed to the processor. open, prepare, windUp, isOpen and close return
        // fixed values, so all update work happens in process.
        FirmwareOperation communicator = new FirmwareOperation() {
            @Override
            public boolean open() {
                return false;
            }

            @Override
            public FirmwareCallback.UpdateResult prepare() {
                return FirmwareCallback.UpdateResult.SUCCESS;
            }

            @Override
            public FirmwareCallback.UpdateResult windUp() {
                return FirmwareCallback.UpdateResult.SUCCESS;
            }

            @Override
            public FirmwareCallback.UpdateResult process(Uri uri) {
                boolean operation = false;
                // The image family must match the reader kind: E710 needs isHonReader true and
                // Silion needs it false. A mismatch is reported as FIRMWARE_READER_NOT_MATCH and
                // leaves operation false.
                switch (image.getFamily()) {
                    case E710:
                        if (!reader.isHonReader()) {
                            postFailure(progressListener, RfidFirmwareUpdateListener.Errors.FIRMWARE_READER_NOT_MATCH, "Firmware not matches the reader");
                            break;
                        }
                        operation = updateE710(context, uri, path, reader, image, progressListener);
                        break;
                    case Silion:
                        if (reader.isHonReader()) {
                            postFailure(progressListener, RfidFirmwareUpdateListener.Errors.FIRMWARE_READER_NOT_MATCH, "Firmware not matches the reader");
                            break;
                        }
                        operation = updateSilion(context, uri, path, extraReader, image, progressListener);
                        break;
                }
                // Any family other than E710 and Silion also leaves operation false and returns
                // IO_ERR.
                return operation ? FirmwareCallback.UpdateResult.SUCCESS : FirmwareCallback.UpdateResult.IO_ERR;
            }

            @Override
            public boolean isOpen() {
                return true;
            }

            @Override
            public boolean close() {
                return true;
            }
        };
        // A lock that is already held and a communicator that is refused both report BUSY. In the
        // second case the lock just taken is released first.
        if (!updateManager.tryAcquire()) {
            postFailure(progressListener, RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE, "Busy");
            postResult(callback, 1, FirmwareCallback.UpdateResult.BUSY, "Busy");
            return;
        }
        if (!updateManager.setCommunicator(communicator)) {
            updateManager.release();
            postFailure(progressListener, RfidFirmwareUpdateListener.Errors.UPGRADE_FAILURE, "Busy");
            postResult(callback, 1, FirmwareCallback.UpdateResult.BUSY, "Busy");
            return;
        }
        updateManager.setListener(callback);
        // Unlike the USB path, the processor gets the original file URI; the family routines do
        // their own copying to path.
        updateManager.startUpdate(fileUri);
    }
}
