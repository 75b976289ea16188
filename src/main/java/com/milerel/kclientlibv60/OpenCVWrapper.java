package com.milerel.kclientlibv60;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * Document detection and perspective crop with OpenCV. Images are ARGB pixels, width * height of
 * them; corners are {x, y} pairs in image pixels.
 */
public class OpenCVWrapper {
    static {
        nu.pattern.OpenCV.loadLocally();
    }

    /**
     * Finds the largest four-cornered outline covering at least a tenth of the image and writes its
     * corners; false when there is none.
     */
    public static boolean DetectDocumentEdges(int width, int height, int[] argb, int[] topLeft, int[] topRight, int[] bottomRight, int[] bottomLeft) {
        Mat edges = new Mat();
        Mat image = toMat(width, height, argb);
        Imgproc.cvtColor(image, edges, Imgproc.COLOR_BGRA2GRAY);
        image.release();
        Imgproc.GaussianBlur(edges, edges, new Size(5, 5), 0);
        Imgproc.Canny(edges, edges, 50, 150);
        Imgproc.dilate(edges, edges, new Mat());
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        edges.release();
        Point[] best = null;
        double bestArea = width * (double) height / 10;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray()), outline = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, outline, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Imgproc.contourArea(outline);
            if (outline.total() == 4 && area > bestArea && Imgproc.isContourConvex(new MatOfPoint(outline.toArray()))) {
                best = outline.toArray();
                bestArea = area;
            }
            curve.release();
            outline.release();
            contour.release();
        }
        if (best == null) return false;
        // Top left has the smallest x + y and bottom right the largest; top right has the largest
        // x - y and bottom left the smallest.
        Point tl = best[0], tr = best[0], br = best[0], bl = best[0];
        for (Point p : best) {
            if (p.x + p.y < tl.x + tl.y) tl = p;
            if (p.x + p.y > br.x + br.y) br = p;
            if (p.x - p.y > tr.x - tr.y) tr = p;
            if (p.x - p.y < bl.x - bl.y) bl = p;
        }
        put(tl, topLeft);
        put(tr, topRight);
        put(br, bottomRight);
        put(bl, bottomLeft);
        return true;
    }

    /**
     * Cuts out the quadrilateral and straightens it into a rectangle as wide and high as its longer
     * opposite sides. outputColor 0 keeps the colours, 1 gives greys, 2 black and white by an
     * adaptive threshold over blockSize pixels (11 when not above 1). The result goes to outArgb,
     * its size to outWidth[0] and outHeight[0]; false when it does not fit outArgb.
     */
    public static boolean ExtractDocument(int width, int height, int[] argb, int[] topLeft, int[] topRight, int[] bottomRight, int[] bottomLeft,
                                          int outputColor, int blockSize, int[] outArgb, int[] outWidth, int[] outHeight) {
        Point tl = new Point(topLeft[0], topLeft[1]), tr = new Point(topRight[0], topRight[1]);
        Point br = new Point(bottomRight[0], bottomRight[1]), bl = new Point(bottomLeft[0], bottomLeft[1]);
        int w = (int) Math.round(Math.max(Math.hypot(tr.x - tl.x, tr.y - tl.y), Math.hypot(br.x - bl.x, br.y - bl.y)));
        int h = (int) Math.round(Math.max(Math.hypot(bl.x - tl.x, bl.y - tl.y), Math.hypot(br.x - tr.x, br.y - tr.y)));
        if (w < 1 || h < 1 || w * h > outArgb.length) return false;
        Mat transform = Imgproc.getPerspectiveTransform(new MatOfPoint2f(tl, tr, br, bl),
                new MatOfPoint2f(new Point(0, 0), new Point(w - 1, 0), new Point(w - 1, h - 1), new Point(0, h - 1)));
        Mat result = new Mat();
        Mat image = toMat(width, height, argb);
        Imgproc.warpPerspective(image, result, transform, new Size(w, h));
        image.release();
        transform.release();
        if (outputColor == 1 || outputColor == 2) {
            Imgproc.cvtColor(result, result, Imgproc.COLOR_BGRA2GRAY);
            if (outputColor == 2)
                Imgproc.adaptiveThreshold(result, result, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blockSize > 1 ? blockSize | 1 : 11, 10);
            Imgproc.cvtColor(result, result, Imgproc.COLOR_GRAY2BGRA);
        }
        byte[] bytes = new byte[w * h * 4];
        result.get(0, 0, bytes);
        result.release();
        for (int i = 0; i < w * h; i++)
            outArgb[i] = (bytes[i * 4 + 3] & 0xff) << 24 | (bytes[i * 4 + 2] & 0xff) << 16 | (bytes[i * 4 + 1] & 0xff) << 8 | bytes[i * 4] & 0xff;
        outWidth[0] = w;
        outHeight[0] = h;
        return true;
    }

    /** ARGB pixels as a BGRA image. */
    private static Mat toMat(int width, int height, int[] argb) {
        byte[] bytes = new byte[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            bytes[i * 4] = (byte) argb[i];
            bytes[i * 4 + 1] = (byte) (argb[i] >> 8);
            bytes[i * 4 + 2] = (byte) (argb[i] >> 16);
            bytes[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        Mat image = new Mat(height, width, CvType.CV_8UC4);
        image.put(0, 0, bytes);
        return image;
    }

    private static void put(Point point, int[] corner) {
        corner[0] = (int) Math.round(point.x);
        corner[1] = (int) Math.round(point.y);
    }
}
