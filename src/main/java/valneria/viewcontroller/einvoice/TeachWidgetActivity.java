/*
 * Shows a static help layout and closes on the back button.
 */
package valneria.viewcontroller.einvoice;

import android.app.Activity;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.R;
import com.lib.valneria.main;

public class TeachWidgetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teach_widget_layout);
        // There are no bound fields here. The bind only attaches the back-button click handler.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btn_back)
    public void onViewClicked() {
        main.vibrate2(this);
        finish();
    }
}
