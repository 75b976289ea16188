package pelbero.reader2;

/** What a tag read reports, packed into one option value for the reader. */
public class ReadConfig {
    public StatusFlags flags = new StatusFlags();
    public int stopPercent;

    /** The flag bits in the low byte, stopPercent above them. */
    public int build() {
        return flags.toBitmask() | (stopPercent << 8);
    }
}
