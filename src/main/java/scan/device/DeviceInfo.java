package scan.device;

/** The USB RFID sled as the app reports it: its device path, baud rate and name. */
public class DeviceInfo {
    private String path;
    private String baudRate;
    private String name;

    public void setPath(String path) {
        this.path = path;
    }

    public void setBaudRate(String baudRate) {
        this.baudRate = baudRate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String describe() {
        return name + " " + path + ":" + baudRate;
    }
}
