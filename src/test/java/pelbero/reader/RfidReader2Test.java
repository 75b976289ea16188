package pelbero.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelbero.reader2.RegionCode;
import rfid.serial.SlrModule;

@RunWith(RobolectricTestRunner.class)
public class RfidReader2Test {
    private final SlrModule module = new SlrModule();
    private final RfidReader2 driver = new RfidReader2(module);

    @Test
    public void configurationIsKeptByTheModule() throws Exception {
        driver.setRegion(RegionCode.Europe3, false);
        assertEquals(RegionCode.Europe3, driver.getRegion());

        // ports 2 and 3 go out swapped and come back in port order
        short[] read = {3000, 2900, 2800, 2700};
        short[] write = {2600, 2500, 2400, 2300};
        short[] max = {3300, 3300, 3300, 3300};
        driver.setAntennaPower(read, write, max, false);
        short[] powers = driver.getAntennaPower();
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(new short[] {read[i], write[i], max[i]},
                    java.util.Arrays.copyOfRange(powers, 2 + 4 * i, 5 + 4 * i));
        }

        driver.setFrequencies(new int[] {902750, 903250}, false);
        assertArrayEquals(new int[] {902750, 903250}, driver.getFrequencies());
        driver.setGen2Param(RfidReader2.Gen2Setting.Gen2_Q, 4, false);
        assertEquals(4, driver.getGen2Param(RfidReader2.Gen2Setting.Gen2_Q));

        assertTrue(driver.writeParam(RfidReader2.ConfigKey.READ_PASSWORD, String.valueOf(0x00AA00BB)));
        assertEquals(0x00AA00BB, driver.writeConfigKey(RfidReader2.ConfigKey.READ_PASSWORD).parseResult());
    }

    @Test
    public void repliesThatBreakTheFrameOrReportAnErrorAreRefused() throws Exception {
        RfidReader2 noisy = new RfidReader2(new SlrModule() {
            @Override
            public synchronized int read(byte[] buffer, int offset, int size) {
                int count = super.read(buffer, offset, size);
                if (offset == 7) {
                    buffer[offset + count - 1] ^= 1;
                }
                return count;
            }
        });
        try {
            noisy.getRegion();
            fail("the CRC fails");
        } catch (ProtocolException e) {
            assertTrue(e.getMessage().contains("crc"));
        }
        try {
            driver.getProfileId();
            fail("the module knows no profiles");
        } catch (ReaderCodeException e) {
            assertEquals("ErrorCode:101(16) 257(10)", e.getMessage());
        }
        RfidReader2 asserting = new RfidReader2(new SlrModule() {
            @Override
            protected void answer(byte[] frame) { // an assert: its line, then its file
                send(frame(0xFF, frame[2], new byte[] {0x7f, 0x01}, new byte[] {0, 0, 0, 42, 's', '.', 'c'}));
            }
        });
        try {
            asserting.getRegion();
            fail("the module asserts");
        } catch (ReaderAssertException e) {
            assertEquals("Reader assert 0x7f01 at s.c:42", e.getMessage());
        }
    }
}
