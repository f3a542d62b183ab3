/*
 * Splash screen: on creation it binds its image view, fades it in with a loaded animation, and
 * posts a delayed message to its own handler. About 500 ms later the handler opens the main menu,
 * finishes this screen and swaps the transition animation. Destroying the screen first drops any
 * pending message, so leaving early never opens the menu.
 */
package com.lib.valneria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

public class CoverView extends Activity {
    // 畫面資源
    @BindView(R.id.cover_image)
    ImageView mCoverImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cover);
        // Must come after setContentView, because binding looks the image up in the layout that
        // was just set.
        ButterKnife.bind(this);

        Animation ani1 = AnimationUtils.loadAnimation(this,R.anim.alpha_up);
        mCoverImage.setAnimation(ani1);
        ani1.startNow();

        // Message code 0 is the one the handler below acts on; any other value is ignored.
        mNavigateHandler.sendEmptyMessageDelayed(0, 500L);
    }

    @Override
    protected void onDestroy() {
        mNavigateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }



    private Handler mNavigateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 依訊息執行動作
            switch (msg.what) {
                case 0:
                {
                    //開啟新Activity
                    Intent i = new Intent();
                    i.setClass(CoverView.this, com.lib.valneria.MainMenu.class);
                    startActivity(i);
                    finish();
                    //設定過場動畫
                    overridePendingTransition(R.anim.pop_break,R.anim.alpha_down);
                    break;
                    }
                default:
                {
                    break;
                }
            }
        }
    };
}
