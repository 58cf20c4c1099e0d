/*
 * Switches the screen filter on when the daily booked-time alarm fires. It records the filter as
 * in use, starts ScreenFilterService in foreground mode, loads the saved ARGB color into the
 * service's static fields, and redraws the overlay if it already exists. It acts only when auto
 * launch is off; with auto launch on, it does nothing.
 */
package com.tallador.bluelightfilter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each setting lives in its own preferences file whose name equals its key, and every
        // value is stored as a string.
        SharedPreferences usefilter = context.getSharedPreferences("use_filter", Context.MODE_PRIVATE);
        SharedPreferences autoLaunch = context.getSharedPreferences("use_auto_launch", Context.MODE_PRIVATE);

        SharedPreferences filterAlpha = context.getSharedPreferences("filter_alpha", Context.MODE_PRIVATE);
        SharedPreferences filterRed = context.getSharedPreferences("filter_red", Context.MODE_PRIVATE);
        SharedPreferences filterGreen = context.getSharedPreferences("filter_green", Context.MODE_PRIVATE);
        SharedPreferences filterBlue = context.getSharedPreferences("filter_blue", Context.MODE_PRIVATE);

        Boolean useAutoLaunch = Boolean.valueOf(autoLaunch.getString("use_auto_launch", "false"));

        if(!useAutoLaunch) {
            SharedPreferences.Editor editor = usefilter.edit();
            editor.putString("use_filter", "true");
            editor.commit();

            Intent service = new Intent(context, ScreenFilterService.class);
            service.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
            context.startService(service);

            // startService only queues the start, so on a first start mView is normally still null
            // here. The color goes into static fields that the overlay reads at every draw, so its
            // first draw already uses these values.
            ScreenFilterService.a = Integer.parseInt(filterAlpha.getString("filter_alpha", "120"));
            ScreenFilterService.r = Integer.parseInt(filterRed.getString("filter_red", "0"));
            ScreenFilterService.g = Integer.parseInt(filterGreen.getString("filter_green", "0"));
            ScreenFilterService.b = Integer.parseInt(filterBlue.getString("filter_blue", "0"));

            if (ScreenFilterService.mView != null) {
                ScreenFilterService.mView.invalidate();
            }

            Toast.makeText(context, context.getResources().getString(R.string.launch_from_booking), Toast.LENGTH_SHORT).show();
        }
    }
}
