/*
 * Draws two concentric circles with one radius: the pale fill first, then the 4-px blue stroke on
 * top.
 */
package com.dalraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalraria.R;

/**
 * The ring around the power button: a pale disc with a blue border, radius set by the screen.
 */
public class CircleView extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A value of 0 or less means the radius comes from the view size.
     */
    private int progressRadius = 0;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.parseColor("#E3F2FD"));
        ringPaint.setColor(getResources().getColor(R.color.mainColor));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4);
    }

    public void setProgressRadius(int radius) {
        this.progressRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = progressRadius > 0 ? progressRadius : Math.min(getWidth(), getHeight()) / 2f;
        // The stroke is centred on the circle, so taking off its full width leaves a 2-px margin;
        // e.g. a 200x160 view with no radius set draws at 80-4=76.
        radius -= ringPaint.getStrokeWidth();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, fillPaint);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, ringPaint);
    }
}
