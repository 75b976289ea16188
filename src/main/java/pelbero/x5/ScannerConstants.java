package pelbero.x5;

/** Names and values of the camera scanner's settings that a form reads and sets. */
public final class ScannerConstants {
    public static final String FLASH = "FLASH";
    public static final String BEEP = "BEEP";
    public static final String VIBRATE = "VIBRATE";
    public static final String SUFFIX = "SUFFIX";
    public static final String MIN_LENGTH = "MINLENGTH";
    public static final String MAX_LENGTH = "MAXLENGTH";

    public static final String FLASH_ON = "ON";
    public static final String FLASH_OFF = "OFF";
    public static final String FLASH_ON_ALIAS = "1";
    public static final String FLASH_ON_OTHER_ALIAS = "TRUE";
    public static final String BEEP_ON = "ON";
    public static final String BEEP_OFF = "OFF";
    public static final String VIBRATE_ON = "ON";
    public static final String VIBRATE_OFF = "OFF";

    private ScannerConstants() {
    }
}
