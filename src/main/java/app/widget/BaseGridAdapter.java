package app.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mellenia.dating.R;

import java.util.List;

/**
 * A grid of equal columns in a ListView: each list row holds up to numColumns item views, made by
 * getItemView. Clicks on an item view reach the list's OnItemClickListener with the item index.
 */
public abstract class BaseGridAdapter extends PagedGridAdapter implements View.OnClickListener {

    private final int numColumns;
    private final boolean squareCells;
    /**
     * Set while a click is passed on to the list's OnItemClickListener.
     */
    private boolean clicking;

    /**
     * @param squareCells when set, each cell is as tall as it is wide
     */
    public BaseGridAdapter(PagedGridListener listener, int numColumns, boolean squareCells) {
        super(listener);
        // numColumns must be at least 1. With 0, getCount and getView divide by zero.
        this.numColumns = numColumns;
        this.squareCells = squareCells;
    }

    /**
     * Makes or rebinds the view of one item. columnIndex is the item's column, 0 to numColumns-1.
     */
    public abstract View getItemView(int position, View convertView, ViewGroup parent, int columnIndex);

    /**
     * Shows the grid in the list (id list) inside root. The empty view's empty_text gets
     * emptyTextRes unless it is 0.
     */
    public void attach(View root, View header, int emptyTextRes, List items) {
        ListView list = root.findViewById(R.id.list);
        if (emptyTextRes != 0) {
            TextView emptyText = root.findViewById(R.id.empty_text);
            emptyText.setText(emptyTextRes);
            list.setEmptyView(root.findViewById(R.id.empty));
        }
        attach(list, header, items);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        adapterView.setOnItemClickListener(listener);
    }

    /**
     * The number of rows, which the list draws: 7 items in 3 columns give 3 rows. While a click is
     * passed on, the number of items, against which the listener checks the item index.
     */
    @Override
    public int getCount() {
        return clicking ? super.getCount() : (super.getCount() + numColumns - 1) / numColumns;
    }

    @Override
    public View getView(int row, View convertView, ViewGroup parent) {
        LinearLayout layout = (LinearLayout) convertView;
        if (layout == null) {
            layout = new LinearLayout(parent.getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // Each cell has weight 1 out of numColumns, so cells share the width evenly, even in a
            // short last row.
            layout.setWeightSum(numColumns);
        }
        // The width is 0 before the list is laid out. Square cells then fall back to wrap-content
        // height.
        int columnWidth = parent.getWidth() / numColumns;
        int itemCount = super.getCount();
        for (int column = 0; column < numColumns; column++) {
            int position = row * numColumns + column;
            // The cell in the same column of a recycled row is offered to getItemView for reuse.
            View old = column < layout.getChildCount() ? layout.getChildAt(column) : null;
            if (position >= itemCount) {
                // The last row may be short; its free cells keep their space but show nothing.
                if (old != null) {
                    old.setVisibility(View.INVISIBLE);
                }
                continue;
            }
            View cell = getItemView(position, old, layout, column);
            cell.setVisibility(View.VISIBLE);
            // onClick reads the item index back from this tag.
            cell.setTag(R.id.position_tag, position);
            cell.setOnClickListener(this);
            // A view other than the recycled one takes its place in the same column, so child
            // order keeps matching the columns.
            if (cell != old) {
                if (old != null) {
                    layout.removeViewAt(column);
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                        squareCells && columnWidth > 0 ? columnWidth : ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                layout.addView(cell, column, lp);
            }
        }
        return layout;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag(R.id.position_tag);
        // getCount gives the item count only while performItemClick runs.
        clicking = true;
        // The item index is passed as both position and id, matching getItemId.
        adapterView.performItemClick(view, position, position);
        clicking = false;
    }
}
