package app.ui;

import android.app.Dialog;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.mellenia.dating.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the app's dialogs: one simple dialog style and a click guard shared by the dialog's
 * buttons, so a double tap cannot run two actions.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Set by the first guarded button click; a dialog that stays open clears it itself.
     */
    protected final AtomicBoolean dismissFlag = new AtomicBoolean(false);

    /**
     * A dialog without a title bar showing the given layout.
     */
    protected Dialog createStyledDialog(int layoutId) {
        // requireActivity throws when the fragment is not attached.
        Dialog dialog = new Dialog(requireActivity(), R.style.Theme_SimpleDialog);
        // The title feature has to be requested before setContentView adds the content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        return dialog;
    }
}
