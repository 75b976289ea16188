package pelbero.firmware;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.firmware.FirmwareType;

/** One section of a firmware package as read from the file. */
public class FirmwareItem {
    public FirmwareType type;
    /** Where the section's bytes lie in the package file. */
    public int start;
    public int size;
    public final Map<String, String> attributes = new LinkedHashMap<>();
    public final List<FirmwareItem> children = new ArrayList<>();
}
