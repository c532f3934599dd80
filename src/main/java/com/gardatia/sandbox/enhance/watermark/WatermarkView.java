/*
 * Draws watermark text on a transparent SurfaceView stacked above the window, either once in the
 * centre or tiled over a staggered grid. The manager sets the text, size, colour, shadow, rotation
 * and full-mark mode, then calls updateTextMetrics to configure the paint, measure the text and
 * size the grid. redraw and the surface callbacks each submit a DrawTask to the shared executor.
 * The task locks the surface canvas, rotates it about the centre, clears it and paints the text.
 */
package com.gardatia.sandbox.enhance.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

public class WatermarkView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "WatermarkView";
    private DestroyCallback destroyCallback;
    private SurfaceHolder holder;
    protected TextPaint textPaint;
    protected int textColor;
    protected float textSize;
    private ExecutorService executor;
    private WeakReference<Window> windowRef;
    private WeakReference<LinearLayout> layoutRef;
    private int surfaceWidth;
    private int surfaceHeight;
    private int offsetX;
    private int columns;
    private int rows;
    /**
     * Tile gaps start at 80 and 240, are scaled in init by density / 3, and the horizontal gap is
     * later recomputed from the text width in updateTextMetrics.
     */
    private int cellWidth = 80;
    private int cellHeight = 160 * 3 / 2;
    private int textWidth = 0;
    private int textHeight = 0;
    private int textLength;
    private float density;
    private float rotation;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int shadowColor;
    private boolean fullMark = false;
    private String text;

    class DrawTask implements Runnable {

        private SurfaceHolder holder;
        /**
         * run repeats drawFrame only while something sets this back to true during a frame, so a
         * task normally draws exactly once.
         */
        public boolean needsDraw;

        public DrawTask(SurfaceHolder holder) {
            this.holder = holder;
            needsDraw = true;
        }

        /**
         * Centres the square grid, whose side is the longer surface dimension, on the surface. For
         * a 1080 by 2400 portrait surface, offsetX is 660, so the grid spans -660 to 1740
         * horizontally. In landscape the value is zero or negative and shifts the grid up instead.
         */
        private void drawRepeated(Canvas canvas) {
            if (WatermarkView.this.offsetX > 0) {
                canvas.translate(-WatermarkView.this.offsetX, 0f);
            } else {
                canvas.translate(0, WatermarkView.this.offsetX);
            }
            for (int row = 0; row < WatermarkView.this.rows; row++) {
                // Rows step by the gap plus the text height, with the first baseline half a gap
                // down.
                int baseY = WatermarkView.this.cellHeight / 2 + (WatermarkView.this.cellHeight + WatermarkView.this.textHeight) * row;
                for (int col = 0; col < WatermarkView.this.columns; col++) {
                    // Odd rows shift right by half a column step to stagger the tiles. The halving
                    // is integer division, so a step of 401 gives a shift of 200.
                    float offsetX = ((row % 2) * (WatermarkView.this.cellWidth + WatermarkView.this.textWidth)) / 2 + (WatermarkView.this.cellWidth + WatermarkView.this.textWidth) * col;
                    canvas.drawText(WatermarkView.this.text, offsetX, baseY, WatermarkView.this.textPaint);
                }
            }
        }

        private void drawCentered(Canvas canvas) {
            int height = WatermarkView.this.surfaceHeight >> 1;
            int width = WatermarkView.this.surfaceWidth >> 1;
            // drawText takes a baseline, so the text is centred horizontally and its baseline sits
            // half a text height above the middle.
            canvas.drawText(WatermarkView.this.text, width - (WatermarkView.this.textWidth >> 1), height - (WatermarkView.this.textHeight >> 1), WatermarkView.this.textPaint);
        }

        public void drawFrame() {
            try {
                synchronized (holder) {
                    // Empty or null text skips drawing and leaves the previous frame on the
                    // surface.
                    if (TextUtils.isEmpty(WatermarkView.this.text)) {
                        return;
                    }

                    Canvas canvas = holder.lockCanvas();
                    // A null canvas means the surface is not available, and the frame is skipped.
                    if (canvas == null) {
                        return;
                    }

                    float centerX = WatermarkView.this.getWidth() >> 1;
                    float centerY = WatermarkView.this.getHeight() >> 1;
                    canvas.rotate(WatermarkView.this.rotation, centerX, centerY);

                    // The clear fills the whole clip, so the rotation applied before it leaves no
                    // uncleared corners.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if (!WatermarkView.this.fullMark) {
                        this.drawCentered(canvas);
                    } else {
                        this.drawRepeated(canvas);
                    }

                    holder.unlockCanvasAndPost(canvas);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        @Override
        public void run() {
            while (needsDraw) {
                needsDraw = false;
                drawFrame();
            }
        }
    }

    /**
     * init reads the display metrics as the surface size until surfaceChanged reports the real
     * size.
     */
    public WatermarkView(Context context, ExecutorService executor, Window window, LinearLayout linearLayout) {
        super(context);
        this.executor = executor;
        this.init();
        windowRef = new WeakReference<Window>(window);
        layoutRef = new WeakReference<LinearLayout>(linearLayout);
    }

    /**
     * Sizes a square grid on the longer surface side and adds two columns and rows so that
     * staggered, rotated tiles still reach the edges. For example, a length of 2400 with a 400 px
     * column step gives 6 + 2 = 8 columns. Centred mode does not need the grid.
     */
    private void computeGrid() {
        // An empty text gives no step to divide by, and nothing is drawn for it.
        if (!this.fullMark || this.textWidth + this.cellWidth == 0) {
            return;
        }

        int length = Math.max(this.surfaceWidth, this.surfaceHeight);
        this.columns = length / (this.textWidth + this.cellWidth) + 2;
        this.rows = length / (this.textHeight + this.cellHeight) + 2;
    }

    public void init() {
        this.textColor = 0x500000ff;
        this.textSize = 50;
        holder = getHolder();
        holder.addCallback(this);
        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Stacks the surface above the window's content, and the transparent format lets only the
        // text pixels show.
        setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        surfaceWidth = dm.widthPixels;
        surfaceHeight = dm.heightPixels;

        density = dm.density;
        cellWidth = (int) (cellWidth * density / 3.0F);
        cellHeight = (int) (cellHeight * density / 3.0F);

        // Half of height minus width, so the value is positive in portrait; drawRepeated uses it
        // to centre the grid.
        offsetX = (surfaceHeight - surfaceWidth) >> 1;
    }

    /**
     * Each value is capped at 20 but has no lower bound.
     */
    public void setShadow(float radius, float dx, float dy, int color) {
        float limitedDx = dx > 20 ? 20 : dx;
        float limitedDy = dy > 20 ? 20 : dy;
        this.shadowRadius = radius > 20 ? 20 : radius;
        this.shadowDx = limitedDx;
        this.shadowDy = limitedDy;
        this.shadowColor = color;
    }

    /**
     * Must follow setText and setTextSize, since it measures the current text with the configured
     * paint. The column gap is the average glyph width times 8 for texts over 8 characters,
     * otherwise times 7; for example, 10 characters measuring 300 px give 30 * 8 = 240. The grid
     * is then recomputed from the new sizes.
     */
    public void updateTextMetrics() {
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setFakeBoldText(true);
        textPaint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, this.shadowColor);

        textWidth = (int) textPaint.measureText(text);
        textLength = text.length();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textHeight = (int) (fontMetrics.descent - fontMetrics.ascent);
        cellWidth = (int) (textLength > 8 ? (float) textWidth / textLength * 8 : (float) textWidth / textLength * 7);
        computeGrid();
    }

    /**
     * Each call queues a separate task on the shared single thread, so frames from all views are
     * drawn in submission order.
     */
    public void redraw() {
        try {
            if (this.holder == null) {
                return;
            }
            executor.submit(new DrawTask(this.holder));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setDestroyCallback(final DestroyCallback destroyCallback) {
        this.destroyCallback = destroyCallback;
    }

    public void setFullMark(boolean fullMark) {
        this.fullMark = fullMark;
    }

    @Override
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(int textSize) {
        // Clamps the value to 10..280, then scales it by density and halves it: 40 at density 3
        // gives 60 px.
        this.textSize = textSize;
        this.textSize = this.textSize > 280 ? 280 : this.textSize;
        this.textSize = this.textSize < 10 ? 10 : this.textSize;
        this.textSize *= density;
        this.textSize /= 2;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        this.surfaceWidth = w;
        this.surfaceHeight = h;
        offsetX = (surfaceHeight - surfaceWidth) >> 1;
        this.computeGrid();
        executor.submit(new DrawTask(holder));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        executor.submit(new DrawTask(holder));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        final Window window = windowRef.get();
        final LinearLayout linearLayout = layoutRef.get();
    }

    interface DestroyCallback {

    }
}
