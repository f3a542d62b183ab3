/*
 * Shows two help texts built from HTML string resources with tappable links, and closes on the
 * back button.
 */
package valneria.viewcontroller.einvoice;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.R;
import com.lib.valneria.main;

public class TeachAssignActivity extends Activity {

    @BindView(R.id.text_message1)
    TextView mTextMessage1;
    @BindView(R.id.text_message2)
    TextView mTextMessage2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teach_assign_layout);
        ButterKnife.bind(this);
        // The HTML is turned into styled text, so any link markup in the resource becomes a
        // clickable span.
        mTextMessage1.setText(Html.fromHtml(getString(R.string.str_teach_assign1)));
        mTextMessage2.setText(Html.fromHtml(getString(R.string.str_teach_assign2)));
        // Without LinkMovementMethod the spans would show as links but would not respond to taps.
        mTextMessage1.setMovementMethod(LinkMovementMethod.getInstance());
        mTextMessage2.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @OnClick(R.id.btn_back)
    public void onViewClicked() {
        main.vibrate2(this);
        finish();
    }
}
