/*
 * A square grid tile that shows an image, its comment count and an optional edit button. findViews
 * must run before bind and before setOnEditClickListener, and setContact must be called before
 * bind, because the placeholder comes from the contact. The edit button carries the bound Image as
 * its tag, so one listener can tell which image was tapped.
 */
package com.mellenia.dating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.Bindable;
import app.inbox.UserProfile;
import app.view.ViewFinder;

import app.inbox.Image;

public class PhotoGridItem extends FrameLayout implements Bindable {


    private ImageView photoView;
    private ImageButton editButton;
    private TextView commentsCountView;
    private UserProfile contact;

    public PhotoGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public PhotoGridItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void findViews() {
        photoView = ViewFinder.find(this, R.id.photo);
        editButton = ViewFinder.find(this, R.id.edit_btn);
        commentsCountView = ViewFinder.find(this, R.id.num_comments);
    }

    @Override
    public void bind(Object item, int position) {
        bindImage((Image) item, position);
    }

    public void bindImage(Image image, int position) {
        // The contact's placeholder is applied before the URL load starts.
        contact.getPlaceholder().applyTo(photoView);
        photoView.setTag(R.id.position_tag, Integer.valueOf(position));
        MediaUtils.loadImageUrlWithOptions(photoView, image.getUrl(), false);
        // Stored so the listener given to setOnEditClickListener can read which Image this tile
        // shows.
        editButton.setTag(image);

        // Converted to a string because setText(int) would treat the count as a resource id.
        String numComments = Integer.toString(image.getCommentCount());
        commentsCountView.setText(numComments);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the width spec for the height too, keeping the item square.
        // For example, an exact 300px width spec yields a 300x300 tile.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setContact(UserProfile contact) {
        this.contact = contact;
    }

    /**
     * Setting a listener also makes the button visible. Without this call, the button keeps the
     * visibility set in the layout.
     */
    public void setOnEditClickListener(View.OnClickListener listener) {
        editButton.setOnClickListener(listener);
        editButton.setVisibility(View.VISIBLE);
    }
}
