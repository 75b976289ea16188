package com.honeywell.UpdateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateProcessorTest {
    private final List<String> steps = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private final UpdateProcessor processor = new UpdateProcessor(Looper.getMainLooper(), Looper.getMainLooper(),
            Looper.getMainLooper());

    /** A device that opens and closes on request; its process step gives the result asked for. */
    private FirmwareOperation device(FirmwareCallback.UpdateResult processResult) {
        return new FirmwareOperation() {
            public boolean open() { steps.add("open"); return true; }
            public boolean close() { steps.add("close"); return true; }
            public boolean isOpen() { return false; }
            public FirmwareCallback.UpdateResult prepare() { steps.add("prepare"); return FirmwareCallback.UpdateResult.SUCCESS; }
            public FirmwareCallback.UpdateResult process(Uri uri) { steps.add("process " + uri); return processResult; }
            public FirmwareCallback.UpdateResult windUp() { steps.add("windUp"); return FirmwareCallback.UpdateResult.SUCCESS; }
        };
    }

    private void run(FirmwareCallback.UpdateResult processResult) {
        assertTrue(processor.tryAcquire());
        assertTrue(processor.setCommunicator(device(processResult)));
        processor.setListener((code, result, message) -> results.add(code + " " + result + " " + message));
        processor.startUpdate(Uri.parse("file:///fw.bin"));
        shadowOf(Looper.getMainLooper()).idle();
        processor.sendMessage(1); // the device reports it is open
        shadowOf(Looper.getMainLooper()).idle();
        processor.sendMessage(2); // the device reports it is closed
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensUpdatesClosesAndReportsOnce() {
        run(FirmwareCallback.UpdateResult.SUCCESS);
        assertEquals(List.of("open", "prepare", "process file:///fw.bin", "windUp", "close"), steps);
        assertEquals(List.of("0 SUCCESS null"), results);
        assertTrue("free for the next update", processor.tryAcquire());
    }

    @Test
    public void aFailedStepStopsTheUpdateStillClosesAndReportsWhy() {
        run(FirmwareCallback.UpdateResult.INVALID_FILE);
        assertEquals(List.of("open", "prepare", "process file:///fw.bin", "close"), steps);
        assertEquals(List.of("1 INVALID_FILE Failed to process update"), results);
        assertTrue(processor.tryAcquire());
        assertFalse("one update at a time", processor.tryAcquire());
    }
}
