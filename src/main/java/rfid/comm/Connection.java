package rfid.comm;

/**
 * The byte link to an RFID module (the Bluetooth sled or the USB sled), with a store of settings
 * that the drivers read and write.
 */
public interface Connection {
    int getType();

    Object getDispatcher();

    boolean open() throws ParamStoreException;

    void close();

    int read(byte[] buffer, int offset, int size) throws ParamStoreException;

    int write(byte[] data, int offset, int size) throws ParamStoreException;

    boolean setParam(String key, Object value) throws ParamStoreException;

    Object getParam(String key);

    String getPortName();

    void clear();

    boolean isReady();

    boolean isEnabled();

    void setBaudRate(int baudRate);

    void setReadTimeout(int timeout);

    void setWriteTimeout(int timeout);

    int reset();

    int getStatus();

    int available() throws ParamStoreException;
}
