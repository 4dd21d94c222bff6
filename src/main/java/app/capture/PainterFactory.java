package app.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import agent.core.MaskStyle;
import app.common.BitmapConsumer;
import app.views.ViewUtils;

/**
 * Makes the surfaces that snapshots are drawn on, one at a time.
 */
public class PainterFactory {

    public FlutterRenderSurface current;

    /**
     * A surface of the screen's size divided by the scale.
     *
     * @throws IllegalStateException while another surface is in use
     */
    public synchronized FlutterRenderSurface create(int width, int height, Bitmap.Config config, int scale, boolean textMode) {
        if (current != null) {
            throw new IllegalStateException("painter is already in process");
        }
        current = new FlutterRenderSurface(Bitmap.createBitmap(Math.max(1, width / scale), Math.max(1, height / scale), config), scale, textMode);
        return current;
    }

    /**
     * Frees the surface in use, if any.
     */
    public synchronized void recycle() {
        if (current != null) {
            current.bitmap.recycle();
            current = null;
        }
    }

    /**
     * A bitmap page drawn in screen coordinates. Texts whose hash is in the masks are covered as
     * they are drawn (with asterisks for text masks in text mode), and mask rects are filled.
     */
    public class FlutterRenderSurface {
        public final Bitmap bitmap;
        public final int scale;
        public final boolean textMode;
        public final Canvas canvas;
        public final Paint maskPaint = new Paint();
        public final Paint underPaint = new Paint();
        public Bitmap surfaceCopy;
        public Rect surfacePlace;
        public Map<Integer, MaskStyle> masks = Collections.emptyMap();
        public Map<Integer, MaskStyle> textMasks = Collections.emptyMap();

        public FlutterRenderSurface(Bitmap bitmap, int scale, boolean textMode) {
            this.bitmap = bitmap;
            this.scale = scale;
            this.textMode = textMode;
            this.canvas = new MaskingCanvas(bitmap);
            canvas.scale(1f / scale, 1f / scale);
            maskPaint.setColor(Color.GRAY);
            underPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        }

        public Canvas getCanvas() {
            return canvas;
        }

        public int getWidth() {
            return bitmap.getWidth();
        }

        public int getHeight() {
            return bitmap.getHeight();
        }

        /**
         * Hands a bitmap for the place on the screen to be drawn into directly, such as by a pixel
         * copy; applyMasks lays it there.
         */
        public void captureBitmap(Rect place, BitmapConsumer<Bitmap, Void> consumer) {
            surfacePlace = new Rect(place.left / scale, place.top / scale, place.right / scale, place.bottom / scale);
            surfaceCopy = Bitmap.createBitmap(Math.max(1, surfacePlace.width()), Math.max(1, surfacePlace.height()), bitmap.getConfig());
            consumer.map(surfaceCopy);
        }

        /**
         * Fills rects given in the pixels of the bitmap that captureBitmap handed over and moves
         * them to the page's own pixels; the bitmap goes in its place, under what the page holds
         * there (the windows drawn above it).
         */
        public void applyMasks(Collection<Rect> rects) {
            Canvas page = new Canvas(surfaceCopy);
            for (Rect rect : rects) {
                page.drawRect(rect, maskPaint);
                rect.offset(surfacePlace.left, surfacePlace.top);
            }
            new Canvas(bitmap).drawBitmap(surfaceCopy, surfacePlace.left, surfacePlace.top, underPaint);
        }

        /**
         * Fills the rects of an external masking engine, given in screen coordinates.
         */
        public void setMaskRects(Collection<Rect> rects) {
            drawMaskRects(rects, false, 0, 0);
        }

        public void setMasks(Map<Integer, MaskStyle> masks) {
            this.masks = masks;
        }

        public void setTextMasks(Map<Integer, MaskStyle> textMasks) {
            this.textMasks = textMasks;
        }

        /**
         * With drawCenterRect the rects belong to a width x height area centered on the page.
         */
        public void drawMaskRects(Collection<Rect> rects, boolean drawCenterRect, int height, int width) {
            int dx = drawCenterRect ? (bitmap.getWidth() * scale - width) / 2 : 0;
            int dy = drawCenterRect ? (bitmap.getHeight() * scale - height) / 2 : 0;
            for (Rect rect : rects) {
                if (rect != null) {
                    canvas.drawRect(rect.left + dx, rect.top + dy, rect.right + dx, rect.bottom + dy, maskPaint);
                }
            }
        }

        public Bitmap renderBitmap(Bitmap.Config outputSpec) {
            return bitmap.copy(outputSpec, false);
        }

        public void recycle() {
            synchronized (PainterFactory.this) {
                bitmap.recycle();
                if (current == this) {
                    current = null;
                }
            }
        }

        public class MaskingCanvas extends Canvas {

            public MaskingCanvas(Bitmap bitmap) {
                super(bitmap);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawText((CharSequence) text, 0, text.length(), x, y, paint);
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                drawText(new String(text, index, count), x, y, paint);
            }

            @Override
            public void drawText(String text, int start, int end, float x, float y, Paint paint) {
                drawText((CharSequence) text, start, end, x, y, paint);
            }

            // Spanned text, an edit text's among them, is drawn in runs: they are masked as texts are.
            @Override
            public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y,
                    boolean isRtl, Paint paint) {
                drawText(text, index, count, x, y, paint);
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y,
                    boolean isRtl, Paint paint) {
                drawText(text, start, end, x, y, paint);
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                String part = text.subSequence(start, end).toString();
                int hash = ViewUtils.hash(part.toCharArray());
                if (masks.containsKey(hash) || (textMasks.containsKey(hash) && !textMode)) {
                    Rect bounds = new Rect();
                    paint.getTextBounds(part, 0, part.length(), bounds);
                    bounds.offset((int) x, (int) y);
                    drawRect(bounds, maskPaint);
                } else if (textMasks.containsKey(hash)) {
                    super.drawText(part.replaceAll("\\S", "*"), 0, part.length(), x, y, paint);
                } else {
                    super.drawText(text, start, end, x, y, paint);
                }
            }
        }
    }
}
