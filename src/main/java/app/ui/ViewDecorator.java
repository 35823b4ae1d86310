/*
 * Gives a view a pressed feel: on touch down it marks the view pressed and plays a press
 * animation, and on lift or cancel it clears the pressed state and restores full scale. It
 * installs its own touch listener, replacing any the view had.
 */
package app.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.view.MotionEventCompat;

import com.mellenia.dating.R;

public abstract class ViewDecorator {

    public static void applyPressEffect(final View target) {
        final Context ctx = target.getContext();
        final Animation pressAnimation = AnimationUtils.loadAnimation(ctx, R.anim.yes_no_button);
        pressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the animation ends, a view still held down keeps a 0.95 scale.
                if (target.isPressed()) {
                    target.setScaleX(0.95f);
                    target.setScaleY(0.95f);
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        target.setPressed(true);
                        target.startAnimation(pressAnimation);
                        // Consuming the down keeps the rest of the gesture coming to this
                        // listener, which is why lift calls performClick itself.
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Lift clicks and then shares the reset with cancel.
                        target.performClick();
                        // no break!
                    case MotionEvent.ACTION_CANCEL:
                        target.setPressed(false);
                        target.setScaleX(1.f);
                        target.setScaleY(1.f);
                        break;
                }
                return false;
            }
        });
    }
}
