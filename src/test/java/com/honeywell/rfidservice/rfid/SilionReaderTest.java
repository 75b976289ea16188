package com.honeywell.rfidservice.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.honeywell.rfidservice.DeviceConfig;
import com.uhf.api.cls.a;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.rfid.ReaderModel;

/**
 * The serial UHF module's jobs, through the reader the service hands out with SilionReader as its
 * delegate, over tags put into the module's field.
 */
@RunWith(RobolectricTestRunner.class)
public class SilionReaderTest {
    private static final String EPC1 = "E20034120000000000000001";
    private static final String EPC2 = "E20034120000000000000002";
    private static final String ACCESS = "22222222";

    private final a module = new a();
    private SilionReader silion;
    private final RfidReader reader = new RfidReader();

    @Before
    public void setUp() {
        a.field.clear();
        a.field.add(new a.Tag(EPC1, "E2801105200074A2B3C4D5E1", "0011223344556677", "11111111", ACCESS));
        a.field.add(new a.Tag(EPC2, "E2801105200074A2B3C4D5E2", "8899AABBCCDDEEFF", "00000000", "00000000"));
        a.field.get(0).rssi = -55;
        module.g("/dev/ttyS1", 1);
        DeviceConfig.deviceNumber = -1;
        silion = new SilionReader(module, RuntimeEnvironment.getApplication());
        reader.replaceDelegate(silion);
    }

    @After
    public void tearDown() {
        reader.release();
    }

    private static Set<String> epcs(TagReadData[] tags) {
        Set<String> epcs = new TreeSet<>();
        for (TagReadData tag : tags) {
            epcs.add(tag.getEpcHexStr());
        }
        return epcs;
    }

    @Test
    public void readReportsTheTagsInTheFieldUntilStopped() throws InterruptedException {
        CountDownLatch seen = new CountDownLatch(1);
        TagReadData[][] batch = new TagReadData[1][];
        reader.setOnTagReadListener(new OnTagReadListener() {
            @Override
            public void onTagRead(TagReadData[] tags) {
                if (tags.length > 0 && seen.getCount() > 0) {
                    batch[0] = tags;
                    seen.countDown();
                }
            }
        });
        assertTrue(reader.read());
        assertTrue(seen.await(5, TimeUnit.SECONDS));
        assertEquals(new TreeSet<>(Arrays.asList(EPC1, EPC2)), epcs(batch[0]));
        assertEquals(-55, batch[0][0].getRssi());
        assertEquals(1, batch[0][0].getAntenna());
        assertTrue("a stop that worked says so", reader.stopRead());
    }

    @Test
    public void syncReadReturnsEachTagWithTheBankAsked() {
        assertEquals(new TreeSet<>(Arrays.asList(EPC1, EPC2)), epcs(reader.syncRead(500)));

        TagReadData[] tags = reader.syncRead(TagAdditionData.TID_BANK, 500);
        assertEquals(2, tags.length);
        assertEquals("E2801105200074A2B3C4D5E1", a.l(tags[0].getAdditionData()));
        assertEquals(6, tags[0].getEpcLen());
    }

    @Test
    public void readTagDataReadsTheBankOfTheTagTheMaskSelects() throws RfidReaderException {
        assertEquals("e2801105200074a2b3c4d5e2", reader.readTagData(EPC2, 2, 0, 6, null));
        assertEquals("8899aabb", reader.readTagData(EPC2, 3, 0, 2, null));

        RfidReaderException none = assertThrows(RfidReaderException.class,
                () -> reader.readTagData("E20034120000000000000009", 2, 0, 6, null));
        assertEquals("MT_CMD_NO_TAG_ERR", none.getMessage());
    }

    @Test
    public void writeAndLockTakeTheAccessPassword() throws RfidReaderException {
        reader.lockTag(EPC1, Gen2.LockBank.USER, Gen2.LockType.TEMPORARY_LOCK, ACCESS);
        assertThrows("a locked bank takes no write without the password", RfidReaderException.class,
                () -> reader.writeTagData(EPC1, 3, 0, null, "abcd"));
        assertThrows("nor with a wrong one", RfidReaderException.class,
                () -> reader.writeTagData(EPC1, 3, 0, "99999999", "abcd"));
        reader.writeTagData(EPC1, 3, 1, ACCESS, "abcd");
        assertEquals("0011abcd", reader.readTagData(EPC1, 3, 0, 2, null));

        assertThrows(RfidReaderException.class,
                () -> reader.lockTag(EPC1, Gen2.LockBank.EPC, Gen2.LockType.PERMANENT_LOCK, "99999999"));
        RfidReaderException badHex = assertThrows(RfidReaderException.class,
                () -> reader.writeTagData(EPC2, 3, 0, null, "zz12"));
        assertEquals("Hex string format error!", badHex.getMessage());
        assertEquals("8899aabb", reader.readTagData(EPC2, 3, 0, 2, null));
    }

    @Test
    public void settingsGoToTheModuleAndBack() throws RfidReaderException {
        reader.setAntennaPower(new AntennaPower[] {new AntennaPower(1, 2700, 2500)});
        AntennaPower power = reader.getAntennaPower()[0];
        assertEquals(1, power.getAntennaId());
        assertEquals(2700, power.getReadPower());
        assertEquals(2500, power.writePower);

        reader.setSession(Gen2.Session.Session2);
        assertEquals(Gen2.Session.Session2, reader.getSession());
        reader.setProfile(3);
        assertEquals(3, reader.getProfile());
        assertTrue(reader.setQ(4));
        assertTrue(reader.setTarget(1));
        int[] value = new int[1];
        module.f(a.j.MTR_PARAM_POTL_GEN2_Q, value);
        assertEquals(4, value[0]);
        module.f(a.j.MTR_PARAM_POTL_GEN2_TARGET, value);
        assertEquals(1, value[0]);

        a.temperature = 41;
        a.hardwareVersion = "HW 2.1";
        a.softwareVersion = "SW 5.3";
        assertEquals(41f, reader.getTemperature(), 0f);
        assertEquals("HW 2.1", reader.getHardwareVersion());
        assertEquals("SW 5.3", reader.getSoftwareVersion());
    }

    @Test
    public void regionBringsItsHopTableAndTheTableKeepsToTheRegion() throws RfidReaderException {
        reader.setRegion("japan");
        assertEquals(Region.Japan, reader.getRegion());
        DeviceConfig.deviceNumber = -1; // as the service leaves it before reading the sled's flash
        assertArrayEquals(RegionFreqTable.get(Region.Japan), reader.getFreqHopTable());

        reader.setFreqHopTable(Arrays.asList(916800, 920400, 902750));
        assertArrayEquals("a frequency outside the region is dropped", new int[] {916800, 920400},
                reader.getFreqHopTable());

        RfidReaderException unknown = assertThrows(RfidReaderException.class, () -> reader.setRegion("Atlantis"));
        assertEquals("MT_INVALID_PARA", unknown.getMessage());
    }

    @Test
    public void controllerAppliesAStoredRegionAndTheFrequenciesItAllows() throws RfidReaderException {
        ReaderController controller = new ReaderController(reader);
        assertEquals(ReaderModel.SILION, controller.getReaderType());
        controller.setReaderRegion(silion, Region.Korea);
        controller.setReaderFrequencies(silion, Arrays.asList(917300, 917900, 902750), true);
        assertEquals(Region.Korea, reader.getRegion());
        assertArrayEquals(new int[] {917300, 917900}, reader.getFreqHopTable());
        assertEquals("what was dropped is stored", "917300,917900", PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("__freqs", null));

        assertThrows("only a raw reader takes a region", RfidReaderException.class,
                () -> controller.setReaderRegion(reader, Region.Korea));
    }
}
