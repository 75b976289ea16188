package app.listener;

/** What a transport tells the communicators registered on it. */
public interface CommListener {
    void notifyStart();

    void notifyStop();

    void notifyReady();

    /** The data was sent. */
    void notifyData(byte[] data);

    /** Sending the data failed, for the reason given. */
    void notifyStringData(byte[] data, String reason);

    void onReceived(byte[] data, int length);

    boolean handleCommand(byte[] data, int offset, int length);
}
