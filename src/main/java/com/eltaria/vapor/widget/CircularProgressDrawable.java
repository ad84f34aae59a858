/*
 * Draws a progress ring in three passes on each frame: a filled center disk, a full outline
 * circle, then an arc in the ring color whose sweep follows progress. Colors and ring width are
 * set only through the nested Builder, which fills one instance and hands it out. setProgress and
 * setCircleScale change that instance later and request a redraw.
 */
package com.eltaria.vapor.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A ring whose arc shows a share (0..1) from the top, clockwise, around a filled center that can
 * be scaled.
 */
public class CircularProgressDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int ringWidth, outlineColor, ringColor, centerColor;
    private float progress;
    private float circleScale = 1f;

    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    public void setCircleScale(float circleScale) {
        this.circleScale = circleScale;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The radius is pulled in by half the ring width because a stroke straddles its path. With
        // 100 by 80 bounds and a ring width of 10, the radius is 40 - 5 = 35, so the ring's outer
        // edge meets the shorter side.
        float radius = Math.min(b.width(), b.height()) / 2f - ringWidth / 2f;
        arcBounds.set(b.exactCenterX() - radius, b.exactCenterY() - radius,
                b.exactCenterX() + radius, b.exactCenterY() + radius);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(centerColor);
        // The disk ends at the ring's inner edge, which is the radius minus half the ring width,
        // scaled by circleScale. At scale 1 with the numbers above, its radius is 30.
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), (radius - ringWidth / 2f) * circleScale, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(outlineColor);
        canvas.drawOval(arcBounds, paint);
        paint.setColor(ringColor);
        // An angle of -90 starts the arc at twelve o'clock, and positive sweeps run clockwise. A
        // progress of 0.25 sweeps 90 degrees, to three o'clock.
        canvas.drawArc(arcBounds, -90, 360 * progress, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private final CircularProgressDrawable drawable = new CircularProgressDrawable();

        public Builder setRingWidth(int ringWidth) {
            drawable.ringWidth = ringWidth;
            return this;
        }

        public Builder setOutlineColor(int outlineColor) {
            drawable.outlineColor = outlineColor;
            return this;
        }

        public Builder setRingColor(int ringColor) {
            drawable.ringColor = ringColor;
            return this;
        }

        public Builder setCenterColor(int centerColor) {
            drawable.centerColor = centerColor;
            return this;
        }

        public CircularProgressDrawable create() {
            return drawable;
        }
    }
}
