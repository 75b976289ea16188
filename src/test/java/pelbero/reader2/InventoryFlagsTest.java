package pelbero.reader2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InventoryFlagsTest {
    @Test
    public void combiningSetsAndClearsBitsUnderEachMask() {
        InventoryFlags flags = new InventoryFlags(InventoryFlags.MASK_768_512, InventoryFlags.MASK_3_3, InventoryFlags.MASK_12_4);
        assertEquals(768 | 3 | 12, flags.mask);
        assertEquals(512 | 3 | 4, flags.value);

        InventoryFlags cleared = new InventoryFlags(flags, InventoryFlags.MASK_3_0, InventoryFlags.MASK_768_256);
        assertEquals(256 | 4, cleared.value);
        assertEquals(0, new InventoryFlags(1024, 1024).mask);
    }
}
