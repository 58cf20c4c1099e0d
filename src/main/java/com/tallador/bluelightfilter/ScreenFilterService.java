/*
 * Keeps a full-screen tinted overlay above other apps while the service runs. onCreate adds a
 * Filter view to the window manager and registers a receiver; a STARTFOREGROUND start intent then
 * posts an ongoing notification whose buttons send level-up, level-down and stop intents back
 * through onStartCommand. The tint comes from the static a, r, g, b fields, which the boot and
 * alarm receivers also write. Each level change steps the alpha by 10, saves it and invalidates
 * the view, and onDestroy removes the view, clears mView and records the filter as off.
 */
package com.tallador.bluelightfilter;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public class ScreenFilterService extends Service {
    public static String LOG_TAG = "bluelightfilter";

    private WindowManager       mWindowManager;
    private WindowManager.LayoutParams  mParams;
    /**
     * Static so the receivers can redraw the overlay; it is non-null only between onCreate and
     * onDestroy.
     */
    public static View          mView;

    /**
     * Channel values from 0 to 255 for drawARGB; a is the tint's opacity, so a higher value gives
     * a stronger filter.
     */
    public static int a  = 120;
    public static int r    =0;
    public static int g  = 0;
    public static int b   = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        mView = new Filter(this);

        int layoutParamsType;

        // From Android O, apps must use TYPE_APPLICATION_OVERLAY for windows drawn over other
        // apps. Either type needs the draw-over-other-apps permission, or addView fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParamsType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }

        // Full-screen translucent overlay that passes touches through
        mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutParamsType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The view must be attached before anything invalidates it; from here on, onDraw runs with
        // the current static color.
        mWindowManager.addView(mView, mParams);

        // Lets other components change the level or stop the filter by broadcast while it runs.
        // Notification buttons instead arrive as service intents in onStartCommand.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION.PROTECTLEVELUP_ACTION);
        filter.addAction(Constants.ACTION.PROTECTLEVELDOWN_ACTION);
        filter.addAction(Constants.ACTION.MAIN_ACTION);
        filter.addAction(Constants.ACTION.STARTFOREGROUND_ACTION);
        filter.addAction(Constants.ACTION.STOPFOREGROUND_ACTION);
        registerReceiver(receiver, filter);
    }

    /**
     * Handles the same level and stop commands as onStartCommand, but for broadcasts; MAIN and
     * STARTFOREGROUND broadcasts match no branch and do nothing here.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Constants.ACTION.PROTECTLEVELUP_ACTION)) {
                Log.i(LOG_TAG, "Changed Protect Level");
                // Raises only while a is below 220: from the default 120 the steps run 130, 140
                // and on up to 220, where the max-level toast shows instead.
                if(a < 220) {
                    a += 10;
                    // Saved so the boot and alarm receivers restore this level on the next start.
                    savePreferences("filter_alpha", "" + a);
                    mView.invalidate();
                } else {
                    Toast.makeText(ScreenFilterService.this, R.string.protection_max_level, Toast.LENGTH_SHORT).show();
                }
            } else if (action.equals(Constants.ACTION.PROTECTLEVELDOWN_ACTION)) {
                Log.i(LOG_TAG, "Changed Protect Level");
                // Lowers only while a is above 35: from 120 it reaches 40 and then 30, and at 30
                // the min-level toast shows.
                if(a > 35) {
                    a -= 10;
                    savePreferences("filter_alpha", "" + a);
                    mView.invalidate();
                } else {
                    Toast.makeText(ScreenFilterService.this, R.string.protection_min_level, Toast.LENGTH_SHORT).show();
                }
            } else if (action.equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
                Log.i(LOG_TAG, "Received Stop Foreground Intent");
                // Removes the notification; stopSelf then ends the service, which runs onDestroy.
                stopForeground(true);
                stopSelf();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first start intent must carry STARTFOREGROUND, since that alone posts the
        // notification whose buttons produce the other actions below.
        if (intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {
            startCustomForeground();
        } else if (intent.getAction().equals(Constants.ACTION.PROTECTLEVELUP_ACTION)) {
            Log.i(LOG_TAG, "Changed Protect Level");
            if(a < 220) {
                a += 10;
                savePreferences("filter_alpha", "" + a);
                mView.invalidate();
            } else {
                Toast.makeText(ScreenFilterService.this, R.string.protection_max_level, Toast.LENGTH_SHORT).show();
            }
        } else if (intent.getAction().equals(Constants.ACTION.PROTECTLEVELDOWN_ACTION)) {
            Log.i(LOG_TAG, "Changed Protect Level");
            if(a > 35) {
                a -= 10;
                savePreferences("filter_alpha", "" + a);
                mView.invalidate();
            } else {
                Toast.makeText(ScreenFilterService.this, R.string.protection_min_level, Toast.LENGTH_SHORT).show();
            }
        } else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            stopForeground(true);
            stopSelf();
        }

        // If the process is killed, the system restarts the service and redelivers the most recent
        // intent, so a redelivered STARTFOREGROUND posts the notification again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay before clearing mView, so the receivers' null checks skip redrawing
        // a detached view.
        mWindowManager.removeView(mView);
        mView = null;

        // Keeps the stored state in line with the overlay being gone.
        savePreferences("use_filter", "false");

        // Pairs with registerReceiver in onCreate; leaving it registered past onDestroy would leak
        // the receiver.
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns nothing.
        return null;
    }

    public class Filter extends View {
        public Filter(Context context) {
            super(context);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Fills the whole view with the current tint; changes to the static fields show only
            // after invalidate.
            canvas.drawARGB(a, r, g, b);
        }
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Reads a setting from the file named after it, falling back to the same defaults the
     * receivers use; a key not listed here falls back to an empty string.
     */
    private String getPreferences(String target) {
        SharedPreferences pref = getSharedPreferences(target, MODE_PRIVATE);
        String defaultValue = "";

        switch (target) {
            case "use_filter":
                defaultValue = "false";
                break;
            case "use_auto_launch":
                defaultValue = "false";
                break;
            case "use_booking_launch":
                defaultValue = "false";
                break;
            case "use_show_icon_statusbar":
                defaultValue = "true";
                break;
            case "filter_alpha":
                defaultValue = "120";
                break;
            case "filter_red":
                defaultValue = "0";
                break;
            case "filter_green":
                defaultValue = "0";
                break;
            case "filter_blue":
                defaultValue = "0";
                break;
            case "booking_launch_hour":
                defaultValue = "";
                break;
            case "booking_launch_minute":
                defaultValue = "";
                break;
        }

        return pref.getString(target, defaultValue);
    }

    private void savePreferences(String kind, String data) {
        SharedPreferences pref = getSharedPreferences(kind, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(kind, data);
        // commit writes synchronously, so the value is stored when this returns.
        editor.commit();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Notification channels exist from Android O on. Calling this again with the same ID does
        // not add a second channel, and the ID must match the one given to the builders below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getResources().getString(R.string.app_name);
            NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = "com.tallador.bluelightfilter.foreground";
            // Low importance shows the notification without sound.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("");
            nMgr.createNotificationChannel(channel);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startCustomForeground() {
        createNotificationChannel();

        Notification notification;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent plusIntent = new Intent(this, ScreenFilterService.class);
        plusIntent.setAction(Constants.ACTION.PROTECTLEVELUP_ACTION);
        // All three service PendingIntents use request code 0, but their actions differ, so the
        // system keeps them as separate PendingIntents instead of merging them.
        PendingIntent plusPendingIntent = PendingIntent.getService(this, 0, plusIntent, 0);

        Intent minusIntent = new Intent(this, ScreenFilterService.class);
        minusIntent.setAction(Constants.ACTION.PROTECTLEVELDOWN_ACTION);
        PendingIntent minusPendingIntent = PendingIntent.getService(this, 0, minusIntent, 0);

        Intent stopIntent = new Intent(this, ScreenFilterService.class);
        stopIntent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher);

        // The status-bar icon setting defaults to true when never saved. The two builders differ
        // only in PRIORITY_MIN; before Android O that keeps the icon out of the status bar, while
        // from O the channel's importance applies instead.
        if (Boolean.valueOf(getPreferences("use_show_icon_statusbar"))) {
            notification = new NotificationCompat.Builder(this, "com.tallador.bluelightfilter.foreground")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(getResources().getString(R.string.notification_ticker))
                    .setContentText(getResources().getString(R.string.notification_contents))
                    .setSmallIcon(R.drawable.ic_small)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 64, 64, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .addAction(R.drawable.ic_rate_up, getResources().getString(R.string.protection_level_up), plusPendingIntent)
                    .addAction(R.drawable.ic_rate_down, getResources().getString(R.string.protection_level_down), minusPendingIntent)
                    .addAction(R.drawable.ic_power, getResources().getString(R.string.power_off), stopPendingIntent)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this, "com.tallador.bluelightfilter.foreground")
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setTicker(getResources().getString(R.string.notification_ticker))
                    .setContentText(getResources().getString(R.string.notification_contents))
                    .setSmallIcon(R.drawable.ic_small)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 64, 64, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .addAction(R.drawable.ic_rate_up, getResources().getString(R.string.protection_level_up), plusPendingIntent)
                    .addAction(R.drawable.ic_rate_down, getResources().getString(R.string.protection_level_down), minusPendingIntent)
                    .addAction(R.drawable.ic_power, getResources().getString(R.string.power_off), stopPendingIntent)
                    .build();
        }

        // Puts the service in the foreground under Constants' notification ID, making it less
        // likely to be killed while the overlay is shown.
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
    }
}
