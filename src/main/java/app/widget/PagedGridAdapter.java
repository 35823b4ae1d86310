package app.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.mellenia.dating.R;

import java.util.List;

/**
 * Base of the grids shown in a ListView, several items to a row. It holds the items and loads them
 * page by page: while more exist a loading row sits below the rows, and each time that row is laid
 * out on screen the listener is asked for the next page. Subclasses lay the rows out; a click on
 * an item goes to the list's OnItemClickListener with the item's index (see adapterView).
 */
public abstract class PagedGridAdapter extends BaseAdapter {

    protected LayoutInflater inflater;
    /**
     * The list showing the grid. Item views call its performItemClick with the item index.
     */
    protected AdapterView adapterView;
    private final PagedGridListener listener;
    private List items;
    private View loadingRow;
    /**
     * The item count the server reported; -1 until the first page arrives.
     */
    private int totalCount = -1;
    private boolean loading;
    private boolean released;

    public PagedGridAdapter(PagedGridListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the grid in the list with the header (if any) above it and asks for the first page
     * when no items are given.
     */
    public void attach(ListView list, View header, List items) {
        // The caller's list is kept and filled in place, so the caller sees every page added.
        this.items = items;
        this.adapterView = list;
        Context context = list.getContext();
        inflater = LayoutInflater.from(context);
        if (header != null) {
            list.addHeaderView(header, null, false);
        }
        // Header and footer are added before setAdapter, which older Android versions require.
        loadingRow = new LoadingRow(context);
        inflater.inflate(R.layout.loading, (FrameLayout) loadingRow, true);
        list.addFooterView(loadingRow, null, false);
        list.setAdapter(this);
        // A list that already holds items is not asked for here. Since totalCount is still -1, the
        // loading row asks from its size once it is laid out.
        if (items.isEmpty()) {
            requestMore();
        }
    }

    /**
     * Appends a page; once totalCount items are held the loading row goes away.
     */
    public void addItems(List page, int totalCount) {
        // Clearing the flag lets the next layout of the loading row ask for the following page.
        loading = false;
        items.addAll(page);
        // For example, with 20 of 45 held the loading row stays; at 45 it is removed.
        this.totalCount = totalCount;
        updateLoadingRow();
        notifyDataSetChanged();
    }

    /**
     * Replaces all items, for grids that get everything at once.
     */
    public void setItems(int totalCount, List all) {
        loading = false;
        items.clear();
        items.addAll(all);
        this.totalCount = totalCount;
        updateLoadingRow();
        notifyDataSetChanged();
    }

    /**
     * Drops the items; the grid asks for them again from offset 0.
     */
    public void clear() {
        items.clear();
        // -1 makes hasMore true again, so the request below starts at offset 0.
        totalCount = -1;
        loading = false;
        notifyDataSetChanged();
        requestMore();
    }

    /**
     * Stops asking for pages; a page arriving later is still shown.
     */
    public void release() {
        // Only requestMore checks this flag. addItems and setItems still work.
        released = true;
    }

    private void updateLoadingRow() {
        // Setting loadingRow to null also stops requests that the removed row had already posted
        // (see run below).
        if (loadingRow != null && !hasMore()) {
            ((ListView) adapterView).removeFooterView(loadingRow);
            loadingRow = null;
        }
    }

    private boolean hasMore() {
        // An unknown total counts as more to come. A total of 0 ends paging at once.
        return totalCount < 0 || items.size() < totalCount;
    }

    private void requestMore() {
        // The loading flag keeps one request in flight. Otherwise every layout of the loading row
        // would ask again for the same offset.
        if (!loading && !released && hasMore()) {
            loading = true;
            listener.onGridItemRequested(this, items.size());
        }
    }

    /**
     * The number of items (not rows).
     */
    @Override
    public int getCount() {
        // Before attach there is no list, so the count is 0.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are not clickable themselves; their item views are.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are disabled so the ListView does not click or select them itself. performItemClick
        // from the item views still reaches the listener.
        return false;
    }

    /**
     * Not empty while the first page is still loading, so the list keeps its loading row.
     */
    @Override
    public boolean isEmpty() {
        // getCount may be a subclass's row count, but that is 0 only when there are no items.
        return getCount() == 0 && !hasMore();
    }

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
                    // A row that has been taken away no longer asks for pages.
                    if (loadingRow == LoadingRow.this) {
                        requestMore();
                    }
                }
            });
        }
    }
}
