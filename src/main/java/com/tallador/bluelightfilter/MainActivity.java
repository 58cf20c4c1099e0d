/*
 * Binds the main screen's switches and seek bars to string settings, each saved in its own
 * SharedPreferences file named after its key, and passes changes on to ScreenFilterService.
 * Turning the filter on copies four stored values into the service's static fields and then starts
 * it with the foreground action. Turning it off and pressing the level buttons act only through
 * broadcasts. Seek bar moves write straight into those static fields and ask the service's view to
 * redraw when one exists.
 */
package com.tallador.bluelightfilter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

/**
 * Main screen: turns the filter on and off, changes its strength and color, and sets up the start
 * at boot and the daily booked start. Each view keeps the key of the setting it shows in its tag.
 */
public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Defaults are strings because every setting is stored as text, and only the status bar
        // icon switch starts on when nothing is saved.
        initSwitch(R.id.switch_use_filter, "use_filter", "false");
        initSwitch(R.id.switch_show_icon_statusbar, "use_show_icon_statusbar", "true");
        initSwitch(R.id.switch_auto_launch, "use_auto_launch", "false");
        initSwitch(R.id.switch_booking_launch, "use_booking_launch", "false");

        initSeekBar(R.id.seekbar_red, "filter_red");
        initSeekBar(R.id.seekbar_green, "filter_green");
        initSeekBar(R.id.seekbar_blue, "filter_blue");

        findViewById(R.id.button_level_up).setOnClickListener(this);
        findViewById(R.id.button_level_down).setOnClickListener(this);
    }

    private void initSwitch(int id, String key, String defaultValue) {
        Switch view = findViewById(id);
        view.setTag(key);
        // Boolean.valueOf gives false for null or for anything other than "true" with case
        // ignored, so an unset or odd value reads as off.
        view.setChecked(Boolean.valueOf(getPreferences(key, defaultValue)));
        // The listener is attached after setChecked, so restoring the saved state neither saves it
        // again nor starts or stops the service.
        view.setOnCheckedChangeListener(this);
    }

    private void initSeekBar(int id, String key) {
        SeekBar view = findViewById(id);
        view.setTag(key);
        // parseInt throws NumberFormatException if the stored text is not a whole number.
        view.setProgress(Integer.parseInt(getPreferences(key, "0")));
        // As with the switches, the listener comes after setProgress, so the restored value is not
        // saved again or sent to the service.
        view.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // Saving comes before any branch, so the status bar icon and auto launch switches are also
        // recorded as "true" or "false", though they have no other action here.
        savePreferences((String) view.getTag(), "" + isChecked);

        if (view.getId() == R.id.switch_use_filter) {
            if (isChecked) {
                // The overlay needs this permission.
                PermissionManager.check(this, Manifest.permission.SYSTEM_ALERT_WINDOW, 0);
                // Each value is read from storage rather than taken from the seek bars:
                // filter_alpha defaults to 120 and each colour to 0.
                ScreenFilterService.a = Integer.parseInt(getPreferences("filter_alpha", "120"));
                ScreenFilterService.r = Integer.parseInt(getPreferences("filter_red", "0"));
                ScreenFilterService.g = Integer.parseInt(getPreferences("filter_green", "0"));
                ScreenFilterService.b = Integer.parseInt(getPreferences("filter_blue", "0"));

                Intent service = new Intent(this, ScreenFilterService.class);
                service.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
                startService(service);
            } else {
                // The service's registered receiver stops it, and its onDestroy records it off.
                sendBroadcast(new Intent(Constants.ACTION.STOPFOREGROUND_ACTION));
            }
        } else if (view.getId() == R.id.switch_booking_launch) {
            if (isChecked) {
                // The picker saves the hour and minute that BootReceiver needs, then sets the alarm.
                new TimePickerFragment().show(getFragmentManager(), "timePicker");
            } else {
                TimePickerFragment.releaseAlarm(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the two level buttons get this listener, so any click that is not level up is taken
        // as level down.
        if (view.getId() == R.id.button_level_up) {
            sendBroadcast(new Intent(Constants.ACTION.PROTECTLEVELUP_ACTION));
        } else {
            sendBroadcast(new Intent(Constants.ACTION.PROTECTLEVELDOWN_ACTION));
        }
    }

    @Override
    public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
        // fromUser is not checked, so a change made in code is saved just like a drag.
        savePreferences((String) view.getTag(), "" + progress);

        // Any bar other than red and green is taken as blue.
        if (view.getId() == R.id.seekbar_red) {
            ScreenFilterService.r = progress;
        } else if (view.getId() == R.id.seekbar_green) {
            ScreenFilterService.g = progress;
        } else {
            ScreenFilterService.b = progress;
        }

        // The redraw is skipped while the service has no view, and the new value is only picked up
        // at its next draw.
        if (ScreenFilterService.mView != null) {
            ScreenFilterService.mView.invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar view) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar view) {
    }

    /**
     * Same file-and-key scheme as ScreenFilterService.getPreferences and savePreferences.
     */
    private String getPreferences(String target, String defaultValue) {
        // The file name and the key are the same string, so each setting has its own file; a
        // missing value gives the default.
        return getSharedPreferences(target, MODE_PRIVATE).getString(target, defaultValue);
    }

    private void savePreferences(String kind, String data) {
        SharedPreferences pref = getSharedPreferences(kind, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(kind, data);
        // commit writes synchronously, so the value is stored before the service or a receiver
        // next reads that file.
        editor.commit();
    }
}
