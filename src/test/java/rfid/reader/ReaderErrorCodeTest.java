package rfid.reader;

import static org.junit.Assert.assertEquals;

import com.uhf.api.cls.a;

import org.junit.Test;

public class ReaderErrorCodeTest {
    @Test
    public void moduleStatusReadsAsItsMessageAndUnknownAsOtherError() {
        assertEquals("No tag found", ReaderErrorCode.fromErrorCode(a.l.MT_CMD_NO_TAG_ERR).getMessage());
        assertEquals("Error of format of update file",
                ReaderErrorCode.fromErrorCode(a.l.MT_UPDFWFROMSP_FILE_FORMAT_ERR).getMessage());
        assertEquals(ReaderErrorCode.ERR_OTHER_ERR, ReaderErrorCode.fromErrorCode(null));
    }
}
