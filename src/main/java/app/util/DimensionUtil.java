package app.util;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.TypedValue;

/**
 * Small helpers for pixel sizes, preference writes and background tasks.
 */
public final class DimensionUtil {

    private DimensionUtil() {
    }

    /**
     * For example, 16 dp on a 3x screen gives 48 px. The result is rounded to the nearest pixel.
     */
    public static int dpToPx(Resources res, int dp) {
        // applyDimension gives a float. Rounding keeps 1 dp at 1.5x as 2 px, where truncating
        // would give 1.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                res.getDisplayMetrics()));
    }

    /**
     * Writes the edits in the background; the in-memory preferences change at once.
     */
    public static void apply(SharedPreferences.Editor editor) {
        // Unlike commit, apply returns nothing, so a failed disk write goes unreported.
        editor.apply();
    }

    /**
     * Runs the task on the shared thread pool, so several tasks (image downloads, a video
     * download) can run at the same time instead of one after another.
     */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
