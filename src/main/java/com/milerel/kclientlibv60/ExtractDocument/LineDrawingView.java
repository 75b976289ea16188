package com.milerel.kclientlibv60.ExtractDocument;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/** Draws the outline of the document through its four corners. */
public class LineDrawingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PointF[] points;

    public LineDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(4);
    }

    /** The corners in order around the document. */
    public void setPoints(PointF[] points) {
        this.points = points;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points == null) return;
        for (int i = 0; i < points.length; i++) {
            PointF from = points[i], to = points[(i + 1) % points.length];
            if (from != null && to != null) canvas.drawLine(from.x, from.y, to.x, to.y, paint);
        }
    }
}
