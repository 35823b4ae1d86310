/*
 * Row view for a received gift: the sender's avatar, the gift image, name, elapsed time and a
 * message worded by the sender's gender. findViews fills the view fields that bind writes to, so
 * it must run first. Both image views are tagged with the row position before their loads start.
 */
package com.mellenia.dating;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.Bindable;
import app.inbox.GiftEvent;
import app.inbox.UserProfile;
import app.view.ViewFinder;

public class GiftListItem extends RelativeLayout implements Bindable {
   private ImageView avatarView;
   private ImageView giftView;
   private TextView nameView;
   private TextView messageView;
   private TextView whenView;

   /**
    * Untyped entry point for adapters; the item must be a GiftEvent.
    */
   @Override
   public void bind(Object item, int position) {
      this.bind((GiftEvent)item, position);
   }

   public GiftListItem(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public GiftListItem(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public void bind(GiftEvent gift, int position) {
      UserProfile user = gift.getUser();
      this.avatarView.setTag(R.id.position_tag, position);
      // The placeholder replaces whatever image the view last held before the avatar load starts.
      user.getPlaceholder().applyTo(this.avatarView);
      MediaUtils.loadImageUrl(this.avatarView, user.getAvatarUrl());
      this.giftView.setTag(R.id.position_tag, position);
      // Clears the old gift image so it is not shown while the new one loads.
      this.giftView.setImageDrawable(null);
      MediaUtils.loadImageUrlWithOptions(this.giftView, gift.getImageUrl(), true);
      this.nameView.setText(gift.getUser().getName());
      this.whenView.setText(App.getInstance().formatElapsed(gift.getSendDate()));
      // Male senders get gift_format; everyone else gets gift_format_she.
      if (user.isMale()) {
         this.messageView.setText(R.string.gift_format);
      } else {
         this.messageView.setText(R.string.gift_format_she);
      }

   }

   @Override
   public void findViews() {
      this.avatarView = ViewFinder.find(this, R.id.avatar);
      this.whenView = ViewFinder.find(this, R.id.when);
      this.nameView = ViewFinder.find(this, R.id.name);
      this.messageView = ViewFinder.find(this, R.id.message);
      this.giftView = ViewFinder.find(this, R.id.gift);
   }
}
