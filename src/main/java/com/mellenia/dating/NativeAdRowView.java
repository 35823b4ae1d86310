/*
 * A row that wraps an Appodeal native ad view under a title, which stays hidden until an ad is
 * bound. initViews must run before bindAd, because it looks up the title and ad views that bindAd
 * uses. bindAd shows the title, registers the ad, recolors its text parts and then clears click
 * listeners on the title, rating and description views.
 */
package com.mellenia.dating;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.view.ViewFinder;

import com.appodeal.ads.NativeAd;
import com.appodeal.ads.nativead.NativeAdViewContentStream;

public class NativeAdRowView extends LinearLayout {
    private TextView titleView;
    private NativeAdViewContentStream adContentView;

    public NativeAdRowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdRowView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * getContent reads child index 2, so a view added here is found there only if exactly two
     * children come before it.
     */
    public void addContent(View view) {
        addView(view);
    }

    public void bindAd(NativeAd ad) {
        // A null ad leaves the row as initViews set it, with the title hidden.
        if (ad == null) {
            return;
        }
        titleView.setVisibility(View.VISIBLE);
        adContentView.registerView(ad);

        // The instanceof checks guard the casts, since the ad view's parts are typed as View.
        if (adContentView.getTitleView() instanceof TextView) {
            ((TextView) adContentView.getTitleView()).setTextColor(Color.BLACK);
        }
        if (adContentView.getDescriptionView() instanceof TextView) {
            ((TextView) adContentView.getDescriptionView()).setTextColor(Color.BLACK);
        }
        if (adContentView.getCallToActionView() instanceof TextView) {
            TextView actionView = (TextView) adContentView.getCallToActionView();
            // A packed ARGB int, the form that setBackgroundColor takes.
            actionView.setBackgroundColor(-9001901);
            actionView.setTextColor(Color.WHITE);
        }

        // Runs after registerView, so these null listeners replace whatever is set on these views
        // at that point.
        adContentView.getTitleView().setOnClickListener(null);
        adContentView.getRatingView().setOnClickListener(null);
        adContentView.getRatingView().setOnClickListener(null);
        adContentView.getDescriptionView().setOnClickListener(null);
    }

    public void initViews() {
        // The row does not take its pressed state from its children, and the ad view does not copy
        // the row's state.
        setAddStatesFromChildren(false);
        titleView = ViewFinder.find(this, R.id.title);
        titleView.setVisibility(View.GONE);
        adContentView = ViewFinder.find(this, R.id.ad);
        adContentView.setDuplicateParentStateEnabled(false);
        adContentView.setOnClickListener(null);
        titleView.setBackgroundColor(Color.WHITE);
        adContentView.setBackgroundColor(Color.WHITE);
    }

    public View getContent() {
        return getChildAt(2);
    }
}
