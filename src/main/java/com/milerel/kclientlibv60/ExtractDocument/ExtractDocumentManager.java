/*
 * Runs an Android screen where the user frames a document in a photo with four draggable corner
 * markers, then straightens and crops it through OpenCVWrapper and saves the result. The first
 * layout pass of the image view sets the corners to the view's edges and calls loadSourceImage.
 * That method loads the bitmap, computes the view-to-bitmap scale and starts a background thread
 * for detectCorners. detectCorners posts back to the UI thread to place the markers via
 * updateCorners. Corners are kept in view pixels in the shared corners array and converted to
 * bitmap pixels only for extraction and rotation. Next extracts and shows a preview; Accept saves
 * it and finishes.
 */
package com.milerel.kclientlibv60.ExtractDocument;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.sysdev.SuitsIncv2.R;
import com.milerel.kclientlibv60.CUtil;
import com.milerel.kclientlibv60.OpenCVWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;

import shared.activity.BaseActivity;

/**
 * Driven entirely by intent extras. SOURCE_FILE is read on load; DESTINATION_FILE,
 * DESTINATION_FORMAT and DESTINATION_QUALITY are read on save; DESTINATION_OUTPUT_COLOR and
 * DESTINATION_AT_BLOCK_SIZE are read on extraction. Every failure path finishes with
 * RESULT_CANCELED and puts the message in an ERRORMSG extra on the launching intent.
 */
public class ExtractDocumentManager extends BaseActivity
{
    /**
     * Two pages: the corner selection page and the preview of the extracted document, switched by
     * the Next and Previous buttons.
     */
    ViewFlipper viewFlipper;
    /**
     * Frame holding the image and the markers. Its on-screen origin is the zero point that touch
     * positions are converted to, so corner coordinates are relative to it.
     */
    FrameLayout cornerParent;
    ImageView sourceImageView;
    LineDrawingView lineDrawingView;
    View cornerTopLeft;
    View cornerTopRight;
    View cornerBottomRight;
    View cornerBottomLeft;
    ImageView cancelButton;
    ImageView rotateLeftButton;
    ImageView rotateRightButton;
    ImageView nextButton;
    ImageView extractedImageView;
    ImageView previousButton;
    ImageView acceptButton;
    /**
     * Both factors convert view pixels to bitmap pixels: divide to go from view to bitmap,
     * multiply to go back. For example, a 1080-wide view over a 2160-wide bitmap gives scaleX 0.5,
     * so view x 540 is bitmap x 1080.
     */
    float scaleX; // Ratio of drawable width to bitmap width
    float scaleY; // Ratio of drawable height to bitmap height

    /**
     * Indexed 0 top left, 1 top right, 2 bottom right, 3 bottom left, in view pixels; every method
     * and the touch listeners rely on this order.
     */
    private PointF[] corners;
    /**
     * Replaced by a rotated copy on each rotation, so it always matches what the image view shows.
     */
    private Bitmap sourceBitmap;
    /**
     * May be the very same object as sourceBitmap when extraction is skipped or fails; Previous
     * sets it back to null.
     */
    private Bitmap extractedBitmap;

    /**
     * Constructor
     */
    public ExtractDocumentManager()
    {
        super();

        viewFlipper = null;
        cornerParent = null;
        sourceImageView = null;
        lineDrawingView = null;
        cornerTopLeft = null;
        cornerTopRight = null;
        cornerBottomRight = null;
        cornerBottomLeft = null;
        cancelButton = null;
        rotateLeftButton = null;
        rotateRightButton = null;
        nextButton = null;
        extractedImageView = null;
        previousButton = null;
        acceptButton = null;
        scaleX = 1;
        scaleY = 1;
        // The four slots stay null until the first layout of the image view fills them, so
        // updateCorners and the touch listeners must not run before that.
        corners = new PointF[4];
        sourceBitmap = null;
        extractedBitmap = null;
    }

    /**
     * Save the extracted document to disk
     */
    private void saveResult()
    {
        try
        {
            Intent intent = getIntent();

            // A missing DESTINATION_FILE leaves this null; new File(null) then throws, and the
            // catch below reports it as a save error.
            String destinationFile = intent.getStringExtra("DESTINATION_FILE");
            // Codes 1 to 5 select the writer in the switch below; a missing extra gives 0, which
            // falls into the extension check.
            int destinationFormat = intent.getIntExtra("DESTINATION_FORMAT", 0);
            // A missing quality extra gives 0, which for JPEG means the strongest compression.
            int destinationQuality = intent.getIntExtra("DESTINATION_QUALITY", 0);

            File file = new File(destinationFile);

            // Pick the format from the file extension when none valid was given
            if (destinationFormat < 1 || destinationFormat > 5)
            {
                // Checks the name's ending through CUtil.right. For example, "scan.jpeg" matches
                // on the four-character JPEG test and gets code 2.
                if (CUtil.right(destinationFile, 3).equalsIgnoreCase("JPG") || CUtil.right(destinationFile, 4).equalsIgnoreCase("JPEG"))
                {
                    destinationFormat = 2;
                }
                else if (CUtil.right(destinationFile, 3).equalsIgnoreCase("GIF"))
                {
                    destinationFormat = 3;
                }
                else if (CUtil.right(destinationFile, 3).equalsIgnoreCase("PCX"))
                {
                    destinationFormat = 4;
                }
                else if (CUtil.right(destinationFile, 3).equalsIgnoreCase("PNG"))
                {
                    destinationFormat = 5;
                }
                else
                {
                    // Any other extension, or none, falls back to code 1 and CUtil.saveBitmap.
                    destinationFormat = 1;
                }
            }

            switch (destinationFormat)
            {
                // Code 1 and code 4 hand the bitmap to CUtil helpers; codes 2 and 5 write through
                // Bitmap.compress to a stream opened here.
                case 1:
                    CUtil.saveBitmap(extractedBitmap, destinationFile, false, false);
                    break;
                case 2:
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    // The finally closes the stream even when compress or flush throws; the
                    // exception then reaches the outer catch and cancels the result.
                    try
                    {
                        extractedBitmap.compress(Bitmap.CompressFormat.JPEG, destinationQuality, fos);
                        fos.flush();
                    }
                    finally
                    {
                        fos.close();
                    }
                    break;
                case 3:
                    // GIF is refused outright, so a ".gif" destination always ends in
                    // RESULT_CANCELED with this message.
                    throw new Exception("Unable to save destination file image or conversion error!\r\nUnsupported file format GIF on Android!");
                case 4:
                    CUtil.saveBitmapAsPcx(extractedBitmap, destinationFile);
                    break;
                case 5:
                    file.createNewFile();
                    fos = new FileOutputStream(file);
                    try
                    {
                        // PNG is lossless, so Android's compress ignores the quality value here.
                        extractedBitmap.compress(Bitmap.CompressFormat.PNG, destinationQuality, fos);
                        fos.flush();
                    }
                    finally
                    {
                        fos.close();
                    }
                    break;
            }

            // On success no intent is attached; the caller finds the image at the path it passed
            // in.
            setResult(Activity.RESULT_OK);
            finish();
        }
        catch (Exception ex)
        {
            Intent intent = getIntent();
            // The message is appended to the launching intent itself and returned with it, so the
            // caller's own extras come back too.
            intent.putExtra("ERRORMSG", "Unable to save destination file image or conversion error!\r\n" + ex.getMessage());
            setResult(Activity.RESULT_CANCELED, intent);
            finish(); overridePendingTransition(0,0);
        }
    }

    /**
     * Extracts the document inside the selected corners
     */
    private void extractDocument()
    {
        // Only when all four corners lie on the view's outer edges (the last pixel or beyond) is
        // the source bitmap passed on untouched. Any other selection goes to the native extraction.
        if (corners[0].x == 0 && corners[0].y == 0 &&
            corners[1].x >= sourceImageView.getWidth() - 1 && corners[1].y == 0 &&
            corners[2].x >= sourceImageView.getWidth() - 1 && corners[2].y >= sourceImageView.getHeight() - 1 &&
            corners[3].x == 0 && corners[3].y >= sourceImageView.getHeight() - 1)
        {
            // Use original source image
            extractedBitmap = sourceBitmap;
        }
        else
        {

            // Corners are converted to whole bitmap pixels for the wrapper. The int casts
            // truncate, so a scaled x of 1079.8 becomes 1079.
            int [] pointsTopLeft = new int[2];
            int [] pointsTopRight = new int[2];
            int [] pointsBottomRight = new int[2];
            int [] pointsBottomLeft = new int[2];

            // Scale the drawable coordinates to get the coordinates to the actual image
            PointF[] corners2 = scalePoints(corners);

            pointsTopLeft[0] = (int) corners2[0].x;
            pointsTopLeft[1] = (int) corners2[0].y;
            pointsTopRight[0] = (int) corners2[1].x;
            pointsTopRight[1] = (int) corners2[1].y;
            pointsBottomRight[0] = (int) corners2[2].x;
            pointsBottomRight[1] = (int) corners2[2].y;
            pointsBottomLeft[0] = (int) corners2[3].x;
            pointsBottomLeft[1] = (int) corners2[3].y;

            // The whole bitmap is copied row by row into one ARGB int per pixel, width times
            // height entries, as the input to the extraction.
            int[] pixels = new int[sourceBitmap.getWidth() * sourceBitmap.getHeight()];
            sourceBitmap.getPixels(pixels, 0, sourceBitmap.getWidth(), 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            // The output buffer has the source's pixel count. The extracted width times height
            // must not exceed it, because createBitmap below reads that many entries.
            int[] extractedPixels = new int[sourceBitmap.getWidth() * sourceBitmap.getHeight()];
            // One-element arrays act as out parameters that the wrapper fills with the result's
            // size.
            int[] extractedWidth = new int[1];
            int[] extractedHeight = new int[1];

            boolean success;

            Intent intent = getIntent();

            // Both settings are passed through unchanged; a missing extra gives 0.
            int outputColor = intent.getIntExtra("DESTINATION_OUTPUT_COLOR", 0);
            int blockSize = intent.getIntExtra("DESTINATION_AT_BLOCK_SIZE", 0);

            success = OpenCVWrapper.ExtractDocument(sourceBitmap.getWidth(), sourceBitmap.getHeight(), pixels,
                pointsTopLeft, pointsTopRight, pointsBottomRight, pointsBottomLeft,
                outputColor, blockSize, extractedPixels, extractedWidth, extractedHeight);

            // A failed extraction does not cancel; the user simply sees the uncropped image in the
            // preview.
            if (!success)
            {
                // Use original source image
                extractedBitmap = sourceBitmap;
            }
            else
            {
                extractedBitmap = Bitmap.createBitmap(extractedPixels, extractedWidth[0], extractedHeight[0], Bitmap.Config.ARGB_8888);
            }
        }
    }

    /**
     * Loads source image and starts corner detection in background
     */
    private void loadSourceImage()
    {
        try
        {
            // Called from the first layout callback, so the view already has its final size when
            // the scale factors are computed below.
            Intent intent = getIntent();

            String sourceFile = intent.getStringExtra("SOURCE_FILE");

            sourceBitmap = CUtil.loadBitmap(sourceFile, this);
            sourceBitmap = CUtil.adjustBitmapForFile(sourceBitmap, sourceFile, this);

            // Only the result of adjustBitmapForFile is checked; a null there turns into the error
            // returned to the caller.
            if (sourceBitmap == null)
            {
                throw(new Exception("Unable to load image from file."));
            }

            sourceImageView.setImageBitmap(sourceBitmap);

            // The axes are scaled independently, treating the bitmap as stretched to fill the
            // view. For example, a 1080x1920 view over a 3024x4032 bitmap gives scaleX about 0.357
            // and scaleY about 0.476.
            scaleX = (float) sourceImageView.getWidth() / sourceBitmap.getWidth() ;
            scaleY = (float) sourceImageView.getHeight() / sourceBitmap.getHeight();

            // The bitmap is captured in a final local so the thread works on the current image
            // even if sourceBitmap is later replaced.
            final Bitmap image = sourceBitmap;
            // Edge detection runs off the UI thread; its result reaches the views only through the
            // runOnUiThread post in detectCorners.
            new Thread(new Runnable() { public void run () {detectCorners(image);}}).start();
        }
        catch (Exception ex)
        {
            Intent intent = getIntent();
            intent.putExtra("ERRORMSG", ex.getMessage());
            setResult(Activity.RESULT_CANCELED, intent);
            finish(); overridePendingTransition(0,0);
        }
        catch (Error er)
        {
            Intent intent = getIntent();
            intent.putExtra("ERRORMSG", er.getMessage());
            setResult(Activity.RESULT_CANCELED, intent);
            finish(); overridePendingTransition(0,0);
        }
    }

    /**
     * Detects document corners in background
     * @param image Bitmap to search for document corners
     */
    private void detectCorners(Bitmap image)
    {
        try
        {
            final int [] pointsTopLeft;
            final int [] pointsTopRight;
            final int [] pointsBottomRight;
            final int [] pointsBottomLeft;

            // Same row-by-row ARGB copy as in extractDocument, here as the input to edge
            // detection.
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

            int[] detectPointsTopLeft = new int[2];
            int[] detectPointsTopRight = new int[2];
            int[] detectPointsBottomRight = new int[2];
            int[] detectPointsBottomLeft = new int[2];

            boolean success = OpenCVWrapper.DetectDocumentEdges(image.getWidth(), image.getHeight(), pixels,
                detectPointsTopLeft, detectPointsTopRight, detectPointsBottomRight, detectPointsBottomLeft);

            // Without a detection the markers fall back to the view's outer edges, which
            // extractDocument treats as keeping the whole image.
            if (!success)
            {
                pointsTopLeft = new int[] { 0, 0 };
                pointsTopRight = new int[] { sourceImageView.getWidth() - 1, 0 };
                pointsBottomRight = new int[] { sourceImageView.getWidth() - 1, sourceImageView.getHeight() - 1 };
                pointsBottomLeft = new int[] { 0, sourceImageView.getHeight() - 1 };
            }
            else
            {
                int [][] tempPoints = new int[4][2];
                tempPoints[0] = detectPointsTopLeft;
                tempPoints[1] = detectPointsTopRight;
                tempPoints[2] = detectPointsBottomRight;
                tempPoints[3] = detectPointsBottomLeft;

                // Scale the image coordinates to get the coordinates in the drawable
                for (int i = 0; i < 4; i++)
                {
                    tempPoints[i][0] *= scaleX;
                    tempPoints[i][1] *= scaleY;
                }

                // Sort corners from top to bottom, left to right
                Arrays.sort(tempPoints, new Comparator() {
                    public int compareCorners(int[] p1, int[] p2)
                    {
                        return (p1[1] != p2[1]) ? Integer.compare(p1[1], p2[1]) : Integer.compare(p1[0], p2[0]);
                    }

                    @Override
                    public int compare(Object left, Object right) {
                        return compareCorners((int[]) left, (int[]) right);
                    }
                });

                // Example: (300,15), (10,20), (5,390), (310,400) after the sort. The top pair
                // swaps to (10,20), (300,15), and the bottom pair swaps to (310,400), (5,390),
                // giving top left, top right, bottom right, bottom left.
                if (tempPoints[0][0] > tempPoints[1][0])
                {
                    // Swap the top pair to make left to right
                    int[] swap = tempPoints[0];
                    tempPoints[0] = tempPoints[1];
                    tempPoints[1] = swap;
                }

                // The bottom pair is put right to left so that index 2 is bottom right, matching
                // the clockwise order of the corners array.
                if (tempPoints[2][0] < tempPoints[3][0])
                {
                    // Swap the bottom pair to make right to left
                    int[] swap = tempPoints[2];
                    tempPoints[2] = tempPoints[3];
                    tempPoints[3] = swap;
                }

                pointsTopLeft = tempPoints[0];
                pointsTopRight = tempPoints[1];
                pointsBottomRight = tempPoints[2];
                pointsBottomLeft = tempPoints[3];
            }

            // Views may only be changed on the UI thread, so marker placement and the reveal of
            // the controls are posted there.
            runOnUiThread(new Runnable() {
                public void run() {
                    updateCorners(pointsTopLeft, pointsTopRight, pointsBottomRight, pointsBottomLeft);

                    // The buttons and markers are made visible only here, after the markers have
                    // been placed.
                    cancelButton.setVisibility(View.VISIBLE);
                    rotateLeftButton.setVisibility(View.VISIBLE);
                    rotateRightButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);

                    cornerTopLeft.setVisibility(View.VISIBLE);
                    cornerTopRight.setVisibility(View.VISIBLE);
                    cornerBottomRight.setVisibility(View.VISIBLE);
                    cornerBottomLeft.setVisibility(View.VISIBLE);
                    lineDrawingView.setVisibility(View.VISIBLE);
                }
            });
        }
        catch (Exception ex)
        {
            Intent intent = getIntent();
            intent.putExtra("ERRORMSG", ex.getMessage());
            setResult(Activity.RESULT_CANCELED, intent);
            finish(); overridePendingTransition(0,0);
        }
        catch (Error er)
        {
            Intent intent = getIntent();
            intent.putExtra("ERRORMSG", er.getMessage());
            setResult(Activity.RESULT_CANCELED, intent);
            finish(); overridePendingTransition(0,0);
        }
    }

    /**
     * Scales the points from drawable into the coordinates of the full image
     * @param drawablePoints Array of points from drawable
     * @return Array of scaled points
     */
    private PointF [] scalePoints(PointF [] drawablePoints)
    {
        // Returns new PointF objects, so the corners array keeps its view coordinates.
        PointF [] scaledPoints = new PointF[drawablePoints.length];

        for (int i = 0; i < drawablePoints.length; i++)
        {
            // Divides by the view-to-bitmap factors. With scaleY 0.5, a view y of 300 becomes
            // bitmap y 600.
            scaledPoints[i] = new PointF(drawablePoints[i].x / scaleX, drawablePoints[i].y / scaleY);
        }

        return(scaledPoints);
    }

    /**
     * Rotate image left
     */
    private void rotateLeft()
    {
        // A -90 degree turn rotates the image counterclockwise.
        Matrix matrix = new Matrix();

        matrix.postRotate(-90);

        // The old width is read before the bitmap is replaced, because the coordinate mapping
        // below needs the pre-rotation size.
        int sourceWidth = sourceBitmap.getWidth();

        sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

        sourceImageView.setImageBitmap(sourceBitmap);

        // Scale the drawable coordinates to get the coordinates to the actual image
        PointF[] partialScaledPoints = scalePoints(corners);

        scaleX = (float) sourceImageView.getWidth() / sourceBitmap.getWidth();
        scaleY = (float) sourceImageView.getHeight() / sourceBitmap.getHeight();

        int [] pointsTopLeft = new int[2];
        int [] pointsTopRight = new int[2];
        int [] pointsBottomRight = new int[2];
        int [] pointsBottomLeft = new int[2];

        // Counterclockwise, an old bitmap point (x, y) moves to (y, oldWidth - x), and the old top
        // right becomes the new top left. For example, with width 400, old top right (390, 10)
        // maps to (10, 10) before scaling back to view pixels.
        pointsTopLeft[0] = (int) (partialScaledPoints[1].y * scaleX);
        pointsTopLeft[1] = (int) ((sourceWidth - partialScaledPoints[1].x) * scaleY);
        pointsTopRight[0] = (int) (partialScaledPoints[2].y * scaleX);
        pointsTopRight[1] = (int) ((sourceWidth - partialScaledPoints[2].x) * scaleY);
        pointsBottomRight[0] = (int) (partialScaledPoints[3].y * scaleX);
        pointsBottomRight[1] = (int) ((sourceWidth - partialScaledPoints[3].x) * scaleY);
        // The old top left ends up at the bottom left; each corner moves one slot back in the
        // clockwise order.
        pointsBottomLeft[0] = (int) (partialScaledPoints[0].y * scaleX);
        pointsBottomLeft[1] = (int) ((sourceWidth - partialScaledPoints[0].x) * scaleY);

        // Swap the corners
        updateCorners(pointsTopLeft, pointsTopRight, pointsBottomRight, pointsBottomLeft);
    }

    /**
     * Rotate image right
     */
    private void rotateRight()
    {
        Matrix matrix = new Matrix();

        matrix.postRotate(90);

        // The old height is captured before replacement for the mapping below.
        int sourceHeight = sourceBitmap.getHeight();

        sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

        sourceImageView.setImageBitmap(sourceBitmap);

        // Scale the drawable coordinates to get the coordinates to the actual image
        PointF[] partialScaledPoints = scalePoints(corners);

        scaleX = (float) sourceImageView.getWidth() / sourceBitmap.getWidth();
        scaleY = (float) sourceImageView.getHeight() / sourceBitmap.getHeight();

        int [] pointsTopLeft = new int[2];
        int [] pointsTopRight = new int[2];
        int [] pointsBottomRight = new int[2];
        int [] pointsBottomLeft = new int[2];

        // Clockwise, an old point (x, y) moves to (oldHeight - y, x), and the old bottom left
        // becomes the new top left. For example, with height 300, old bottom left (10, 290) maps
        // to (10, 10).
        pointsTopLeft[0] = (int) ((sourceHeight - partialScaledPoints[3].y) * scaleX);
        pointsTopLeft[1] = (int) (partialScaledPoints[3].x * scaleY);
        pointsTopRight[0] = (int) ((sourceHeight - partialScaledPoints[0].y) * scaleX);
        pointsTopRight[1] = (int) (partialScaledPoints[0].x * scaleY);
        pointsBottomRight[0] = (int) ((sourceHeight - partialScaledPoints[1].y) * scaleX);
        pointsBottomRight[1] = (int) (partialScaledPoints[1].x * scaleY);
        pointsBottomLeft[0] = (int) ((sourceHeight - partialScaledPoints[2].y) * scaleX);
        pointsBottomLeft[1] = (int) (partialScaledPoints[2].x * scaleY);

        // Swap the corners
        updateCorners(pointsTopLeft, pointsTopRight, pointsBottomRight, pointsBottomLeft);
    }

    /**
     * Updates the corner indicators
     * @param pointsTopLeft [x, y] coords for top left corner
     * @param pointsTopRight [x, y] coords for top right corner
     * @param pointsBottomRight [x, y] coords for bottom right corner
     * @param pointsBottomLeft [x, y] coords for bottom left corner
     */
    private void updateCorners(int[] pointsTopLeft, int[] pointsTopRight, int[] pointsBottomRight, int[] pointsBottomLeft)
    {
        // Points are clamped to the last valid pixel, from 0 to width - 1 and from 0 to height -
        // 1. The arrays passed in are modified in place.
        int maxX = sourceImageView.getWidth() - 1;
        int maxY = sourceImageView.getHeight() - 1;

        // Stay inside valid coordinates
        if (pointsTopLeft[0] < 0)
        {
            pointsTopLeft[0] = 0;
        } else if (pointsTopLeft[0] > maxX)
        {
            pointsTopLeft[0] = maxX;
        }
        if (pointsTopLeft[1] < 0)
        {
            pointsTopLeft[1] = 0;
        } else if (pointsTopLeft[1] > maxY)
        {
            pointsTopLeft[1] = maxY;
        }

        if (pointsTopRight[0] < 0)
        {
            pointsTopRight[0] = 0;
        } else if (pointsTopRight[0] > maxX)
        {
            pointsTopRight[0] = maxX;
        }
        if (pointsTopRight[1] < 0)
        {
            pointsTopRight[1] = 0;
        } else if (pointsTopRight[1] > maxY)
        {
            pointsTopRight[1] = maxY;
        }

        if (pointsBottomRight[0] < 0)
        {
            pointsBottomRight[0] = 0;
        } else if (pointsBottomRight[0] > maxX)
        {
            pointsBottomRight[0] = maxX;
        }
        if (pointsBottomRight[1] < 0)
        {
            pointsBottomRight[1] = 0;
        } else if (pointsBottomRight[1] > maxY)
        {
            pointsBottomRight[1] = maxY;
        }

        if (pointsBottomLeft[0] < 0)
        {
            pointsBottomLeft[0] = 0;
        } else if (pointsBottomLeft[0] > maxX)
        {
            pointsBottomLeft[0] = maxX;
        }
        if (pointsBottomLeft[1] < 0)
        {
            pointsBottomLeft[1] = 0;
        } else if (pointsBottomLeft[1] > maxY)
        {
            pointsBottomLeft[1] = maxY;
        }

        // Use pointsTopLeft as center point of corner marker
        FrameLayout.LayoutParams flatopleftParams = (FrameLayout.LayoutParams)cornerTopLeft.getLayoutParams();
        flatopleftParams.leftMargin = pointsTopLeft[0] - cornerTopLeft.getWidth()/2;
        flatopleftParams.topMargin = pointsTopLeft[1] - cornerTopLeft.getHeight()/2;
        // Adding the two gravity flags combines them, since their bits do not overlap.
        flatopleftParams.gravity = Gravity.LEFT + Gravity.TOP;
        cornerTopLeft.setLayoutParams(flatopleftParams);
        // The shared corners array is updated here, so it always matches the marker positions that
        // extraction and rotation read.
        corners[0].set(pointsTopLeft[0], pointsTopLeft[1]);

        FrameLayout.LayoutParams flatoprightParams = (FrameLayout.LayoutParams)cornerTopRight.getLayoutParams();
        flatoprightParams.leftMargin = pointsTopRight[0] - cornerTopRight.getWidth() / 2;
        flatoprightParams.topMargin = pointsTopRight[1] - cornerTopRight.getHeight()/2;
        flatoprightParams.gravity = Gravity.LEFT + Gravity.TOP;
        cornerTopRight.setLayoutParams(flatoprightParams);
        corners[1].set(pointsTopRight[0], pointsTopRight[1]);

        FrameLayout.LayoutParams flatbottomrightParams = (FrameLayout.LayoutParams)cornerBottomRight.getLayoutParams();
        flatbottomrightParams.leftMargin = pointsBottomRight[0] - cornerBottomRight.getWidth() / 2;
        flatbottomrightParams.topMargin = pointsBottomRight[1] - cornerBottomRight.getHeight()/2;
        flatbottomrightParams.gravity = Gravity.LEFT + Gravity.TOP;
        cornerBottomRight.setLayoutParams(flatbottomrightParams);
        corners[2].set(pointsBottomRight[0], pointsBottomRight[1]);

        FrameLayout.LayoutParams flatbottomleftParams = (FrameLayout.LayoutParams)cornerBottomLeft.getLayoutParams();
        flatbottomleftParams.leftMargin = pointsBottomLeft[0] - cornerBottomLeft.getWidth() / 2;
        flatbottomleftParams.topMargin = pointsBottomLeft[1] - cornerBottomLeft.getHeight()/2;
        flatbottomleftParams.gravity = Gravity.LEFT + Gravity.TOP;
        cornerBottomLeft.setLayoutParams(flatbottomleftParams);
        corners[3].set(pointsBottomLeft[0], pointsBottomLeft[1]);

        // The outline is redrawn once, after all four corners are set.
        lineDrawingView.setPoints(corners);
    }

    /**
     * Sets up a corner touch listener on the specified view
     * @param view The view to update
     * @param index Index of corner being set (0, 1, 2, 3)
     */
    private void setCornerTouchListener(View view, final int index)
    {
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Only move events act. Returning true below for every event, including the
                // initial down, keeps the gesture's move events coming to this listener.
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    float parentX = event.getRawX();
                    float parentY = event.getRawY();
                    int[] location = new int[2];
                    // Raw screen coordinates are converted to the parent frame's coordinates, the
                    // same space as the corners array.
                    cornerParent.getLocationOnScreen(location);
                    float x = parentX - location[0];
                    float y = parentY - location[1];

                    // Sets the corner to the raw touch position; the clamps below then adjust it.
                    corners[index].set(x, y);

                    // Limit corner movement to drawable image

                    if (corners[index].x < 0)
                    {
                        corners[index].x = 0;
                    } else if (corners[index].x > sourceImageView.getWidth())
                    {
                        corners[index].x = sourceImageView.getWidth();
                    }
                    if (corners[index].y < 0)
                    {
                        corners[index].y = 0;
                    } else if (corners[index].y > sourceImageView.getHeight())
                    {
                        corners[index].y = sourceImageView.getHeight();
                    }

                    // Prevent any corner swapping
                    if (index == 0)
                    {
                        corners[0].x = Math.min(corners[0].x, corners[1].x - view.getWidth());
                        corners[0].y = Math.min(corners[0].y, corners[3].y - view.getHeight());
                    }
                    else if (index == 1)
                    {
                        corners[1].x = Math.max(corners[1].x, corners[0].x + view.getWidth());
                        corners[1].y = Math.min(corners[1].y, corners[2].y - view.getHeight());
                    }
                    else if (index == 2)
                    {
                        corners[2].x = Math.max(corners[2].x, corners[3].x + view.getWidth());
                        corners[2].y = Math.max(corners[2].y, corners[1].y + view.getHeight());
                    }
                    else if (index == 3)
                    {
                        corners[3].x = Math.min(corners[3].x, corners[2].x - view.getWidth());
                        corners[3].y = Math.max(corners[3].y, corners[0].y + view.getHeight());
                    }

                    // Move center of the corner indicator to the touch point
                    FrameLayout.LayoutParams flParams = (FrameLayout.LayoutParams)view.getLayoutParams();
                    // The int cast truncates the float corner before centering the marker on it.
                    flParams.leftMargin = (int) (corners[index].x - (view.getWidth() / 2));
                    flParams.topMargin = (int) (corners[index].y - (view.getHeight() / 2));
                    view.setLayoutParams(flParams);

                    lineDrawingView.setPoints(corners);
                }

                return(true);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Before onCreate has found the button there is nothing to do. Afterwards Back takes the
        // same path as Cancel, returning RESULT_CANCELED.
        if (cancelButton != null)
        {
            cancelButton.callOnClick();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setOrientationMode(1);

        // All view lookups below depend on this layout being set first.
        setContentView(R.layout.extractdocument);

        viewFlipper = (ViewFlipper)findViewById(R.id.ExtractDocument_ViewFlipper);

        cornerParent = (FrameLayout)findViewById(R.id.ExtractDocument_CornerParent);
        sourceImageView = (ImageView)findViewById(R.id.ExtractDocument_Image);
        lineDrawingView = (LineDrawingView)findViewById(R.id.ExtractDocument_line_drawing_view);
        cornerTopLeft = findViewById(R.id.ExtractDocument_corner_tl);
        cornerTopRight = findViewById(R.id.ExtractDocument_corner_tr);
        cornerBottomRight = findViewById(R.id.ExtractDocument_corner_br);
        cornerBottomLeft = findViewById(R.id.ExtractDocument_corner_bl);

        cancelButton = (ImageView)findViewById(R.id.ExtractDocument_Cancel);
        rotateLeftButton = (ImageView)findViewById(R.id.ExtractDocument_RotateLeft);
        rotateRightButton = (ImageView)findViewById(R.id.ExtractDocument_RotateRight);
        nextButton = (ImageView)findViewById(R.id.ExtractDocument_Next);

        extractedImageView = (ImageView)findViewById(R.id.ExtractDocument_ExtractedImage);
        previousButton = (ImageView)findViewById(R.id.ExtractDocument_Previous);
        acceptButton = (ImageView)findViewById(R.id.ExtractDocument_Accept);

        // Add a click listener to the cancel button.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The launching intent is returned unchanged, so no ERRORMSG is set on a user
                // cancel.
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish(); overridePendingTransition(0,0);
            }
        });

        // Add a click listener to the rotate left button.
        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                rotateLeft();
            }
        });

        // Add a click listener to the rotate right button.
        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                rotateRight();
            }
        });

        // Next slides the new page in from one parent width to the right and the old page out to
        // the left. Previous mirrors this; each slide takes 300 ms.
        TranslateAnimation inNextAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inNextAnimation.setDuration(300);
        TranslateAnimation outNextAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outNextAnimation.setDuration(300);
        TranslateAnimation inPreviousAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inPreviousAnimation.setDuration(300);
        TranslateAnimation outPreviousAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outPreviousAnimation.setDuration(300);

        // Add a click listener to the next button.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Extraction runs on the UI thread before the flip, so the preview page opens with
                // the result already set.
                extractDocument();

                cancelButton.setVisibility(View.GONE);
                rotateLeftButton.setVisibility(View.INVISIBLE);
                rotateRightButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.GONE);

                extractedImageView.setImageBitmap(extractedBitmap);

                viewFlipper.setInAnimation(inNextAnimation);
                viewFlipper.setOutAnimation(outNextAnimation);
                viewFlipper.showNext();
                previousButton.setVisibility(View.VISIBLE);
                acceptButton.setVisibility(View.VISIBLE);
            }
        });

        // Add a click listener to the extracted document previous button.
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                previousButton.setVisibility(View.GONE);
                acceptButton.setVisibility(View.GONE);

                viewFlipper.setInAnimation(inPreviousAnimation);
                viewFlipper.setOutAnimation(outPreviousAnimation);
                viewFlipper.showPrevious();
                cancelButton.setVisibility(View.VISIBLE);
                rotateLeftButton.setVisibility(View.VISIBLE);
                rotateRightButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);

                // Clearing the result means the next Next recomputes it from the current corners
                // and rotation.
                extractedImageView.setImageBitmap(null);
                extractedBitmap = null;
            }
        });

        // Add a click listener to the extracted document accept button.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // saveResult finishes the activity on both success and failure.
                saveResult();
            }
        });

        // Set initial corners coords using full layout
        sourceImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // The listener removes itself so it runs once, at the first layout, when the
                // view's size is known.
                sourceImageView.removeOnLayoutChangeListener(this);

                // The corners start at the view's full area, and the PointF objects created here
                // are the ones every later set call mutates.
                corners[0] = new PointF(0, 0);
                corners[1] = new PointF(view.getWidth() - 1, 0);
                corners[2] = new PointF(view.getWidth() - 1, view.getHeight() - 1);
                corners[3] = new PointF(0, view.getHeight() - 1);

                lineDrawingView.setPoints(corners);

                // Loading starts only from here, so the scale factors are computed against a
                // laid-out view.
                loadSourceImage();
            }
        });

        // The indices match the fixed corner order used throughout: top left, top right, bottom
        // right, bottom left.
        setCornerTouchListener(cornerTopLeft, 0);
        setCornerTouchListener(cornerTopRight, 1);
        setCornerTouchListener(cornerBottomRight, 2);
        setCornerTouchListener(cornerBottomLeft, 3);
    }
}
