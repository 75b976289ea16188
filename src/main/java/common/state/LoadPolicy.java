package common.state;

/** How the form loads images: asyncOnly never blocks the UI thread on a load. */
public class LoadPolicy {
    public static boolean asyncOnly = false;

    public static boolean isAsyncOnly() {
        return asyncOnly;
    }
}
