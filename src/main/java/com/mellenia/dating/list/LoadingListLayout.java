package com.mellenia.dating.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.dating.R;

/**
 * Holds a paged list (child with id list) and the view shown when it turns out empty (child with
 * id empty, holding an optional empty_text). The paging adapters attach to it.
 */
public class LoadingListLayout extends FrameLayout {

    /**
     * Both views are found in onFinishInflate and are null before it runs. emptyView stays null
     * when no child has id empty.
     */
    private ListView listView;
    private View emptyView;

    public LoadingListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = findViewById(R.id.list);
        emptyView = findViewById(R.id.empty);
        // Without an empty child the list simply stays visible and blank when it has no rows.
        if (emptyView != null) {
            // The list hides itself and shows this view while its adapter reports empty.
            listView.setEmptyView(emptyView);
        }
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Sets the text of the empty view; layouts without an empty_text keep their own text.
     */
    public void setEmptyText(CharSequence text) {
        // A child with id empty_text must be a TextView for this cast to hold.
        TextView emptyText = emptyView == null ? null : (TextView) emptyView.findViewById(R.id.empty_text);
        if (emptyText != null) {
            emptyText.setText(text);
        }
    }
}
