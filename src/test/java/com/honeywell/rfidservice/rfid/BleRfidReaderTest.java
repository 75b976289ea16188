package com.honeywell.rfidservice.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.honeywell.rfidservice.RfidFirmwareUpdateListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.rfid.ReaderModel;
import pelbero.reader2.ParamKey;
import rfid.comm.InitMode;
import rfid.protocol.ScanTiming;
import sled.BleSled;
import sled.E710Module;
import sled.SledGattHost;

/** The E710 reader as RfidService installs it, on the Bluetooth link to a sled holding two tags. */
@RunWith(RobolectricTestRunner.class)
public class BleRfidReaderTest {
    private static final String MAC = "00:11:22:33:44:66";
    private static final String EPC = "E2000017221101441890ABCD";
    private static final String OTHER = "300833B2DDD9014000000000";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SledGattHost host = new SledGattHost();
    private final BleSled sled = new BleSled(host);
    private final E710Module module = new E710Module(sled::fromModule);
    private final E710Module.Tag tag = new E710Module.Tag(EPC, "E28011052000", "00112233", "0000ABCD", "12345678", -4550);
    private final RfidReader reader = new RfidReader();
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final rfid.ble.BleRfidReader link = new rfid.ble.BleRfidReader(context);
    private AbstractRfidReader2 e710;

    @Before
    public void installsTheE710ReaderOnTheSledsLink() {
        sled.module = module;
        module.tags.add(tag);
        module.tags.add(new E710Module.Tag(OTHER, "E28011052001", "44556677", "00000000", "00000000", -6000));
        assertEquals(0, link.connect(MAC, 4));
        host.attach(sled, MAC);
        shadowOf(Looper.getMainLooper()).idle();
        link.findServices(200);
        assertTrue(link.configureUuids("e093f3b5-00a3-a9e5-9eca-40016e0edc24",
                "e093f3b5-00a3-a9e5-9eca-40026e0edc24", "e093f3b5-00a3-a9e5-9eca-40036e0edc24"));
        link.setParam(ParamKey.COMMUNICATION_MODE, InitMode.Init.getValue());
        link.setTimeouts(20, 100);
        install(new BleRfidReader.ReaderBuilder().setContext(context).setReader(link).build());
    }

    private void install(AbstractRfidReader2 e710) {
        this.e710 = e710;
        assertEquals(ReaderModel.E710, e710.getDeviceInfo());
        assertTrue(e710.isConnected());
        reader.replaceDelegate(e710);
        reader.setOnTagReadListener(new OnTagReadListener() {
            @Override
            public void onTagRead(TagReadData[] tags) {
                for (TagReadData tag : tags) {
                    heard.add(tag.getEpcHexStr() + " " + tag.getRssi());
                }
            }
        });
        reader.setTagReadListener(new ReadTagListener() {
            @Override
            public void onInventoryTag() {
                heard.add("beep");
            }

            @Override
            public void onStartLocateTag() {
                heard.add("locate");
            }

            @Override
            public void onLocateTagRead(int rssi) {
                heard.add("rssi " + rssi);
            }

            @Override
            public void onStopLocateTag() {
                heard.add("stop");
            }
        });
    }

    @After
    public void release() {
        reader.release();
    }

    private String next() throws InterruptedException {
        return heard.poll(2, TimeUnit.SECONDS);
    }

    private static String epcs(TagReadData[] tags) {
        StringBuilder text = new StringBuilder();
        for (TagReadData tag : tags) {
            text.append(tag.getEpcHexStr()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void inventoryReportsTagsUntilStopped() throws Exception {
        assertTrue(reader.read());
        assertEquals(EPC + " -45", next());
        assertEquals("beep", next());
        assertTrue(reader.stopRead());
    }

    @Test
    public void syncReadGivesEachTagOnceWithTheBankAskedFor() {
        assertEquals(EPC + " " + OTHER, epcs(reader.syncRead(200)));
        TagReadData[] tids = reader.syncRead(TagAdditionData.TID_BANK, 200);
        assertArrayEquals(new byte[] {(byte) 0xE2, (byte) 0x80, 0x11, 0x05, 0x20, 0x00}, tids[0].getAdditionData());
    }

    @Test
    public void maskedReadReportsOnlyTheMatchingTag() throws Exception {
        assertTrue(reader.readWithMaskEPC("3008", 2));
        Thread.sleep(200);
        assertTrue(reader.stopRead());
        for (String read : heard) {
            assertTrue(read, read.startsWith(OTHER) || read.equals("beep"));
        }
        assertTrue(heard.contains(OTHER + " -60"));
    }

    @Test
    public void locateGivesTheTagsRssi() throws Exception {
        reader.setLocateEPC(EPC);
        assertTrue(reader.read());
        assertEquals("locate", next());
        assertEquals("locate", next());
        assertEquals("rssi -45", next());
        assertEquals(EPC + " -45", next());
        assertTrue(reader.stopRead());
        assertTrue(heard.contains("stop"));
    }

    @Test
    public void readsWritesLocksAndKillsTagMemory() throws Exception {
        assertEquals("00112233", reader.readTagData(EPC, 3, 0, 2, null));
        reader.writeTagData(EPC, 3, 1, "12345678", "AABB");
        assertEquals("0011AABB", tag.bank(3));

        reader.lockTag(EPC, Gen2.LockBank.USER, Gen2.LockType.TEMPORARY_LOCK, "12345678");
        try {
            reader.writeTagData(EPC, 3, 1, null, "CCDD");
            fail("a locked bank takes no write without the access password");
        } catch (RfidReaderException e) {
            assertEquals("0011AABB", tag.bank(3));
        }
        try {
            reader.readTagData(EPC, 0, 0, 2, "00000001");
            fail("a wrong access password is refused");
        } catch (RfidReaderException e) {
            assertTrue(e.getMessage().contains("error " + E710Module.WRONG_PASSWORD));
        }

        reader.killTag(EPC, "0000ABCD");
        assertEquals(OTHER, epcs(reader.syncRead(200)));
        try {
            reader.readTagData(EPC, 3, 0, 2, null);
            fail("a killed tag answers no more");
        } catch (RfidReaderException e) {
            assertTrue(e.getMessage().startsWith("No tag"));
        }
    }

    @Test
    public void readerSettingsReachTheModule() throws Exception {
        reader.setAntennaPower(new AntennaPower[] {new AntennaPower(1, 2500)});
        assertEquals(2500, reader.getAntennaPower()[0].getReadPower());

        assertEquals(Region.China, reader.getRegion());
        assertEquals(3, reader.getSupportRegions().length);
        reader.setRegion(Region.Europe);
        assertEquals(Region.Europe, reader.getRegion());
        int[] europe = {865750, 866250, 866750, 867250};
        assertArrayEquals(europe, reader.getFreqHopTable());
        byte[] flash = sled.settings.get(ScanTiming.OP_RAW);
        assertEquals("the sled's flash keeps the region and its channels 11 to 14",
                List.of(Region.Europe.ordinal(), 0x78), List.of((int) flash[0], flash[2] & 0xFF));
        reader.setFreqHopTable(List.of(865750, 866750));
        assertArrayEquals(new int[] {865750, 866750}, reader.getFreqHopTable());

        reader.setSession(Gen2.Session.Session2);
        reader.setProfile(3);
        assertTrue(reader.setTarget(1));
        assertTrue(reader.setQ(6));
        assertEquals(Gen2.Session.Session2, reader.getSession());
        assertEquals(3, reader.getProfile());
        assertArrayEquals(new byte[] {2, 1, 2, 0, 6, 0, 15}, module.inventoryParams);
        assertTrue(reader.setWorkMode(Gen2.Session.Session1, 1, 0, 4));
        assertArrayEquals(new byte[] {0, 0, 1, 0, 4, 0, 15}, module.inventoryParams);

        assertEquals(35.0f, e710.getTemperature(), 0);
        assertEquals("V1.2.3.4", reader.getSoftwareVersion());
        assertEquals("V5.1.0", reader.getHardwareVersion());
    }

    @Test
    public void aReaderBuiltFromAnAddressOpensItsOwnLink() throws Exception {
        String address = "00:11:22:33:44:77";
        host.answer(sled, address);
        install(new BleRfidReader.ReaderBuilder().setContext(context).setMac(address).build());
        assertEquals("V1.2.3.4", reader.getSoftwareVersion());
    }

    @Test
    public void firmwareGoesToTheModuleInChunksAndTheSoftwareOnlyInUpdateMode() throws Exception {
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        File file = File.createTempFile("e710", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), image);
        List<String> events = new ArrayList<>();
        RfidFirmwareUpdateListener listener = new RfidFirmwareUpdateListener() {
            @Override
            public void onProgressChanged(int progress) {
                events.add(String.valueOf(progress));
            }

            @Override
            public void onUpdateFinished() {
                events.add("done");
            }
        };
        ReaderController controller = new ReaderController(reader);
        assertTrue(controller.upgradeFirmware(file.getPath(), listener, true, 0));
        assertEquals(List.of("42", "85", "100", "done"), events);
        assertArrayEquals(image, module.images[1].toByteArray());
        assertEquals(1, module.reboots);

        assertFalse(controller.upgradeFirmwareAlt(file.getPath(), listener, true, 0));
        link.setParam(ParamKey.COMMUNICATION_MODE, InitMode.Update.getValue());
        assertTrue(controller.upgradeFirmwareAlt(file.getPath(), listener, true, 0));
        assertArrayEquals(image, module.images[0].toByteArray());
    }
}
