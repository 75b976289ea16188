package com.honeywell.rfidservice.rfid;

/** Progress of a firmware upgrade: bytes sent of the total, then success or failure. */
public interface ProgressCallback {
    void onProgress(long current, long total);

    void onSuccess();

    void onFailure(String message);
}
