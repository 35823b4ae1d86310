package app.ui;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs onClickAllowed for the first click only. The click sets the shared guard, so later clicks
 * on any listener holding the same guard are dropped until the owner clears it again.
 */
public abstract class GuardedClickListener implements View.OnClickListener {

    private final AtomicBoolean guard;

    public GuardedClickListener(AtomicBoolean guard) {
        this.guard = guard;
    }

    @Override
    public final void onClick(View view) {
        // compareAndSet lets exactly one click through, even when two race.
        if (guard.compareAndSet(false, true)) {
            onClickAllowed(view);
        }
    }

    public abstract void onClickAllowed(View view);

    /**
     * Clears the shared guard, so the next click goes through again.
     */
    public void release() {
        // The owner calls this when its dialog stays open after the action.
        guard.set(false);
    }
}
