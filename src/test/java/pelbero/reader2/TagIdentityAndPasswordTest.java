package pelbero.reader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TagIdentityAndPasswordTest {
    @Test
    public void epcBytesReadAsUpperCaseHex() {
        byte[] epc = {(byte) 0xe2, 0x00, 0x0a, (byte) 0x9f};
        assertEquals("E2000A9F", new TagIdentity(epc).getHex());
        assertEquals("E2000A9F", TagIdentity.fromRaw(epc, false).getHex());
    }

    @Test
    public void accessPasswordIsEightHexCharacters() throws Exception {
        assertEquals(0x0a0b0c0d, new Password("0A0B0C0D").value);
        assertEquals(0xffffffff, new Password("FFFFFFFF").value);
        for (String bad : new String[] {"0A0B0C", "0A0B0C0G", "ABC"}) {
            try {
                new Password(bad);
                fail(bad);
            } catch (ErrorCodeException e) {
                assertEquals("8 hex chars", e.getDescription());
                assertEquals(0, e.getCode());
            }
        }
    }
}
