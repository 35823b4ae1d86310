package com.mellenia.dating.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The chat message list; it tells whether the user is looking at the newest message, so new
 * messages scroll into view only then.
 */
public class ChatListView extends ListView {

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when the last row is shown completely, or when the list has no rows.
     */
    public boolean isAtBottom() {
        int count = getCount();
        // Before the first layout there are no child views, and that state counts as at the
        // bottom.
        if (count == 0 || getChildCount() == 0) {
            return true;
        }
        // The last adapter row is not on screen at all.
        if (getLastVisiblePosition() < count - 1) {
            return false;
        }
        View last = getChildAt(getChildCount() - 1);
        // Compared against the inner edge, so a last row hidden partly under the bottom padding
        // does not count.
        return last.getBottom() <= getHeight() - getPaddingBottom();
    }
}
