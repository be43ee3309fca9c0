/*
 * A dialog fragment that builds either a date picker or a time picker from its "Fecha" argument,
 * both starting at the current moment. The listeners write the chosen fields into the TripHandler
 * singleton and then call back into the MainActivity singleton. The date callback asks
 * MainActivity to open the time step, so a full reservation takes both pickers in that order.
 */
package com.gallevan.helpers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.gallevan.activities.MainActivity;
import com.gallevan.control.TripHandler;

import java.util.Calendar;

/**
 * Reservation picker shown by MainActivity. The argument "Fecha" true shows the date picker, false
 * the time picker. The chosen values go to TripHandler; a date opens the time picker next, and a
 * time lets MainActivity check the reservation.
 */
public class ReservacionTimePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public ReservacionTimePicker() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();

        // Arguments must be set before the fragment is shown; with none, getArguments returns null
        // here.
        if (getArguments().getBoolean("Fecha")) {
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Past days cannot be picked.
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis() - 1000);
            return datePickerDialog;
        }

        // The clock style follows the device setting, but onTimeSet always receives hourOfDay as 0
        // to 23.
        return new TimePickerDialog(getActivity(), this, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * month is zero-based, as TripHandler.reservationDate expects.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        TripHandler.getInstance().setReservationYear(year);
        TripHandler.getInstance().setReservationMonth(month);
        TripHandler.getInstance().setReservationDay(day);
        // Hands control back to MainActivity, which opens the time step.
        MainActivity.getInstance().showTimePicker();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        TripHandler.getInstance().setReservationHourOfDay(hourOfDay);
        TripHandler.getInstance().setReservationMinute(minute);
        // Runs once both hour and minute are stored, so MainActivity can read the whole
        // reservation.
        MainActivity.getInstance().setUIAfterReservacionSetted();
    }
}
