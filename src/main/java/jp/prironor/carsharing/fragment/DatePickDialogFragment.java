/*
 * Shows a date picker that opens on today's date and reports the chosen date to a listener as a
 * DatePickData with a one-based month. The listener is set through setListener before the dialog
 * is shown. onCreate passes it to closeWhenRestoredWithout, and onDateSet silently does nothing
 * when it is absent. nowDatePickData builds today's date with the same month convention.
 */
package jp.prironor.carsharing.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import butterknife.ButterKnife;

import java.util.Calendar;

import jp.prironor.carsharing.R;
import jp.prironor.carsharing.util.CommonUtil;

public class DatePickDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static final String TAG = "DatePickDialogFragment";

    DialogFragmentListener listener;

    public void setListener(DialogFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtil.closeWhenRestoredWithout(this, listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
        View dialogView = inflater.inflate(
                R.layout.fragment_car_share_setting_dialog, null);
        ButterKnife.bind(this, dialogView);

        // Calendar.MONTH is zero-based and the picker takes it unchanged, so no adjustment is made
        // here.
        Calendar date = Calendar.getInstance();
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(this.getContext(), this, year, month, day);
    }

    /**
     * Plain holder for a date. Its month is 1 to 12 when built by this class, unlike Calendar's 0
     * to 11.
     */
    public static class DatePickData {

        int year;
        int month;
        int dayOfMonth;

        public DatePickData(int year, int month, int dayOfMonth) {
            this.year = year;
            this.month = month;
            this.dayOfMonth = dayOfMonth;
        }

        public void setDayOfMonth(int dayOfMonth) {
            this.dayOfMonth = dayOfMonth;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDayOfMonth() {
            return dayOfMonth;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        if(listener == null)
            return;

        // Adds one to the picker's zero-based month: choosing March arrives as 2 and is passed on
        // as 3.
        listener.onOk(new DatePickData(year, month + 1, dayOfMonth));
    }

    public static DatePickData nowDatePickData() {

        Calendar date = Calendar.getInstance();

        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);

        return new DatePickData(year, month + 1, day);
    }
}
