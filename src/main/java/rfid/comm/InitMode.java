package rfid.comm;

/** How a reader connection is opened (a normal open, or one for a firmware update); stored under the connection's mode setting. */
public enum InitMode {
    Init(0),
    Update(2);

    private final int value;

    InitMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
