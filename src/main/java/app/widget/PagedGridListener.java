package app.widget;

/**
 * Feeds a paged grid: asked for more items when the grid's end comes into view.
 */
public interface PagedGridListener {

    /**
     * @param offset the number of items the grid holds, where the next page starts; the answer
     *               goes back through PagedGridAdapter.addItems
     */
    void onGridItemRequested(PagedGridAdapter item, int offset);
}
