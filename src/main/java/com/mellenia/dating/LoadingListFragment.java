package com.mellenia.dating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.mellenia.dating.list.LoadingListLayout;

import app.feed.FeedAdapter;
import app.feed.FeedLoader;

import java.util.List;

/**
 * A paged list screen part, placed in a layout under the id list_fragment. Its view holds the list
 * and an empty view with empty_text and empty_btn. The host sets the listener that loads the pages
 * and calls setup; each page comes back through addItems.
 */
public class LoadingListFragment extends Fragment implements FeedLoader.LoadListener {

    /**
     * Implemented by the host screen, which fetches the page and hands it back through addItems.
     */
    public interface LoadListener {
        /**
         * @param offset the number of items held, where the next page starts
         */
        void onLoadMore(LoadingListFragment fragment, int offset);
    }

    private LoadListener loadListener;
    private FeedAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loading_list_fragment, container, false);
    }

    public void setLoadListener(LoadListener listener) {
        this.loadListener = listener;
    }

    /**
     * Starts the list over with the given items; rows are inflated from itemLayoutId (its root is
     * Bindable) and the loading row from loadingLayoutId. An empty list asks for the first page.
     */
    public void setup(AdapterView.OnItemClickListener clickListener, List items, int itemLayoutId,
            int loadingLayoutId) {
        // A second setup releases the old adapter before a new one takes over the list.
        if (adapter != null) {
            adapter.release();
        }
        adapter = new FeedAdapter(this, itemLayoutId, loadingLayoutId);
        adapter.setOnItemClickListener(clickListener);
        // Needs the view from onCreateView: getView() is null before it, and the layout's root
        // must be a LoadingListLayout for this cast.
        adapter.attach((LoadingListLayout) getView(), null, items);
    }

    /**
     * Appends a page. A null page ends the list with what it holds.
     */
    public void addItems(int totalCount, List page) {
        // Only valid after setup; before it the adapter is null.
        adapter.addItems(totalCount, page);
    }

    public int getItemCount() {
        // 0 before setup.
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * True once setup has run and the first page (or the end of the list) has arrived.
     */
    public boolean isLoaded() {
        return adapter != null && (adapter.getCount() > 0 || adapter.isEmpty());
    }

    @Override
    public void onLoadMore(FeedLoader loader, int offset) {
        // Pages asked for before the host has set a listener are dropped.
        if (loadListener != null) {
            loadListener.onLoadMore(this, offset);
        }
    }

    @Override
    public void onDestroy() {
        // Released with the fragment, so the adapter drops its hold on the list.
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }
}
