/*
 * Lays out profile items as grid rows and tells the paged grid how many rows there are. Without
 * threeAcross, row 0 holds one large item, row 1 holds two, and each later row holds three.
 * getView works out which item indices belong to a row and fills the row from three cached item
 * views. bindItemView binds one profile and sizes its avatar as a share of the screen width. A
 * click on an item passes its absolute item index, not its row, back to the hosting list.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.inbox.UserProfile;
import com.mellenia.dating.LookAtMeItem;
import com.mellenia.dating.R;

import app.widget.PagedGridAdapter;
import app.widget.PagedGridListener;

public class LookAtMeGridAdapter extends PagedGridAdapter implements View.OnClickListener {

    private UserProfile source;
    private final boolean threeAcross;

    /**
     * threeAcross picks the layout: every row holds three equal cells, or one large cell, then
     * two, then rows of three.
     */
    public LookAtMeGridAdapter(PagedGridListener listener, UserProfile source, boolean threeAcross) {
        super(listener);
        this.source = source;
        this.threeAcross = threeAcross;
    }

    @Override
    public int getCount() {
        // Converts the item count into a row count. With threeAcross, 7 items give (7+2)/3 = 3
        // rows. Otherwise 7 items give 2 + (4+2)/3 = 4 rows: [0], [1,2], [3,4,5], [6]; 0 or 1 item
        // gives as many rows.
        final int count = super.getCount();

        if (threeAcross) {
            return (count + 2) / 3;
        }
        else if (count <= 1) {
            return count;
        }
        else if (count <= 3) {
            return 2;
        }
        else {
            return 2 + (count - 3 + 2) / 3;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Each row keeps a View[3] in its tag so item views are reused per column. removeAllViews
        // detaches them before they are bound and added again.
        LinearLayout layout;

        if (view == null) {
            layout = new LinearLayout(parent.getContext().getApplicationContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setWeightSum(1);
            layout.setOnClickListener(null);
            layout.setPadding(0, 1, 0, 1);
            layout.setTag(new View[3]);
        }
        else {
            layout = (LinearLayout) view;
            layout.removeAllViews();
        }

        int start;
        int count;

        // Picks the first item index and cell count for this row. Without threeAcross, row 4
        // starts at 3 + 2*3 = 9 and covers items 9 to 11.
        if (threeAcross) {
            start = position * 3;
            count = 3;

            layout.setGravity(Gravity.LEFT);
        }
        else {
            if (position == 0) {
                start = 0;
                count = 1;

                layout.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            else if (position == 1) {
                start = 1;
                count = 2;

                layout.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            else {
                start = 3 + (position - 2) * 3;
                count = 3;

                layout.setGravity(Gravity.LEFT);
            }
        }

        // Cells share the row width by weight, so count 1, 2 and 3 give weights 1, 0.5 and 0.333.
        // The last row may hold fewer items but keeps the same weights, so its cells stay the same
        // width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1f / count;
        lp.gravity = Gravity.CENTER_VERTICAL;

        View[] views = (View[]) layout.getTag();

        // The bound check stops a short last row at the true item count, e.g. 7 items in
        // threeAcross row 2 give only index 6.
        for (int i = start; i < start + count && i < super.getCount(); ++i) {
            // Maps an item index to a column slot in the cache. Item 0 uses slot 0, items 1 and 2
            // use slots 1 and 2, and item 7 uses (7-3)%3 = 1.
            int viewIndex = (i < 3) ? (i % 3) : ((i - 3) % 3);
            View convertView = views[viewIndex];
            View itemView = bindItemView(i, convertView, layout);
            views[viewIndex] = itemView;

            itemView.setOnClickListener(this);
            // The tag holds the absolute item index that onClick reads back.
            itemView.setTag(i);
            layout.addView(itemView, lp);
        }

        return layout;
    }

    /**
     * Reuses the view only if it is already a LookAtMeItem. Otherwise it inflates one and calls
     * findViews once before binding.
     */
    public View bindItemView(int position, View view, ViewGroup parent) {
        UserProfile user = (UserProfile) getItem(position);

        LookAtMeItem item;

        if (view instanceof LookAtMeItem) {
            item = (LookAtMeItem) view;
        }
        else {
            item = (LookAtMeItem) inflater.inflate(R.layout.look_at_me_item, parent, false);
            item.findViews();
        }

        item.bindUser(user, position);

        int widthPercent;

        if (threeAcross) {
            widthPercent = 33;
        }
        else if (position == 0) {
            widthPercent = 100;
        }
        else if (position < 3) {
            widthPercent = 50;
        }
        else {
            widthPercent = 33;
        }

        // The avatar is made square with a side of the screen width times the percent. For
        // example, a 1080 px screen at 33 gives 356 px.
        int width = parent.getResources().getDisplayMetrics().widthPixels;
        View avatarView = item.getAvatarView();
        ViewGroup.LayoutParams params = avatarView.getLayoutParams();
        params.width = params.height = width * widthPercent / 100;
        avatarView.setLayoutParams(params);

        return item;
    }

    @Override
    public void onClick(View view) {
        final int position = (Integer) view.getTag();
        // The item index is passed as both the position and the id.
        adapterView.performItemClick(view, position, position);
    }
}
