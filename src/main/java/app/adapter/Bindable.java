package app.adapter;

/**
 * A list or grid item view that finds its child views once, when it is inflated, and is then
 * bound to one item after another as the adapter recycles it.
 */
public interface Bindable {

    /**
     * Called once, right after inflation and before the first bind.
     */
    void findViews();

    /**
     * Called for every item the recycled view shows, reusing the views found before.
     */
    void bind(Object item, int position);
}
