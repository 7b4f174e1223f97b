/*
 * Draws five vertical bars across the middle 80% of the view, with heights picked at random on
 * every draw, which gives a bouncing level meter while the animation runs. startAnimation posts
 * refreshTask to this instance's Handler. The task invalidates the view and reposts itself every
 * 300 ms, and each resulting onDraw picks new heights. Every instance registers its Handler in a
 * static list, so cancelAllRefresh can clear the pending refreshes of all instances at once.
 * onDraw relies on the sizes and gradient shader that onSizeChanged sets.
 */
package com.pelledor.alade.view.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MusicLineView extends View {

    /**
     * Shared by all instances; initPaint adds one entry per constructed view.
     */
    private static List<Handler> handlers = new ArrayList<>();
    private Handler handler;
    private float barCount = 5f;
    private Paint paint;
    private float viewWidth;
    private float viewHeight;
    private float barWidth;
    private double randomFactor;
    private int barSpacing = 3;
    private LinearGradient gradient;

    public MusicLineView(Context context) {
        super(context);
        initPaint();
    }

    public MusicLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public MusicLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public static void cancelAllRefresh() {
        for (Handler handler: handlers) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        if (handler == null) {
            // The no-argument Handler binds to the Looper of the thread running the constructor,
            // and refreshTask runs on that thread.
            handler = new Handler();
            handlers.add(handler);
        }
    }

    public void startAnimation() {
        // Each call starts a separate chain that reposts itself; stopAnimation clears all pending
        // ones for this view.
        handler.post(refreshTask);
    }

    public void stopAnimation() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < barCount; i++) {
            // A fresh random value per bar per frame. top lands in [0, viewHeight), so every bar
            // reaches the bottom edge and has a random height.
            randomFactor = Math.random();
            float top = (float) (viewHeight * randomFactor);
            // Bars start 20% of the width in and are barWidth apart, and barSpacing pushes each
            // left edge right to leave a gap. With a 100 px width, barWidth is 16, bar 0 spans 23
            // to 36 and bar 4 spans 87 to 100.
            float left = (float) (viewWidth * 0.4 / 2 + barWidth * i + barSpacing);
            float right = (float) (viewWidth * 0.4 / 2 + barWidth * (i + 1));
            float bottom = viewHeight;
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // postInvalidate schedules onDraw, which is where the new random heights come from.
            postInvalidate();
            handler.postDelayed(refreshTask, 300);
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Truncated to whole pixels. The five bars together fill 80% of the width and are centred
        // by the 20% offset used in onDraw.
        barWidth = (int) (viewWidth * 0.8 / barCount);
        // The gradient runs from white at the top-left to purple at (barWidth, viewHeight) in view
        // coordinates. All bars share it, and points past the end take the end colour.
        gradient = new LinearGradient(
                0,
                0,
                barWidth,
                viewHeight,
                0xFFFFFFFF,
                0xFF6966AD,
                Shader.TileMode.CLAMP);
        paint.setShader(gradient);
    }
}
