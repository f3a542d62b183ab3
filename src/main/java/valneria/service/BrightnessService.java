/*
 * Toggles the screen between full brightness and the earlier level, then refreshes the barcode
 * widget. Each start with the onClick extra flips the isLit preference. Turning on saves the
 * current level to brightness_temp and switches automatic mode to manual. Turning off restores
 * that level and, if this instance switched the mode, sets automatic mode again. Before API 17 the
 * level is also pushed through a temporary window.
 */
package valneria.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lib.valneria.R;
import com.lib.valneria.WidgetBarcode;

import valneria.utils.AppUtils;

public class BrightnessService extends Service {
    /**
     * Last level read from the system; only values other than 255 are copied to brightness_temp.
     */
    int savedBrightness;
    /**
     * Records whether turning on switched off automatic mode; it lives only in this instance,
     * while the level is kept in preferences.
     */
    boolean changedMode;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The target state is the opposite of the stored flag, so each click toggles.
        boolean isLit = !AppUtils.getBooleanPref(this, "isLit", false);

        // A START_STICKY restart can deliver a null intent; starts without onClick change nothing.
        if (intent != null && intent.getBooleanExtra("onClick", false)) {
            setLit(isLit);
        }

        return START_STICKY;
    }

    private void setLit(boolean isLit) {
        if (isLit) {
            if (getBrightnessMode() == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                changedMode = true;
                setManualBrightness();
            } else {
                changedMode = false;
            }

            // Read before 255 is written, so turning off can restore this level.
            saveBrightness();

            // 255 is the top of the system brightness range.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                applyWindowBrightness(255);
            }

            AppUtils.putBooleanPref(this, "isLit", true);
        } else {
            if (changedMode) {
                setAutoBrightness();
            }

            // Falls back to 128 when no level was ever saved.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, AppUtils.getIntPref(this, "brightness_temp", 128));

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                applyWindowBrightness(AppUtils.getIntPref(this, "brightness_temp", 128));
            }

            AppUtils.putBooleanPref(this, "isLit", false);
        }

        notifyWidget();
    }

    private void saveBrightness() {
        try {
            savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            savedBrightness = 128;
            e.printStackTrace();
        }

        // Skipping 255 stops a second turn-on from overwriting the level to restore; a saved 90
        // survives it.
        if (savedBrightness != 255) {
            AppUtils.putIntPref(this, "brightness_temp", savedBrightness);
        }
    }

    private void notifyWidget() {
        // The update broadcast carries the ids of every placed WidgetBarcode, so the provider gets
        // all of them in one call.
        int[] appWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, WidgetBarcode.class));
        Intent intentUpdate = new Intent(this, WidgetBarcode.class);
        intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        sendBroadcast(intentUpdate);
    }

    public int getBrightnessMode() {
        // Defaults to automatic when the setting is missing, which makes turn-on switch to manual.
        int brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;

        try {
            brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
        }

        return brightnessMode;
    }

    public void setManualBrightness() {
        ContentResolver cResolver = getContentResolver();
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Tells observers of the brightness URI that the mode changed.
        cResolver.notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
    }

    public void setAutoBrightness() {
        ContentResolver cResolver = getContentResolver();
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        cResolver.notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
    }

    // Adds and removes a full-screen window so the new brightness is applied on older releases.
    private void applyWindowBrightness(int brightness) {
        // Equals the JELLY_BEAN_MR1 check in setLit, since that release is API 17.
        if (Build.VERSION.SDK_INT < 17) {
            try {
                WindowManager localWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int realWidth = localWindowManager.getDefaultDisplay().getWidth();
                int realHeight = localWindowManager.getDefaultDisplay().getHeight();

                LinearLayout localLinearLayout = new LinearLayout(this);
                WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
                localLayoutParams.x = 0;
                localLayoutParams.y = 0;
                localLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                localLayoutParams.format = PixelFormat.RGBA_8888;
                localLayoutParams.width = realWidth;
                localLayoutParams.height = realHeight;
                // Scales the 0 to 255 setting to the window's 0.0 to 1.0 range; 128 gives about
                // 0.502.
                localLayoutParams.screenBrightness = (brightness / 255.0f);
                localWindowManager.addView(localLinearLayout, localLayoutParams);
                localWindowManager.removeView(localLinearLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
