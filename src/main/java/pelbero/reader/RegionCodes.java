package pelbero.reader;

/** The regions the SLR module knows by a code of its own (ReaderSession.regionMap). */
public class RegionCodes {
    public enum Code {
        NA, PRC, EU3, PRC2, KR, IN
    }
}
