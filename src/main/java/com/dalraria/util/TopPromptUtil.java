/*
 * Builds a white-on-colour TextView on the UI thread and pins it to the top of the activity's
 * content FrameLayout. It remembers the bar through one static weak reference, so at most one bar
 * is tracked across all screens. Each new message removes the tracked bar and any leftover view
 * with the top_prompt id before adding its own; closePrompt and a tap detach it again.
 */
package com.dalraria.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalraria.R;

import java.lang.ref.WeakReference;

/**
 * A message bar at the top of a screen (red error, green success, orange warning). It stays
 * until the next message, a tap on it, or closePrompt.
 */
public class TopPromptUtil {
    private static final int COLOR_ERROR = Color.rgb(0xC6, 0x28, 0x28);
    private static final int COLOR_SUCCESS = Color.rgb(0x2E, 0x7D, 0x32);
    private static final int COLOR_WARN = Color.rgb(0xEF, 0x6C, 0x00);
    /**
     * Weak, so a shown bar does not keep its activity reachable after the screen is gone; a tap
     * removes the bar but leaves this reference set.
     */
    private static WeakReference<TextView> current = new WeakReference<>(null);

    public static void showError(Activity activity, int resId) {
        show(activity, activity.getString(resId), COLOR_ERROR);
    }

    public static void showError(Activity activity, String text) {
        show(activity, text, COLOR_ERROR);
    }

    public static void showSuccess(Activity activity, int resId) {
        show(activity, activity.getString(resId), COLOR_SUCCESS);
    }

    public static void showWarn(Activity activity, int resId) {
        show(activity, activity.getString(resId), COLOR_WARN);
    }

    /**
     * Shows the warning again on a screen coming back to the front.
     */
    public static void showWarnOnActivity(Activity activity, int resId) {
        showWarn(activity, resId);
    }

    /**
     * Clears the reference first, then detaches at once on the main thread, or posts the removal
     * to the bar's own queue from other threads.
     */
    public static void closePrompt() {
        final TextView bar = current.get();
        current = new WeakReference<>(null);
        if (bar == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            remove(bar);
        } else {
            bar.post(new Runnable() {
                @Override
                public void run() {
                    remove(bar);
                }
            });
        }
    }

    /**
     * A bar already removed has no parent, so a second removal, e.g. closePrompt after a tap, does
     * nothing.
     */
    private static void remove(View bar) {
        if (bar.getParent() instanceof ViewGroup) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
    }

    private static void show(final Activity activity, final String text, final int color) {
        // A null or finishing activity gets no bar; a content view that is not a FrameLayout is
        // skipped the same way.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View content = activity.findViewById(android.R.id.content);
                if (!(content instanceof FrameLayout)) {
                    return;
                }
                FrameLayout frame = (FrameLayout) content;
                TextView old = current.get();
                if (old != null) {
                    remove(old);
                }
                // Catches a bar this frame still holds under the shared id that the weak reference
                // no longer points to.
                View stale = frame.findViewById(R.id.top_prompt);
                if (stale != null) {
                    remove(stale);
                }
                final TextView bar = new TextView(activity);
                bar.setId(R.id.top_prompt);
                bar.setText(text == null ? "" : text);
                bar.setTextColor(Color.WHITE);
                bar.setBackgroundColor(color);
                bar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                bar.setGravity(Gravity.CENTER);
                // 10 dp converted to pixels, e.g. 20 px on a display of density 2.
                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                        activity.getResources().getDisplayMetrics());
                bar.setPadding(pad, pad, pad, pad);
                bar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remove(bar);
                    }
                });
                frame.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                current = new WeakReference<>(bar);
            }
        });
    }
}
