/*
 * Password gate shown before the main menu. onCreate marks MainMenu.appReady false. OK compares
 * the entry with main.password, ignoring case: a match sets appReady true and returns RESULT_OK.
 * An entry matching a stored, non-empty reset code clears the saved password and also returns
 * RESULT_OK. Any other entry clears the field and shows a toast. Cancel returns RESULT_CANCELED,
 * and the back key closes without setting a result. onResume raises the keyboard after a short
 * delay.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lib.valneria.MainMenu;
import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.utils.AppUtils;
import valneria.utils.ThemeLib;

import java.util.Timer;
import java.util.TimerTask;

public class PasswordActivity extends Activity{

	Intent intent;
	
	private Button okButton;
	private Button cancelButton;	
	private TextView passwordField;
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Vibrate
			if (main.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) PasswordActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
	        	vibrator.vibrate(main.vibrateDuration);
			}
			
			// One listener serves both buttons, told apart by comparing the clicked view with the
			// stored references.
			if(view == okButton){
				// The reset code is a setting of its own; none is set by default, so none unlocks
				String resetCode = AppUtils.getStringPref(PasswordActivity.this, "keyPWDReset", "");
				// equalsIgnoreCase means "AbC" unlocks a stored password of "abc".
				if(passwordField.getText().toString().equalsIgnoreCase(main.password)){
					// Start
					MainMenu.appReady = true;
					// 隱藏鍵盤
					InputMethodManager in = (InputMethodManager)PasswordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
					// 返回
					setResult(RESULT_OK, intent);
					// Exit
					PasswordActivity.this.finish();
				} else if (!AppUtils.isEmpty(resetCode) && passwordField.getText().toString().equalsIgnoreCase(resetCode)) {
					// 重設密碼
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PasswordActivity.this);
					// Clears the in-memory password and the stored "keyPWD" value together.
					// commit() writes synchronously before the screen closes. This path does not
					// set appReady.
					main.password = "";
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("keyPWD", main.password);
					editor.commit();
					
					// Show Toast
					main.showToastWithDuration(PasswordActivity.this, getResources().getString(R.string.empty_pwdreset), false);
					// 隱藏鍵盤
					InputMethodManager in = (InputMethodManager)PasswordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
					// 返回
					setResult(RESULT_OK, intent);
					// Exit
					PasswordActivity.this.finish();
				} else {
					// 密碼錯誤, 清除輸入
					passwordField.setText("");
					// Show Toast
					main.showToastWithDuration(PasswordActivity.this, getResources().getString(R.string.empty_pwd), false);
				}
			} else if(view == cancelButton){
				// Cancel reports RESULT_CANCELED and leaves appReady as onCreate set it, false.
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隱藏標題列
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		main.setLocale(PasswordActivity.this, main.languageCode);
		setContentView(R.layout.emptyview);
		
		// Track analytics
		AnalyticsTracker.trackScreen(PasswordActivity.this, "密碼輸入頁面");

		intent = getIntent();
		// Reset on every creation, so only the matching-password path below marks the app ready.
		MainMenu.appReady = false;
		
        okButton = (Button)findViewById(R.id.mPassOK);
        cancelButton = (Button)findViewById(R.id.mPassCancel);
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        passwordField = (EditText)findViewById(R.id.iPass);
        
        // 套用主題
		applyTheme();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Make the keyboard pop up automatically
		// Timer task for keyboard display delay.
		Timer timer = new Timer();
		// The 500 ms delay lets the window take focus before the keyboard is toggled. The task
		// runs on the Timer's own thread, not the UI thread, and each resume creates a new Timer.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					InputMethodManager inputManager = (InputMethodManager) PasswordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }, 500);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// A repeat count is never negative, so every back press, including held repeats, finishes
		// here without calling super. With no setResult call, the caller receives RESULT_CANCELED.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() >= 0)) {
			MainMenu.appReady = false;
			PasswordActivity.this.finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}		
		return result;
	}
	
	/**
	 *  套用主題背景與文字顏色
	 */
	private void applyTheme() {
        // Themes the background and both text views from the current ThemeLib settings.
        ThemeLib themeLib = new ThemeLib(this);
        // 背景
        findViewById(R.id.bg_emptyview).
        	setBackgroundResource(themeLib.getBgResource(ThemeLib.EBgMode.BG));
        // 文字顏色
        passwordField.setTextColor(ContextCompat.getColor(this, 
    			themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
        ((TextView)findViewById(R.id.title_pw)).setTextColor(ContextCompat.getColor(this,
        		themeLib.getBgResource(ThemeLib.EBgMode.TextColor)));
	}
	
}
