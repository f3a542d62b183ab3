/*
 * Static helpers show AlertDialogs on an Activity: text input, confirm, two-step retry confirm and
 * plain message, each reporting the pressed button to a callback. Each one first checks
 * isActivityAlive and does nothing for a non-Activity or finishing context. It then builds the
 * dialog inside runOnUiThread, so callers may use any thread. The loading dialog is an instance
 * member: showLoadingDialog stores the dialog in the instance and its text view in a static field.
 * updateLoadingMessage rewrites that text, and dismissLoadingDialog on the same instance closes
 * it.
 */
package valneria.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lib.valneria.R;

public class DialogUtilis {
	/**
	 * Set by showLoadingDialog on the UI thread and cancelled by dismissLoadingDialog.
	 */
	private AlertDialog loadingDialog;
	/**
	 * Static, so updateLoadingMessage reaches the text view of the last loading dialog shown by
	 * any instance. It is null until then, and updates are skipped.
	 */
	private static TextView messageView;



	/**
	 * 確認是否為一個Activity
	 * @param context
	 * @return
	 */
	public static boolean isActivityAlive(Context context) {
		// A non-Activity context, such as an application context, and a finishing activity both
		// return false.
		if (context instanceof Activity
				&& !((Activity) context).isFinishing()) {
			return true;
		}
		return false;
	}

	/**
	 * 簡單輸入對話框
	 * @param context
	 * @param title
	 * @param text
	 * @param callback
	 */
	public static void showInputDialog(Context context, final String title,final String text, final TextInputCallback callback) {

		if (isActivityAlive(context)) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// context is the Activity checked above, and the dialog is built on its UI
					// thread.
					AlertDialog.Builder alert = new AlertDialog.Builder(context);

					alert.setTitle(title);


					// Set an EditText view to get user input
					final EditText input = new EditText(context);
					input.setText(text);
					alert.setView(input);

					// OK returns the edited text; Cancel returns false with null. Closing the
					// dialog with back or an outside touch calls neither, since it is left
					// cancelable.
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							callback.onInput(true, input.getText().toString());
						}
					});

					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							callback.onInput(false, null);
						}
					});

					alert.show();
				}
			});
		}
	}

	/**
	 * ok is true only for the OK button, and input is null otherwise.
	 */
	public interface TextInputCallback {
		void onInput(boolean ok, String input);
	}

	/**
	 * 自訂確認對話框
	 * @param context
	 * @param title
	 * @param messageStr
	 * @param okStr
	 * @param noStr
	 * @param callback
	 */
	public static void showCustomConfirmDialog(Context context, final String title, final String messageStr, final String okStr, final String noStr, final ConfirmCallback callback) {

		if (isActivityAlive(context)) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Button labels come from the caller here, while the other confirm dialogs use
					// dlg_ok and dlg_nok.
					AlertDialog.Builder alert = new AlertDialog.Builder(context)
							.setTitle(title)
							.setMessage(messageStr)
							.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callback.onConfirm(true);
									dialog.dismiss();
								}
							})
							.setNegativeButton(noStr, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callback.onConfirm(false);
									dialog.dismiss();
								}
							})
							.setCancelable(false); // dialog界面，按下按鈕以外的事件

					alert.create().show();

				}
			});
		}
	}

	/**
	 * 自訂確認對話框
	 * @param context
	 * @param titleOK
	 * @param titleNOK
	 * @param messageOK
	 * @param messageNOK
	 * @param callback
	 */
	public static void showRetryConfirmDialog(Context context, final String titleOK, final String titleNOK, final String messageOK, final String messageNOK, final ConfirmCallback callback) {

		if (isActivityAlive(context)) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					AlertDialog.Builder alert = new AlertDialog.Builder(context)
							.setTitle(titleOK)
							.setMessage(messageOK)
							.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// OK reports nothing yet: it opens showConfirmDialog with the
									// second title and message and the same callback, so the
									// result comes from that dialog. No on this first dialog
									// reports false at once.
									dialog.dismiss();
									showConfirmDialog(context, titleNOK, messageNOK, callback);
								}
							})
							.setNegativeButton(R.string.dlg_nok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callback.onConfirm(false);
									dialog.dismiss();
								}
							})
							.setCancelable(false); // dialog界面，按下按鈕以外的事件

					alert.create().show();

				}
			});
		}
	}

	/**
	 * 確認對話框
	 * @param context
	 * @param title
	 * @param messageStr
	 * @param callback
	 */
	public static void showConfirmDialog(Context context, final String title, final String messageStr, final ConfirmCallback callback) {

		if (isActivityAlive(context)) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					AlertDialog.Builder alert = new AlertDialog.Builder(context)
							.setTitle(title)
							.setMessage(messageStr)
							.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callback.onConfirm(true);
									dialog.dismiss();
								}
							})
							.setNegativeButton(R.string.dlg_nok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									callback.onConfirm(false);
									dialog.dismiss();
								}
							})
							.setCancelable(false); // dialog界面，按下按鈕以外的事件

					alert.create().show();

				}
			});
		}
	}

	/**
	 * 顯示提示訊息
	 * @param context
	 * @param title
	 * @param messageStr
	 */
	public static void showMessageDialog(Context context, final String title, final String messageStr) {

		if (isActivityAlive(context)) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// This dialog has no callback and is left cancelable, so back also closes it.
					AlertDialog.Builder alert = new AlertDialog.Builder(context)
							.setTitle(title)
							.setMessage(messageStr)
							.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

					alert.create().show();

				}
			});
		}
	}

	/**
	 * passIt is true for the positive button and false for the negative.
	 */
	public interface ConfirmCallback {
		void onConfirm(boolean passIt);
	}

	/**
	 * 載入中對話框
	 * @param context
	 * @param title
	 */
	public void showLoadingDialog(Context context, final String title) {
		if (isActivityAlive(context)) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					LayoutInflater inflater = ((Activity) context).getLayoutInflater();
					View dialogView = inflater.inflate(R.layout.fragment_load_dialog, null);
					messageView = (TextView) dialogView.findViewById(R.id.text_msg);
					// title is used as a format string with 0 as its first argument, so "Loading
					// %d%%" shows "Loading 0%". A title without a placeholder shows as is.
					messageView.setText(String.format(title, 0));
					loadingDialog = builder
							.setView(dialogView)
							.show();
					// Made non-cancelable after show, so back cannot close it; only
					// dismissLoadingDialog does.
					loadingDialog.setCancelable(false);
				}
			});
		}
	}

	/**
	 * 更新載入訊息百分比說明
	 * @param context
	 * @param progress
	 */
	public static void updateLoadingMessage(Context context, final int progress) {
		if (isActivityAlive(context)) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The text is formatted from the msg_wait_dealing string with progress, not
					// from the title given to showLoadingDialog.
					if (messageView != null)
						messageView.setText(String.format(context.getString(R.string.msg_wait_dealing), progress));
				}
			});
		}
	}

	/**
	 * 關閉載入中對話框
	 */
	public void dismissLoadingDialog() {
		// Does nothing if showLoadingDialog has not yet run its UI-thread part on this instance.
		// cancel is called directly rather than posted to the UI thread.
		if (loadingDialog != null) {
			loadingDialog.cancel();
		}
	}

	/**
	 * Holds only the EState values and declares no methods.
	 */
	public interface IReqFullCallback {
		public enum EState {
			OK, Next, Cancel
		}
	}



}
