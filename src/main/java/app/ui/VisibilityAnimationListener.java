/*
 * Animation listener that applies a fixed visibility to a view when the animation ends, ignoring
 * start and repeat.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

public class VisibilityAnimationListener implements Animation.AnimationListener {

    private final View view;
    private final int visibility;

    public VisibilityAnimationListener(View view, int visibility) {
        this.view = view;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Example: with View.GONE the view leaves the layout once the animation finishes.
        view.setVisibility(visibility);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
