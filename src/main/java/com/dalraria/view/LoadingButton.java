package com.dalraria.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that shows a busy state: while loading it is disabled and its label shows "…".
 */
public class LoadingButton extends AppCompatButton {
    private static final String LOADING_TEXT = "…";
    private boolean loading = false;
    private CharSequence savedText;

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isLoading() {
        return loading;
    }

    public void startLoading() {
        if (loading) {
            return;
        }
        loading = true;
        savedText = getText();
        setEnabled(false);
        setText(LOADING_TEXT);
    }

    public void stopLoading() {
        if (!loading) {
            return;
        }
        loading = false;
        setEnabled(true);
        // A label set while loading (e.g. a new login style) is kept.
        if (LOADING_TEXT.contentEquals(getText())) {
            setText(savedText);
        }
    }
}
