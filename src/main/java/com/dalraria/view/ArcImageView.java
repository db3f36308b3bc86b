/*
 * Redraws one filled path on each frame: a band from the top edge down to a wave two view widths
 * long, slid sideways by the animator's 0-to-1 value.
 */
package com.dalraria.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dalraria.R;

/**
 * The blue header: a band whose lower edge is a Bezier wave, which moves while the animator is
 * enabled.
 */
public class ArcImageView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private ValueAnimator animator;
    /**
     * Fraction of a view width by which the wave is shifted; reset to 0 when the animator stops.
     */
    private float offset = 0;

    public ArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.mainColor));
        paint.setStyle(Paint.Style.FILL);
    }

    public void setEnableAnimator(boolean enable) {
        if (enable && animator == null) {
            // One sweep every 2 s, repeated without end; a wave period equals the view width, so
            // offset 1 draws the same as offset 0 and the loop shows no jump.
            animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(2000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    offset = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else if (!enable && animator != null) {
            animator.cancel();
            animator = null;
            offset = 0;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        setEnableAnimator(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Example: w=400 and h=200 give wave=20. At offset 0.5 the path spans x=-200..600, its
        // crests reach y=170 and its dips y=190, so any shift keeps 0..w covered.
        float wave = h / 10;
        float shift = offset * w;
        path.reset();
        path.moveTo(shift - w, h - wave);
        for (int i = 0; i < 2; i++) {
            float x = shift - w + i * w;
            path.quadTo(x + w / 4, h - 2 * wave, x + w / 2, h - wave);
            path.quadTo(x + w * 3 / 4, h, x + w, h - wave);
        }
        path.lineTo(shift + w, 0);
        path.lineTo(shift - w, 0);
        path.close();
        canvas.drawPath(path, paint);
    }
}
