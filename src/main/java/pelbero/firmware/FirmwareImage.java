package pelbero.firmware;

import java.util.ArrayList;
import java.util.List;

/** A firmware package as read from the file: the reader family it is for, and its top sections. */
public class FirmwareImage {
    public app.firmware.FirmwareImage.Family family;
    public final List<FirmwareItem> items = new ArrayList<>();
}
