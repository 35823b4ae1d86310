/*
 * Square grid cell for picking a gift to send, showing its thumbnail and either its price or a
 * free label. findViews looks up the two views that bind writes to, so it must run first.
 */
package com.mellenia.dating;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.Bindable;
import app.requests.GiftsRequest;
import app.view.ViewFinder;

public class GiveGiftListItem extends FrameLayout implements Bindable {
   private ImageView giftIconView;
   private TextView priceView;

   @Override
   public void bind(Object item, int position) {
      // Untyped adapter entry point; the item must be a GiftsRequest.Gift.
      this.bind((GiftsRequest.Gift)item, position);
   }

   public GiveGiftListItem(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public GiveGiftListItem(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public void bind(GiftsRequest.Gift gift, int position) {
      Resources resources = this.getResources();
      // Clearing first keeps the previous thumbnail from showing while the new one loads.
      this.giftIconView.setImageDrawable(null);
      this.giftIconView.setTag(R.id.position_tag, position);
      MediaUtils.loadImageUrlWithOptions(this.giftIconView, gift.getThumbnailUrl(), true);
      int price = gift.getPrice();
      String priceText;
      // A price of 0 or below shows the free-gift text; a price of 25 shows "25".
      if (price > 0) {
         priceText = Integer.toString(price);
      } else {
         priceText = resources.getString(R.string.free_gift);
      }

      this.priceView.setText(priceText);
   }

   @Override
   public void findViews() {
      this.giftIconView = ViewFinder.find(this, R.id.gift_icon);
      this.priceView = ViewFinder.find(this, R.id.price);
   }

   // Keeps the item square: height follows the width spec
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, widthMeasureSpec);
   }
}
