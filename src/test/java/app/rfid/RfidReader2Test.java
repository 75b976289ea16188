package app.rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.BankInfo;
import com.honeywell.rfidservice.rfid.Gen2;
import com.honeywell.rfidservice.rfid.OnTagReadListener;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.TagAdditionData;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.honeywell.rfidservice.rfid.TagReadOption;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sled.BleSled;
import sled.E710Module;
import sled.SledGattHost;

@RunWith(RobolectricTestRunner.class)
public class RfidReader2Test {
    private static final String MAC = "00:11:22:33:44:66";
    private static final String EPC = "E2000017221101441890ABCD";
    private static final String OTHER = "300833B2DDD9014000000000";

    private final SledGattHost host = new SledGattHost();
    private final BleSled sled = new BleSled(host);
    private final E710Module module = new E710Module(sled::fromModule);
    private final E710Module.Tag tag = new E710Module.Tag(EPC, "E28011052000", "00112233", "0000ABCD", "12345678", -4550);
    private RfidReader2 engine;

    @Before
    public void detectsAndOpensTheE710OverTheSled() {
        sled.module = module;
        host.answer(sled, MAC);
        module.tags.add(tag);
        module.tags.add(new E710Module.Tag(OTHER, "E28011052001", "44556677", "00000000", "00000000", -6000));
        engine = new RfidReader2.Builder().withContext(RuntimeEnvironment.getApplication()).withAddress(MAC).build();
        assertEquals(ReaderModel.E710, engine.detectModel());
        assertTrue(engine.openReaders());
    }

    @After
    public void release() {
        assertTrue(engine.disconnect());
        assertTrue(engine.releaseAll());
    }

    private static String epcs(TagReadData[] tags) {
        StringBuilder text = new StringBuilder();
        for (TagReadData tag : tags) {
            text.append(tag.getEpcHexStr()).append(' ');
        }
        return text.toString().trim();
    }

    private LinkedBlockingQueue<TagReadData> listen() {
        LinkedBlockingQueue<TagReadData> read = new LinkedBlockingQueue<>();
        engine.addTagReadListener(new OnTagReadListener() {
            @Override
            public void onTagRead(TagReadData[] tags) {
                read.addAll(List.of(tags));
            }
        });
        return read;
    }

    @Test
    public void inventoryReportsTagsUntilStopped() throws Exception {
        LinkedBlockingQueue<TagReadData> read = listen();
        assertTrue(engine.readTagByOption(new TagReadOption()));
        TagReadData first = read.poll(2, TimeUnit.SECONDS);
        assertTrue(engine.stopRead());
        assertEquals(EPC, first.getEpcHexStr());
        assertEquals(1, first.getAntenna());
        assertEquals(-45, first.getRssi());
        assertEquals(6, first.getEpcLen());
    }

    @Test
    public void syncReadGivesEachTagOnceWithTheBankAskedFor() {
        assertEquals(EPC + " " + OTHER, epcs(engine.syncReadTagsOf(200)));
        TagReadData[] tids = engine.syncReadTagData(TagAdditionData.TID_BANK, 200);
        assertArrayEquals(new byte[] {(byte) 0xE2, (byte) 0x80, 0x11, 0x05, 0x20, 0x00}, tids[0].getAdditionData());
    }

    @Test
    public void maskedReadReportsOnlyTheMatchingTag() throws Exception {
        LinkedBlockingQueue<TagReadData> read = listen();
        BankInfo mask = new BankInfo(1);
        mask.setStartAddr(2);
        mask.setBankValue("3008");
        assertTrue(engine.writeBank(mask, TagAdditionData.NONE, new TagReadOption()));
        Thread.sleep(200);
        assertTrue(engine.stopRead());
        assertTrue(read.size() > 0);
        for (TagReadData tag : read) {
            assertEquals(OTHER, tag.getEpcHexStr());
        }
    }

    @Test
    public void readsWritesLocksAndKillsTagMemory() throws Exception {
        assertEquals("00112233", engine.readTagString(EPC, 3, 0, 2, null));
        engine.writeTagData(EPC, 3, 1, "12345678", "AABB");
        assertEquals("0011AABB", tag.bank(3));

        assertTrue(engine.lockTag(EPC, Gen2.LockBank.USER, Gen2.LockType.TEMPORARY_LOCK, "12345678"));
        try {
            engine.writeTagData(EPC, 3, 1, null, "CCDD");
            fail("a locked bank takes no write without the access password");
        } catch (ReaderException e) {
            assertEquals("0011AABB", tag.bank(3));
        }
        try {
            engine.readTagString(EPC, 0, 0, 2, "00000001");
            fail("a wrong access password is refused");
        } catch (ReaderException e) {
            assertTrue(e.getMessage().contains("error " + E710Module.WRONG_PASSWORD));
        }

        assertTrue(engine.killTag(EPC, "0000ABCD"));
        assertEquals(OTHER, epcs(engine.syncReadTagsOf(200)));
        try {
            engine.readTagString(EPC, 3, 0, 2, null);
            fail("a killed tag answers no more");
        } catch (ReaderException e) {
            assertTrue(e.getMessage().startsWith("No tag"));
        }
    }

    @Test
    public void readerSettingsReachTheModule() throws Exception {
        assertTrue(engine.setAntennaPower(new AntennaPower[] {new AntennaPower(1, 2500)}));
        assertEquals(2500, engine.getAntennaPower()[0].getReadPower());

        assertEquals(Region.China, engine.getRegion());
        assertEquals(3, engine.getSupportRegions().length);
        assertTrue(engine.setRegion(Region.Europe));
        assertEquals(Region.Europe, engine.getRegion());
        int[] europe = engine.getEntireFreqHopTable(Region.Europe);
        assertArrayEquals(new int[] {865250, 865750, 866250, 866750, 867250, 867750}, europe);
        assertTrue(engine.setFreqHopTable(List.of(865250, 866250)));
        assertArrayEquals(new int[] {865250, 866250}, engine.getFreqHopTable());

        assertTrue(engine.setSession(Gen2.Session.Session2));
        assertTrue(engine.setProfile(3));
        assertTrue(engine.setTarget(1));
        assertTrue(engine.setQ(6));
        assertEquals(Gen2.Session.Session2, engine.getSession());
        assertEquals(3, engine.getProfile());
        assertArrayEquals(new byte[] {2, 1, 2, 0, 6, 0, 15}, module.inventoryParams);

        assertEquals(35.0f, engine.getTemperature(), 0);
        assertEquals("V1.2.3.4", engine.getSoftwareVersion());
        assertEquals("V5.1.0", engine.getHardwareVersion());
    }
}
