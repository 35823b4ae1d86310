/*
 * Builds the dialog from the session's SearchFilter and, only when search is clicked, writes the
 * edited values back into that same filter object, then dismisses and restarts the flirts screen.
 * Until that click the filter is untouched, so closing the dialog any other way leaves the search
 * as it was.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.mellenia.dating.App;
import com.mellenia.dating.FlirtsActivity;
import com.mellenia.dating.R;

import app.api.Gender;
import app.api.SearchFilter;
import app.view.ViewFinder;

/**
 * Edits the session's search filter: the gender looked for, the age range, online only and with
 * photo only. Applying it restarts the flirts screen so every tab searches again.
 */
public class SearchDialogFragment extends BaseDialogFragment {
    private static final int MIN_AGE = 18;
    private static final int MAX_AGE = 99;

    public static void show(FragmentActivity activity) {
        new SearchDialogFragment().show(activity.getSupportFragmentManager(), "search");
    }

    /**
     * Both pickers share the 18 to 99 range; a stored value outside it is clamped before display,
     * so 15 shows as 18 and 120 shows as 99.
     */
    private static NumberPicker setupAgePicker(Dialog dialog, int id, int value) {
        NumberPicker picker = ViewFinder.find(dialog, id);
        picker.setMinValue(MIN_AGE);
        picker.setMaxValue(MAX_AGE);
        picker.setValue(Math.max(MIN_AGE, Math.min(MAX_AGE, value)));
        return picker;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createStyledDialog(R.layout.search_dialog);
        final SearchFilter filter = App.getInstance().getSessionState().getSearchParams();

        final RadioGroup genderGroup = ViewFinder.find(dialog, R.id.gender_group);
        Gender gender = filter.getGender();
        // Any gender other than MAN or WOMAN, null included, falls through to the both button.
        if (gender == Gender.MAN) {
            genderGroup.check(R.id.gender_man);
        } else if (gender == Gender.WOMAN) {
            genderGroup.check(R.id.gender_woman);
        } else {
            genderGroup.check(R.id.gender_both);
        }

        final NumberPicker ageFrom = setupAgePicker(dialog, R.id.age_from, filter.getAgeFrom());
        final NumberPicker ageTo = setupAgePicker(dialog, R.id.age_to, filter.getAgeTo());
        final CheckBox onlineCheck = ViewFinder.find(dialog, R.id.online_check);
        onlineCheck.setChecked(filter.isOnline());
        final CheckBox photoCheck = ViewFinder.find(dialog, R.id.photo_check);
        photoCheck.setChecked(filter.isWithPhoto());

        Button searchButton = ViewFinder.find(dialog, R.id.search_btn);
        searchButton.setOnClickListener(new GuardedClickListener(dismissFlag) {
            @Override
            public void onClickAllowed(View view) {
                // A checked id other than man or woman, including -1 when no button is checked, is
                // saved as BOTH.
                int checked = genderGroup.getCheckedRadioButtonId();
                if (checked == R.id.gender_man) {
                    filter.setGender(Gender.MAN);
                } else if (checked == R.id.gender_woman) {
                    filter.setGender(Gender.WOMAN);
                } else {
                    filter.setGender(Gender.BOTH);
                }
                // A reversed range is sent the right way round: 40 to 25 searches 25 to 40.
                int from = ageFrom.getValue();
                int to = ageTo.getValue();
                // The two values are reordered here rather than constrained in the pickers, so the
                // user may set either end first.
                filter.setAgeFrom(Math.min(from, to));
                filter.setAgeTo(Math.max(from, to));
                filter.setOnline(onlineCheck.isChecked());
                filter.setWithPhoto(photoCheck.isChecked());
                // The activity is read before dismiss so the restart below runs on the activity
                // that showed this dialog.
                FragmentActivity activity = getActivity();
                dismiss();
                // A new top instance, so the tabs load their first pages with the new filter.
                FlirtsActivity.start(activity, true);
            }
        });
        return dialog;
    }
}
