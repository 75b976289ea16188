package app.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LocalBroadcastManagerTest {
    private static class Recorder extends BroadcastReceiver {
        final List<String> actions = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            actions.add(intent.getAction());
        }
    }

    @Test
    public void deliversOnTheMainLooperOnlyToMatchingRegisteredReceivers() {
        LocalBroadcastManager bus = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        Recorder connected = new Recorder();
        Recorder stopped = new Recorder();
        bus.registerReceiver(connected, new IntentFilter("HON_RFID_DEV_CONNECTED"));
        bus.registerReceiver(stopped, new IntentFilter("com.honeywell.bccrfid.STOP_INVENTORY"));

        assertTrue(bus.sendBroadcast(new Intent("HON_RFID_DEV_CONNECTED")));
        assertEquals("delivery waits for the main looper", 0, connected.actions.size());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("HON_RFID_DEV_CONNECTED"), connected.actions);
        assertEquals(0, stopped.actions.size());

        bus.sendBroadcast(new Intent("com.honeywell.bccrfid.STOP_INVENTORY"));
        bus.unregisterReceiver(stopped);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unregistered before delivery", 0, stopped.actions.size());
    }
}
