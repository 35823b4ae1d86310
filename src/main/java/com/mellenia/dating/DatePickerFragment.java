/*
 * Shows a birth-date picker that opens at a preset date, or twenty years before today. It caps the
 * choice at eighteen years before the moment the dialog is created. The caller sets the starting
 * date and a listener before showing it, and onDateSet clamps the chosen day and passes it on as a
 * Date.
 */
package com.mellenia.dating;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment
    implements DatePickerDialog.OnDateSetListener {

  public interface DateSelectionListener {
    void onDateSelected(Date date);
  }

  private DateSelectionListener listener;
  private Date selectedDate;
  private Calendar maxDate;

  public void setSelectedDate(Date date) {
    selectedDate = date;
  }

  public void setListener(DateSelectionListener listener) {
    this.listener = listener;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Start at the selected date, or twenty years back when none is set
    int year;
    int month;
    int day;

    if (selectedDate != null) {
      Calendar selected = Calendar.getInstance();
      selected.setTime(selectedDate);
      year = selected.get(Calendar.YEAR);
      month = selected.get(Calendar.MONTH);
      day = selected.get(Calendar.DAY_OF_MONTH);
    } else {
      Calendar now = Calendar.getInstance();
      year = now.get(Calendar.YEAR) - 20;
      month = now.get(Calendar.MONTH);
      day = now.get(Calendar.DAY_OF_MONTH);
    }

    // maxDate is kept in a field because onDateSet clamps against the same limit the picker was
    // given.
    maxDate = Calendar.getInstance();
    maxDate.add(Calendar.YEAR, -18);

    // Create a new instance of DatePickerDialog and return it
    DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
    dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
    return dialog;
  }

  public void onDateSet(DatePicker view, int year, int month, int day) {
    // Without a listener, the choice is dropped.
    if (listener == null) {
      return;
    }

    Calendar selection = Calendar.getInstance();
    // Calendar.set keeps the current time of day, so choosing the limit day itself can land after
    // maxDate. For example, with the limit taken at 10:00 and the pick made at 10:05, the result
    // is clamped back to the 10:00 limit.
    selection.set(year, month, day);
    if(selection.after(maxDate))  {
      selection.setTimeInMillis(maxDate.getTimeInMillis());
    }

    listener.onDateSelected(selection.getTime());
  }
}
