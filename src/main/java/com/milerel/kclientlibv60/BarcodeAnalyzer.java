package com.milerel.kclientlibv60;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;

import com.milerel.kclientlibv60.CMyCameraManager.ScanSettings;

/**
 * Decodes the camera's frames while scanning is on. A barcode of an allowed symbology and length
 * ends the scanning, beeps and vibrates as the settings ask, and goes to the manager on the UI
 * thread with its symbology's name.
 */
public class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
    private final CMyCameraManager manager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private volatile boolean scanning;

    public BarcodeAnalyzer(CMyCameraManager manager) {
        this.manager = manager;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    @Override
    public void analyze(ImageProxy image) {
        try {
            if (!scanning) return;
            // The luminance plane of the YUV frame is all the decoder needs.
            ImageProxy.PlaneProxy luminance = image.getPlanes()[0];
            ByteBuffer buffer = luminance.getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
                    luminance.getRowStride(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false))));
            final String text = result.getText();
            int code = symbology(result.getBarcodeFormat());
            int[] allowed = ScanSettings.allowedFormats;
            if (allowed != null && !SymbologyTable.contains(allowed, allowed.length, code)) return;
            if (text.length() < ScanSettings.minLength || ScanSettings.maxLength > 0 && text.length() > ScanSettings.maxLength) return;
            scanning = false;
            Context context = manager.previewView.getContext();
            if (ScanSettings.beepOnScan) {
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                new Handler(Looper.getMainLooper()).postDelayed(tone::release, 150);
            }
            if (ScanSettings.vibrateOnScan) ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
            final String type = CUtil.scanTypeName(code);
            new Handler(Looper.getMainLooper()).post(() -> manager.handleScanResult(text, type));
        } catch (ReaderException e) {
            // no barcode in this frame
        } finally {
            reader.reset();
            image.close();
        }
    }

    /** The product's symbology code of a decoded format; -1 for one it has none for. */
    static int symbology(BarcodeFormat format) {
        switch (format) {
            case AZTEC: return 74;
            case CODABAR: return 19;
            case CODE_39: return 13;
            case CODE_93: return 25;
            case CODE_128: return 23;
            case DATA_MATRIX: return 40;
            case EAN_8: return 2;
            case EAN_13: return 1;
            case ITF: return 15;
            case MAXICODE: return 42;
            case PDF_417: return 33;
            case QR_CODE: return 41;
            case RSS_14: return 37;
            case RSS_EXPANDED: return 39;
            case UPC_A: return 3;
            case UPC_E: return 4;
            default: return -1;
        }
    }
}
