package rfid.serial;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pelbero.reader2.RfidException;
import rfid.comm.Connection;
import rfid.comm.ParamStoreException;
import rfid.comm.ReaderUtil;

/**
 * A serial port (its device file, e.g. /dev/ttyS1) as a reader connection, with a store of
 * settings. The device file keeps the line speed the system gave the port.
 */
public class SerialConnection implements Connection {
    private final String portName;
    private final Map<String, Object> settings = new HashMap<>();
    private FileInputStream input;
    private FileOutputStream output;
    private int readTimeout = 1000;

    public SerialConnection(String portName) {
        this.portName = portName;
    }

    @Override
    public boolean open() throws ParamStoreException {
        try {
            input = new FileInputStream(portName);
            output = new FileOutputStream(portName);
            return true;
        } catch (IOException e) {
            close();
            throw new ParamStoreException(RfidException.ErrorType.PORT_OP_EORROR, e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            if (input != null) input.close();
            if (output != null) output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        input = null;
        output = null;
    }

    /** Waits up to the read timeout for size bytes; returns how many came. */
    @Override
    public int read(byte[] buffer, int offset, int size) throws ParamStoreException {
        long end = System.currentTimeMillis() + readTimeout;
        int count = 0;
        try {
            while (count < size && System.currentTimeMillis() < end) {
                if (input.available() > 0) {
                    count += input.read(buffer, offset + count, size - count);
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new ParamStoreException(RfidException.ErrorType.PORT_OP_EORROR, e.getMessage());
        }
        return count;
    }

    @Override
    public int write(byte[] data, int offset, int size) throws ParamStoreException {
        try {
            output.write(data, offset, size);
            return size;
        } catch (IOException e) {
            throw new ParamStoreException(RfidException.ErrorType.PORT_OP_EORROR, e.getMessage());
        }
    }

    @Override
    public void clear() {
        try {
            if (input != null) input.skip(input.available());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean setParam(String key, Object value) {
        settings.put(key, value);
        return true;
    }

    @Override
    public Object getParam(String key) {
        return settings.get(key);
    }

    @Override
    public String getPortName() {
        return portName;
    }

    @Override
    public void setBaudRate(int baudRate) {
    }

    @Override
    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    @Override
    public void setWriteTimeout(int timeout) {
    }

    @Override
    public int getType() {
        return ReaderUtil.getType(this);
    }

    @Override
    public Object getDispatcher() {
        return null;
    }

    @Override
    public boolean isReady() {
        return input != null;
    }

    @Override
    public boolean isEnabled() {
        return input != null;
    }

    @Override
    public int reset() {
        return 0;
    }

    @Override
    public int getStatus() {
        return input != null ? 1 : 0;
    }

    @Override
    public int available() throws ParamStoreException {
        try {
            return input == null ? 0 : input.available();
        } catch (IOException e) {
            throw new ParamStoreException(RfidException.ErrorType.PORT_OP_EORROR, e.getMessage());
        }
    }
}
