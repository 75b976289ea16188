/*
 * Stand-in for a frame of the device camera, which Robolectric has none of: a YUV_420_888 frame
 * whose luminance plane shows the given picture (a set module is black, the rest white) and whose
 * colour planes are neutral. It is what CameraX hands an ImageAnalysis.Analyzer.
 */
package camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import com.google.zxing.common.BitMatrix;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CameraFrame implements ImageProxy {
    private final int width, height;
    private final PlaneProxy[] planes;
    private Rect cropRect;

    public CameraFrame(BitMatrix picture) {
        width = picture.getWidth();
        height = picture.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) luminance[y * width + x] = (byte) (picture.get(x, y) ? 0 : 255);
        byte[] colour = new byte[(width / 2) * (height / 2)];
        Arrays.fill(colour, (byte) 128);
        planes = new PlaneProxy[] {plane(luminance, width, 1), plane(colour, width / 2, 1), plane(colour.clone(), width / 2, 1)};
        cropRect = new Rect(0, 0, width, height);
    }

    private static PlaneProxy plane(byte[] bytes, int rowStride, int pixelStride) {
        return new PlaneProxy() {
            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return ByteBuffer.wrap(bytes);
            }
        };
    }

    @Override
    public void close() {
    }

    @Override
    public Rect getCropRect() {
        return cropRect;
    }

    @Override
    public void setCropRect(Rect rect) {
        cropRect = rect;
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public PlaneProxy[] getPlanes() {
        return planes;
    }

    @Override
    public ImageInfo getImageInfo() {
        return new ImageInfo() {
            @Override
            public TagBundle getTagBundle() {
                return TagBundle.emptyBundle();
            }

            @Override
            public long getTimestamp() {
                return 0;
            }

            @Override
            public int getRotationDegrees() {
                return 0;
            }

            @Override
            public void populateExifData(ExifData.Builder exifBuilder) {
            }
        };
    }

    @Override
    public Image getImage() {
        return null;
    }
}
