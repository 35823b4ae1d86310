package com.mellenia.dating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.fragment.app.Fragment;

import app.view.ViewFinder;

/**
 * Overlay over the users gallery that shows a hand swiping sideways. The hand only moves while the
 * tip is shown and the window has focus; a tap on the overlay hides it.
 */
public class SwipeTipFragment extends Fragment {
    private View handView;
    /**
     * Can be set before the view exists; onCreateView applies it.
     */
    private boolean shown;
    private boolean windowFocused;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipe_tip_fragment, container, false);
        handView = ViewFinder.find(view, R.id.hand);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // show or hide may have run before the view was created.
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
        return view;
    }

    public void show() {
        shown = true;
        // The view is null before onCreateView and after it is destroyed; the flag still keeps the
        // state.
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
        updateAnimation();
    }

    public void hide() {
        shown = false;
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
        updateAnimation();
    }

    /**
     * Called from the activity's onWindowFocusChanged, so the animation does not run behind a
     * dialog or while the window is hidden.
     */
    public void setWindowFocused(boolean focused) {
        windowFocused = focused;
        updateAnimation();
    }

    private void updateAnimation() {
        // Before the view exists nothing animates; a later show or focus change starts it.
        if (handView == null) {
            return;
        }
        if (shown && windowFocused) {
            // A running swipe is not restarted, so repeated calls do not make the hand jump.
            if (handView.getAnimation() == null) {
                // From a third of the hand's width right of its place to a third left, and back.
                TranslateAnimation swipe = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.33f, Animation.RELATIVE_TO_SELF, -0.33f,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                // 900 ms each way; REVERSE with INFINITE makes it swing back and forth.
                swipe.setDuration(900);
                swipe.setRepeatCount(Animation.INFINITE);
                swipe.setRepeatMode(Animation.REVERSE);
                handView.startAnimation(swipe);
            }
        } else {
            // Stops the swipe and leaves the hand at its place.
            handView.clearAnimation();
        }
    }
}
