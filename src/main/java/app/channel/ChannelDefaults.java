package app.channel;

/** The shared body of ChannelListener.getStatus for transports with no status of their own. */
public final class ChannelDefaults {
    private ChannelDefaults() {
    }

    public static int getStatus(ChannelListener channel) {
        return 0;
    }
}
