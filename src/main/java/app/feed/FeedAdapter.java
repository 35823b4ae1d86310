/*
 * Fills the paged list with rows inflated from layoutId, whose root view must implement Bindable.
 * Recycled rows are bound again without inflating, and the loading row uses R.layout.loading
 * unless another layout is given.
 */
package app.feed;

import android.view.View;
import android.view.ViewGroup;

import com.mellenia.dating.R;

import app.adapter.Bindable;

/**
 * A paged list whose rows are inflated from one layout whose root is Bindable.
 */
public class FeedAdapter extends FeedLoader {

    protected final int layoutId;

    public FeedAdapter(LoadListener listener, int layoutId) {
        this(listener, layoutId, R.layout.loading);
    }

    public FeedAdapter(LoadListener listener, int layoutId, int loadingLayoutId) {
        super(listener, loadingLayoutId);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bindable row = (Bindable) convertView;
        // findViews runs only once for each newly inflated row, because a recycled convertView has
        // already found its views.
        if (row == null) {
            row = (Bindable) inflater.inflate(layoutId, parent, false);
            row.findViews();
        }
        row.bind(getItem(position), position);
        return (View) row;
    }
}
