package app.uart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.channel.AbstractChannel;
import app.channel.ChannelDefaults;
import app.channel.ChannelListener;
import app.listener.CommListener;
import app.log.Log2;
import app.rfid.ReaderException;

/**
 * A module on a serial port: the port's device file is polled on a thread, 50 ms apart or 10 ms
 * in fast mode, and what arrives goes to the listeners. The line speed stays the port's own: a
 * device file opened from Java can't set it.
 */
public class UartCommunication extends AbstractChannel {
    private final File port;
    private FileInputStream input;
    private FileOutputStream output;
    private Thread readerThread;
    private volatile boolean running;
    private volatile long pollIntervalMs = 50;

    private UartCommunication(File port) {
        this.port = port;
    }

    @Override
    public int getStatus() {
        return ChannelDefaults.getStatus(this);
    }

    @Override
    public synchronized void startReading() throws ReaderException {
        if (running) {
            return;
        }
        try {
            input = new FileInputStream(port);
            output = new FileOutputStream(port);
        } catch (IOException e) {
            throw new ReaderException("Cannot open " + port + ": " + e.getMessage());
        }
        running = true;
        readerThread = new Thread(this::poll, "Uart");
        readerThread.start();
    }

    private void poll() {
        byte[] buf = new byte[256];
        while (running) {
            try {
                int count = input.available() > 0 ? input.read(buf) : 0;
                if (count > 0) {
                    for (CommListener listener : listeners) {
                        listener.onReceived(buf, count);
                    }
                } else {
                    Thread.sleep(pollIntervalMs);
                }
            } catch (IOException | InterruptedException e) {
                Log2.logException(e);
                running = false;
            }
        }
    }

    @Override
    public synchronized void stopReading() {
        if (readerThread == null) {
            return;
        }
        running = false;
        try {
            readerThread.join(2000);
            input.close();
            output.close();
        } catch (IOException | InterruptedException e) {
            Log2.logException(e);
        }
        readerThread = null;
    }

    @Override
    public void writeData(byte[] data) throws ReaderException {
        try {
            output.write(data);
        } catch (IOException e) {
            for (CommListener listener : listeners) {
                listener.notifyStringData(data, "Write failure");
            }
            throw new ReaderException(e.getMessage());
        }
        for (CommListener listener : listeners) {
            listener.notifyData(data);
        }
    }

    @Override
    public void release() {
        stopReading();
        listeners.clear();
    }

    @Override
    public void setFastPolling(boolean enable) {
        pollIntervalMs = enable ? 10 : 50;
    }

    public static class UartConfigBuilder {
        private String path;

        public UartConfigBuilder setPath(String path) {
            this.path = path;
            return this;
        }

        /** Kept by the port itself; see the class comment. */
        public UartConfigBuilder setBaudRate(int baudRate) {
            return this;
        }

        public ChannelListener build() throws ReaderException {
            if (path == null || !hasPermission(path)) {
                throw new ReaderException("Cannot use serial port " + path);
            }
            return new UartCommunication(new File(path));
        }

        public static boolean hasPermission(String path) {
            File port = new File(path);
            return port.canRead() && port.canWrite();
        }
    }
}
