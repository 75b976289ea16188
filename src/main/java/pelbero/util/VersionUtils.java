package pelbero.util;

/** Text helpers of version comparison: parts joined for messages, and parts compared. */
public final class VersionUtils {
    private VersionUtils() {
    }

    /** Gives the text of one version part. */
    public interface PartFormatter {
        String format(Object part);
    }

    public static String join(Object[] parts, String separator, PartFormatter formatter) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(formatter.format(parts[i]));
        }
        return text.toString();
    }

    /** Negative, zero or positive as a sorts before, with or after b. */
    public static int compare(String a, String b) {
        return a.compareTo(b);
    }

    /** A run of letters compares as written; a caller that ignores case lowercases it first. */
    public static String normalizeAlpha(String text) {
        return text;
    }
}
