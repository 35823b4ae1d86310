package app.widget;

/**
 * Feeds a paged grid: asked for more items when the grid's end comes into view.
 */
public interface GridItemListener {

    /**
     * @param offset the number of items the grid holds, where the next page starts; the answer
     *               goes back through GridItem.addItems
     */
    void onGridItemRequested(GridItem item, int offset);
}
