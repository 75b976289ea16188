package app.channel;

import app.listener.CommListener;
import app.rfid.ReaderException;

/** A transport to an RFID module: it sends bytes and hands what it receives to its listeners. */
public interface ChannelListener {
    int getStatus();

    void startReading() throws ReaderException;

    void stopReading() throws ReaderException;

    void writeData(byte[] data) throws ReaderException;

    void release();

    void setFastPolling(boolean enable);

    void addListener(CommListener listener);

    void removeListener(CommListener listener);
}
