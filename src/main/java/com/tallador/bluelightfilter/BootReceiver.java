/*
 * Restores the filter state after the device finishes booting and rebuilds the booked-start alarm,
 * since AlarmManager alarms do not survive a reboot. With auto launch on, it marks the filter in
 * use, starts ScreenFilterService and loads the saved color; otherwise it marks the filter off to
 * match the overlay being gone. Separately, if booked launch is on, it schedules a daily inexact
 * alarm to AlarmReceiver at the saved hour and minute.
 */
package com.tallador.bluelightfilter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences usefilter = context.getSharedPreferences("use_filter", Context.MODE_PRIVATE);
        SharedPreferences autoLaunch = context.getSharedPreferences("use_auto_launch", Context.MODE_PRIVATE);
        SharedPreferences bookingLaunch = context.getSharedPreferences("use_booking_launch", Context.MODE_PRIVATE);

        SharedPreferences filterAlpha = context.getSharedPreferences("filter_alpha", Context.MODE_PRIVATE);
        SharedPreferences filterRed = context.getSharedPreferences("filter_red", Context.MODE_PRIVATE);
        SharedPreferences filterGreen = context.getSharedPreferences("filter_green", Context.MODE_PRIVATE);
        SharedPreferences filterBlue = context.getSharedPreferences("filter_blue", Context.MODE_PRIVATE);

        SharedPreferences launchTimeHour = context.getSharedPreferences("booking_launch_hour", Context.MODE_PRIVATE);
        SharedPreferences launchTimeMinute = context.getSharedPreferences("booking_launch_minute", Context.MODE_PRIVATE);

        // Any other broadcast delivered to this receiver is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Boolean useAutoLaunch = Boolean.valueOf(autoLaunch.getString("use_auto_launch", "false"));
            if (useAutoLaunch) {
                SharedPreferences.Editor editor = usefilter.edit();
                editor.putString("use_filter", "true");
                editor.commit();

                Intent service = new Intent(context, ScreenFilterService.class);
                service.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
                context.startService(service);

                // The service has only been queued to start, so its view normally does not exist
                // yet; these static color fields are what its first draw uses.
                ScreenFilterService.a = Integer.parseInt(filterAlpha.getString("filter_alpha", "120"));
                ScreenFilterService.r = Integer.parseInt(filterRed.getString("filter_red", "0"));
                ScreenFilterService.g = Integer.parseInt(filterGreen.getString("filter_green", "0"));
                ScreenFilterService.b = Integer.parseInt(filterBlue.getString("filter_blue", "0"));

                if (ScreenFilterService.mView != null) {
                    ScreenFilterService.mView.invalidate();
                }
            } else {
                // With auto launch off, nothing starts the overlay at boot, so the stored flag is
                // set to match.
                SharedPreferences.Editor editor = usefilter.edit();
                editor.putString("use_filter", "false");
                editor.commit();
            }

            Boolean useBookingLaunch = Boolean.valueOf(bookingLaunch.getString("use_booking_launch", "false"));
            if (useBookingLaunch) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Needs the hour and minute saved by TimePickerFragment.setAlarm, since
                // Integer.parseInt throws NumberFormatException on the empty default. Seconds and
                // milliseconds keep the current time's values.
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(launchTimeHour.getString("booking_launch_hour", "")));
                calendar.set(Calendar.MINUTE, Integer.parseInt(launchTimeMinute.getString("booking_launch_minute", "")));
                long bookingTime = calendar.getTimeInMillis();

                // A time already past today moves to tomorrow. At 22:30 with a booking of 07:15,
                // the calendar holds today 07:15, which is earlier than now, so one INTERVAL_DAY
                // is added.
                if (calendar.getTimeInMillis() < System.currentTimeMillis())
                    bookingTime += AlarmManager.INTERVAL_DAY;

                Intent launchIntent = new Intent(context, AlarmReceiver.class);

                // An intent for AlarmReceiver with request code 0 matches the PendingIntent built
                // in TimePickerFragment, so this replaces that alarm rather than adding a second
                // one, and releaseAlarm can cancel it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, launchIntent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Inexact repeating lets the system shift delivery to batch alarms; RTC_WAKEUP
                // wakes the device at the wall-clock time.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, bookingTime, AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        }
    }
}
