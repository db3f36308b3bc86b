/*
 * Holds one of three states set by the load methods. It draws that state with a single
 * round-capped 8-px stroke paint whose colour is set on each frame. Only the loading state
 * schedules its own redraws.
 */
package com.dalraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.dalraria.R;

/**
 * Shows the connect state in the circle: a turning blue arc while loading, a green ring with a
 * tick on success, a red ring with a cross on failure.
 */
public class CustomStatusView extends View {
    private static final int LOADING = 0;
    private static final int SUCCESS = 1;
    private static final int FAILURE = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path path = new Path();
    private int progressRadius = 0;
    private int status = LOADING;

    public CustomStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgressRadius(int radius) {
        this.progressRadius = radius;
        invalidate();
    }

    public void loadLoading() {
        status = LOADING;
        invalidate();
    }

    public void loadSuccess() {
        status = SUCCESS;
        invalidate();
    }

    public void loadFailure() {
        status = FAILURE;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Radius minus the full stroke width, so with no radius set a 100x100 view draws at
        // 50-8=42.
        float r = (progressRadius > 0 ? progressRadius : Math.min(getWidth(), getHeight()) / 2f) - paint.getStrokeWidth();
        oval.set(cx - r, cy - r, cx + r, cy + r);
        if (status == LOADING) {
            paint.setColor(getResources().getColor(R.color.mainColor));
            // The angle follows uptime at one turn per 1080 ms, e.g. 1000 ms gives 333 degrees;
            // the 100-degree arc is redrawn about every 16 ms while loading.
            float start = (SystemClock.uptimeMillis() / 3) % 360;
            canvas.drawArc(oval, start, 100, false, paint);
            // The posted redraw runs onDraw again, so the loop stops by itself once a load method
            // sets another state.
            postInvalidateDelayed(16);
        } else if (status == SUCCESS) {
            paint.setColor(Color.parseColor("#43A047"));
            canvas.drawCircle(cx, cy, r, paint);
            path.reset();
            // The tick runs from the left middle down to just below the centre and then up to the
            // upper right, all scaled by r.
            path.moveTo(cx - r / 2, cy);
            path.lineTo(cx - r / 8, cy + r / 3);
            path.lineTo(cx + r / 2, cy - r / 3);
            canvas.drawPath(path, paint);
        } else {
            paint.setColor(Color.parseColor("#E53935"));
            canvas.drawCircle(cx, cy, r, paint);
            // The cross is the two diagonals of a square 2r/3 wide, centred in the ring.
            canvas.drawLine(cx - r / 3, cy - r / 3, cx + r / 3, cy + r / 3, paint);
            canvas.drawLine(cx + r / 3, cy - r / 3, cx - r / 3, cy + r / 3, paint);
        }
    }
}
