/*
 * Click listener that drops repeat clicks: onClick forwards to onThrottledClick only when more
 * than intervalMillis, 500 by default, have passed since the last forwarded click.
 */
package app.ui;

import android.view.View;

public abstract class OnViewClickListener implements View.OnClickListener {

    private final int intervalMillis;
    private volatile long lastClickMillis;

    public OnViewClickListener() {
        this(500);
    }

    public OnViewClickListener(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public abstract void onThrottledClick(View v);

    @Override
    public final void onClick(View v) {
        long now = System.currentTimeMillis();
        // Strictly greater, so a click exactly one interval later is dropped; dropped clicks do
        // not move the window.
        if (now > lastClickMillis + intervalMillis) {
            lastClickMillis = now;
            onThrottledClick(v);
        }
    }
}
