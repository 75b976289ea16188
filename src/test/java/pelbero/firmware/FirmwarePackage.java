package pelbero.firmware;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

/** Writes firmware package files for the tests, in the layout FirmwareReader reads. */
public final class FirmwarePackage {
    /** A section: its type name, its bytes, its attributes as key, value, ..., and its children. */
    public static final class Section {
        final String type;
        final byte[] data;
        final String[] attributes;
        final Section[] children;

        public Section(String type, String data, String[] attributes, Section... children) {
            this.type = type;
            this.data = data.getBytes(StandardCharsets.UTF_8);
            this.attributes = attributes;
            this.children = children;
        }
    }

    public static Section section(String type, String data, String... attributes) {
        return new Section(type, data, attributes);
    }

    public static byte[] bytes(String family, Section... sections) throws IOException {
        int tableSize = table(family, sections, new int[] {0}).length;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(table(family, sections, new int[] {8 + tableSize}));
        writeData(body, sections);
        CRC32 crc = new CRC32();
        crc.update(body.toByteArray());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(0x4657504B);
        out.writeInt((int) crc.getValue());
        out.write(body.toByteArray());
        return file.toByteArray();
    }

    public static Uri write(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    private static byte[] table(String family, Section[] sections, int[] offset) throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        writeString(out, family);
        writeSections(out, sections, offset);
        return table.toByteArray();
    }

    private static void writeSections(DataOutputStream out, Section[] sections, int[] offset) throws IOException {
        out.writeInt(sections.length);
        for (Section section : sections) {
            writeString(out, section.type);
            out.writeInt(offset[0]);
            out.writeInt(section.data.length);
            offset[0] += section.data.length;
            out.writeInt(section.attributes.length / 2);
            for (String text : section.attributes) {
                writeString(out, text);
            }
            writeSections(out, section.children, offset);
        }
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static void writeData(ByteArrayOutputStream body, Section[] sections) throws IOException {
        for (Section section : sections) {
            body.write(section.data);
            writeData(body, section.children);
        }
    }
}
