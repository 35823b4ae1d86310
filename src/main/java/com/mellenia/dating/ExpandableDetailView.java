package com.mellenia.dating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.view.ViewFinder;

/**
 * One profile detail on the edit screen: a header with the caption, and below it the value form
 * (check boxes, radio buttons or a text field), shown only while the detail is expanded.
 */
public class ExpandableDetailView extends LinearLayout {

    /**
     * These fields are null until prepare() runs, so every setter below needs it first.
     */
    private View header;
    private TextView captionView;
    private ViewGroup valueContainer;

    public ExpandableDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Finds the child views; runs once, right after inflation. The detail starts collapsed.
     */
    public void prepare() {
        header = ViewFinder.find(this, R.id.header);
        captionView = ViewFinder.find(this, R.id.caption);
        valueContainer = ViewFinder.find(this, R.id.content);
        valueContainer.setVisibility(View.GONE);
    }

    public void setCaption(String caption) {
        captionView.setText(caption);
    }

    public void setValueView(View valueView) {
        // Holds one value view at a time; setting a new one drops the old one.
        valueContainer.removeAllViews();
        valueContainer.addView(valueView);
    }

    public void setHeaderTag(Object tag) {
        header.setTag(tag);
    }

    public void setHeaderClickListener(View.OnClickListener listener) {
        header.setOnClickListener(listener);
    }

    /**
     * Visibility is the only record of the state; there is no separate flag.
     */
    public boolean isExpanded() {
        return valueContainer.getVisibility() == View.VISIBLE;
    }

    public void expand() {
        valueContainer.setVisibility(View.VISIBLE);
        // The header's selected state follows the expansion, set here and cleared in collapse().
        header.setSelected(true);
    }

    public void collapse() {
        valueContainer.setVisibility(View.GONE);
        header.setSelected(false);
    }
}
