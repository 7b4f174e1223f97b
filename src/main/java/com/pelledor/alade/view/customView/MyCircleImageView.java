/*
 * Draws the image's bitmap cropped to a circle centred in the view, in place of the normal
 * ImageView drawing. onMeasure stores the measured size and a radius of half the shorter side.
 * onDraw then builds a bitmap shader scaled to cover the view and fills that circle with it.
 */
package com.pelledor.alade.view.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class MyCircleImageView extends AppCompatImageView {
    private Paint paint = new Paint();
    private float viewWidth, viewHeight;
    private float radius;
    private Matrix matrix;

    public MyCircleImageView(Context ctx) {
        this(ctx, null);
    }

    public MyCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAntiAlias(true);
        matrix = new Matrix();
    }

    private BitmapShader buildShader() {
        // The drawable must be a BitmapDrawable. Any other drawable type fails this cast, and a
        // missing drawable fails on getBitmap.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
        Bitmap bitmap = bitmapDrawable.getBitmap();
        BitmapShader bitmapShader = new BitmapShader(bitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The larger ratio makes the bitmap cover both dimensions, anchored at the top-left. A
        // 200x100 view with a 400x400 bitmap gives a scale of 0.5 and a 200x200 image; the
        // radius-50 circle at (100, 50) shows its top-middle part.
        float scale = Math.max(viewWidth / bitmap.getWidth(), viewHeight
                / bitmap.getHeight());
        matrix.setScale(scale, scale);
        bitmapShader.setLocalMatrix(matrix);
        return bitmapShader;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shader is rebuilt on each draw, so a changed drawable or size is picked up;
        // super.onDraw is not called.
        paint.setShader(buildShader());
        canvas.drawCircle(viewWidth / 2.0f, viewHeight / 2.0f, radius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        radius = Math.min(viewHeight, viewWidth) / 2.0f;
    }
}
