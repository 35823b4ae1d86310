/*
 * Fills one feed row from a BuzzEvent: the author's avatar and online status, "name, age", the
 * time since the event, a line of text chosen by the kind of event, and an optional picture.
 * findViews must run before bind, because bind writes to the view fields it sets. bind sets every
 * view on each call, so a row reused for another event keeps nothing from the last one.
 */
package com.mellenia.dating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.Bindable;
import app.inbox.BuzzEvent;
import app.inbox.Image;
import app.inbox.UserProfile;
import app.view.ViewFinder;

/**
 * A news feed row (layout buzz_item): who, what happened, when, and the added photo or gift.
 */
public class BuzzListItem extends RelativeLayout implements Bindable {
    private ImageView avatarView;
    private ImageView statusView;
    private TextView nameView;
    private TextView textView;
    private TextView whenView;
    private ImageView photoView;

    public BuzzListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void findViews() {
        avatarView = ViewFinder.find(this, R.id.avatar);
        statusView = ViewFinder.find(this, R.id.status);
        nameView = ViewFinder.find(this, R.id.name);
        textView = ViewFinder.find(this, R.id.text);
        whenView = ViewFinder.find(this, R.id.when);
        photoView = ViewFinder.find(this, R.id.photo);
    }

    @Override
    public void bind(Object item, int position) {
        final BuzzEvent buzz = (BuzzEvent) item;
        final UserProfile user = buzz.getUser();
        // The placeholder goes on the avatar view first, and the URL load into the same view then
        // replaces it.
        user.getPlaceholder().applyTo(avatarView);
        user.getOnlineStatus().applyTo(statusView);
        MediaUtils.loadImageUrl(avatarView, user.getAvatarUrl());
        nameView.setText(user.getName() + ", " + user.getAge());
        // A null date sets empty text rather than leaving a reused row's old time.
        whenView.setText(buzz.getDate() == null ? "" : App.getInstance().formatElapsed(buzz.getDate()));
        // picture stays null for status changes, look-at-me and registration events, and when the
        // photo or gift list is null or empty. Only the first photo or gift is shown.
        String picture = null;
        // The checks run in this order, so an event flagged as more than one kind gets the first
        // matching text.
        if (buzz.isAddPhoto()) {
            textView.setText(R.string.buzz_add_photo);
            if (buzz.getPhotos() != null && !buzz.getPhotos().isEmpty()) {
                picture = ((Image) buzz.getPhotos().get(0)).getUrl();
            }
        } else if (buzz.isSentGift()) {
            textView.setText(R.string.buzz_sent_gift);
            if (buzz.getGifts() != null && !buzz.getGifts().isEmpty()) {
                picture = buzz.getGifts().get(0).getImageUrl();
            }
        } else if (buzz.isChangeStatus()) {
            textView.setText(buzz.getStatus());
        } else if (buzz.isLookAtMeLeader()) {
            textView.setText(R.string.buzz_look_at_me);
        } else {
            // Any event matching none of the flags above shows the registration text.
            textView.setText(R.string.buzz_registration);
        }
        // Visibility is set on every bind, so a reused row that showed a picture hides it when
        // this event has none.
        photoView.setVisibility(picture == null ? View.GONE : View.VISIBLE);
        if (picture != null) {
            MediaUtils.loadImageUrl(photoView, picture);
        }
    }
}
