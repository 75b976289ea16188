package com.honeywell.aidc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import scan.rfid.CommandBytes;

/**
 * Stand-in for the USB RFID sled behind the scanner service (a device, not rebuilt). It takes the
 * service's frames (scan.frame.FrameEncoder). Its own commands (scan.rfid.CommandBytes) change its
 * settings or, for a query, are answered from them with FF FF 40 <status> <payload> FF FF: status
 * 0 with the value, status 1 (payload: the opcode) when it was not given; a silent sled answers no
 * query. All other bytes go to the RFID module behind it, whose answer comes back as it is.
 */
public class UsbSled {
    /** What the sled was given: the values its queries answer, and its module. */
    public Integer power;
    public Integer battery;
    public String moduleId;
    public String firmwareVersion;
    public String serial;
    public boolean rfid = true;
    public boolean silent;
    public UnaryOperator<byte[]> module;
    /** What its commands set, and the firmware image last flashed. */
    public int triggerMode = 1;
    public boolean initialized;
    public boolean buzzer;
    public byte[] scanParams;
    public byte[] image;

    BarcodeReader.Listener listener;

    /** The sled's trigger is pressed or let go. */
    public void pressTrigger(boolean pressed) {
        BarcodeReader.Listener current = listener;
        if (current != null) {
            current.onTrigger(pressed);
        }
    }

    /** The sled's mode switch is turned: 1 for RFID, 0 for barcodes. */
    public void switchMode(int mode) {
        BarcodeReader.Listener current = listener;
        if (current != null) {
            current.onModeSwitch(mode);
        }
    }

    void take(byte[] frame) {
        if (frame.length < 5 || frame[0] != (byte) 0xff || frame[1] != (byte) 0xff || frame[2] != 0x20
                || ((frame[3] & 0xff) << 8 | (frame[4] & 0xff)) != frame.length - 5) {
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 5, frame.length);
        if (data.length > 1 && data[0] == CommandBytes.ESCAPE) {
            command(data[1], Arrays.copyOfRange(data, 2, data.length));
        } else if (module != null) {
            send(module.apply(data));
        }
    }

    private void command(byte opcode, byte[] args) {
        switch (opcode) {
            case CommandBytes.INIT:
                initialized = true;
                break;
            case CommandBytes.TRIGGER_MODE:
                triggerMode = args[0];
                break;
            case CommandBytes.BUZZER:
                buzzer = args[0] != 0;
                break;
            case CommandBytes.SCAN_PARAMS:
                scanParams = args;
                break;
            case CommandBytes.QUERY_CHECKSUM:
                answer(opcode, number(power));
                break;
            case CommandBytes.QUERY_STATUS:
                answer(opcode, number(battery));
                break;
            case CommandBytes.READ_TAG_ID:
                answer(opcode, text(moduleId));
                break;
            case CommandBytes.READ_BARCODE:
                answer(opcode, text(firmwareVersion));
                break;
            case CommandBytes.READ_SERIAL:
                answer(opcode, text(serial));
                break;
            case CommandBytes.READ_TRIGGER_MODE:
                answer(opcode, number(triggerMode));
                break;
            case CommandBytes.PROBE_RFID:
                answer(opcode, number(rfid ? 1 : 0));
                break;
            default:
                answer(opcode, null);
        }
    }

    /** A value as bytes that add up to it, none above 0x7F, so that a payload holds no FF. */
    private static byte[] number(Integer value) {
        if (value == null) {
            return null;
        }
        byte[] bytes = new byte[Math.max(1, (value + 126) / 127)];
        for (int i = 0, left = value; i < bytes.length; i++, left -= 127) {
            bytes[i] = (byte) Math.min(left, 127);
        }
        return bytes;
    }

    private static byte[] text(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.ISO_8859_1);
    }

    private void answer(byte opcode, byte[] payload) {
        if (silent) {
            return;
        }
        byte[] body = payload == null ? new byte[] {opcode} : payload;
        byte[] frame = new byte[body.length + 6];
        frame[0] = frame[1] = frame[frame.length - 2] = frame[frame.length - 1] = (byte) 0xff;
        frame[2] = 0x40;
        frame[3] = (byte) (payload == null ? 1 : 0);
        System.arraycopy(body, 0, frame, 4, body.length);
        send(frame);
    }

    private void send(byte[] data) {
        BarcodeReader.Listener current = listener;
        if (data != null && current != null) {
            current.onData(data);
        }
    }

    /** Flashes the firmware file in 1 KiB blocks, reporting each block's progress. */
    void flash(String path) {
        BarcodeReader.Listener current = listener;
        if (current == null) {
            return;
        }
        try {
            byte[] file = Files.readAllBytes(Paths.get(path));
            for (int done = 0; done < file.length; done += 1024) {
                current.onFirmwareProgress(done * 100 / file.length);
            }
            image = file;
            current.onFirmwareProgress(100);
        } catch (IOException | RuntimeException e) {
            current.onFirmwareProgress(-1);
        }
    }
}
