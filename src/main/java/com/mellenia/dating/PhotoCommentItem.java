/*
 * A list row for one photo comment, laid out like a chat: comments by the photo owner sit on the
 * right with the right avatar, and all others sit on the left. setPhotoOwner and setUser must be
 * called before bind, because bindComment reads both profiles. The remove button shows when the
 * viewing user wrote the comment or owns the photo. The time line shows an elapsed time, or a
 * sending string when the comment has no time.
 */
package com.mellenia.dating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.Bindable;
import app.inbox.Comment;
import app.inbox.UserProfile;
import app.view.ViewFinder;

import java.util.Date;

public class PhotoCommentItem extends RelativeLayout implements Bindable {
    private LinearLayout containerLayout;
    private ImageView avatarLeftView;
    private ImageView statusLeftView;
    private ImageView avatarRightView;
    private ImageView statusRightView;
    private TextView nameView;
    private TextView textView;
    private TextView whenView;
    private Button removeButton;
    /**
     * photoOwner decides which side a comment sits on. user is compared by id to decide whether
     * the remove button shows.
     */
    private UserProfile photoOwner;
    private UserProfile user;

    public PhotoCommentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoCommentItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * findViews must run before bind. The name, time and remove views are looked up inside the
     * container.
     */
    @Override
    public void findViews() {
        avatarLeftView = ViewFinder.find(this, R.id.avatar_left);
        statusLeftView = ViewFinder.find(this, R.id.status_left);
        avatarRightView = ViewFinder.find(this, R.id.avatar_right);
        statusRightView = ViewFinder.find(this, R.id.status_right);
        containerLayout = ViewFinder.find(this, R.id.container);
        nameView = ViewFinder.find(containerLayout, R.id.name);
        whenView = ViewFinder.find(containerLayout, R.id.when);
        removeButton = ViewFinder.find(containerLayout, R.id.remove);
        textView = ViewFinder.find(this, R.id.text);
    }

    @Override
    public void bind(Object item, int position) {
        bindComment((Comment) item, position);
    }

    public void bindComment(Comment comment, int position) {
        UserProfile commentUser = comment.getUser();
        UserProfile currentUser = user;
        ImageView avatarView;
        ImageView statusView;
        // Profiles are compared by id, not by reference. The unused side is made INVISIBLE rather
        // than GONE, so it keeps its space and the row width is the same for both alignments.
        if (commentUser.getId() == photoOwner.getId()) {
            avatarLeftView.setVisibility(View.INVISIBLE);
            statusLeftView.setVisibility(View.INVISIBLE);
            avatarRightView.setVisibility(View.VISIBLE);
            statusRightView.setVisibility(View.VISIBLE);
            avatarView = avatarRightView;
            statusView = statusRightView;
            containerLayout.setGravity(Gravity.RIGHT);
            textView.setGravity(Gravity.RIGHT);
        } else {
            avatarLeftView.setVisibility(View.VISIBLE);
            statusLeftView.setVisibility(View.VISIBLE);
            avatarRightView.setVisibility(View.INVISIBLE);
            statusRightView.setVisibility(View.INVISIBLE);
            avatarView = avatarLeftView;
            statusView = statusLeftView;
            containerLayout.setGravity(Gravity.LEFT);
            textView.setGravity(Gravity.LEFT);
        }
        // Placeholder and online status are applied to the chosen avatar before its URL load
        // starts.
        commentUser.getPlaceholder().applyTo(avatarView);
        commentUser.getOnlineStatus().applyTo(statusView);


        avatarView.setTag(R.id.position_tag, Integer.valueOf(position));
        MediaUtils.loadImageUrl(avatarView, commentUser.getAvatarUrl());
        nameView.setText(commentUser.getName());


        // For example, with viewer id 7, a comment by 7 shows the button, a comment by 3 on a
        // photo owned by 7 shows it, and a comment by 3 on a photo owned by 5 hides it.
        if (commentUser.getId() == currentUser.getId()
                || photoOwner.getId() == currentUser.getId()) {
            removeButton.setVisibility(View.VISIBLE);
        } else {
            removeButton.setVisibility(View.GONE);
        }


        Date time = comment.getTime();
        String when;
        // A null time shows the sending string instead of an elapsed time.
        if (time != null) {
            App app = App.getInstance();
            when = app.formatElapsed(time);
        } else {
            when = getResources().getString(R.string.sending);
        }
        textView.setText(comment.getText());
        whenView.setText(when);
    }

    /**
     * The row sets only the button's visibility, so callers attach the remove handler through this
     * getter.
     */
    public Button getRemoveButton() {
        return removeButton;
    }

    public void setPhotoOwner(UserProfile photoOwner) {
        this.photoOwner = photoOwner;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }
}
