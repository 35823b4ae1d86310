package com.appodeal.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.appodeal.ads.NativeAd;

/**
 * Stand-in for the Appodeal SDK's content-stream native ad view (not served): a plain vertical
 * placeholder with a title, a rating, a description and a call-to-action, filled from the
 * registered ad.
 */
public class NativeAdViewContentStream extends LinearLayout {

    private final TextView titleView;
    private final RatingBar ratingView;
    private final TextView descriptionView;
    private final TextView callToActionView;

    public NativeAdViewContentStream(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        ratingView = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
        descriptionView = new TextView(context);
        callToActionView = new TextView(context);
        addView(titleView);
        addView(ratingView);
        addView(descriptionView);
        addView(callToActionView);
    }

    public void registerView(NativeAd ad) {
        titleView.setText(ad.getTitle());
        descriptionView.setText(ad.getDescription());
        callToActionView.setText(ad.getCallToAction());
    }

    public View getTitleView() {
        return titleView;
    }

    public View getRatingView() {
        return ratingView;
    }

    public View getDescriptionView() {
        return descriptionView;
    }

    public View getCallToActionView() {
        return callToActionView;
    }
}
