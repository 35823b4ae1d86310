package app.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.inbox.UserProfile;

import java.util.List;

/**
 * The flirts grid. It shows the caller's own user list, so pages added here are seen by the
 * caller too, and asks for the next page when its last card is bound (or when it is shown empty)
 * until the list is complete.
 */
public class UserGridAdapter extends RecyclerView.Adapter<UserCardHolder> {

    public interface LoadMoreListener {
        /**
         * @param offset the number of users held, where the next page starts
         */
        void onLoadMore(UserGridAdapter adapter, int offset);
    }

    private final int layoutId;
    /**
     * The caller's list, filled in place by addUsers.
     */
    private final List users;
    private final LoadMoreListener loadMoreListener;
    private UserCardHolder.OnUserSelectedListener userSelectedListener;
    private boolean complete;
    private boolean loading;
    private RecyclerView recyclerView;
    /**
     * -1 means no card is locked.
     */
    private int lockFrom = -1;
    private int lockInterval;

    public UserGridAdapter(int layoutId, List users, LoadMoreListener listener) {
        this.layoutId = layoutId;
        this.users = users;
        this.loadMoreListener = listener;
    }

    public void setOnUserSelectedListener(UserCardHolder.OnUserSelectedListener listener) {
        this.userSelectedListener = listener;
    }

    /**
     * Locks the card at position from and every interval-th card after it: with 4 and 10 the cards
     * 4, 14, 24 ... show a lock and do not open.
     */
    public void lockItems(int from, int interval) {
        this.lockFrom = from;
        this.lockInterval = interval;
        notifyDataSetChanged();
    }

    public void addUsers(List page) {
        // Clearing the flag lets the next bind of the last card ask for the following page.
        loading = false;
        int start = users.size();
        users.addAll(page);
        // A range insert, not a full refresh, so the cards already shown stay bound.
        notifyItemRangeInserted(start, page.size());
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * Once complete, requestMore asks for nothing more.
     */
    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    private boolean isLocked(int position) {
        // An interval of 0 or less locks only the card at lockFrom.
        return lockFrom >= 0 && position >= lockFrom
                && (lockInterval <= 0 ? position == lockFrom : (position - lockFrom) % lockInterval == 0);
    }

    private void requestMore(RecyclerView view) {
        if (!loading && !complete) {
            // Set before posting, so further binds in the same pass do not post a second request.
            loading = true;
            // Posted, so the listener does not run inside the grid's layout pass.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // The offset is read when the task runs, not when it is posted.
                    loadMoreListener.onLoadMore(UserGridAdapter.this, users.size());
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        if (users.isEmpty()) {
            // An empty list has no last card to bind, so the first page is asked for here.
            requestMore(recyclerView);
        }
    }

    @Override
    public UserCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new UserCardHolder(view);
    }

    @Override
    public void onBindViewHolder(UserCardHolder holder, int position) {
        holder.bind((UserProfile) users.get(position), isLocked(position), userSelectedListener);
        if (position == users.size() - 1) {
            // The card may not be in the grid yet (bound ahead of a scroll).
            requestMore(recyclerView);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
