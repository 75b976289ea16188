package rfid.comm;

/** The shared bodies of Connection's members that a connection does not answer itself. */
public final class ReaderUtil {
    private ReaderUtil() {
    }

    public static int getType(Connection connection) {
        return 0;
    }

    public static boolean isReady(Connection connection) {
        return true;
    }

    public static boolean canConnect(Connection connection) {
        return true;
    }
}
