package pt.sibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import pelbero.util.IntRef;
import pelbero.util.StringHolder;

public class CNewlandNScanInterfaceTest {
    @Test
    public void thisBuildHasNoScannerAndSaysSo() {
        CNewlandNScanInterface scanner = new CNewlandNScanInterface();
        assertEquals(-908, scanner.InitAPI(null, null));
        assertEquals("Non SIBS compilation.", scanner.m_lastErrorMsg);
        StringHolder buffer = new StringHolder("untouched");
        assertEquals(-912, scanner.ScanBarcode(1000, true, buffer, new IntRef(0)));
        assertEquals("Not connected to scanner!", scanner.m_lastErrorMsg);
        assertEquals("untouched", buffer.value);
        assertFalse(scanner.onKeyDown(0, null));
    }
}
