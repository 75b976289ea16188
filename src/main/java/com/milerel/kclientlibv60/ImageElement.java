/*
 * Shows one image with a text caption inside a frame view and renders it in one of three ways.
 * Pinch-zoom mode loads the file straight into a zoomable view and applies any Exif rotation.
 * State mode 3 pre-draws the normal image and the pressed image into fixed-size bitmaps and sets
 * them as a state-list background. Every other element hands the path to a Glide request, run
 * either asynchronously or on a blocking worker thread. attachView builds or adopts the views,
 * resolves both paths without loading, then calls refresh(), which lays out the views and loads
 * the image. Geometry is kept per screen orientation in two-slot arrays, and loadPending records
 * whether the current path has already been loaded.
 */
package com.milerel.kclientlibv60;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.InputStream;

import common.state.LoadPolicy;
import pelbero.util.StringHolder;
import pelbero.util.UiAction;
import common.ui.ZoomImageView;

public class ImageElement extends FormControl {
    /**
     * Display modes for the image; scaleModeFromCode never yields UNDEFINED, so that value only
     * appears if assigned directly.
     */
    public enum ScaleMode {
        UNDEFINED,
        ORIGINAL,
        STRETCHED,
        PROPORTIONALLY_FIT,
        CENTERED,
        PINCH_ZOOM,
        PROPORTIONALLY_FILL
    }

    /**
     * Rendering mode tested as a raw number: 3 selects the pre-drawn state-list background in
     * loadImage, and 2 installs touch listeners that dim the frame while it is pressed.
     */
    int stateMode;
    /**
     * Chooses the loadImage branch and, in createViews and attachView, whether the image view is a
     * ZoomImageView or a plain ImageView.
     */
    ScaleMode scaleMode;
    /**
     * When false, applyLayout replaces the stored geometry for the current orientation with the
     * frame's own size, so the image fills the frame; when true, the values from setBounds are
     * kept.
     */
    boolean fixedBounds;
    /**
     * Bit 1 makes the caption wrap and fits its line count to the element height; bit 2 ellipsizes
     * it at the end.
     */
    int textFlags = 0;

    /**
     * Set after each load attempt, including failed ones, and cleared whenever a path changes.
     * loadImage(false, true) does its Glide load only while this is false, so a plain refresh does
     * not reload an image that is already shown.
     */
    private boolean loadPending = false;

    /**
     * Directory that relative image paths are joined to; when empty, bare file names go under
     * CDadosCarregados.baseDirectory instead.
     */
    String baseDir;
    /**
     * Resolved path of the normal image; loadImage may rewrite it to a file URL the first time a
     * remote-style path is seen.
     */
    String resolvedPath;
    /**
     * Resolved path of the image shown while pressed; it is only used in state mode 3.
     */
    String pressedPath;
    /**
     * Unresolved argument of the last setPressedImagePath call, kept so attachView can resolve it
     * again.
     */
    String rawPath;

    /**
     * Frame size in pixels captured when a press starts; the move test in the touch listeners uses
     * it as the press area.
     */
    float pressedWidth;
    float pressedHeight;
    boolean pressed;

    /**
     * Each geometry array holds two values, indexed by screen.orientation: slot 0 holds the values
     * given to setBounds and slot 1 holds the values for the other orientation.
     */
    int[] xs = new int[2];
    int[] ys = new int[2];
    int[] widths = new int[2];
    int[] heights = new int[2];
    int[] textXs = new int[2];
    int[] textYs = new int[2];
    int[] textWidths = new int[2];
    int[] textHeights = new int[2];

    public CellLayout frame;
    /**
     * Declared as View because its concrete class depends on scaleMode, which must not change
     * between createViews and the casts in loadImage and attachView.
     */
    View imageView; // ImageView or ZoomImageView
    TextView textView;

    /**
     * Starts with empty paths and no views; the two FieldSlot entries are the per-orientation
     * placements that refresh() reads.
     */
    public ImageElement() {
        baseDir = "";
        resolvedPath = "";
        pressedPath = "";
        rawPath = "";
        pressedWidth = 0.0f;
        pressedHeight = 0.0f;
        pressed = false;
        frame = null;
        imageView = null;
        textView = null;
        kind = ControlKind.IMAGE;
        index = 0;
        slots = new FieldSlot[2];
        slots[0] = new FieldSlot();
        slots[1] = new FieldSlot();
        locale = "";
    }

    /**
     * Finds a power-of-two inSampleSize for BitmapFactory by halving the bounds until one more
     * halving would drop below the request. With bothExceed the loop runs only while both sides
     * still exceed it: 4000x3000 against 1000x1000 gives halves 2000x1500, doubles once to 2, then
     * 1000 is not above 1000, so the result is 2. Without bothExceed one exceeding side is enough:
     * 4000x800 against 1000x1000 gives 2, whereas with bothExceed it gives 1 because the height is
     * already small enough.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean bothExceed) {
        int height = options.outHeight;
        int width = options.outWidth;
        int sampleSize = 1;
        if (bothExceed) {
            if (height > reqHeight && width > reqWidth) {
                int halfHeight = height / 2;
                int halfWidth = width / 2;
                while (halfHeight / sampleSize > reqHeight && halfWidth / sampleSize > reqWidth) {
                    sampleSize *= 2;
                }
                return sampleSize;
            }
        } else if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / sampleSize > reqHeight || halfWidth / sampleSize > reqWidth) {
                sampleSize *= 2;
            }
            return sampleSize;
        }
        return 1;
    }

    /**
     * Maps the numeric code to a mode: 1 to 6 follow the enum order after UNDEFINED, and any other
     * code, including 0 and negatives, falls back to ORIGINAL.
     */
    public static ScaleMode scaleModeFromCode(int code) {
        return code == 1 ? ScaleMode.ORIGINAL :
                code == 2 ? ScaleMode.STRETCHED :
                        code == 3 ? ScaleMode.PROPORTIONALLY_FIT :
                                code == 4 ? ScaleMode.CENTERED :
                                        code == 5 ? ScaleMode.PINCH_ZOOM :
                                                code == 6 ? ScaleMode.PROPORTIONALLY_FILL :
                                                        ScaleMode.ORIGINAL;
    }

    @Override
    public void applyLayout(BorderStyle style) {
        this.borderStyle = style;
        // Without fixed bounds the geometry is read back from the frame's pixel size through
        // fromPixels, so image and caption start at the frame origin and fill it.
        if (!this.fixedBounds && this.frame != null) {
            this.textXs[this.screen.orientation] = this.xs[this.screen.orientation] = 0;
            this.textYs[this.screen.orientation] = this.ys[this.screen.orientation] = 0;
            this.widths[this.screen.orientation] = this.textWidths[this.screen.orientation] = this.screen.fromPixels(this.frame.getLayoutParams().width, 1);
            this.heights[this.screen.orientation] = this.textHeights[this.screen.orientation] = this.screen.fromPixels(this.frame.getLayoutParams().height, 2);
            // With a border the caption area is inset: it starts at (3,2) and loses 4 in width and
            // 3 in height, so a 200x100 area becomes 196x97 at (3,2). The image keeps the full
            // frame.
            if (this.borderStyle != BorderStyle.NONE) {
                this.textXs[this.screen.orientation] = 3;
                this.textYs[this.screen.orientation] = 2;
                int[] textWidthsRef = this.textWidths;
                textWidthsRef[this.screen.orientation] = textWidthsRef[this.screen.orientation] - Math.max(0, 4);
                int[] textHeightsRef = this.textHeights;
                textHeightsRef[this.screen.orientation] = textHeightsRef[this.screen.orientation] - Math.max(0, 3);
            }
        }
        // The second convertCoord argument is 1 for horizontal values and 2 for vertical ones, a
        // pairing used throughout this class.
        View view = this.imageView;
        if (view != null) {
            AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
            layoutParams.x = this.screen.convertCoord(this.xs[this.screen.orientation], 1);
            layoutParams.y = this.screen.convertCoord(this.ys[this.screen.orientation], 2);
            // Without fixed bounds the image view copies the frame's pixel size directly rather
            // than converting the stored units back, so no rounding gap appears between them.
            if (!this.fixedBounds) {
                layoutParams.width = this.frame.getLayoutParams().width;
                layoutParams.height = this.frame.getLayoutParams().height;
            } else {
                layoutParams.width = this.screen.convertCoord(this.widths[this.screen.orientation], 1);
                layoutParams.height = this.screen.convertCoord(this.heights[this.screen.orientation], 2);
            }
            this.imageView.setLayoutParams(layoutParams);
        }
        if (this.textView != null) {
            AbsoluteLayout.LayoutParams textParams = (AbsoluteLayout.LayoutParams) this.textView.getLayoutParams();
            textParams.x = this.screen.convertCoord(this.textXs[this.screen.orientation], 1);
            textParams.y = this.screen.convertCoord(this.textYs[this.screen.orientation], 2);
            textParams.width = this.screen.convertCoord(this.textWidths[this.screen.orientation], 1);
            textParams.height = this.screen.convertCoord(this.textHeights[this.screen.orientation], 2);
            this.textView.setLayoutParams(textParams);
        }
    }

    @Override
    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
        TextView view = this.textView;
        if (view != null) {
            if (alignment == Alignment.CENTER_LEFT) {
                view.setGravity(19);
            } else if (this.alignment == Alignment.CENTER) {
                this.textView.setGravity(17);
            } else if (this.alignment == Alignment.CENTER_RIGHT) {
                this.textView.setGravity(21);
            } else if (this.alignment == Alignment.TOP_LEFT) {
                this.textView.setGravity(51);
            } else if (this.alignment == Alignment.TOP_CENTER) {
                this.textView.setGravity(49);
            } else if (this.alignment == Alignment.TOP_RIGHT) {
                this.textView.setGravity(53);
            } else if (this.alignment == Alignment.BOTTOM_LEFT) {
                this.textView.setGravity(83);
            } else if (this.alignment == Alignment.BOTTOM_CENTER) {
                this.textView.setGravity(81);
            } else if (this.alignment == Alignment.BOTTOM_RIGHT) {
                this.textView.setGravity(85);
            }
        }
    }

    @Override
    public void applyTextStyle() {
        if (this.textView != null) {
            CUtil.styleText(this.screen, this.textView, this.fontName, this.fontSizes[this.screen.orientation], this.fontStyle, this.screen.locale);
            updateTextLines();
        }
    }

    @Override
    public void parseOptions(String options) {
        this.clickEnabled = false;
        this.longClickEnabled = false;
        if (!options.equals("")) {
            CMyToken token = new CMyToken(options, CDadosCarregados.SEPARATOR);
            while (token.HasTokens()) {
                String part = token.GetNextToken();
                if (part.equalsIgnoreCase("X1")) {
                    this.clickEnabled = true;
                } else if (part.equalsIgnoreCase("X18")) {
                    this.longClickEnabled = true;
                }
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void reset() {
    }

    @Override
    public void onResize(int size) {
        super.onResize(size);
        applyLayout(this.borderStyle);
        updateTextLines();
        loadImage(false, true);
    }

    @Override
    public void onLayoutChanged(int value) {
        super.onLayoutChanged(value);
        applyLayout(this.borderStyle);
        loadImage(false, true);
    }

    @Override
    public void setCaption(final String caption) {
        this.caption = caption;
        if (this.textView != null) {
            CUtil.runOnUi(true, this.screen.activity, new UiAction() {
                @Override
                public void run() {
                    CharSequence text = ImageElement.this.textView.getText();
                    if (text != null && !caption.equals(text)) {
                        ImageElement.this.textView.setText(caption);
                    }
                }
            });
        }
    }

    @Override
    public void setTextColor(String color) {
        this.textColor = color;
        if (this.textView != null) {
            this.textView.setTextColor(CUtil.parseTextColor(color, this.screen.locale));
        }
    }

    @Override
    public void setBackground(String color) {
        this.backgroundColor = color;
        if (this.frame != null) {
            this.frame.setBackgroundColor(CUtil.parseBackgroundColor(color, this.screen.locale));
        }
        loadImage(true, false);
    }

    /**
     * force skips the pinch-zoom and Glide loads, but state mode 3 always redraws. In the Glide
     * branch allowLoad=false loads unconditionally, and allowLoad=true loads only when loadPending
     * is false. Any exception or OutOfMemoryError still sets loadPending, so a failing image is
     * not retried on each refresh.
     */
    void loadImage(boolean force, boolean allowLoad) {
        if (this.frame != null) {
            // The stored path is localized per call, so a locale change is picked up on the next
            // load.
            String path = ResourceLookup.resolve(this.resolvedPath, this.screen.locale);
            try {
                // Pinch-zoom mode works with a file path, because ExifInterface and Uri.fromFile
                // both need one.
                if (this.scaleMode == ScaleMode.PINCH_ZOOM) {
                    if (!force) {
                        if (path.indexOf("://") >= 0 && !CUtil.prefix(path, 7).equalsIgnoreCase("file://")
                                && !CUtil.prefix(path, 10).equalsIgnoreCase("content://")) {
                            path = CUtil.toFileUrl(path, true);
                            this.resolvedPath = path;
                        }
                        File file = new File(path);
                        Matrix matrix = null;
                        ZoomImageView zoomImageView = (ZoomImageView) this.imageView;
                        try {
                            // Exif orientations 3, 6 and 8 build a 180, 90 or 270 degree matrix,
                            // and any other value leaves it null. The matrix only decides the
                            // route: a rotated image is decoded and turned by CUtil.applyExif, and
                            // an upright one is loaded from its URI.
                            int orientation = new ExifInterface(path).getAttributeInt("Orientation", 0);
                            if (orientation != 3) {
                                if (orientation != 6) {
                                    if (orientation == 8) {
                                        matrix = new Matrix();
                                        matrix.postRotate(270.0f);
                                    }
                                } else {
                                    matrix = new Matrix();
                                    matrix.postRotate(90.0f);
                                }
                            } else {
                                matrix = new Matrix();
                                matrix.postRotate(180.0f);
                            }
                            if (matrix != null) {
                                zoomImageView.setImageBitmap(CUtil.applyExif(CUtil.loadBitmap(path, this.screen), path, this.screen));
                            } else {
                                zoomImageView.setImageURI(Uri.fromFile(file));
                            }
                        } catch (Exception | OutOfMemoryError ignored) {
                            zoomImageView.setImageURI(Uri.fromFile(file));
                        }
                        // Setting the zoom to its current value right after refresh makes the new
                        // content adopt the view's existing zoom.
                        zoomImageView.refresh();
                        zoomImageView.setZoom(zoomImageView.getCurrentZoom());
                        this.loadPending = true;
                    }
                } else if (this.stateMode == 3) {
                    // Pre-draws normal and pressed images sized to the element and installs them
                    // as a StateListDrawable background, so press feedback needs no reload.
                    if (path.indexOf("://") >= 0 && !CUtil.prefix(path, 7).equalsIgnoreCase("file://")
                            && !CUtil.prefix(path, 10).equalsIgnoreCase("content://")) {
                        path = CUtil.toFileUrl(path, true);
                        this.resolvedPath = path;
                    }
                    ImageView stateView = (ImageView) this.imageView;
                    String pressedFile = this.pressedPath;
                    // Like the normal path, the pressed path is localized only when present; an
                    // empty pressed path adds no pressed state.
                    if (!pressedFile.equals("") && this.stateMode == 3 && this.scaleMode != ScaleMode.PINCH_ZOOM) {
                        pressedFile = ResourceLookup.resolve(this.pressedPath, this.screen.locale);
                    }
                    // The pressed entry is always added before the wildcard entry, because
                    // StateListDrawable picks the first state set that matches and a wildcard
                    // added first would hide the pressed image.
                    StateListDrawable stateListDrawable = new StateListDrawable();
                    // Stretched: the bitmap is downsampled only while both sides exceed the box,
                    // and is then used as is; a background drawable is drawn to the view's full
                    // bounds, which does the stretching.
                    if (this.scaleMode == ScaleMode.STRETCHED) {
                        float width = (float) this.screen.convertCoord(this.widths[this.screen.orientation], 1);
                        float height = (float) this.screen.convertCoord(this.heights[this.screen.orientation], 2);
                        Bitmap normal;
                        try {
                            normal = CUtil.applyExif(decodeBitmap(path, (int) width, (int) height, true), path, this.screen);
                        } catch (Exception | OutOfMemoryError e) {
                            normal = null;
                        }
                        // A failed pressed decode is swallowed, and only the normal image is shown
                        // for every state.
                        if (!this.pressedPath.equals("") && this.stateMode == 3) {
                            Bitmap pressedBitmap = null;
                            try {
                                pressedBitmap = CUtil.applyExif(decodeBitmap(pressedFile, (int) width, (int) height, true), pressedFile, this.screen);
                            } catch (Exception | OutOfMemoryError ignored) {
                            }
                            if (pressedBitmap != null) {
                                stateListDrawable.addState(new int[]{16842919}, new BitmapDrawable(pressedBitmap));
                            }
                        }
                        if (normal != null) {
                            stateListDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(normal));
                        }
                        stateView.setBackgroundDrawable(stateListDrawable);
                    } else if (this.scaleMode == ScaleMode.PROPORTIONALLY_FIT) {
                        float width = (float) this.screen.convertCoord(this.widths[this.screen.orientation], 1);
                        float height = (float) this.screen.convertCoord(this.heights[this.screen.orientation], 2);
                        Bitmap normal;
                        try {
                            // Sampling here stops as soon as either side fits, because the image
                            // is only shrunk further afterwards.
                            normal = CUtil.applyExif(decodeBitmap(path, (int) width, (int) height, false), path, this.screen);
                        } catch (Exception | OutOfMemoryError e) {
                            normal = null;
                        }
                        if (normal != null) {
                            float scale = Math.min(width / ((float) normal.getWidth()), height / ((float) normal.getHeight()));
                            float scaledWidth = ((float) normal.getWidth()) * scale;
                            float scaledHeight = ((float) normal.getHeight()) * scale;
                            float left = (((float) this.screen.convertCoord(this.widths[this.screen.orientation], 1)) - scaledWidth) / 2.0f;
                            float top = (((float) this.screen.convertCoord(this.heights[this.screen.orientation], 2)) - scaledHeight) / 2.0f;
                            // The canvas bitmap has exactly the element's pixel size, so the
                            // drawable needs no further scaling when used as the background.
                            Bitmap canvasBitmap = Bitmap.createBitmap(this.screen.convertCoord(this.widths[this.screen.orientation], 1), this.screen.convertCoord(this.heights[this.screen.orientation], 2), Bitmap.Config.ARGB_8888);
                            canvasBitmap.eraseColor(CUtil.parseTextColor(this.backgroundColor, this.screen.locale));
                            new Canvas(canvasBitmap).drawBitmap(normal, (Rect) null, new RectF(left, top, scaledWidth + left, scaledHeight + top), CDadosCarregados.paint);
                            normal = canvasBitmap;
                        }
                        if (!this.pressedPath.equals("") && this.stateMode == 3) {
                            Bitmap pressedBitmap;
                            try {
                                pressedBitmap = CUtil.applyExif(decodeBitmap(pressedFile, (int) width, (int) height, false), pressedFile, this.screen);
                            } catch (Exception | OutOfMemoryError e) {
                                pressedBitmap = null;
                            }
                            if (pressedBitmap != null) {
                                float scale = Math.min(width / ((float) pressedBitmap.getWidth()), height / ((float) pressedBitmap.getHeight()));
                                float scaledWidth = ((float) pressedBitmap.getWidth()) * scale;
                                float scaledHeight = ((float) pressedBitmap.getHeight()) * scale;
                                float left = (((float) this.screen.convertCoord(this.widths[this.screen.orientation], 1)) - scaledWidth) / 2.0f;
                                float top = (((float) this.screen.convertCoord(this.heights[this.screen.orientation], 2)) - scaledHeight) / 2.0f;
                                Bitmap canvasBitmap = Bitmap.createBitmap(this.screen.convertCoord(this.widths[this.screen.orientation], 1), this.screen.convertCoord(this.heights[this.screen.orientation], 2), Bitmap.Config.ARGB_8888);
                                canvasBitmap.eraseColor(CUtil.parseTextColor(this.backgroundColor, this.screen.locale));
                                new Canvas(canvasBitmap).drawBitmap(pressedBitmap, (Rect) null, new RectF(left, top, scaledWidth + left, scaledHeight + top), CDadosCarregados.paint);
                                stateListDrawable.addState(new int[]{16842919}, new BitmapDrawable(canvasBitmap));
                            }
                        }
                        if (normal != null) {
                            stateListDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(normal));
                        }
                        stateView.setBackgroundDrawable(stateListDrawable);
                    } else if (this.scaleMode == ScaleMode.CENTERED) {
                        Bitmap normal;
                        try {
                            normal = CUtil.applyExif(CUtil.loadBitmap(path, this.screen), path, this.screen);
                        } catch (Exception | OutOfMemoryError e) {
                            normal = null;
                        }
                        if (normal != null) {
                            int left = (this.screen.convertCoord(this.widths[this.screen.orientation], 1) - normal.getWidth()) / 2;
                            int top = (this.screen.convertCoord(this.heights[this.screen.orientation], 2) - normal.getHeight()) / 2;
                            Bitmap canvasBitmap = Bitmap.createBitmap(this.screen.convertCoord(this.widths[this.screen.orientation], 1), this.screen.convertCoord(this.heights[this.screen.orientation], 2), Bitmap.Config.ARGB_8888);
                            canvasBitmap.eraseColor(CUtil.parseTextColor(this.backgroundColor, this.screen.locale));
                            new Canvas(canvasBitmap).drawBitmap(normal, (float) left, (float) top, CDadosCarregados.paint);
                            normal = canvasBitmap;
                        }
                        if (!this.pressedPath.equals("") && this.stateMode == 3) {
                            Bitmap pressedBitmap;
                            try {
                                pressedBitmap = CUtil.applyExif(CUtil.loadBitmap(pressedFile, this.screen), pressedFile, this.screen);
                            } catch (Exception | OutOfMemoryError e) {
                                pressedBitmap = null;
                            }
                            if (pressedBitmap != null) {
                                Bitmap canvasBitmap = Bitmap.createBitmap(this.screen.convertCoord(this.widths[this.screen.orientation], 1), this.screen.convertCoord(this.heights[this.screen.orientation], 2), Bitmap.Config.ARGB_8888);
                                canvasBitmap.eraseColor(CUtil.parseTextColor(this.backgroundColor, this.screen.locale));
                                int left = (this.screen.convertCoord(this.widths[this.screen.orientation], 1) - pressedBitmap.getWidth()) / 2;
                                int top = (this.screen.convertCoord(this.heights[this.screen.orientation], 2) - pressedBitmap.getHeight()) / 2;
                                new Canvas(canvasBitmap).drawBitmap(pressedBitmap, (float) left, (float) top, CDadosCarregados.paint);
                                stateListDrawable.addState(new int[]{16842919}, new BitmapDrawable(canvasBitmap));
                            }
                        }
                        if (normal != null) {
                            stateListDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(normal));
                        }
                        stateView.setBackgroundDrawable(stateListDrawable);
                    } else if (this.scaleMode == ScaleMode.PROPORTIONALLY_FILL) {
                        float width = (float) this.screen.convertCoord(this.widths[this.screen.orientation], 1);
                        float height = (float) this.screen.convertCoord(this.heights[this.screen.orientation], 2);
                        Bitmap normal;
                        try {
                            normal = CUtil.applyExif(decodeBitmap(path, (int) width, (int) height, true), path, this.screen);
                        } catch (Exception | OutOfMemoryError e) {
                            normal = null;
                        }
                        if (normal != null) {
                            float scale = Math.max(width / ((float) normal.getWidth()), height / ((float) normal.getHeight()));
                            float scaledWidth = ((float) normal.getWidth()) * scale;
                            float scaledHeight = ((float) normal.getHeight()) * scale;
                            float left = (((float) this.screen.convertCoord(this.widths[this.screen.orientation], 1)) - scaledWidth) / 2.0f;
                            float top = (((float) this.screen.convertCoord(this.heights[this.screen.orientation], 2)) - scaledHeight) / 2.0f;
                            Bitmap canvasBitmap = Bitmap.createBitmap(this.screen.convertCoord(this.widths[this.screen.orientation], 1), this.screen.convertCoord(this.heights[this.screen.orientation], 2), Bitmap.Config.ARGB_8888);
                            canvasBitmap.eraseColor(CUtil.parseTextColor(this.backgroundColor, this.screen.locale));
                            new Canvas(canvasBitmap).drawBitmap(normal, (Rect) null, new RectF(left, top, scaledWidth + left, scaledHeight + top), CDadosCarregados.paint);
                            normal = canvasBitmap;
                        }
                        if (!this.pressedPath.equals("") && this.stateMode == 3) {
                            Bitmap pressedBitmap;
                            try {
                                pressedBitmap = CUtil.applyExif(decodeBitmap(pressedFile, (int) width, (int) height, true), pressedFile, this.screen);
                            } catch (Exception | OutOfMemoryError e) {
                                pressedBitmap = null;
                            }
                            if (pressedBitmap != null) {
                                float scale = Math.max(width / ((float) pressedBitmap.getWidth()), height / ((float) pressedBitmap.getHeight()));
                                float scaledWidth = ((float) pressedBitmap.getWidth()) * scale;
                                float scaledHeight = ((float) pressedBitmap.getHeight()) * scale;
                                float left = (((float) this.screen.convertCoord(this.widths[this.screen.orientation], 1)) - scaledWidth) / 2.0f;
                                float top = (((float) this.screen.convertCoord(this.heights[this.screen.orientation], 2)) - scaledHeight) / 2.0f;
                                Bitmap canvasBitmap = Bitmap.createBitmap(this.screen.convertCoord(this.widths[this.screen.orientation], 1), this.screen.convertCoord(this.heights[this.screen.orientation], 2), Bitmap.Config.ARGB_8888);
                                canvasBitmap.eraseColor(CUtil.parseTextColor(this.backgroundColor, this.screen.locale));
                                new Canvas(canvasBitmap).drawBitmap(pressedBitmap, (Rect) null, new RectF(left, top, scaledWidth + left, scaledHeight + top), CDadosCarregados.paint);
                                stateListDrawable.addState(new int[]{16842919}, new BitmapDrawable(canvasBitmap));
                            }
                        }
                        if (normal != null) {
                            stateListDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(normal));
                        }
                        stateView.setBackgroundDrawable(stateListDrawable);
                    } else {
                        Bitmap normal;
                        try {
                            normal = CUtil.applyExif(CUtil.loadBitmap(path, this.screen), path, this.screen);
                        } catch (Exception | OutOfMemoryError e) {
                            normal = null;
                        }
                        if (normal != null) {
                            Bitmap canvasBitmap = Bitmap.createBitmap(this.screen.convertCoord(this.widths[this.screen.orientation], 1), this.screen.convertCoord(this.heights[this.screen.orientation], 2), Bitmap.Config.ARGB_8888);
                            canvasBitmap.eraseColor(CUtil.parseTextColor(this.backgroundColor, this.screen.locale));
                            new Canvas(canvasBitmap).drawBitmap(normal, 0.0f, 0.0f, CDadosCarregados.paint);
                            normal = canvasBitmap;
                        }
                        if (!this.pressedPath.equals("") && this.stateMode == 3 && this.scaleMode != ScaleMode.PINCH_ZOOM) {
                            Bitmap pressedBitmap;
                            try {
                                pressedBitmap = CUtil.applyExif(CUtil.loadBitmap(pressedFile, this.screen), pressedFile, this.screen);
                            } catch (Exception | OutOfMemoryError e) {
                                pressedBitmap = null;
                            }
                            if (pressedBitmap != null) {
                                Bitmap canvasBitmap = Bitmap.createBitmap(this.screen.convertCoord(this.widths[this.screen.orientation], 1), this.screen.convertCoord(this.heights[this.screen.orientation], 2), Bitmap.Config.ARGB_8888);
                                canvasBitmap.eraseColor(CUtil.parseTextColor(this.backgroundColor, this.screen.locale));
                                new Canvas(canvasBitmap).drawBitmap(pressedBitmap, 0.0f, 0.0f, CDadosCarregados.paint);
                                stateListDrawable.addState(new int[]{16842919}, new BitmapDrawable(canvasBitmap));
                            }
                        }
                        if (normal != null) {
                            stateListDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(normal));
                        }
                        stateView.setBackgroundDrawable(stateListDrawable);
                    }
                    // Marks the path as loaded even when both decodes failed and the background is
                    // an empty state list.
                    this.loadPending = true;
                } else if (!force && (!this.loadPending || !allowLoad)) {
                    ImageView targetView = (ImageView) this.imageView;
                    // The scale type does the fitting on screen; UNDEFINED sets none and keeps the
                    // view's current type.
                    if (this.scaleMode == ScaleMode.STRETCHED) {
                        targetView.setScaleType(ImageView.ScaleType.FIT_XY);
                    } else if (this.scaleMode == ScaleMode.PROPORTIONALLY_FIT) {
                        targetView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else if (this.scaleMode == ScaleMode.CENTERED) {
                        targetView.setScaleType(ImageView.ScaleType.CENTER);
                    } else if (this.scaleMode == ScaleMode.PROPORTIONALLY_FILL) {
                        targetView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else if (this.scaleMode == ScaleMode.ORIGINAL) {
                        targetView.setScaleType(ImageView.ScaleType.MATRIX);
                    }
                    // A path without a scheme is treated as a local file for Glide.
                    if (path.indexOf("://") < 0) {
                        path = "file://" + path;
                    }
                    RequestBuilder<Drawable> request;
                    if (this.scaleMode == ScaleMode.STRETCHED) {
                        // Paths inside a .KUR/ folder and http(s) URLs use Glide's default
                        // caching. Other local files bypass both memory and disk cache, so a file
                        // rewritten under the same name is read again.
                        if (this.resolvedPath.contains(".KUR/")
                                || this.resolvedPath.startsWith("https://")
                                || this.resolvedPath.startsWith("http://")) {
                            request = Glide.with(this.screen).load(path)
                                    .fitCenter()
                                    .dontAnimate();
                        } else {
                            request = Glide.with(this.screen).load(path)
                                    .fitCenter()
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .dontAnimate();
                        }
                    } else if (this.scaleMode == ScaleMode.PROPORTIONALLY_FIT) {
                        if (this.resolvedPath.contains(".KUR/")
                                || this.resolvedPath.startsWith("https://")
                                || this.resolvedPath.startsWith("http://")) {
                            request = Glide.with(this.screen).load(path)
                                    .fitCenter()
                                    .dontAnimate();
                        } else {
                            request = Glide.with(this.screen).load(path)
                                    .fitCenter()
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .dontAnimate();
                        }
                    } else if (this.scaleMode == ScaleMode.PROPORTIONALLY_FILL) {
                        if (this.resolvedPath.contains(".KUR/")
                                || this.resolvedPath.startsWith("https://")
                                || this.resolvedPath.startsWith("http://")) {
                            request = Glide.with(this.screen).load(path)
                                    .centerCrop()
                                    .dontAnimate();
                        } else {
                            request = Glide.with(this.screen).load(path)
                                    .centerCrop()
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .dontAnimate();
                        }
                    } else if (this.scaleMode == ScaleMode.ORIGINAL) {
                        if (this.resolvedPath.contains(".KUR/")
                                || this.resolvedPath.startsWith("https://")
                                || this.resolvedPath.startsWith("http://")) {
                            // Integer.MIN_VALUE for both dimensions is Glide's
                            // Target.SIZE_ORIGINAL, so the image is decoded at its own size and
                            // positioned by the MATRIX scale type.
                            request = Glide.with(this.screen).load(path)
                                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                    .dontAnimate();
                        } else {
                            request = Glide.with(this.screen).load(path)
                                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .dontAnimate();
                        }
                    } else if (this.resolvedPath.contains(".KUR/")
                            || this.resolvedPath.startsWith("https://")
                            || this.resolvedPath.startsWith("http://")) {
                        request = Glide.with(this.screen).load(path)
                                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                .dontAnimate();
                    } else {
                        request = Glide.with(this.screen).load(path)
                                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .dontAnimate();
                    }
                    // The asynchronous route is taken while the data layer is busy, when
                    // LoadPolicy demands it, or when the screen is not yet resumed. Otherwise the
                    // image is in place before this method returns.
                    if (this.data.isBusy() || LoadPolicy.isAsyncOnly() ||
                            !this.screen.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        request.into(targetView);
                    } else {
                        // Loads on a worker thread and waits for the result before showing it.
                        final DrawableHolder drawableHolder = new DrawableHolder(null);
                        // Glide refuses a blocking get() on the main thread, hence the worker
                        // thread. join() makes the caller wait for it, and a failed load leaves
                        // the holder null, which clears the image.
                        final RequestBuilder<Drawable> syncRequest = request;
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    drawableHolder.value = syncRequest.submit().get();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        thread.start();
                        thread.join();
                        targetView.setImageDrawable((Drawable) drawableHolder.value);
                    }
                    this.loadPending = true;
                }
            } catch (Exception | OutOfMemoryError e) {
                this.loadPending = true;
            }
        }
    }

    /**
     * Child order matters: the image view is child 0 and the caption is child 1, the indexes
     * attachView reads when it adopts an existing container. Both views are transparent so the
     * frame's background color shows through.
     */
    void createViews() {
        if (this.frame == null) {
            this.frame = new CellLayout(this.screen, this.screen.slots, this.screen);
        }
        // The zoom range of 0.1 to 100 is fixed here, and the view class chosen by scaleMode must
        // match the casts in loadImage.
        if (this.scaleMode == ScaleMode.PINCH_ZOOM) {
            ZoomImageView zoomImageView = new ZoomImageView(this.screen);
            this.imageView = zoomImageView;
            zoomImageView.setMinZoom(0.1f);
            ((ZoomImageView) this.imageView).setMaxZoom(100.0f);
        } else {
            this.imageView = new ImageView(this.screen);
        }
        this.textView = new TextView(this.screen);
        this.textView.setBackgroundColor(Color.TRANSPARENT);
        this.textView.setIncludeFontPadding(false);
        this.imageView.setBackgroundColor(Color.TRANSPARENT);
        this.frame.addView(this.imageView, new AbsoluteLayout.LayoutParams(this.screen.convertCoord(this.widths[this.screen.orientation], 1), this.screen.convertCoord(this.heights[this.screen.orientation], 2), this.screen.convertCoord(this.xs[this.screen.orientation], 1), this.screen.convertCoord(this.ys[this.screen.orientation], 2)));
        this.frame.addView(this.textView, new AbsoluteLayout.LayoutParams(this.screen.convertCoord(this.textWidths[this.screen.orientation], 1), this.screen.convertCoord(this.textHeights[this.screen.orientation], 2), this.screen.convertCoord(this.textXs[this.screen.orientation], 1), this.screen.convertCoord(this.textYs[this.screen.orientation], 2)));
    }

    /**
     * Slot 0 always takes the primary values. Slot 1 depends on CDadosCarregados.screenMode: modes
     * 1 and 2 derive it through the screen's convertX/convertY, mode 3 takes the separate alt
     * values, and any other mode copies the primary values unchanged.
     */
    void setBounds(boolean fixedBounds, int x, int y, int width, int height, int textX, int textY, int textWidth, int textHeight, int altX, int altY, int altWidth, int altHeight, int altTextX, int altTextY, int altTextWidth, int altTextHeight) {
        this.fixedBounds = fixedBounds;
        this.xs[0] = x;
        this.ys[0] = y;
        this.widths[0] = width;
        this.heights[0] = height;
        this.textXs[0] = textX;
        this.textYs[0] = textY;
        this.textWidths[0] = textWidth;
        this.textHeights[0] = textHeight;
        if (CDadosCarregados.screenMode == 1 || CDadosCarregados.screenMode == 2) {
            this.xs[1] = this.screen.convertX(x);
            this.ys[1] = this.screen.convertY(y);
            this.widths[1] = this.screen.convertX(width);
            this.heights[1] = this.screen.convertY(height);
            this.textXs[1] = this.screen.convertX(textX);
            this.textYs[1] = this.screen.convertY(textY);
            this.textWidths[1] = this.screen.convertX(textWidth);
            this.textHeights[1] = this.screen.convertY(textHeight);
        } else if (CDadosCarregados.screenMode == 3) {
            this.xs[1] = altX;
            this.ys[1] = altY;
            this.widths[1] = altWidth;
            this.heights[1] = altHeight;
            this.textXs[1] = altTextX;
            this.textYs[1] = altTextY;
            this.textWidths[1] = altTextWidth;
            this.textHeights[1] = altTextHeight;
        } else {
            this.xs[1] = x;
            this.ys[1] = y;
            this.widths[1] = width;
            this.heights[1] = height;
            this.textXs[1] = textX;
            this.textYs[1] = textY;
            this.textWidths[1] = textWidth;
            this.textHeights[1] = textHeight;
        }
    }

    @Override
    public void setImagePath(String path) {
        this.loadPending = false;
        this.imagePath = path;
        if (path.indexOf("://") < 0 || CUtil.prefix(path, 7).equalsIgnoreCase("file://")) {
            path = CUtil.normalizePath(path);
        }
        if (path.equals("")) {
            this.resolvedPath = "";
        } else if (this.baseDir.equals("")) {
            if (path.indexOf("\\") < 0 && path.indexOf("/") < 0) {
                this.resolvedPath = CUtil.normalizePath(CDadosCarregados.baseDirectory + "\\" + path);
            } else {
                this.resolvedPath = path;
            }
        } else if (CUtil.normalizePath(this.baseDir).endsWith("/")) {
            if (CUtil.normalizePath(path).startsWith("/")) {
                this.resolvedPath = this.baseDir + CUtil.substringFrom(path, 1);
            } else {
                this.resolvedPath = this.baseDir + path;
            }
        } else if (CUtil.normalizePath(path).startsWith("/")) {
            this.resolvedPath = this.baseDir + path;
        } else {
            this.resolvedPath = CUtil.normalizePath(this.baseDir + "\\" + path);
        }
        // The load is posted to the UI thread only when views exist; attachView relies on this by
        // clearing frame while it calls this method.
        if (this.frame != null) {
            CUtil.runOnUi(true, this.screen.activity, new UiAction() {
                @Override
                public void run() {
                    ImageElement.this.loadImage(false, false);
                }
            });
        }
    }

    public void setScaleMode(int code) {
        // The mode must be set before createViews or attachView, since it decides which view class
        // is built or cast.
        this.scaleMode = scaleModeFromCode(code);
    }

    /**
     * Mirrors setImagePath, except that the path is always normalized, including URLs, and a
     * single separator character decides whether a path without a base directory is treated as
     * bare.
     */
    void setPressedImagePath(String path) {
        this.loadPending = false;
        this.rawPath = path;
        String normalized = CUtil.normalizePath(path);
        if (normalized.equals("")) {
            this.pressedPath = "";
        } else if (this.baseDir.equals("")) {
            if (normalized.indexOf(47) >= 0) {
                this.pressedPath = normalized;
            } else {
                this.pressedPath = CUtil.normalizePath(CDadosCarregados.baseDirectory + "\\" + normalized);
            }
        } else if (CUtil.normalizePath(this.baseDir).endsWith("/")) {
            if (CUtil.normalizePath(normalized).startsWith("/")) {
                this.pressedPath = this.baseDir + CUtil.substringFrom(normalized, 1);
            } else {
                this.pressedPath = this.baseDir + normalized;
            }
        } else if (CUtil.normalizePath(normalized).startsWith("/")) {
            this.pressedPath = this.baseDir + normalized;
        } else {
            this.pressedPath = CUtil.normalizePath(this.baseDir + "\\" + normalized);
        }
        if (this.frame != null) {
            CUtil.runOnUi(true, this.screen.activity, new UiAction() {
                @Override
                public void run() {
                    ImageElement.this.loadImage(false, false);
                }
            });
        }
    }

    @Override
    public boolean attachView(AbsoluteLayout layout, int position, Context context, View view) {
        if (this.frame != null) {
            release();
        }
        if (view == null) {
            this.container = new ButtonContainer(this, true);
            this.frame = new CellLayout(this.screen, null, context);
            this.container.addView(this.frame);
            createViews();
        } else {
            this.container = (ButtonContainer) view;
            CellLayout existingFrame = (CellLayout) this.container.getChildAt(0);
            this.frame = existingFrame;
            if (this.scaleMode == ScaleMode.PINCH_ZOOM) {
                this.imageView = (ZoomImageView) existingFrame.getChildAt(0);
            } else {
                this.imageView = (ImageView) existingFrame.getChildAt(0);
            }
            this.textView = (TextView) this.frame.getChildAt(1);
        }
        this.frame.setFocusable(true);
        // The paths are resolved without scheduling a load; refresh() loads the image.
        CellLayout savedFrame = this.frame;
        this.frame = null;
        setImagePath(this.imagePath);
        setPressedImagePath(this.rawPath);
        // The frame is restored before refresh() so refresh() can place the container and load the
        // image.
        this.frame = savedFrame;
        setCaption(this.caption);
        setBorderStyleState();
        setTextFlags(this.textFlags);
        // A reused container is assumed to be in the layout already, so only a new one is indexed
        // and added.
        if (view == null) {
            setIndex(position);
            layout.addView(getRootView(), position);
        }
        refresh();
        // An element without any click option and with a data query gets non-clickable views, so
        // touches reach what lies beneath.
        if (!this.clickEnabled && !this.longClickEnabled && !this.clickAllowed && !this.longClickAllowed && this.data.query != null) {
            this.frame.setClickable(false);
            this.imageView.setClickable(false);
            this.textView.setClickable(false);
        }
        // The same listener goes on frame and image view, since the image view would otherwise
        // take the taps over its own area. Clicks are ignored while the element is inactive or the
        // screen is locked.
        if (this.clickEnabled || this.clickAllowed) {
            this.frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ImageElement.this.active && !ImageElement.this.screen.locked) {
                        ImageElement.this.performClick();
                    }
                }
            });
            this.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ImageElement.this.active && !ImageElement.this.screen.locked) {
                        ImageElement.this.performClick();
                    }
                }
            });
        }
        // The screen is told about the long press whenever it is unlocked, even for an inactive
        // element, but performLongClick runs only when active. Returning true consumes the event,
        // so no click follows a long press.
        if (this.longClickEnabled || this.longClickAllowed) {
            this.frame.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (!ImageElement.this.screen.locked) {
                        ImageElement.this.screen.handleLongPress(ImageElement.this);
                        if (ImageElement.this.active) {
                            ImageElement.this.performLongClick();
                        }
                    }
                    return true;
                }
            });
            this.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (!ImageElement.this.screen.locked) {
                        ImageElement.this.screen.handleLongPress(ImageElement.this);
                        if (ImageElement.this.active) {
                            ImageElement.this.performLongClick();
                        }
                    }
                    return true;
                }
            });
        }
        // Press feedback for state mode 2: action 0 records the frame size and dims frame and
        // parent to 0.8 alpha. While pressed, actions 1 and 3 restore full alpha, and action 2
        // restores it once the pointer leaves the recorded area. Returning false leaves click
        // handling to the view.
        if (this.stateMode == 2) {
            this.frame.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (ImageElement.this.frame == null) {
                        return false;
                    }
                    if (ImageElement.this.active) {
                        if (motionEvent.getActionMasked() == 0) {
                            ImageElement.this.pressedWidth = (float) ImageElement.this.frame.getLayoutParams().width;
                            ImageElement.this.pressedHeight = (float) ImageElement.this.frame.getLayoutParams().height;
                            ImageElement.this.pressed = true;
                            ImageElement.this.frame.setAlpha(0.8f);
                            View parentView = ImageElement.this.parent != null ? ImageElement.this.parent.getRootView() : null;
                            if (parentView != null) {
                                parentView.setAlpha(0.8f);
                            }
                        } else if (ImageElement.this.pressed) {
                            if (motionEvent.getActionMasked() == 1) {
                                ImageElement.this.pressed = false;
                                ImageElement.this.frame.setAlpha(1.0f);
                                View parentView = ImageElement.this.parent != null ? ImageElement.this.parent.getRootView() : null;
                                if (parentView != null) {
                                    parentView.setAlpha(1.0f);
                                }
                            } else if (motionEvent.getActionMasked() == 2) {
                                if (motionEvent.getX() < 0.0f || motionEvent.getY() < 0.0f || motionEvent.getX() > ImageElement.this.pressedWidth || motionEvent.getY() > ImageElement.this.pressedHeight) {
                                    ImageElement.this.pressed = false;
                                    ImageElement.this.frame.setAlpha(1.0f);
                                    View parentView = ImageElement.this.parent != null ? ImageElement.this.parent.getRootView() : null;
                                    if (parentView != null) {
                                        parentView.setAlpha(1.0f);
                                    }
                                }
                            } else if (motionEvent.getActionMasked() == 3) {
                                ImageElement.this.pressed = false;
                                ImageElement.this.frame.setAlpha(1.0f);
                                View parentView = ImageElement.this.parent != null ? ImageElement.this.parent.getRootView() : null;
                                if (parentView != null) {
                                    parentView.setAlpha(1.0f);
                                }
                            }
                        }
                    }
                    return false;
                }
            });
            // The image view sees coordinates relative to its own origin, so the press area is
            // shifted by the image view's offset in the frame. With an offset of 10 pixels and a
            // 200-pixel frame, the valid X range is -10 to 190.
            this.imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (ImageElement.this.active) {
                        if (motionEvent.getActionMasked() == 0) {
                            ImageElement.this.pressedWidth = (float) ImageElement.this.frame.getLayoutParams().width;
                            ImageElement.this.pressedHeight = (float) ImageElement.this.frame.getLayoutParams().height;
                            ImageElement.this.pressed = true;
                            if (ImageElement.this.frame != null) {
                                ImageElement.this.frame.setAlpha(0.8f);
                            }
                            View parentView = ImageElement.this.parent != null ? ImageElement.this.parent.getRootView() : null;
                            if (parentView != null) {
                                parentView.setAlpha(0.8f);
                            }
                        } else if (ImageElement.this.pressed) {
                            if (motionEvent.getActionMasked() == 1) {
                                ImageElement.this.pressed = false;
                                if (ImageElement.this.frame != null) {
                                    ImageElement.this.frame.setAlpha(1.0f);
                                }
                                View parentView = ImageElement.this.parent != null ? ImageElement.this.parent.getRootView() : null;
                                if (parentView != null) {
                                    parentView.setAlpha(1.0f);
                                }
                            } else if (motionEvent.getActionMasked() == 2) {
                                if (motionEvent.getX() < (-ImageElement.this.screen.convertCoord(ImageElement.this.xs[ImageElement.this.screen.orientation], 1)) || motionEvent.getY() < (-ImageElement.this.screen.convertCoord(ImageElement.this.ys[ImageElement.this.screen.orientation], 2)) || motionEvent.getX() > ImageElement.this.pressedWidth - ((float) ImageElement.this.screen.convertCoord(ImageElement.this.xs[ImageElement.this.screen.orientation], 1)) || motionEvent.getY() > ImageElement.this.pressedHeight - ((float) ImageElement.this.screen.convertCoord(ImageElement.this.ys[ImageElement.this.screen.orientation], 2))) {
                                    ImageElement.this.pressed = false;
                                    if (ImageElement.this.frame != null) {
                                        ImageElement.this.frame.setAlpha(1.0f);
                                    }
                                    View parentView = ImageElement.this.parent != null ? ImageElement.this.parent.getRootView() : null;
                                    if (parentView != null) {
                                        parentView.setAlpha(1.0f);
                                    }
                                }
                            } else if (motionEvent.getActionMasked() == 3) {
                                ImageElement.this.pressed = false;
                                if (ImageElement.this.frame != null) {
                                    ImageElement.this.frame.setAlpha(1.0f);
                                }
                                View parentView = ImageElement.this.parent != null ? ImageElement.this.parent.getRootView() : null;
                                if (parentView != null) {
                                    parentView.setAlpha(1.0f);
                                }
                            }
                        }
                    }
                    return false;
                }
            });
        }
        return true;
    }

    /**
     * The flags are stored even without a text view, so attachView can reapply them. Bit 1 turns
     * off horizontal scrolling so text wraps onto several lines; without it the caption stays on
     * one scrolling line.
     */
    public void setTextFlags(int flags) {
        this.textFlags = flags;
        if (this.textView != null) {
            if ((flags & 1) == 1) {
                this.textView.setHorizontallyScrolling(false);
            } else {
                this.textView.setHorizontallyScrolling(true);
            }
            if ((this.textFlags & 2) == 2) {
                this.textView.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                this.textView.setEllipsize((TextUtils.TruncateAt) null);
            }
            updateTextLines();
        }
    }

    @Override
    public boolean release() {
        CellLayout currentFrame = this.frame;
        if (currentFrame != null) {
            if (this.clickEnabled || this.clickAllowed) {
                currentFrame.setOnClickListener(null);
            }
            if (this.longClickEnabled || this.longClickAllowed) {
                this.frame.setOnLongClickListener(null);
            }
            if (this.stateMode == 2) {
                this.frame.setOnTouchListener(null);
            }
        }
        View view = this.imageView;
        if (view != null) {
            Glide.with(this.screen).clear((ImageView) view);
            if (this.clickEnabled || this.clickAllowed) {
                this.imageView.setOnClickListener(null);
            }
            if (this.longClickEnabled || this.longClickAllowed) {
                this.imageView.setOnLongClickListener(null);
            }
            if (this.stateMode == 2) {
                this.imageView.setOnTouchListener(null);
            }
        }
        this.container = null;
        this.frame = null;
        this.imageView = null;
        this.textView = null;
        return true;
    }

    /**
     * Only for wrapping captions: the line count is the element height in pixels divided by the
     * line height, so 100 pixels at 24 per line gives 4 lines. A line height of 0 is read as 1 to
     * avoid dividing by zero, and the count is never below 1.
     */
    void updateTextLines() {
        if (this.textView != null && (this.textFlags & 1) == 1) {
            int lineHeight = this.textView.getLineHeight();
            if (lineHeight == 0) {
                lineHeight = 1;
            }
            int lines = this.screen.convertCoord(getSize(), 2) / lineHeight;
            if (lines > 0) {
                this.textView.setLines(lines);
            } else {
                this.textView.setLines(1);
            }
        }
    }

    @Override
    public String getText() {
        final StringHolder stringHolder = new StringHolder("");
        if (this.textView != null) {
            CUtil.runOnUi(true, this.screen.activity, new UiAction() {
                @Override
                public void run() {
                    stringHolder.value = ImageElement.this.textView.getText().toString();
                }
            });
        } else {
            stringHolder.value = this.caption;
        }
        return stringHolder.value;
    }

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public View getRootView() {
        return this.container;
    }

    @Override
    public String getPath() {
        return this.resolvedPath;
    }

    @Override
    public void refresh() {
        if (this.frame != null) {
            applyTextStyle();
            this.container.place(this.screen.convertCoord(this.slots[this.screen.orientation].x(), 1), this.screen.convertCoord(this.slots[this.screen.orientation].y(), 2), this.screen.convertCoord(this.slots[this.screen.orientation].width(), 1), this.screen.convertCoord(this.slots[this.screen.orientation].height(), 2));
        }
        applyLayout(this.borderStyle);
        loadImage(false, true);
    }

    public Bitmap decodeBitmap(String path, int reqWidth, int reqHeight, boolean bothExceed) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        boolean isContent = CUtil.hasPrefix(path, "content://");
        InputStream inputStream = null;
        if (isContent) {
            InputStream boundsStream = null;
            try {
                boundsStream = this.screen.getContentResolver().openInputStream(Uri.parse(path));
                BitmapFactory.decodeStream(boundsStream, (Rect) null, options);
            } catch (Exception ignored) {
            }
            if (boundsStream != null) {
                try {
                    boundsStream.close();
                } catch (Exception ignored) {
                }
            }
        } else {
            BitmapFactory.decodeFile(path, options);
        }
        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight, bothExceed);
        options.inJustDecodeBounds = false;
        // If reading the content stream throws, the method falls through to decodeFile with the
        // URI text, which returns null when no such file exists.
        if (CUtil.hasPrefix(path, "content://")) {
            try {
                inputStream = this.screen.getContentResolver().openInputStream(Uri.parse(path));
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, (Rect) null, options);
                if (inputStream != null) {
                    inputStream.close();
                }
                return bitmap;
            } catch (Exception e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
