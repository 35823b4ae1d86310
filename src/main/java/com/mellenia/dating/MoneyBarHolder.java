/*
 * Binds a balance bar made of a button that opens MoneyActivity for the session user and a text
 * view that shows the session's limit value. bind must run before refreshMoney, because
 * refreshMoney writes into the text view that bind looks up.
 */
package com.mellenia.dating;

import android.animation.AnimatorInflater;
import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.ui.GuardedClickListener;
import app.ui.UserSession;
import app.ui.ViewDecorator;

import app.view.ViewFinder;

import java.util.concurrent.atomic.AtomicBoolean;

public class MoneyBarHolder {
    private TextView moneyText;
    private Button moneyButton;
    /**
     * Passed to the GuardedClickListener that bind creates; the holder itself never reads or
     * changes it.
     */
    private AtomicBoolean guard;

    MoneyBarHolder(AtomicBoolean guard) {
        this.guard = guard;
    }

    public void bind(View parent) {
        moneyButton = ViewFinder.find(parent, R.id.money_btn);
        moneyButton.setOnClickListener(new GuardedClickListener(guard) {
            @Override
            public void onClickAllowed(View v) {
                UserSession session = App.getInstance().getSessionState();
                MoneyActivity.start(v.getContext(), session.getUser());
            }
        });

        ViewDecorator.applyPressEffect(moneyButton);
        moneyText = ViewFinder.find(parent, R.id.money);

        // parent must be a ViewGroup that already has a LayoutTransition, or the cast or the
        // setAnimator calls fail. Children that appear get the lt_up_in animator, and children
        // that disappear get no animation.
        ViewGroup group = (ViewGroup)parent;
        LayoutTransition transition = group.getLayoutTransition();
        transition.setAnimator(LayoutTransition.APPEARING, AnimatorInflater.loadAnimator(parent.getContext(), R.animator.lt_up_in));
        transition.setAnimator(LayoutTransition.DISAPPEARING, null);
    }

    /**
     * Reads the limit fresh from the session on each call, so calling it after the balance changes
     * is enough to update the bar.
     */
    public void refreshMoney() {
        UserSession session = App.getInstance().getSessionState();
        moneyText.setText(Integer.toString(session.getLimit()));
    }
}
