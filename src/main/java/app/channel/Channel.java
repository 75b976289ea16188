package app.channel;

/**
 * One transport shared by the communicators that use it: each opens and closes its own use, and
 * the transport is released only once no use is left.
 */
public class Channel {
    private final ChannelListener channelListener;
    private int users;
    private boolean released;

    public Channel(ChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    public ChannelListener getChannelListener() {
        return channelListener;
    }

    public synchronized void open() {
        users++;
    }

    public synchronized void close() {
        if (users > 0) {
            users--;
        }
    }

    /** Ends every use at once. */
    public synchronized void stop() {
        users = 0;
    }

    public synchronized void release() {
        if (users == 0 && !released && channelListener != null) {
            released = true;
            channelListener.release();
        }
    }
}
