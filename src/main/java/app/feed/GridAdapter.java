package app.feed;

import android.widget.AdapterView;

/**
 * A paged list of Bindable rows whose load listener, when it also handles item clicks, gets the
 * clicks on the rows as well.
 */
public class GridAdapter extends FeedAdapter {

    public GridAdapter(LoadListener listener, int layoutId) {
        super(listener, layoutId);
        // Clicks go to the listener only if it implements OnItemClickListener; otherwise no click
        // listener is set.
        if (listener instanceof AdapterView.OnItemClickListener) {
            setOnItemClickListener((AdapterView.OnItemClickListener) listener);
        }
    }
}
