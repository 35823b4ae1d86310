package com.mellenia.dating;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.Bindable;
import app.inbox.UserProfile;
import app.view.ViewFinder;

/**
 * One user shown as a photo with the name and age over it: a cell of the look-at-me grid and a row
 * of the user lists.
 */
public class LookAtMeItem extends FrameLayout implements Bindable {

    private ImageView avatarView;
    private TextView nameView;

    /**
     * The two-argument constructor lets the item be inflated from XML.
     */
    public LookAtMeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before bind; until then both views are null.
     */
    @Override
    public void findViews() {
        avatarView = ViewFinder.find(this, R.id.avatar);
        nameView = ViewFinder.find(this, R.id.name);
    }

    @Override
    public void bind(Object item, int position) {
        bindUser((UserProfile) item, position);
    }

    public void bindUser(UserProfile user, int position) {
        // The age is shown as stored, with no check.
        nameView.setText(user.getName() + ", " + user.getAge());
        // Cleared first, so a recycled item does not show the previous user while loading.
        avatarView.setImageDrawable(null);
        // The position goes on the view, so code holding the view can tell which item it shows.
        avatarView.setTag(R.id.position_tag, position);
        MediaUtils.loadImageUrl(avatarView, user.getAvatarUrl());
    }

    public ImageView getAvatarView() {
        return avatarView;
    }
}
