package launch;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.honeywell.rfidservice.RfidManager;
import com.honeywell.rfidservice.RfidService;
import com.honeywell.rfidservice.rfid.RfidReader;
import com.honeywell.rfidservice.rfid.TagReadData;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import sled.BleSled;
import sled.E710Module;
import sled.SledGattHost;

/**
 * The RFID SDK's example: an app gets the RfidManager, connects the Bluetooth LE sled, creates the
 * reader, runs an inventory and prints the tags. The host's part: RfidService answers the
 * manager's bind, and the sled stand-in (sled.BleSled with its E710 module, played on
 * Robolectric's Bluetooth shadows) holds tags with the EPCs given as arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidLauncher
{
	private static final String MAC = "00:11:22:33:44:55";

	@Test
	public void run() throws InterruptedException
	{
		Application app = RuntimeEnvironment.getApplication();
		RfidService service = Robolectric.buildService(RfidService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RfidService.class),
			new ComponentName(app, RfidService.class), service.onBind(null));
		SledGattHost host = new SledGattHost();
		BleSled sled = new BleSled(host);
		E710Module module = new E710Module(sled::fromModule);
		int rssi = -4000;
		for (String epc : Launcher.args())
			module.tags.add(new E710Module.Tag(epc, "E2801105", "", "00000000", "00000000", rssi -= 500));
		sled.module = module;
		host.answer(sled, MAC);

		// The app's part
		RfidManager manager = RfidManager.getInstance(app);
		waitFor(manager::isReady);
		manager.connect(MAC);
		waitFor(manager::isConnected);
		manager.createReader();
		waitFor(manager::readerAvailable);
		RfidReader reader = manager.getReader();
		for (TagReadData tag : reader.syncRead(500))
			System.out.println(tag.getEpcHexStr() + " antenna " + tag.getAntenna() + " RSSI " + tag.getRssi() / tag.getReadCount() + " dBm");
		manager.disconnect();
	}

	// The main looper runs while the app waits, as it does on a device
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
			Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
