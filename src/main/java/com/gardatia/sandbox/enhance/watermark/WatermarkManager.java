/*
 * Overlays a watermark on an Activity window. config stores the text, size, margin, colours,
 * rotation and stamp mode on the single shared instance, together with a weak reference to the
 * context. show must come after config, because it reads that reference and those values. On the
 * first show for a context, show builds a WatermarkLayout (top spacer, WatermarkView bar, bottom
 * spacer) and posts adding it to the window's decor view, recording it in a static map keyed by
 * the context's toString. Later show calls find the attached layout and restyle and redraw its bar
 * through updateView, while remove detaches the layout and forgets it.
 */
package com.gardatia.sandbox.enhance.watermark;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WatermarkManager {

    /**
     * Lazily created singleton holding one configuration, which is applied to whichever context
     * config last recorded.
     */
    private static WatermarkManager instance;
    /**
     * One background thread shared by every WatermarkView built here, so draw tasks from all bars
     * run one after another.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Layouts keyed by the context's toString() string. Entries are written in show's posted
     * Runnable and read by show and remove, and the map holds the layouts strongly until remove
     * clears an entry.
     */
    private static HashMap<Object, LinearLayout> layoutMap = new HashMap<Object, LinearLayout>();
    /**
     * Placeholder that updateView replaces with the current time.
     */
    private final String timeStampToken = "uuTimeStamp";
    /**
     * Placeholder that updateView deletes from the text.
     */
    private final String seqToken = "uuSeq";
    /**
     * Shared params that make each added layout fill the decor view.
     */
    private ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private WeakReference<Context> contextRef;

    private String text = null;
    private String subText = null;
    private int textSize = 0;
    private int marginPx = 0;
    private int textColor = 0;
    private int shadowColor = 0;
    private int rotation = 0;
    /**
     * Only the value 2 changes behaviour: it appends the current time to text that contains
     * neither placeholder.
     */
    private int stampMode = 1;

    private WatermarkManager() {

    }

    public static int dpToPx(Context context, int dp) {
        // Converts through the display density, so at density 3.0, 55 dp gives 165 px; the cast
        // drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Creates the instance on the first call under the class lock, checking again inside the lock
     * so that two racing callers do not both construct one.
     */
    public static WatermarkManager getInstance() {
        if (instance == null) {
            synchronized (WatermarkManager.class) {
                if (instance == null) {
                    instance = new WatermarkManager();
                }
            }
        }
        return instance;
    }

    /**
     * The pattern has a leading and a trailing space, so the time that is appended or substituted
     * stays set off from the neighbouring text. Returns null if formatting throws.
     */
    public static String formatTime(long time) {
        String formatted = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" yyyy-MM-dd HH:mm ");
            formatted = simpleDateFormat.format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatted;
    }

    /**
     * Pushes the current configuration onto the bar, which the layout holds at child index 1
     * between the two spacers. The margin is reused as the shadow radius and as both shadow
     * offsets, and setShadow caps each of them at 20.
     */
    private void updateView(LinearLayout linearLayout, boolean shouldRedraw) {
        WatermarkView watermarkView = (WatermarkView) linearLayout.getChildAt(1);
        float shadow = this.marginPx;
        watermarkView.setShadow(shadow, shadow, shadow, this.shadowColor);
        String string = this.text;
        // The timestamp placeholder wins: every occurrence of it becomes the current time and the
        // sequence placeholder is dropped. Text with only the sequence placeholder just loses it,
        // and text with neither is left alone unless the mode is 2.
        if (this.text.contains(this.timeStampToken)) {
            string = string.replaceAll(this.timeStampToken, formatTime(System.currentTimeMillis()))
                    .replaceAll(this.seqToken, "");
        } else if (!this.text.contains(this.seqToken)) {
            if (2 == this.stampMode) {
                string = this.text + formatTime(System.currentTimeMillis());
            }
        } else {
            string = string.replaceAll(this.seqToken, "");
        }
        watermarkView.setText(string);
        watermarkView.setTextSize(this.textSize);
        watermarkView.setTextColor(this.textColor);
        watermarkView.setFullMark(true);
        watermarkView.updateTextMetrics();
        // A rotation of 0 skips the call, so the bar keeps any rotation set by an earlier
        // configuration.
        if (this.rotation != 0) {
            watermarkView.setRotation(this.rotation);
        }
        watermarkView.setFocusable(false);
        watermarkView.setFocusableInTouchMode(false);
        // show passes true; the layout constructor passes false because the surface does not exist
        // yet, and surfaceCreated queues the first frame.
        if (shouldRedraw) {
            watermarkView.redraw();
        }
    }

    /**
     * Counts the layout as attached only when it sits in the decor view at an index above 0. Any
     * exception, such as a decor view that is not a ViewGroup, yields false.
     */
    static boolean isAttached(Window window, LinearLayout linearLayout) {
        boolean attached = false;
        try {
            if (((ViewGroup) window.getDecorView()).indexOfChild(linearLayout) > 0) {
                attached = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return attached;
    }

    /**
     * The argument must be an Activity, otherwise the cast throws and is swallowed. The layout is
     * looked up by the same toString key that show uses, and it is removed from the window and the
     * map only when it is attached.
     */
    public void remove(Context activity) {
        try {
            String name = activity.toString();
            Window window = ((Activity) activity).getWindow();
            LinearLayout linearLayout = layoutMap.get(name);
            if (linearLayout != null && isAttached(window, linearLayout)) {
                ((ViewGroup) window.getDecorView()).removeView(linearLayout);
                layoutMap.remove(name);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Colours are hex digits without the leading '#', for example "80FF0000". If a colour parse
     * throws, every field assigned after it keeps its previous value, while the earlier fields are
     * already replaced.
     */
    public void config(Context context, String text, int textSize, int marginPx, String textColorHex, String shadowColorHex, int rotation, int stampMode) {
        try {
            this.text = text;
            this.textSize = textSize;
            this.marginPx = marginPx;
            this.textColor = Color.parseColor("#" + textColorHex);
            this.shadowColor = Color.parseColor("#" + shadowColorHex);
            this.rotation = rotation;
            this.stampMode = stampMode;
            this.contextRef = new WeakReference<Context>(context);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * A missing context reference makes the cast or call throw inside the try, so nothing is
     * shown. The map entry is written only when the posted Runnable runs, so a second show before
     * then builds another layout; a layout found but not attached is also replaced by a new one.
     */
    public void show() {
        try {
            final Window window = ((Activity) this.contextRef.get()).getWindow();
            final LinearLayout linearLayout = layoutMap.get(this.contextRef.get().toString());
            if (linearLayout != null && isAttached(window, linearLayout)) {
                updateView(linearLayout, true);
            } else {
                final LinearLayout newLayout = new WatermarkLayout(this.contextRef.get(), window);
                window.getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((ViewGroup) window.getDecorView()).addView(newLayout, WatermarkManager.this.layoutParams);
                            // The key comes from the layout's own context, the one passed at
                            // construction, which matches the key that show and remove look up.
                            layoutMap.put(newLayout.getContext().toString(), newLayout);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * A vertical stack filling the window: a top spacer of 55 dp (plus 25 dp for the status bar
     * from Lollipop on), the watermark bar, and a 55 dp bottom spacer. The bands at the top and
     * bottom stay free of the watermark.
     */
    protected class WatermarkLayout extends LinearLayout {

        public int barHeightDp = 55;
        private int spacerHeight;
        private int adjustedTopHeight;
        private View topSpacer;
        private View bottomSpacer;
        private WatermarkView bar;
        private Context context;
        private int screenWidth;
        private int screenHeight;
        public int statusBarHeight = 25;

        public WatermarkLayout(Context context, Window window) {
            super(context);
            this.context = context;
            // Bar margin in pixels, used for the bottom spacer and as the base of the top spacer.
            this.spacerHeight = WatermarkManager.dpToPx(this.context, this.barHeightDp);
            this.adjustedTopHeight = this.spacerHeight;
            setupLayout(window);
        }

        private View createSpacer(int height) {
            View view = new View(this.context);
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
            ));
            return view;
        }

        private WatermarkView createBar(int barHeight, Window window, LinearLayout linearLayout) {
            WatermarkView bar = new WatermarkView(this.context, executor, window, linearLayout);
            bar.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    barHeight
            ));
            return bar;
        }

        private void setupLayout(Window window) {
            setOrientation(LinearLayout.VERTICAL);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                adjustedTopHeight += WatermarkManager.dpToPx(context, statusBarHeight);
            }

            //顶部空白区域
            topSpacer = createSpacer(adjustedTopHeight);
            //底部空白区域
            bottomSpacer = createSpacer(spacerHeight);
            // The bar takes the remaining screen height. For example, a 2400 px high screen at
            // density 3 on Lollipop or later gives a top of 165 + 75 = 240 and a bottom of 165,
            // leaving a 1995 px bar.
            int barHeight = screenHeight - (adjustedTopHeight + spacerHeight);
            bar = createBar(barHeight, window, this);

            // Order matters because updateView reads child index 1 as the bar.
            addView(topSpacer);
            addView(bar);
            addView(bottomSpacer);
            // Applies the manager's configuration without drawing; the first frame comes from
            // surfaceCreated.
            updateView(WatermarkLayout.this, false);

        }

        /**
         * Expects a full screen length and subtracts both spacer heights before using it as the
         * bar height.
         */
        private void updateBarHeight(int barHeight) {
            if (bar != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        barHeight - (adjustedTopHeight + spacerHeight)
                );
                bar.setLayoutParams(params);
            }
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenHeight = dm.heightPixels;
            screenWidth = dm.widthPixels;
            int barHeight = 0;
            // Portrait takes the longer screen side and landscape the shorter, so a 1080 by 2400
            // screen gives 2400 and 1080 respectively. Any other orientation returns and leaves
            // the bar as it was.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 竖屏时取较长的一边
                barHeight = screenHeight > screenWidth ? screenHeight : screenWidth;
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横屏时取较短的一边
                barHeight = screenHeight > screenWidth ? screenWidth : screenHeight;
            } else {
                return;
            }

            updateBarHeight(barHeight);
        }
    }
}
