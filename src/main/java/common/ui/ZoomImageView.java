package common.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its image and lets the user zoom it with two fingers (between the
 * minimum and maximum zoom) and move it with one. Zoom 1 is the fitted image.
 */
public class ZoomImageView extends ImageView {
    float minZoom = 1.0f;
    float maxZoom = 3.0f;
    float zoom = 1.0f;
    float panX, panY, lastX, lastY;
    final Matrix matrix = new Matrix();
    final ScaleGestureDetector scaler;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setMinZoom(float value) {
        minZoom = value;
    }

    public void setMaxZoom(float value) {
        maxZoom = value;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public void setZoom(float value) {
        zoom = Math.max(minZoom, Math.min(maxZoom, value));
        refresh();
    }

    // Fits the image to the view again, at the current zoom and offset
    public void refresh() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0)
            return;
        float scale = zoom * Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2 + panX, (getHeight() - d.getIntrinsicHeight() * scale) / 2 + panY);
        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refresh();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaler.isInProgress()) {
            panX += event.getX() - lastX;
            panY += event.getY() - lastY;
            refresh();
        }
        int index = (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) ? 1 : 0;
        lastX = event.getX(index);
        lastY = event.getY(index);
        super.onTouchEvent(event);
        return true;
    }
}
