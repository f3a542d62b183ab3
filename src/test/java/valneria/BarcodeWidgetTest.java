/*
 * Checks the barcode home-screen widget together with the brightness service its button drives. A
 * code saved under "keyMobileCode" and a manual screen brightness of 90 are set first. The shadow
 * widget manager then builds the widget, whose text, image and "Brighten" label are checked. Two
 * start commands carrying the "onClick" extra go to one BrightnessService. The first raises
 * brightness to 255, sets "isLit" and relabels the button "Dim"; the second brings back 90 and
 * "Brighten".
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lib.valneria.R;
import com.lib.valneria.WidgetBarcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import valneria.service.BrightnessService;
import valneria.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class BarcodeWidgetTest {

    @Test
    public void widgetShowsTheBarcodeAndItsButtonTogglesBrightness() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.putStringPref(app, "keyMobileCode", "/ABC1234");
        // Manual mode at level 90 is the state the second toggle has to bring back; the last
        // brightness assertion expects exactly 90.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 90);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget runs the WidgetBarcode provider for this layout and returns the new widget
        // id used for every later lookup.
        int id = widgets.createWidget(WidgetBarcode.class, R.layout.widget_barcode);
        View view = widgets.getViewFor(id);
        assertEquals("/ABC1234", ((TextView) view.findViewById(R.id.widget_barcode_text)).getText().toString());
        assertTrue(((ImageView) view.findViewById(R.id.widget_barcode_image)).getDrawable() != null);
        assertEquals("Brighten", ((TextView) view.findViewById(R.id.widget_btn_light)).getText().toString());

        Intent click = new Intent(app, BrightnessService.class).putExtra("onClick", true);
        // create() followed by startCommand(0, 1) runs onStartCommand with start id 1. Idling the
        // main looper lets posted work finish before the preference, the setting and the label are
        // read.
        BrightnessService service = Robolectric.buildService(BrightnessService.class, click).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUtils.getBooleanPref(app, "isLit", false));
        assertEquals(255, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // The view is fetched again from the widget manager so the check reads the widget as last
        // updated, not the view taken before the click.
        assertEquals("Dim", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_btn_light)).getText().toString());

        // The same service instance gets a second click with start id 2, which must toggle back
        // rather than brighten again.
        service.onStartCommand(click, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals("Brighten", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_btn_light)).getText().toString());
    }
}
