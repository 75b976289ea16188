package vendor.util;

/** A reader helper SilionReader keeps one of; none of its members are called. */
public class ReaderHelper {
}
