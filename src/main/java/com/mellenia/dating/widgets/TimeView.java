package com.mellenia.dating.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The time bubble that floats over the news feed beside the scroll position.
 */
public class TimeView extends AppCompatTextView {

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the bubble to y pixels below its laid-out top.
     */
    public void setOffset(int y) {
        // A translation moves the bubble without a new layout pass, so this can be called on every
        // scroll step.
        setTranslationY(y);
    }
}
