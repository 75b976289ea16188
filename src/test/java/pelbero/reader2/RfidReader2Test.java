package pelbero.reader2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.honeywell.rfidservice.RfidFirmwareUpdateListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rfid.serial.R902Module;
import rfid.serial.SerialModule;
import rfid.serial.SlrModule;

@RunWith(RobolectricTestRunner.class)
public class RfidReader2Test {
    private static final String EPC_1 = "E20000171111111111111111";
    private static final String EPC_2 = "E20000172222222222222222";
    /** The connection modes RfidService sets: a normal open, an open for a firmware update. */
    private static final int NORMAL = 0;
    private static final int UPDATE = 2;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final R902Module r902 = new R902Module();

    private static RfidReader2 open(SerialModule module, int mode, ReaderConfig.ModuleModel model) throws RfidException {
        module.setParam(ParamKey.COMMUNICATION_MODE, mode);
        module.setParam(ParamKey.COMMUNICATION_MODULE, model);
        return RfidReader2.open(AntennaSlot.of(1), module);
    }

    private RfidReader2 openR902() throws RfidException {
        return open(r902, NORMAL, ReaderConfig.ModuleModel.MODOULE_R902_M1S);
    }

    private static TagData2 byEpc(String epc) {
        return new TagData2(MemoryBank.EPC, 32, ByteUtils2.hexToBytes(epc), epc.length() * 4);
    }

    @Test
    public void openPicksTheHandleOfTheModuleModel() throws RfidException {
        RfidReader2 handle = openR902();
        assertTrue(handle instanceof UhfReader);
        assertArrayEquals("configure sets the default channels", new int[] {913750, 914250, 914750, 915250, 915750},
                (int[]) handle.getParameter(ParamKey.FREQUENCIES));
        assertTrue(open(new SlrModule(), NORMAL, ReaderConfig.ModuleModel.MODOULE_SLR5100) instanceof RfidReaderAdapter);
        try {
            RfidReader2.open(AntennaSlot.of(3), r902);
            fail("the R902 has one antenna");
        } catch (ErrorCodeException expected) {
        }
    }

    @Test
    public void inventoryFetchesEveryTagTheFilterSelects() throws RfidException {
        for (int i = 0; i < 12; i++) {
            r902.tags.add(new SerialModule.Tag(String.format("E200001700000000000000%02X", i)));
        }
        r902.tags.get(5).antenna = 2;
        r902.tags.get(5).rssi = -48;
        RfidReader2 handle = openR902();

        TagRecord[] tags = handle.inventory(300);
        assertEquals("12 tags take two fetches", 12, tags.length);
        assertEquals("E20000170000000000000005", tags[5].getEpc().getHex());
        assertEquals(2, tags[5].getAntenna());
        assertEquals(-48, tags[5].getRssi());
        assertEquals(913750, tags[5].getFrequency());
        assertEquals(1, tags[5].getReadCount());

        handle.setParameter(ParamKey.TAG_FILTER, byEpc("E2000017000000000000000B"));
        assertEquals(1, handle.inventory(300).length);
        r902.tags.clear();
        assertEquals("no tag found is an empty inventory", 0, handle.inventory(300).length);
    }

    @Test
    public void parametersAreSetOnTheModuleAndReadBack() throws RfidException {
        RfidReader2 handle = openR902();
        handle.setParameter("Read_Power", 2500);
        assertEquals(2500, handle.getParameter(ParamKey.WRITE_POWER));
        handle.setParameter(ParamKey.SESSION, SessionId.Session2);
        assertEquals(SessionId.Session2, handle.getParameter(ParamKey.SESSION));
        assertEquals("a custom channel list reports the region last set", RegionCode.NA,
                handle.getParameter(ParamKey.REGION));
        handle.setParameter(ParamKey.REGION, RegionCode.Europe3);
        assertEquals(RegionCode.Europe3, handle.getParameter(ParamKey.REGION));
        assertArrayEquals(new int[] {865700, 866300, 866900, 867500}, (int[]) handle.getParameter(ParamKey.FREQUENCIES));
        assertEquals("2.1.5", handle.getParameter(ParamKey.VERSION));
        try {
            handle.setParameter(ParamKey.VERSION, "9");
            fail("VERSION is read-only");
        } catch (Exception expected) {
            assertTrue(expected instanceof RfidException);
        }
    }

    @Test
    public void tagMemoryIsWrittenReadLockedAndTheTagKilled() throws RfidException {
        SerialModule.Tag target = new SerialModule.Tag(EPC_2);
        ByteBuffer.wrap(target.banks[0]).putInt(0, 0x12345678);
        r902.tags.add(new SerialModule.Tag(EPC_1));
        r902.tags.add(target);
        RfidReader2 handle = openR902();
        handle.setParameter(ParamKey.COMMAND_TIMEOUT, 100);

        handle.writeTag(byEpc(EPC_2), MemoryBank.USER, 2, new short[] {0x1234, (short) 0xabcd});
        assertArrayEquals(new short[] {0, 0x1234, (short) 0xabcd}, handle.readTagData(byEpc(EPC_2), MemoryBank.USER, 1, 3));
        assertArrayEquals("the other tag is untouched", new short[] {0, 0}, handle.readTagData(null, MemoryBank.USER, 2, 2));

        handle.lockTag(byEpc(EPC_2), InventoryFlags.MASK_3_2);
        try {
            handle.writeTag(byEpc(EPC_2), MemoryBank.USER, 2, new short[] {1});
            fail("USER is locked");
        } catch (Exception e) {
            assertEquals(0x22, ((ErrorCodeException) e).getCode());
            assertEquals("TAG_EORROR", ((RfidException) e).getErrorName());
        }
        try {
            handle.killTag(byEpc(EPC_2), 0x1111);
            fail("wrong kill password");
        } catch (ErrorCodeException e) {
            assertEquals(0x50, e.getCode());
        }
        handle.killTag(byEpc(EPC_2), 0x12345678);
        TagRecord[] left = handle.inventory(300);
        assertEquals(1, left.length);
        assertEquals(EPC_1, left[0].getEpc().getHex());
    }

    @Test
    public void aReplyWithABadCrcIsAskedForAgain() throws RfidException {
        boolean[] noise = {false};
        R902Module noisy = new R902Module() {
            @Override
            public synchronized int read(byte[] buffer, int offset, int size) {
                int count = super.read(buffer, offset, size);
                if (noise[0] && offset == 2) {
                    noise[0] = false;
                    buffer[offset + count - 1] ^= 1;
                }
                return count;
            }
        };
        RfidReader2 handle = open(noisy, NORMAL, ReaderConfig.ModuleModel.MODOULE_R902_M1S);
        noise[0] = true;
        assertEquals("2.1.5", handle.getParameter(ParamKey.VERSION));
    }

    @Test
    public void aRegionWithItsChannelsAndAStatusTheDriverDoesNotKnowAreRead() throws RfidException {
        R902Module other = new R902Module() {
            @Override
            protected void answer(byte[] frame) {
                if (frame[2] == 0x41) {
                    send(frame(0xAA, 0x41, new byte[] {0x10}, new byte[0]));
                } else if (frame[2] == 0x42) {
                    send(frame(0xAA, 0x42, new byte[] {0}, new byte[] {1, 1, 0x47, 0x7F}));
                } else {
                    super.answer(frame);
                }
            }
        };
        RfidReader2 handle = open(other, NORMAL, ReaderConfig.ModuleModel.MODOULE_R902_M1S);
        assertArrayEquals("the channels the module reports with its region", new int[] {915150},
                (int[]) handle.getParameter(ParamKey.FREQUENCIES));
        try {
            handle.getParameter(ParamKey.WRITE_POWER);
            fail("status 10 is an error");
        } catch (ErrorCodeException e) {
            assertEquals(0x10, e.getCode());
        }
    }

    @Test
    public void theDriverPacksAntennasAndReadsMetadata() throws RfidException {
        Reader driver = new Reader();
        assertArrayEquals("antenna 9 first", new byte[] {1, 1}, driver.new BitMask(new int[] {9, 1}).toBytes());
        Reader.Response response = driver.new Response(
                new byte[] {(byte) 0xFF, 0, 0x10, 0x30, 0, 0, 0x06, (byte) -50, 2, 0x12, 0x34});
        assertEquals(2, response.metadataFields.antennaId);
        assertEquals(-50, response.metadataFields.rssi);
        assertArrayEquals(new short[] {0x1234}, response.getWords());
    }

    @Test
    public void readingOnItsOwnHandsTagsToTheListeners() throws Exception {
        SlrModule slr = new SlrModule() {
            @Override
            public synchronized int write(byte[] data, int offset, int size) {
                idle(); // over a slow link it goes on reading while a frame is on its way
                return super.write(data, offset, size);
            }
        };
        slr.tags.add(new SerialModule.Tag(EPC_1));
        slr.tags.add(new SerialModule.Tag(EPC_2));
        slr.tags.get(1).antenna = 2;
        RfidReader2 handle = open(slr, NORMAL, ReaderConfig.ModuleModel.MODOULE_SLR5100);
        List<TagRecord> heard = new CopyOnWriteArrayList<>();
        handle.addTagListener(tags -> heard.addAll(java.util.Arrays.asList(tags)));

        assertEquals(0, handle.readForMillis(10000));
        Thread.sleep(300);
        assertEquals(0, handle.stopReading());
        assertTrue(heard.size() >= 2);
        assertEquals(EPC_2, heard.get(1).getEpc().getHex());
        assertEquals(2, heard.get(1).getAntenna());

        TagRecord[] tags = handle.inventory(200);
        assertEquals("each tag once", 2, tags.length);
        handle.setParameter(ParamKey.REGION, RegionCode.Korea);
        assertEquals("the module answers commands again after a read", RegionCode.Korea,
                handle.getParameter(ParamKey.REGION));
    }

    @Test
    public void firmwareUpdateThroughTheHandleFlashesTheModule() throws Exception {
        SlrModule slr = new SlrModule();
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        File file = folder.newFile();
        Files.write(file.toPath(), image);
        List<String> told = new ArrayList<>();
        RfidFirmwareUpdateListener listener = new RfidFirmwareUpdateListener() {
            public void onProgressChanged(int progress) {
                told.add("" + progress);
            }

            public void onUpdateFinished() {
                told.add("finished");
            }

            public void onUpdateFailed() {
                told.add("failed");
            }
        };

        RfidReader2 handle = open(slr, NORMAL, ReaderConfig.ModuleModel.MODOULE_SLR5300);
        try {
            handle.updateFirmware(file.getPath(), listener);
            fail("only in update mode");
        } catch (RfidException expected) {
        }
        handle = open(slr, UPDATE, ReaderConfig.ModuleModel.MODOULE_SLR5300);
        handle.updateFirmware(file.getPath(), listener);
        assertEquals(java.util.Arrays.asList("42", "85", "100", "finished"), told);
        assertArrayEquals(image, slr.firmware.toByteArray());

        told.clear();
        Files.write(file.toPath(), new byte[130]);
        handle.updateFirmware(file.getPath(), listener);
        assertEquals("a last block that is not whole words", java.util.Arrays.asList("98", "failed"), told);
    }
}
