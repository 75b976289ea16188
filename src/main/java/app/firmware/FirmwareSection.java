package app.firmware;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pelbero.firmware.FirmwareItem;

/** One section of a firmware package: its type, where its bytes lie, its attributes and children. */
public class FirmwareSection {
    private final FirmwareItem item;

    FirmwareSection(FirmwareItem item) {
        this.item = item;
    }

    static List<FirmwareSection> of(List<FirmwareItem> items) {
        List<FirmwareSection> sections = new ArrayList<>();
        for (FirmwareItem item : items) {
            sections.add(new FirmwareSection(item));
        }
        return sections;
    }

    public FirmwareType getType() {
        return item.type;
    }

    /** Offset of the section's bytes in the package file. */
    public int getStart() {
        return item.start;
    }

    public int getSize() {
        return item.size;
    }

    public List<FirmwareSection> getChildren() {
        return of(item.children);
    }

    public String getAttribute(String key, String defaultValue) {
        return item.attributes.getOrDefault(key, defaultValue);
    }

    /** The attributes whose key starts with prefix, keys whole. */
    public Map<String, String> getAttributesWithPrefix(String prefix) {
        Map<String, String> found = new LinkedHashMap<>();
        for (Map.Entry<String, String> attribute : item.attributes.entrySet()) {
            if (attribute.getKey().startsWith(prefix)) {
                found.put(attribute.getKey(), attribute.getValue());
            }
        }
        return found;
    }
}
