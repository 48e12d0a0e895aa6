package com.prinevia.zips.ui.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

/**
 * Draws the loading ring: a full background ring and a quarter foreground arc that turns around
 * it. Each ring is a stroke of the given width with a thin outline in its own colour.
 */
public class ProgressRingAnimator {

    private final View progressView;

    public ProgressRingAnimator(View root, int ringWidth, int outlineViewId, int outlineOutlineColor, int outlineColor,
                                int progressViewId, int progressOutlineColor, int progressColor) {
        View outlineView = root.findViewById(outlineViewId);
        progressView = root.findViewById(progressViewId);

        if (outlineView != null) {
            outlineView.setBackground(new RingDrawable(ringWidth, 360f,
                    ContextCompat.getColor(root.getContext(), outlineOutlineColor), ContextCompat.getColor(root.getContext(), outlineColor)));
        }
        if (progressView != null) {
            progressView.setBackground(new RingDrawable(ringWidth, 90f,
                    ContextCompat.getColor(root.getContext(), progressOutlineColor), ContextCompat.getColor(root.getContext(), progressColor)));
        }
    }

    /**
     * Turns the foreground arc once per duration until the view goes away.
     */
    public void start(long durationMs) {
        if (progressView != null) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(progressView, View.ROTATION, 0f, 360f);
            animator.setDuration(durationMs);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }
    }

    private static class RingDrawable extends Drawable {
        private final float width;
        private final float sweep;
        private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        RingDrawable(float width, float sweep, int outlineColor, int ringColor) {
            this.width = width;
            this.sweep = sweep;
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(width + 2);
            outlinePaint.setColor(outlineColor);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(width);
            ringPaint.setColor(ringColor);
        }

        @Override
        public void draw(Canvas canvas) {
            RectF oval = new RectF(getBounds());
            oval.inset(width / 2 + 1, width / 2 + 1);
            canvas.drawArc(oval, -90f, sweep, false, outlinePaint);
            canvas.drawArc(oval, -90f, sweep, false, ringPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            outlinePaint.setAlpha(alpha);
            ringPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            outlinePaint.setColorFilter(colorFilter);
            ringPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
