package app.firmware;

import java.util.List;

/** A parsed firmware package: the reader family it is for, and its top sections. */
public class FirmwareImage {
    public enum Family {
        E710,
        Silion
    }

    private final pelbero.firmware.FirmwareImage image;

    public FirmwareImage(pelbero.firmware.FirmwareImage image) {
        this.image = image;
    }

    public Family getFamily() {
        return image.family;
    }

    public List<FirmwareSection> getSections() {
        return FirmwareSection.of(image.items);
    }
}
