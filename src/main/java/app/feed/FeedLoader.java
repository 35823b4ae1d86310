package app.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.mellenia.dating.R;
import com.mellenia.dating.list.LoadingListLayout;

import java.util.List;

/**
 * A list adapter that loads its items page by page. While more items exist, a loading row sits
 * below the list; each time that row is laid out (it came into view, or a page arrived and it is
 * still in view) the listener is asked for the items from the current count on. The owner hands
 * each page back through addItems.
 */
public abstract class FeedLoader extends BaseAdapter {

    public interface LoadListener {
        /**
         * @param offset the number of items held, where the next page starts
         */
        void onLoadMore(FeedLoader loader, int offset);
    }

    protected LayoutInflater inflater;
    /**
     * The caller's list, not a copy; addItems appends pages to it in place.
     */
    protected List items;
    private final int loadingLayoutId;
    private LoadListener loadListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private LoadingListLayout listLayout;
    private ListView listView;
    private LoadingRow loadingRow;
    /**
     * The item count the server reported; -1 until the first page arrives.
     */
    private int totalCount = -1;
    /**
     * True from a request until addItems. This way the row, which is laid out many times, asks
     * only once per page.
     */
    private boolean loading;

    protected FeedLoader(LoadListener listener, int loadingLayoutId) {
        this.loadListener = listener;
        this.loadingLayoutId = loadingLayoutId;
    }

    /**
     * Shows this adapter in the layout's list with the given items, a header above them if one is
     * given, and the loading row below. Then onLayoutInflated runs, and the first page is asked
     * for when no items are given.
     */
    public void attach(LoadingListLayout layout, View header, List items) {
        this.listLayout = layout;
        this.items = items;
        this.listView = layout.getListView();
        Context context = layout.getContext();
        inflater = LayoutInflater.from(context);

        if (header != null) {
            // Not selectable, so clicks on the header reach no item listener.
            listView.addHeaderView(header, null, false);
        }
        loadingRow = new LoadingRow(context);
        inflater.inflate(loadingLayoutId, loadingRow, true);
        // Added before setAdapter, which older Android versions require for header and footer
        // views.
        listView.addFooterView(loadingRow, null, false);
        listView.setAdapter(this);
        // A listener set before attach is applied now, since the list was unknown then.
        if (itemClickListener != null) {
            listView.setOnItemClickListener(itemClickListener);
        }
        onLayoutInflated(layout, loadingRow, items);
        // Items given here count as loaded, but totalCount stays -1. The row therefore still asks
        // for more once it is laid out.
        if (items.isEmpty()) {
            requestMore();
        }
    }

    /**
     * Called by attach once the list holds this adapter; subclasses pick up the views they need.
     */
    public void onLayoutInflated(LoadingListLayout layoutHolder, View inflatedLayout, List items) {
    }

    /**
     * Appends one page. totalCount is the number of items the list will hold in all; once that
     * many are held, or the page is null, the loading row goes away.
     */
    public void addItems(int totalCount, List page) {
        // Cleared first, so the next layout of the row may ask again.
        loading = false;
        if (page != null) {
            items.addAll(page);
        }
        // A null page ends paging: the total becomes the count held. Example: 40 held and a null
        // page give a total of 40, so hasMore is false.
        this.totalCount = page == null ? items.size() : totalCount;
        // Once removed, the row never comes back for this adapter.
        if (!hasMore() && loadingRow != null && listView != null) {
            listView.removeFooterView(loadingRow);
            loadingRow = null;
        }
        // If the row is still on screen, the relayout that follows asks for the next page.
        notifyDataSetChanged();
    }

    public void setLoadListener(LoadListener listener) {
        this.loadListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
        if (listView != null) {
            listView.setOnItemClickListener(listener);
        }
    }

    public void setEmptyText(String text) {
        // Needs attach to have run; listLayout is null before then.
        listLayout.setEmptyText(text);
    }

    /**
     * Stops paging and takes the loading row out of the list, so the same list can take a new
     * adapter. A page arriving afterwards is still added but asks for no more.
     */
    public void release() {
        // With no listener, requestMore does nothing.
        loadListener = null;
        if (loadingRow != null && listView != null) {
            listView.removeFooterView(loadingRow);
        }
        // Clearing this also makes any run already posted by the old row do nothing.
        loadingRow = null;
    }

    private boolean hasMore() {
        // An unknown total (-1) counts as more. Example: total 25 with 20 held means more; with 25
        // held, none.
        return totalCount < 0 || items.size() < totalCount;
    }

    private void requestMore() {
        if (!loading && loadListener != null && hasMore()) {
            loading = true;
            // The offset is the count held, so after 40 items the next page starts at 40.
            loadListener.onLoadMore(this, items.size());
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id belongs to a place in the list, not to an item.
        return position;
    }

    /**
     * Empty only when loading is over and nothing came, so the empty view does not replace the
     * list (and its loading row) while the first page is on its way.
     */
    @Override
    public boolean isEmpty() {
        return getCount() == 0 && !hasMore();
    }

    /**
     * The loading row. The list lays it out only while it is on screen.
     */
    private class LoadingRow extends FrameLayout {

        LoadingRow(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Posted, so the listener does not run inside the list's layout pass.
            post(new Runnable() {
                @Override
                public void run() {
                    // Only the row still in use may ask; a run posted by a removed row is dropped.
                    if (loadingRow == LoadingRow.this) {
                        requestMore();
                    }
                }
            });
        }
    }
}
