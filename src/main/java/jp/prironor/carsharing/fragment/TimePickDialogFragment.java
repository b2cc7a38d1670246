/*
 * Shows a 24-hour time picker that opens at the current hour and minute. It passes the chosen
 * time, wrapped in TimePickData, to the listener given through setListener, which must be set
 * before the dialog is shown for a pick to reach anyone. nowTimePickData builds the same value for
 * the current time without a dialog.
 */
package jp.prironor.carsharing.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

import jp.prironor.carsharing.util.CommonUtil;

public class TimePickDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

  public static final String TAG = TimePickDialogFragment.class.getSimpleName();

  DialogFragmentListener listener;

  public void setListener(DialogFragmentListener listener) {
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CommonUtil.closeWhenRestoredWithout(this, listener);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Calendar calendar = Calendar.getInstance();
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);

    return new TimePickerDialog(getActivity(), this, hour, minute, true);
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    // A pick made while no listener is set is dropped without notice.
    if (listener == null) {
      return;
    }

    listener.onOk(new TimePickData(hourOfDay, minute));
  }

  /**
   * hourOfDay runs from 0 to 23 and minute from 0 to 59 when filled from the picker or Calendar,
   * e.g. 14:05 gives (14, 5).
   */
  public static class TimePickData {
    int hourOfDay;

    public void setHourOfDay(int hourOfDay) {
      this.hourOfDay = hourOfDay;
    }

    public void setMinute(int minute) {
      this.minute = minute;
    }

    public int getHourOfDay() {
      return this.hourOfDay;
    }

    public int getMinute() {
      return this.minute;
    }

    int minute;

    public TimePickData(int hourOfDay, int minute) {
      this.hourOfDay = hourOfDay;
      this.minute = minute;
    }
  }

  public static TimePickData nowTimePickData () {
    final Calendar calendar = Calendar.getInstance();
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    return new TimePickData(hour, minute);
  }

}
