package rfid.comm;

/** How a reader connection is opened; stored under the connection's mode setting. */
public enum InitMode {
    Init(1),
    Update(2);

    private final int value;

    InitMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
