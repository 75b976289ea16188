package app.listener;

/** A CommListener that only wants the bytes a transport receives. */
public abstract class ByteListener implements CommListener {
    public abstract void onDataReceived(byte[] data, int length);

    @Override
    public void onReceived(byte[] data, int length) {
        onDataReceived(data, length);
    }

    @Override
    public void notifyStart() {
    }

    @Override
    public void notifyStop() {
    }

    @Override
    public void notifyReady() {
    }

    @Override
    public void notifyData(byte[] data) {
    }

    @Override
    public void notifyStringData(byte[] data, String reason) {
    }

    @Override
    public boolean handleCommand(byte[] data, int offset, int length) {
        return false;
    }
}
