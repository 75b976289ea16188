/*
 * Drives a firmware update through a FirmwareOperation as a chain of handler messages. A caller
 * first claims the processor with tryAcquire, then sets the communicator and listener, and calls
 * startUpdate. Steps run on the step looper: open, then prepare/process/windUp, then close, then
 * report success. Open and close events fed in through sendMessage run on the update looper and
 * move the chain forward. Results reach the listener on the callback looper. The busy flag,
 * guarded by lock, gates every message: once release or the end of a run clears it, queued
 * messages are ignored.
 */
package com.honeywell.UpdateService;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import app.log.Log2;

class UpdateProcessor {
    /**
     * Guards busy, listener and the communicator assignment; the per-run flags are written by
     * startUpdate and the handlers without it.
     */
    private final Object lock = new Object();
    /**
     * Receives communicator opened/closed events forwarded by sendMessage.
     */
    private final Handler updateHandler;
    /**
     * Plain handler used only to post listener callbacks, so onResult runs on the callback looper.
     */
    private final Handler callbackHandler;
    /**
     * Executes the numbered steps; each step queues the next one here instead of calling it
     * directly.
     */
    private final Handler stepHandler;

    private FirmwareOperation communicator = null;
    private FirmwareCallback listener = null;

    /**
     * Set by tryAcquire and cleared by release, reportFailure or resetBusy; both handlers drop
     * every message while it is false.
     */
    private boolean busy = false;
    private UpdateState state = UpdateState.IDLE;

    private Uri updateUri = null;
    /**
     * True only when this processor opened the communicator for the current run, so step 2 knows
     * it must close it.
     */
    private boolean needsClose = false;
    /**
     * Set only after prepare, process and windUp all succeed; decides whether the end of a run
     * reports success (step 4) or just clears busy.
     */
    private boolean updateDone = false;
    /**
     * Set just before this processor calls close, so a closed event that arrives while it is false
     * counts as a lost connection.
     */
    private boolean connected = false;

    UpdateProcessor(Looper updateLooper, Looper callbackLooper, Looper stepLooper) {
        updateHandler = new UpdateHandler(updateLooper, this);
        callbackHandler = new Handler(callbackLooper);
        stepHandler = new StepHandler(stepLooper, this);
    }

    // Handles communicator events: 1 = opened, 2 = closed
    private static class UpdateHandler extends Handler {
        private final WeakReference<UpdateProcessor> processorRef;

        UpdateHandler(Looper looper, UpdateProcessor processor) {
            super(looper);
            processorRef = new WeakReference<>(processor);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                UpdateProcessor processor = processorRef.get();
                if (processor != null) {
                    synchronized (processor.lock) {
                        // Messages still queued after the run ended are discarded here.
                        if (!processor.busy) {
                            return;
                        }
                    }
                    switch (msg.what) {
                        case 2:
                            switch (processor.state) {
                                case UPDATE:
                                    // The processor did not request this close, so the link
                                    // dropped mid-update and the run fails.
                                    if (!processor.connected) {
                                        processor.reportFailure(1, FirmwareCallback.UpdateResult.IO_ERR, "Connection lost");
                                        break;
                                    }
                                    processor.needsClose = false;
                                    // A failed run already posted its result in runUpdateSteps, so
                                    // only busy is cleared; a successful one goes on to step 4.
                                    if (!processor.updateDone) {
                                        processor.resetBusy();
                                        break;
                                    } else {
                                        processor.stepHandler.sendEmptyMessage(4);
                                        break;
                                    }
                            }
                            break;
                        case 1:
                            switch (processor.state) {
                                case UPDATE:
                                    // The processor opened this link itself, so it must close it
                                    // once the update steps end.
                                    processor.needsClose = true;
                                    processor.stepHandler.sendEmptyMessage(3);
                                    break;
                            }
                            break;
                    }
                }
            }
        }
    }

    // Runs update steps: 1 = open communicator, 2 = close communicator, 3 = run update, 4 = report success
    private static class StepHandler extends Handler {
        private final WeakReference<UpdateProcessor> processorRef;

        StepHandler(Looper looper, UpdateProcessor processor) {
            super(looper);
            processorRef = new WeakReference<>(processor);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                UpdateProcessor processor = processorRef.get();
                if (processor != null) {
                    synchronized (processor.lock) {
                        if (!processor.busy) {
                            return;
                        }
                    }
                    switch (msg.what) {
                        case 1:
                            // On success nothing more happens here; the run continues only when an
                            // opened event (what 1) reaches the update handler.
                            if (!processor.communicator.open()) {
                                processor.reportFailure(1, FirmwareCallback.UpdateResult.IO_ERR, "Failed to open communicator");
                                break;
                            }
                            break;
                        case 2:
                            // The communicator was already open at start, so it is left open and
                            // the run ends right away.
                            if (!processor.needsClose) {
                                if (!processor.updateDone) {
                                    processor.resetBusy();
                                    break;
                                } else {
                                    processor.stepHandler.sendEmptyMessage(4);
                                    break;
                                }
                            }
                            // Marked before close, because the closed event can reach the update
                            // looper as soon as close returns.
                            processor.connected = true;
                            // After a successful close, the run ends only when the closed event
                            // reaches the update handler.
                            if (!processor.communicator.close()) {
                                processor.connected = false;
                                processor.reportFailure(2, FirmwareCallback.UpdateResult.IO_ERR, "Failed to close communicator");
                                break;
                            }
                            break;
                        case 3:
                            processor.runUpdateSteps();
                            break;
                        case 4:
                            // Success goes through reportFailure so that posting onResult(0,
                            // SUCCESS, null) and clearing busy happen together.
                            processor.reportFailure(0, FirmwareCallback.UpdateResult.SUCCESS, null);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs prepare, process(updateUri) and windUp in order, stopping at the first non-SUCCESS
     * result. On failure it queues step 2 and posts the failing result with code 1, but leaves
     * busy set so step 2 can still close the link. For example, a failed process gives onResult(1,
     * result, "Failed to process update"), and busy is cleared after the close.
     */
    private void runUpdateSteps() {
        FirmwareCallback.UpdateResult result = communicator.prepare();
        if (FirmwareCallback.UpdateResult.SUCCESS != result) {
            stepHandler.sendEmptyMessage(2);
            postResult(1, result, "Failed to prepare for update");
            return;
        }

        result = communicator.process(updateUri);
        if (FirmwareCallback.UpdateResult.SUCCESS != result) {
            stepHandler.sendEmptyMessage(2);
            postResult(1, result, "Failed to process update");
            return;
        }

        result = communicator.windUp();
        if (FirmwareCallback.UpdateResult.SUCCESS != result) {
            stepHandler.sendEmptyMessage(2);
            postResult(1, result, "Failed to wind up an update");
            return;
        }

        updateDone = true;
        stepHandler.sendEmptyMessage(2);
    }

    /**
     * Posts the result and clears busy, ending the run, so any later queued messages are ignored.
     */
    private void reportFailure(int what, FirmwareCallback.UpdateResult result, String errorMessage) {
        postResult(what, result, errorMessage);
        resetBusy();
    }

    /**
     * Only queues the callback and leaves busy untouched, so the run may still continue.
     */
    private void postResult(int what, FirmwareCallback.UpdateResult result, String errorMessage) {
        callbackHandler.post(() -> notifyListener(what, result, errorMessage));
    }

    /**
     * Accepted only while busy; otherwise it logs a warning, keeps the old communicator and
     * returns false.
     */
    public boolean setCommunicator(FirmwareOperation firmwareOperation) {
        synchronized (lock) {
            if (busy) {
                communicator = firmwareOperation;
                return true;
            } else {
                Log2.warn("UpdateProcessor", "Cannot set communicator adapter because of not busy state");
                return false;
            }
        }
    }

    /**
     * Claims the processor, returning false if a run already holds it; it must succeed before
     * setCommunicator and startUpdate.
     */
    public boolean tryAcquire() {
        synchronized (lock) {
            if (!busy) {
                busy = true;
                return true;
            }
            return false;
        }
    }

    /**
     * Clearing busy makes both handlers drop any messages still queued.
     */
    public void release() {
        synchronized (lock) {
            if (busy) {
                busy = false;
            }
        }
    }

    /**
     * Forwards a communicator event to the update handler; values it does not switch on, and every
     * value while not busy, are ignored.
     */
    public void sendMessage(int what) {
        updateHandler.sendEmptyMessage(what);
    }

    public void setListener(FirmwareCallback callback) {
        synchronized (lock) {
            listener = callback;
        }
    }

    /**
     * The listener is read under the lock but called outside it, so onResult can call back into
     * this class without lock being held.
     */
    private void notifyListener(int what, FirmwareCallback.UpdateResult result, String errorMessage) {
        FirmwareCallback localListener;
        synchronized (lock) {
            localListener = listener;
        }
        if (localListener != null) {
            localListener.onResult(what, result, errorMessage);
        }
    }

    private void resetBusy() {
        synchronized (lock) {
            busy = false;
        }
    }

    private enum UpdateState {
        IDLE,
        UPDATE
    }

    /**
     * Needs busy and a communicator. Without busy it posts INVALID_STATE and leaves busy
     * unchanged; without a communicator it posts IO_ERR and clears busy.
     */
    public void startUpdate(Uri uri) {
        boolean notBusy;
        synchronized (lock) {
            notBusy = !busy;
        }
        if (notBusy) {
            postResult(1, FirmwareCallback.UpdateResult.INVALID_STATE, "Expected in BUSY state");
            return;
        }
        if (communicator == null) {
            reportFailure(1, FirmwareCallback.UpdateResult.IO_ERR, "Adapter not set");
            return;
        }
        // Per-run flags are reset before the first step is queued, so values from an earlier run
        // cannot carry over.
        state = UpdateState.UPDATE;
        needsClose = false;
        updateDone = false;
        updateUri = uri;
        connected = false;
        // Skip opening when the communicator is already open
        if (communicator.isOpen()) {
            // needsClose stays false on this path, so step 2 will not close a communicator the
            // processor did not open.
            stepHandler.sendEmptyMessage(3);
        } else {
            stepHandler.sendEmptyMessage(1);
        }
    }
}
