/*
 * Builds the home-screen widget from two prefs each time the system asks for an update. The stored
 * mobile barcode is shown both as text and as a 600 by 120 Code 39 bitmap, and the isLit flag
 * picks the light button's label. A tap on the button goes to BrightnessService through a service
 * PendingIntent. The widget itself changes only when a later update runs onUpdate again.
 */
package com.lib.valneria;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.google.zxing.BarcodeFormat;

import valneria.service.BrightnessService;
import valneria.utils.AppUtils;
import valneria.utils.BarcodeUtils;

/**
 * Home-screen widget that shows the bound mobile barcode (keyMobileCode) as a Code 39 image. Its
 * button starts BrightnessService with onClick=true, which toggles full brightness and broadcasts
 * the update that redraws the button for the new isLit state.
 */
public class WidgetBarcode extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        String code = AppUtils.getStringPref(context, "keyMobileCode", "");
        boolean isLit = AppUtils.getBooleanPref(context, "isLit", false);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_barcode);
        // With no code stored, the text shows widget_barcode_none and no bitmap is set on the
        // image view.
        views.setTextViewText(R.id.widget_barcode_text, AppUtils.isEmpty(code) ? context.getString(R.string.widget_barcode_none) : code);
        try {
            if (!AppUtils.isEmpty(code)) {
                views.setImageViewBitmap(R.id.widget_barcode_image, BarcodeUtils.encodeAsBitmap(code, BarcodeFormat.CODE_39, 600, 120));
            }
        } catch (Exception e) {
            // An encoding failure only drops the image; the text and the button are still set
            // below.
            e.printStackTrace();
        }
        // The label names what a tap will do, so a lit screen shows widget_light_off.
        views.setTextViewText(R.id.widget_btn_light, context.getString(isLit ? R.string.widget_light_off : R.string.widget_light_on));
        Intent intent = new Intent(context, BrightnessService.class);
        intent.putExtra("onClick", true);
        views.setOnClickPendingIntent(R.id.widget_btn_light,
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The same RemoteViews is pushed to every widget id at once.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
