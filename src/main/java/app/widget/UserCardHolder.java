/*
 * Shows one user card and passes taps on it back to the screen. bind fills in the name and age,
 * styles the name by online status when there is one, shows or hides the lock, clears the photo
 * and loads the thumbnail. It keeps the user, lock flag and listener from the last bind for
 * onClick. A tap reaches the listener only after bind and only for unlocked cards.
 */
package app.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.OnlineStatus;
import app.inbox.UserProfile;
import app.view.ViewFinder;

import com.mellenia.dating.MediaUtils;
import com.mellenia.dating.R;

/**
 * One user card of the flirts grid: photo, name and age, and a lock over cards that are locked.
 */
public class UserCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnUserSelectedListener {
        /**
         * The position is the card's adapter position when it was tapped, not when it was bound.
         */
        void onUserSelected(Object item, int position, View v);
    }

    private final ImageView avatarView;
    private final TextView nameView;
    private final View lockView;
    private UserProfile user;
    private boolean locked;
    private OnUserSelectedListener listener;

    public UserCardHolder(View itemView) {
        super(itemView);
        avatarView = ViewFinder.find(itemView, R.id.avatar);
        nameView = ViewFinder.find(itemView, R.id.name);
        lockView = ViewFinder.find(itemView, R.id.lock);
        itemView.setOnClickListener(this);
    }

    public void bind(UserProfile user, boolean locked, OnUserSelectedListener listener) {
        this.user = user;
        this.locked = locked;
        this.listener = listener;
        nameView.setText(user.getName() + ", " + user.getAge());
        OnlineStatus status = user.getOnlineStatus();
        if (status != null) {
            status.applyTo(nameView);
        }
        lockView.setVisibility(locked ? View.VISIBLE : View.GONE);
        // A recycled card would otherwise keep showing the previous user's photo until the new
        // thumbnail loads.
        avatarView.setImageDrawable(null);
        avatarView.setTag(R.id.position_tag, getAdapterPosition());
        MediaUtils.loadImageUrl(avatarView, user.getThumbUrl());
    }

    /**
     * Locked cards do not open.
     */
    @Override
    public void onClick(View v) {
        // Read at tap time, so it follows moves since bind; NO_POSITION means the card has no
        // place in the adapter now, and the tap is dropped.
        int position = getAdapterPosition();
        if (!locked && listener != null && position != RecyclerView.NO_POSITION) {
            listener.onUserSelected(user, position, v);
        }
    }
}
