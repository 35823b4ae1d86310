/*
 * Feed list adapter that also drives a floating time bubble and inserts ad rows. onLayoutInflated
 * captures the ListView, and attachTimeView then registers this object as the list's scroll and
 * touch listener, so attachTimeView must come after inflation. On each scroll or drag,
 * updateTimeIndicator maps the scroll position, in units of 100 per item, to a y position for the
 * bubble, finds the row under it and shows that row's elapsed time. setAdInterval chooses which
 * positions getItemViewType reports as type 2, and getView wraps those rows in an ad container.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import app.inbox.BuzzEvent;

import com.mellenia.dating.App;
import com.mellenia.dating.NativeAdRowView;
import com.mellenia.dating.R;
import com.mellenia.dating.list.LoadingListLayout;
import com.mellenia.dating.widgets.TimeView;

import app.feed.FeedAdapter;
import app.feed.FeedLoader;
import app.adapter.Bindable;

import java.util.Date;
import java.util.List;

public class FeedController extends FeedAdapter implements AbsListView.OnScrollListener, View.OnTouchListener {

    /**
     * Ad slot position and repeat interval; with both at -1 no row is an ad until setAdInterval is
     * called.
     */
    private int adRowPosition = -1;
    private int adRowInterval = -1;
    private TimeView timeView;
    private ListView listView;
    private Animation fadeAnimation;

    public FeedController(FeedLoader.LoadListener listener) {
        super(listener, R.layout.buzz_item);
    }

    /**
     * Returns the index among the attached children (0 is the first visible row) whose vertical
     * span contains y, with both edges inclusive, or -1 when no child covers y.
     */
    private int findChildIndex(int y) {
        for (int index = 0; index < listView.getChildCount(); index++) {
            View child = listView.getChildAt(index);
            if (child.getTop() <= y && y <= child.getBottom()) {
                return index;
            }
        }
        return -1; // not found
    }

    /**
     * Example: list height 1000, bubble height 100, offset 350 over range 800 gives scale 0.4375
     * and yPos 393; if that hits child 2 while firstVisibleItem is 3, the bubble shows the elapsed
     * time of item 5.
     */
    private void updateTimeIndicator(int firstVisibleItem) {
        final int itemCount = getCount();

        // we need to update the top bubble with the item that is currently visible.
        if (firstVisibleItem < itemCount) {
            float range = computeScrollRange(); // should be more than 100 even for short lists
            float offset = computeScrollOffset(firstVisibleItem);
            float scale = offset / range;

            // position the top bubble
            int yPos = (int) ((listView.getHeight() - timeView.getHeight()) * scale);
            int itemIndex = findChildIndex(yPos);
            if (itemIndex > -1) {
                // Child indices count from the first visible row, so adding one turns it into an
                // adapter position.
                firstVisibleItem += itemIndex;
                // Checked again because adding the child index can step past the last item.
                if (firstVisibleItem < itemCount) {
                    final BuzzEvent item = (BuzzEvent) getItem(firstVisibleItem);
                    Date date = item.getDate();
                    if (date != null) {
                        String formatted = App.getInstance().formatElapsed(date);
                        timeView.setText(formatted);
                    }
                    timeView.setOffset(yPos);
                }
            }
        }
    }

    @Override
    public void onLayoutInflated(LoadingListLayout layoutHolder, View inflatedLayout, List items) {
        // The scroll, touch and attach methods all read listView, so none of them may run before
        // this.
        super.onLayoutInflated(layoutHolder, inflatedLayout, items);
        listView = layoutHolder.getListView();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: setAdInterval(2, 10) makes positions 2, 12, 22 and so on ad rows; an interval
        // of 0 or less leaves only the position itself, and the default -1 values match nothing.
        if (position == adRowPosition) {
            return 2; // ad row
        } else if (adRowInterval > 0 && position % adRowInterval == adRowPosition) {
            return 2; // ad row
        }
        return super.getItemViewType(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final BuzzEvent buzz = (BuzzEvent) getItem(position);
        // Type 2 must stay below getViewTypeCount(), which adds two slots (1 stays unused). Ad rows wrap the
        // plain item view, so a recycled ad view is unwrapped before binding.
        int type = getItemViewType(position);
        NativeAdRowView adContainer = null;
        Bindable content;

        if (convertView == null) { // create an empty view container
            convertView = inflater.inflate(layoutId, parent, false);
            content = (Bindable) convertView;
            content.findViews();

            if (type == 2) { // ad row
                // wrap the item layout into the ad row layout
                adContainer = (NativeAdRowView) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_ad_row, parent, false);
                adContainer.initViews();
                adContainer.addContent(convertView);
            }
        } else { // item can be reused
            if (type == 2) { // ad row
                // ListView hands back only views of the same type, so a type 2 convertView is the
                // container built above; its inner item view is what gets bound.
                adContainer = (NativeAdRowView) convertView;
                convertView = adContainer.getContent();
            }
            content = (Bindable) convertView;
        }

        content.bind(buzz, position);

        if (type == 2) { // ad row
            // Example: interval 10 and position 12 give ad index 1; without a positive interval
            // each ad row asks for ad 0.
            int adIndex = adRowInterval > 0 ? position / adRowInterval : 0;
            adContainer.bindAd(App.getInstance().getInterstitialManager().getAd(adIndex));
            return adContainer;
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 2;
    }

    /**
     * @return scroll range in abstract units (100 per item, same as offset)
     */
    protected int computeScrollRange() {
        // Example: 8 items give 800; with the list scrolled 50px on a 1000px-tall list, 0.05 × 8 ×
        // 100 adds 40, so 840.
        int rangeHint = getCount() * 100;
        int result = Math.max(rangeHint, 0);

        // add the list's own scroll offset, scaled to the same units
        int scrollY = listView.getScrollY();
        if (scrollY != 0) {
            float rangeOffset = scrollY / (float) listView.getHeight();
            float ratio = rangeOffset * getCount() * 100.0F;
            result += Math.abs((int) ratio);
        }

        return result;
    }

    /**
     * Example: firstVisibleItem 3 with its top at -40px and height 80px gives 300 + 50 = 350, so
     * half an item scrolled off adds 50 units; the scrollY term matches the one in
     * computeScrollRange, and a zero-height first child leaves 0.
     */
    protected int computeScrollOffset(int firstVisibleItem) {
        int offset = 0;

        int visibleItemCount = listView.getChildCount();
        if (firstVisibleItem >= 0 && visibleItemCount > 0) {
            View firstVisibleItemView = listView.getChildAt(0);
            int pos = firstVisibleItemView.getTop();
            int itemHeight = firstVisibleItemView.getHeight();
            if (itemHeight > 0) {
                // based on position and view item
                int scrollY = listView.getScrollY();
                float absRange = scrollY / (float) listView.getHeight();
                float ratio = absRange * getCount() * 100.0F;
                offset = firstVisibleItem * 100 - pos * 100 / itemHeight + (int) ratio;
                // A first row pulled down (positive top) can make this negative, e.g. first item 0
                // with top 20 and height 80 gives -25, clamped to 0.
                offset = Math.max(offset, 0);
            }
        }
        return offset;
    }

    public void setAdInterval(int position, int interval) {
        this.adRowPosition = position;
        this.adRowInterval = interval;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateTimeIndicator(firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Hidden first so the view ends up invisible once the fade-out has played.
            timeView.setVisibility(View.INVISIBLE);
            timeView.startAnimation(fadeAnimation);
        } else {
            // Visibility is touched only when needed, and clearAnimation stops a fade still
            // running from the last idle state.
            if (timeView.getVisibility() != View.VISIBLE) {
                timeView.setVisibility(View.VISIBLE);
                timeView.clearAnimation();
            }

            int scrollPosition = listView.getFirstVisiblePosition();
            updateTimeIndicator(scrollPosition);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only drag moves refresh the bubble; returning false leaves the touch for the list to
        // scroll.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int scrollPosition = listView.getFirstVisiblePosition();
            updateTimeIndicator(scrollPosition);
        }
        return false;
    }

    public void attachTimeView(TimeView timeView) {
        this.timeView = timeView;
        timeView.setVisibility(View.INVISIBLE);

        listView.setOnScrollListener(this);
        listView.setOnTouchListener(this);

        Context ctx = timeView.getContext();
        this.fadeAnimation = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
    }
}
