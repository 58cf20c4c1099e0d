/*
 * Drives the app under Robolectric, from the main screen's switches, bars and buttons, through the
 * service they start and its notification actions, to the time dialog and the alarm and boot
 * broadcasts. Settings are seeded and checked straight through SharedPreferences, using the same
 * one-file-per-key scheme as the app, so a test can set state before acting and read what the code
 * saved. Started services and PendingIntents are only recorded, so helpers take each recorded
 * intent and run the service's commands by hand. They then idle the main looper so that posted
 * broadcasts land before the assertions.
 */
package com.tallador.bluelightfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's jobs as Android joins them: the main screen, the service and its notification, the
 * booked alarm and the boot broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class BlueLightFilterTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private MainActivity activity;
    /**
     * controller and service are set only by switchFilterOn, so they stay null in tests that never
     * switch the filter on.
     */
    private ServiceController<ScreenFilterService> controller;
    private ScreenFilterService service;

    @Before
    public void setUp() {
        // Static fields outlive each test in the same process, so a value set by one test, such as
        // 220, would otherwise leak into the next.
        ScreenFilterService.a = 120;
        ScreenFilterService.r = 0;
        ScreenFilterService.g = 0;
        ScreenFilterService.b = 0;
        ScreenFilterService.mView = null;
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // setupActivity runs the activity up to resumed, so every view already shows its stored
        // value before a test acts.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private void setSwitch(int id, boolean on) {
        ((Switch) activity.findViewById(id)).setChecked(on);
        // Idling runs work that was posted on the main looper, such as broadcasts sent from the
        // switch listener, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Switches the filter on from the main screen and runs the service that it starts. */
    private void switchFilterOn() {
        setSwitch(R.id.switch_use_filter, true);
        // The activity's startService is only recorded, so the test takes that intent and builds
        // the service from it.
        Intent started = shadowOf(app).getNextStartedService();
        // create runs onCreate, and startCommand runs onStartCommand with flags 0 and start id 1,
        // which adds the overlay and posts the foreground notification.
        controller = Robolectric.buildService(ScreenFilterService.class, started).create().startCommand(0, 1);
        service = controller.get();
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** Runs the service command that a notification action sends: 0 up, 1 down, 2 off. */
    private void tapAction(int index) throws Exception {
        // Sending the action's PendingIntent only records a started service, so the next line runs
        // that command on the same service instance, with start id 2.
        notification().actions[index].actionIntent.send();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    /** The window manager's views hold the activity's window too. */
    private boolean overlayShown() {
        // Only views of type ScreenFilterService.Filter count, so the overlay is told apart from
        // the activity's window.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE)))
                .getViews().stream().anyMatch(view -> view instanceof ScreenFilterService.Filter);
    }

    private void store(String key, String value) {
        // commit makes the value visible at once to any code that reads the same file.
        app.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private String stored(String key) {
        return app.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, null);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Switches the booked start on and picks the time; returns the label shown. */
    private String book(int hour, int minute) {
        setSwitch(R.id.switch_booking_launch, true);
        // The switch listener shows the picker, so the dialog exists by the time the looper has
        // idled in setSwitch.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        // The positive button runs the time-set callback, which saves and books before the label
        // is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return ((TextView) activity.findViewById(R.id.textview_start_time)).getText().toString();
    }

    private void storeColour() {
        store("filter_red", "10");
        store("filter_green", "20");
        store("filter_blue", "30");
    }

    private void assertFilterStartedWithStoredColour(int alpha) {
        assertEquals("true", stored("use_filter"));
        assertEquals(Constants.ACTION.STARTFOREGROUND_ACTION, shadowOf(app).getNextStartedService().getAction());
        assertEquals(alpha, ScreenFilterService.a);
        assertEquals(10, ScreenFilterService.r);
        assertEquals(20, ScreenFilterService.g);
        assertEquals(30, ScreenFilterService.b);
    }

    @Test
    public void switchOnAsksPermissionAndShowsOverlayWithNotification() {
        switchFilterOn();

        assertEquals(Manifest.permission.SYSTEM_ALERT_WINDOW,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("true", stored("use_filter"));
        assertTrue(overlayShown());
        assertEquals(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(3, notification().actions.length);
        assertEquals(app.getString(R.string.power_off), notification().actions[2].title);
    }

    @Test
    public void switchOffStopsServiceAndRecordsFilterOff() {
        switchFilterOn();
        setSwitch(R.id.switch_use_filter, false);

        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(overlayShown());
        assertEquals("false", stored("use_filter"));
    }

    @Test
    public void notificationOffActionStopsService() throws Exception {
        switchFilterOn();
        tapAction(2);

        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void levelChangesFromNotificationAndButtonsStopAtBounds() throws Exception {
        switchFilterOn();
        tapAction(0);
        // One tap up from the reset value of 120 gives 130, so each step is 10.
        assertEquals(130, ScreenFilterService.a);
        assertEquals("130", stored("filter_alpha"));

        click(R.id.button_level_down);
        assertEquals(120, ScreenFilterService.a);
        assertEquals("120", stored("filter_alpha"));

        // The service's receiver and its onStartCommand each hold the bounds.
        ScreenFilterService.a = 220;
        // The button goes through the service's broadcast receiver and the tap goes through
        // onStartCommand, so the bound at 220, and below at 30, is checked on both paths.
        click(R.id.button_level_up);
        tapAction(0);
        assertEquals(220, ScreenFilterService.a);
        assertEquals(app.getString(R.string.protection_max_level), ShadowToast.getTextOfLatestToast());

        ScreenFilterService.a = 30;
        click(R.id.button_level_down);
        tapAction(1);
        assertEquals(30, ScreenFilterService.a);
        assertEquals(app.getString(R.string.protection_min_level), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarStoresColourAndRedrawsOverlay() {
        switchFilterOn();
        // The flag is cleared because the service may already have invalidated its view while
        // starting, and the check below must see only the seek bar's redraw.
        shadowOf(ScreenFilterService.mView).clearWasInvalidated();
        ((SeekBar) activity.findViewById(R.id.seekbar_red)).setProgress(200);

        assertEquals("200", stored("filter_red"));
        assertTrue(shadowOf(ScreenFilterService.mView).wasInvalidated());
        Canvas canvas = new Canvas();
        ScreenFilterService.mView.draw(canvas);
        // Color.argb(120, 200, 0, 0) combines the 120 from setUp, the new red of 200, and green
        // and blue still at 0.
        assertEquals("draw color " + Color.argb(120, 200, 0, 0), shadowOf(canvas).getDescription());
    }

    @Test
    public void hiddenStatusBarIconGivesMinimumPriority() {
        setSwitch(R.id.switch_show_icon_statusbar, false);
        switchFilterOn();
        assertEquals(Notification.PRIORITY_MIN, notification().priority);

        setSwitch(R.id.switch_show_icon_statusbar, true);
        // The service reads the icon setting again on each start command, so running a new command
        // after the switch changes the priority.
        service.onStartCommand(new Intent(Constants.ACTION.STARTFOREGROUND_ACTION), 0, 2);
        assertNotEquals(Notification.PRIORITY_MIN, notification().priority);
    }

    @Test
    public void notificationOpensMainScreen() throws Exception {
        switchFilterOn();
        notification().contentIntent.send();

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookingFromMainScreenSchedulesAndCancelsDailyAlarm() {
        // A cancelled pick books nothing, so a boot reads no empty time.
        setSwitch(R.id.switch_booking_launch, true);
        ShadowDialog.getLatestDialog().cancel();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The cancelled pick also turns the switch back off.
        assertFalse(((Switch) activity.findViewById(R.id.switch_booking_launch)).isChecked());

        // The booked time 19:05 is shown as "PM 07 : 05", while the stored hour and minute stay
        // unpadded as "19" and "5".
        assertEquals("PM 07 : 05", book(19, 5));
        assertEquals("19", stored("booking_launch_hour"));
        assertEquals("5", stored("booking_launch_minute"));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.setted_booking_launch_time), ShadowToast.getTextOfLatestToast());

        setSwitch(R.id.switch_booking_launch, false);
        assertEquals("false", stored("use_booking_launch"));
        // Turning the switch off both records false and leaves no alarm scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bookedTimeLabelKeepsNoonAndMidnightApart() {
        assertEquals("PM 12 : 00", book(12, 0));
        // The switch is turned off first so that setting it on again fires the listener and opens
        // a new picker.
        setSwitch(R.id.switch_booking_launch, false);
        // Hour 12 shows as PM 12 and hour 0 as AM 00, so noon and midnight get different labels.
        assertEquals("AM 00 : 30", book(0, 30));
    }

    @Test
    public void alarmStartsFilterUnlessAutoLaunchIsOn() {
        // The level was never changed: the alarm takes the stored default, not what a holds.
        ScreenFilterService.a = 200;
        storeColour();
        // An explicit intent reaches AlarmReceiver without any alarm having fired.
        broadcast(new Intent(app, AlarmReceiver.class));
        assertFilterStartedWithStoredColour(120);
        assertEquals(app.getString(R.string.launch_from_booking), ShadowToast.getTextOfLatestToast());

        store("use_auto_launch", "true");
        broadcast(new Intent(app, AlarmReceiver.class));
        // With auto launch on, the alarm starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootWithAutoLaunchStartsFilterAndBooksPassedTimeForTomorrow() {
        Calendar now = Calendar.getInstance();
        // Noon is later than the booked 07:30, so the next trigger should fall on the following
        // day, day 17.
        now.set(2026, Calendar.DECEMBER, 16, 12, 0, 0);
        // Robolectric's clock backs the current time, so Calendar.getInstance reads this moment.
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        storeColour();
        store("filter_alpha", "200");
        store("use_auto_launch", "true");
        store("use_booking_launch", "true");
        store("booking_launch_hour", "7");
        store("booking_launch_minute", "30");

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Here filter_alpha was stored as 200, so the boot path reads it from storage instead of
        // using the default of 120.
        assertFilterStartedWithStoredColour(200);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar booked = Calendar.getInstance();
        booked.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(17, booked.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, booked.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, booked.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }

    @Test
    public void bootWithAutoLaunchOffRecordsFilterOff() {
        // A true left from before the boot must be reset to false, with no service started and no
        // alarm booked.
        store("use_filter", "true");

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals("false", stored("use_filter"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
