package pelbero.reader;

import java.util.HashMap;
import java.util.Map;

/** The SLR module's region codes, and the buffer that a quick read's frames are received into. */
public class ReaderSession {
    public static final Map<RegionCodes.Code, Integer> regionMap = new HashMap<>();

    static {
        regionMap.put(RegionCodes.Code.NA, 1);
        regionMap.put(RegionCodes.Code.PRC, 6);
        regionMap.put(RegionCodes.Code.EU3, 8);
        regionMap.put(RegionCodes.Code.PRC2, 10);
        regionMap.put(RegionCodes.Code.KR, 3);
        regionMap.put(RegionCodes.Code.IN, 4);
    }

    /**
     * Bytes received from readIndex to writeIndex. A frame still incomplete timeout ms after
     * startTime is given up; with skipBadFrames, bad frames are passed over until tooManyErrors.
     */
    public static class DataBuffer {
        private static final int MAX_ERRORS = 10;

        public byte[] bytes = new byte[1024];
        public int readIndex;
        public int writeIndex;
        public boolean skipBadFrames;
        public long startTime = System.currentTimeMillis();
        public long timeout = 3000;
        private int errors;

        public boolean tooManyErrors() {
            return ++errors > MAX_ERRORS;
        }

        public int readUnsignedShort(int index) {
            return ((bytes[index] & 0xff) << 8) | (bytes[index + 1] & 0xff);
        }
    }
}
