/*
 * Shows a styled dialog built from the encounters tip layout; its play button only dismisses the
 * dialog and starts nothing else, so closing is its whole effect.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mellenia.dating.R;

import app.view.ViewFinder;

public class EncountersTipDialog extends BaseDialogFragment {
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createStyledDialog(R.layout.encounters_tip_dialog);
        Button playButton = ViewFinder.find(dialog, R.id.play_btn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dismiss();
            }
        });
        return dialog;
    }
}
