/*
 * Lists the cycle records held by CycleAdapter and offers edit, delete and add. The adapter is
 * reloaded on every onResume, so records changed in ExpenseManagerController show up on return. An
 * empty list reveals the mTitleRemind hint. A row tap stores its index in selectedPosition and
 * opens an options dialog; handleOption acts on the choice using that stored index.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.config.Config;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.model.TransactionRecord;
import valneria.utils.AppUtils;
import valneria.utils.ThemeLib;
import valneria.viewcontroller.adapter.CycleAdapter;

import java.util.ArrayList;
import java.util.List;

public class CycleView extends Activity implements AdapterView.OnItemClickListener {

    CycleAdapter adapter;
    @BindView(R.id.btn_back)
    Button mBtnBack;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.header)
    RelativeLayout mHeader;
    @BindView(R.id.listview)
    ListView mListview;
    @BindView(R.id.bg)
    LinearLayout mBg;
    @BindView(R.id.btn_add)
    Button mBtnAdd;
    @BindView(R.id.title_remind)
    TextView mTitleRemind;
    /**
     * Set on each row tap and read later by handleOption, after the dialog has closed.
     */
    private int selectedPosition = 0; // 點選的選項

    /**
     * Only forwards to super; the list refresh after editing or adding comes from onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackScreen(this, "固定收支提醒頁面");
        setContentView(R.layout.cycleview);

        // Fills the @BindView fields, which the adapter setup and applyTheme below need.
        ButterKnife.bind(this);

        adapter = new CycleAdapter(this);
        mListview.setAdapter(adapter);
        mListview.setOnItemClickListener(this);

        // 佈景設定
        applyTheme();
    }

    public void onResume() {
        super.onResume();
        // Also runs on first show, so the list loads here rather than in onCreate.
        adapter.reload();
        adapter.notifyDataSetChanged();

        // 設定是否顯示無資料提示
        List<TransactionRecord> list = adapter.getCycles();
        // A null or empty list shows the no-data hint; one or more records hide it.
        if (list != null && list.size() > 0)
            mTitleRemind.setVisibility(View.GONE);
        else
            mTitleRemind.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Listview點擊事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        main.vibrate2(CycleView.this);

        selectedPosition = position;
        showOptionsDialog();
    }

    private void showOptionsDialog() {
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.btn_edit));
        list.add(getResources().getString(R.string.btn_delete));

        // Index 0 is edit and index 1 is delete; handleOption relies on this order.
        final CharSequence[] options = list.toArray(new String[list.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(CycleView.this);
        // Picking any item closes the dialog and acts at once; 0 only sets the initially checked
        // item.
        builder.setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                handleOption(which);
            }
        });
        builder.setTitle(getResources().getString(R.string.main_menu3_title));
        // Just dismisses; selectedPosition keeps its value, but nothing is done with it.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialogs = builder.create();
        dialogs.show();
    }

    /**
     * 處理指令事件
     */
    private void handleOption(int position) {
        main.vibrate2(CycleView.this);

        if (position == 0) {
            // --** 編輯
            // --** 取得位置上的ID
            TransactionRecord cycle = adapter.getCycles().get(selectedPosition);
            // Edit opens ExpenseManagerController in cycle mode with mode "1", the record id as a
            // string and its type. For example, record 42 of type 2 sends modeid "42" and modeType
            // 2.
            Intent myIntent = new Intent();
            myIntent.setClass(CycleView.this, ExpenseManagerController.class);
            Bundle bundle = new Bundle();
            bundle.putString("mode", "1");
            bundle.putString("modeid", Integer.toString(cycle.recordId));
            bundle.putInt("modeType", cycle.type);
            bundle.putInt("Mode_Recording", Config.ERecordMode.Cycle.getValue());
            myIntent.putExtras(bundle);
            startActivityForResult(myIntent, 1001);
        }

        if (position == 1) {
            // Deleting does not pass through onResume, so the hint is updated right here from the
            // remaining list.
            adapter.removeCycle(selectedPosition);
            mTitleRemind.setVisibility(adapter.getCycles() != null && adapter.getCycles().size() > 0 ? View.GONE : View.VISIBLE);

            main.showToast(this, getString(R.string.cycle_delete));
        }
    }

    /**
     * Bound to both buttons by the view binding; each click vibrates first.
     */
    @OnClick({R.id.btn_add, R.id.btn_back})
    public void onViewClicked(View view) {
        main.vibrate2(CycleView.this);

        switch (view.getId()) {
            case R.id.btn_add:
                // Add sends kind "1001" and modeType 1 in cycle mode, with no record id.
                Intent myIntent = new Intent();
                myIntent.setClass(CycleView.this, ExpenseManagerController.class);
                Bundle b = new Bundle();
                b.putString("kind", "1001");
                b.putInt("modeType", 1);
                b.putInt("Mode_Recording", Config.ERecordMode.Cycle.getValue());
                myIntent.putExtras(b);
                startActivityForResult(myIntent, 1001);
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Only the background and the hint's text colour follow the theme here.
     */
    private void applyTheme() {
        final ThemeLib themeLib = new ThemeLib(this);

        mBg.setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.BG));
        mTitleRemind.setTextColor(ContextCompat.getColor(this, themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
    }
}
