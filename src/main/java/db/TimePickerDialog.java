package db;

import android.content.Context;

/** The platform time picker; its minute field shows every minute. */
public class TimePickerDialog extends android.app.TimePickerDialog {

    public TimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24Hour) {
        super(context, listener, hour, minute, is24Hour);
    }

    /** The picker's minute value for a clock minute: the same, as every minute is shown. */
    public static int toPickerMinute(int minute) {
        return minute;
    }
}
