/*
 * Dialog that sets the filter's daily booked start. A picked time is shown in the activity's
 * start-time text, saved as an hour and a minute, and scheduled as a daily inexact alarm to
 * AlarmReceiver; cancelling unchecks the booked-launch switch. BootReceiver rebuilds the same
 * alarm from the saved values after a reboot, and releaseAlarm removes it.
 */
package com.tallador.bluelightfilter;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Opens at the current time, in 24-hour form if the device uses it.
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        String amPm = "AM";
        // Converts the 0 to 23 hour into a 12-hour label: 0 gives AM 00, 12 gives PM 12, 13 gives
        // PM 01 and 23 gives PM 11.
        if (hour > 11) amPm = "PM";
        int displayHour = hour;
        if (hour != 12) displayHour = hour % 12;
        TextView textViewClock = getActivity().findViewById(R.id.textview_start_time);
        textViewClock.setText(String.format("%s %02d : %02d", amPm, displayHour, minute));

        setAlarm(hour, minute);

        Toast.makeText(getActivity(), getResources().getString(R.string.setted_booking_launch_time), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // No time was picked and no alarm set, so the booked start goes back off. BootReceiver
        // would otherwise read an empty hour.
        ((Switch) getActivity().findViewById(R.id.switch_booking_launch)).setChecked(false);
    }

    private void setAlarm(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        // Saved before scheduling so BootReceiver can rebuild this alarm after a reboot.
        savePreferences("booking_launch_hour", "" + hour);
        savePreferences("booking_launch_minute", "" + minute);

        long oneDay = AlarmManager.INTERVAL_DAY;
        long selectTime = calendar.getTimeInMillis();

        // A time already past today, such as 07:15 picked at 22:30, moves one day ahead.
        if (calendar.getTimeInMillis() < System.currentTimeMillis())
            selectTime += oneDay;

        Intent intent = new Intent(getActivity(), AlarmReceiver.class);

        // Same target and request code 0 as BootReceiver and releaseAlarm, so picking a time again
        // replaces the earlier alarm.
        PendingIntent pending = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
        AlarmManager alarm = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, selectTime, oneDay, pending);
    }

    static void releaseAlarm(Context context) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // An equal intent and request code give a PendingIntent matching the scheduled one, which
        // cancel needs in order to find it.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarm.cancel(pending);
    }

    private void savePreferences(String kind, String data) {
        // Each value goes in its own file named after its key, the layout that the service and
        // receivers read.
        SharedPreferences pref = getActivity().getSharedPreferences(kind, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(kind, data);
        editor.commit();
    }
}
