/*
 * Row view for a profile visitor: avatar, online status, name, location, photo count, visit time
 * and a new-visit label. findViews fills the fields that bind writes to, so it must run first.
 */
package com.mellenia.dating;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import app.adapter.Bindable;
import app.inbox.UserProfile;
import app.requests.GuestsRequest;
import app.view.ViewFinder;

public class GuestListItem extends RelativeLayout implements Bindable {
   private ImageView avatarView;
   private TextView guestedWhenView;
   private TextView locationView;
   private TextView nameView;
   private TextView numPhotosView;
   private View newLabelView;
   private ImageView statusView;

   @Override
   public void bind(Object item, int position) {
      // Untyped adapter entry point; the item must be a GuestsRequest.GuestEntry.
      this.bind((GuestsRequest.GuestEntry)item, position);
   }

   public GuestListItem(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public GuestListItem(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public void bind(GuestsRequest.GuestEntry guest, int position) {
      String guestedText;
      UserProfile user = guest.getUser();
      Resources resources = this.getResources();
      // The placeholder and online status are applied before the avatar load starts, so the row
      // shows defaults until the image arrives.
      user.getPlaceholder().applyTo(this.avatarView);
      this.avatarView.setTag(R.id.position_tag, position);
      user.getOnlineStatus().applyTo(this.statusView);
      MediaUtils.loadImageUrl(this.avatarView, user.getAvatarUrl());
      this.nameView.setText(user.getName());
      this.locationView.setText(user.getLocation());
      // The photo count goes through BaseActivity.setTextWithLimit rather than a plain setText.
      BaseActivity.setTextWithLimit(this.numPhotosView, user.getPhotoCount());
      Date guestedDate = guest.getGuestedDate();
      // Without a visit date the line is removed from the layout. Otherwise it shows the elapsed
      // time, worded by the visitor's gender.
      if (guestedDate != null) {
         if (user.isMale()) {
            guestedText = resources.getString(R.string.guested_when, App.getInstance().formatElapsed(guestedDate));
         } else {
            guestedText = resources.getString(R.string.guested_when_she, App.getInstance().formatElapsed(guestedDate));
         }

         this.guestedWhenView.setText(guestedText);
         this.guestedWhenView.setVisibility(View.VISIBLE);
      } else {
         this.guestedWhenView.setVisibility(View.GONE);
      }

      if (guest.isNew()) {
         this.newLabelView.setVisibility(View.VISIBLE);
      } else {
         // INVISIBLE, unlike GONE, keeps the label's space in the layout.
         this.newLabelView.setVisibility(View.INVISIBLE);
      }

   }

   @Override
   public void findViews() {
      this.avatarView = ViewFinder.find(this, R.id.avatar);
      this.statusView = ViewFinder.find(this, R.id.status);
      this.nameView = ViewFinder.find(this, R.id.name);
      this.locationView = ViewFinder.find(this, R.id.location);
      this.numPhotosView = ViewFinder.find(this, R.id.num_photos);
      this.guestedWhenView = ViewFinder.find(this, R.id.guested_when);
      this.newLabelView = ViewFinder.find(this, R.id.new_label);
   }
}
