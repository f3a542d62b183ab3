/*
 * Login and registration screen with email and password, plus sign-in through Facebook and Google
 * accounts against a cloud account service. mMode decides how updateModeViews labels the form and
 * what the main button does, and onViewClicked sends each tap to its handler. The social helpers
 * are built in onCreate; their listeners turn profile data into a LoginInfo for loginWithSocial,
 * which checks it and posts the token. A successful login stores account preferences, sets
 * RESULT_OK and finishes. A social login first runs two MoneyApi calls in sequence.
 */
package valneria.viewcontroller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.AchievementHelper;
import valneria.helper.AesUtil;
import valneria.helper.MoneyApi;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.cloud.CWCloudLoginAsync;
import valneria.helper.cloud.CloudAccountManager;
import valneria.helper.cloud.CloudCallback;
import valneria.helper.cloud.SignUpTask;
import valneria.helper.oauth.FacebookHelper;
import valneria.helper.oauth.GooglePlusHelper;
import valneria.utils.AppUtils;
import android.support.v7.app.AppCompatActivity;

public class Login extends AppCompatActivity {
  /**
   * Read by updateModeViews and by the btn_normal branch of onViewClicked; toggleMode is the only
   * method that changes it.
   */
  private int mMode = 0;  // 0 : login, 1 : registration

  @BindView(R.id.btn_back)
  Button mBtnBack;
  @BindView(R.id.text_title_page)
  TextView mTextTitlePage;
  @BindView(R.id.edit_account)
  EditText mEditAccount;
  @BindView(R.id.edit_password)
  EditText mEditPassword;
  @BindView(R.id.edit_password_again)
  EditText mEditPasswordAgain;
  @BindView(R.id.text_forgive)
  TextView mTextForgive;
  @BindView(R.id.btn_normal)
  Button mBtnNormal;
  @BindView(R.id.btn_googleplus)
  Button mBtnGoogleplus;
  @BindView(R.id.btn_facebook)
  Button mBtnFacebook;
  @BindView(R.id.text_bottom_func)
  TextView mTextBottomFunc;
  @BindView(R.id.root)
  LinearLayout mRoot;
  @BindView(R.id.check_terms)
  CheckBox mCheckTerms;
  @BindView(R.id.group_password_again)
  RelativeLayout mGroupPasswordAgain;
  @BindView(R.id.text_terms2)
  TextView mTextTerms2;

  /**
   * Both are created in initSocialLogin during onCreate. onActivityResult and onDestroy use them
   * without a null check, so they depend on onCreate having finished.
   */
  private FacebookHelper mFacebookHelper = null;
  private GooglePlusHelper mGoogleHelper = null;

  /**
   * Carries one social account's profile into loginWithSocial; loginType is set to "Facebook" or
   * "GooglePlus" and selects the analytics labels, the server login mode and which provider is
   * signed out.
   */
  class LoginInfo {
    String name;
    String email;
    String token;
    String userId;
    String loginType;
    String appId;
    String avatarUrl;
  }

  private final String mFacebookAppId = "YOUR_FACEBOOK_APP_ID";

  public Login() {

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result goes to both helpers without checking requestCode, so a sign-in flow started by
    // either helper can complete here.
    mFacebookHelper.onActivityResult(requestCode, resultCode, data);
    mGoogleHelper.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Android requires window features to be requested before content is set, so this call must
    // come before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.login);
    // Binding must follow setContentView so the views exist; updateModeViews just below already
    // writes to these fields.
    ButterKnife.bind(this);

    main.setLocale(this, main.languageCode);
    AnalyticsTracker.trackScreen(this, "登入頁面");

    // updateModeViews needs the bound views. initSocialLogin creates the helpers that the click
    // handlers and onActivityResult use.
    updateModeViews();
    initSocialLogin();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Ends both provider sessions when the screen goes away, so no social sign-in state outlives
    // this activity.
    mFacebookHelper.logout();
    mGoogleHelper.signOut();
  }

  /**
   * Mode 0 shows the forgot-password link and hides the confirm-password group. Mode 1 does the
   * reverse, and it sets the button and bottom-link texts to their registration forms.
   */
  private void updateModeViews() {
    if (mMode == 0) {
      mTextTitlePage.setText(R.string.str_fast_login);

      mTextForgive.setVisibility(View.VISIBLE);
      mGroupPasswordAgain.setVisibility(View.GONE);

      mBtnNormal.setText(R.string.str_login);
      mBtnGoogleplus.setText(R.string.str_google_login);
      mBtnFacebook.setText(R.string.str_fb_login);

      mTextBottomFunc.setText(R.string.str_change_reg);
    } else {
      mTextTitlePage.setText(R.string.str_fast_reg);

      mTextForgive.setVisibility(View.GONE);
      // Emptied each time registration is shown, so the mismatch check in registerNormal compares
      // against fresh input.
      mEditPasswordAgain.setText("");  // Clear the text.
      mGroupPasswordAgain.setVisibility(View.VISIBLE);

      mBtnNormal.setText(R.string.str_register);
      mBtnGoogleplus.setText(R.string.str_google_reg);
      mBtnFacebook.setText(R.string.str_fb_reg);

      mTextBottomFunc.setText(R.string.str_change_login);
    }

    // add underline to text
    mTextTerms2.setPaintFlags(mTextTerms2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
  }

  /**
   * Builds both social helpers. Facebook reports login state and profile through LoginListener;
   * Google reports one result through SignInListener. Both paths end in loginWithSocial.
   */
  private void initSocialLogin() {
    mFacebookHelper = new FacebookHelper(this, new FacebookHelper.LoginListener() {
      @Override
      public void onStateChanged(FacebookHelper.FBState state) {
        // Only the Login state shows the logout label; any other state shows the login label.
        if (state == FacebookHelper.FBState.Login) {
          mBtnFacebook.setText(R.string.str_fb_btn_logout);
        } else {
          mBtnFacebook.setText(R.string.str_fb_btn_login);
        }
      }

      @Override
      public void onProfile(Bundle info) {
        // A missing bundle or an empty email stops here with no toast, so loginWithSocial never
        // sees a Facebook profile without an email.
        if (info == null) return;
        if (AppUtils.isEmpty(info.getString("email")) == true) return;

        LoginInfo loginInfo = new LoginInfo();
        // The names are joined with no separator, e.g. last_name "Lee" and first_name "Ann" give
        // "LeeAnn".
        loginInfo.name = info.getString("last_name") + info.getString("first_name");
        loginInfo.email = info.getString("email");
        loginInfo.userId = info.getString("idFacebook");
        loginInfo.token = info.getString("token");
        loginInfo.appId = getString(R.string.facebook_app_id);
        loginInfo.loginType = "Facebook";
        loginInfo.avatarUrl = info.getString("profile_pic");
        loginWithSocial(loginInfo);
      }
    });

    mGoogleHelper = new GooglePlusHelper(this);
    mGoogleHelper.setSignInListener(new GooglePlusHelper.SignInListener() {
      @Override
      public void onResult(boolean isLogin, GoogleSignInAccount account) {
        // Only a successful sign-in reads the account; a failed one just resets the button label.
        if (isLogin == true) {
          LoginInfo loginInfo = new LoginInfo();
          loginInfo.name = account.getDisplayName();
          loginInfo.email = account.getEmail();
          loginInfo.userId = account.getId();
          loginInfo.token = account.getIdToken();
          loginInfo.appId = getString(R.string.server_client_id);
          loginInfo.loginType = "GooglePlus";

          // When there is no photo the avatar becomes "" rather than null, so the key_user_avatar
          // preference gets a string.
          if (account.getPhotoUrl() != null) {
            loginInfo.avatarUrl = account.getPhotoUrl().toString();
          } else {
            loginInfo.avatarUrl = "";
          }
          loginWithSocial(loginInfo);

          // The label changes after loginWithSocial returns; the server login it starts is
          // asynchronous, so this does not mean the server login succeeded.
          mBtnGoogleplus.setText(R.string.str_google_btn_logout);
        } else {
          mBtnGoogleplus.setText(R.string.str_google_btn_login);
        }
      }
    });
  }

  /**
   * Vibrates on every tap, then dispatches on the view id; these are the same seven ids that
   * Login_ViewBinding attaches listeners to.
   */
  @OnClick({R.id.btn_back, R.id.text_forgive, R.id.btn_normal, R.id.btn_googleplus, R.id.btn_facebook, R.id.text_bottom_func, R.id.text_terms2})
  public void onViewClicked(View view) {
    main.vibrate2(this);
    switch (view.getId()) {
      case R.id.btn_back: {
        finish();
        break;
      }
      case R.id.text_forgive: {
        openForgotPasswordPage();
        break;
      }
      case R.id.btn_normal: {
        // The same button logs in when mMode is 0 and registers otherwise.
        if (mMode == 0) {
          loginNormal();
        } else {
          registerNormal();
        }
        break;
      }
      case R.id.btn_googleplus: {
        onGoogleClicked();
        break;
      }
      case R.id.btn_facebook: {
        onFacebookClicked();
        break;
      }
      case R.id.text_bottom_func: {
        toggleMode();
        break;
      }
      // Opens the terms page in an external viewer through an ACTION_VIEW intent.
      case R.id.text_terms2: {
        AnalyticsTracker.trackScreen(this, "登入條款頁面");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ledger-portal.example/policy"));
        startActivity(intent);
        break;
      }
    }
  }

  private void toggleMode() {
    if (mMode == 0) {
      mMode = 1;
    } else {
      mMode = 0;
    }
    updateModeViews();
  }

  private void openForgotPasswordPage() {
    AnalyticsTracker.trackLogin(this, "登入-忘記密碼");
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sync.ledger-cloud.example/reset_form"));
    startActivity(intent);
  }

  /**
   * Checks run in this order: empty email, email format, empty password, confirmation mismatch,
   * terms box. The first failure shows its toast and stops. The credentials are saved before the
   * request, with the password encrypted using the device's unique id as the key.
   */
  private void registerNormal() {
    AnalyticsTracker.trackLogin(this, "登入-進行一般註冊");
    String email = mEditAccount.getText().toString();
    String password = mEditPassword.getText().toString();
    String password2 = mEditPasswordAgain.getText().toString();

    if (AppUtils.isEmpty(email)) {
      main.showToast(this, getString(R.string.cwc_email_check));
    } else if (!AppUtils.isEmail(email)) {
      main.showToast(this, getString(R.string.cwc_email_format_invalid));
    } else if (AppUtils.isEmpty(password)) {
      main.showToast(this, getString(R.string.cwc_pass_check));
    } else if (!password.equals(password2)) {
      main.showToast(this, getString(R.string.cwc_pass_double_check));
    } else {
      if (isTermsChecked() == false) return;

      AppUtils.putStringPref(this, "keyCWC_email", email);
      AppUtils.putStringPref(this, "keyCWC_pass", AesUtil.encryptText(password, AppUtils.getUniqueId(this)));

      // Both codes default to "" when they were never stored.
      String mobileCode = AppUtils.getStringPref(this, "keyMobileCode", "");
      String verifyCode = AppUtils.getStringPref(this, "keyVerifyCode", "");

      SignUpTask signupTask = new SignUpTask(this, new CloudCallback() {
        @Override
        public void onSuccess(String message) {
          AnalyticsTracker.trackLogin(Login.this, "登入-一般註冊成功");
          main.showToast(Login.this, message);

          // The callback's thread is not assumed, so the view work runs through runOnUiThread.
          // toggleMode switches back to mode 0, which does not clear the account or password
          // fields, so loginNormal logs in with the details just registered.
          Login.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              toggleMode();
              loginNormal();
            }
          });
        }

        @Override
        public void onFailure(String message) {
          AnalyticsTracker.trackLogin(Login.this, "登入-一般註冊失敗");
          main.showToast(Login.this, message);
        }
      });

      // The arguments are positional: endpoint, email, password, four empty strings, mobile code,
      // verify code and app version.
      signupTask.execute(new String[]{"https://sync.ledger-cloud.example/api", email, password, "", "", "", "", mobileCode, verifyCode, getString(R.string.app_ver)});
    }
  }

  /**
   * Same checks as registerNormal minus the confirmation, then the terms box. The email and
   * encrypted password are stored before the asynchronous login starts.
   */
  private void loginNormal() {
    String email = mEditAccount.getText().toString();
    String password = mEditPassword.getText().toString();

    if (AppUtils.isEmpty(email)) {
      main.showToast(this, getString(R.string.cwc_email_check));
    } else if (!AppUtils.isEmail(email)) {
      main.showToast(this, getString(R.string.cwc_email_format_invalid));
    } else if (AppUtils.isEmpty(password)) {
      main.showToast(this, getString(R.string.cwc_pass_check));
    } else {
      if (isTermsChecked() == false) return;

      AppUtils.putStringPref(this, "keyCWC_email", email);
      AppUtils.putStringPref(this, "keyCWC_pass", AesUtil.encryptText(password, AppUtils.getUniqueId(this)));

      CloudCallback callback = new CloudCallback() {
        @Override
        public void onSuccess(String message) {
          // On success a bonus is queued and RESULT_OK is set, and finish returns to the calling
          // activity.
          AchievementHelper.enqueueBonus((Context) Login.this, "EJJ5");
          AnalyticsTracker.trackLogin(Login.this, "登入-一般登入成功");
          main.showToast(Login.this, getString(R.string.cwc_login_ok));
          Intent intent = new Intent();
          setResult(RESULT_OK, intent);
          finish();
        }

        @Override
        public void onFailure(String message) {
        }
      };

      // NORMAL mode sends the endpoint, email and password.
      CWCloudLoginAsync login = new CWCloudLoginAsync(this, callback, CWCloudLoginAsync.EMode.NORMAL);
      login.execute(new String[]{"https://sync.ledger-cloud.example/api", email, password});
    }
  }

  /**
   * Checks email presence, email format and token presence in that order; each failure shows a
   * toast and logs an event labelled by provider. Only then does it check the terms box and store
   * the profile preferences.
   */
  private void loginWithSocial(final LoginInfo info) {
    if (AppUtils.isEmpty(info.email)) {
      main.showToast(this, getString(R.string.cwc_email_check));
      if (info.loginType == "GooglePlus") {
        AnalyticsTracker.trackLogin(this, "登入-Google無法取得Email");
      } else {
        AnalyticsTracker.trackLogin(this, "登入-Facebook無法取得Email");
      }
    } else if (!AppUtils.isEmail(info.email)) {
      main.showToast(this, getString(R.string.cwc_email_format_invalid));
      if (info.loginType == "GooglePlus") {
        AnalyticsTracker.trackLogin(this, "登入-Google取得的Email不合法");
      } else {
        AnalyticsTracker.trackLogin(this, "登入-Facebook取得的Email不合法");
      }
    } else if (AppUtils.isEmpty(info.token)) {
      main.showToast(this, getString(R.string.cwc_err_token));
      if (info.loginType == "GooglePlus") {
        AnalyticsTracker.trackLogin(this, "登入-Google無法取得Token");
      } else {
        AnalyticsTracker.trackLogin(this, "登入-Facebook無法取得Token");
      }
    } else {
      if (isTermsChecked() == false) return;

      AppUtils.putStringPref(this, "keyCWC_email", info.email);
      // The stored password is blanked because this login authenticates with the provider token,
      // not a password.
      AppUtils.putStringPref(this, "keyCWC_pass", "");
      AppUtils.putStringPref(this, "key_user_login_type", info.loginType);
      AppUtils.putStringPref(this, "key_user_name", info.name);
      AppUtils.putStringPref(this, "key_user_avatar", info.avatarUrl);

      CloudCallback callback = new CloudCallback() {
        @Override
        public void onSuccess(String message) {
          main.showToast(Login.this, getString(R.string.cwc_login_ok));
          // Once the server login succeeds, the provider session is no longer needed and is ended.
          if (info.loginType == "GooglePlus") {
            AnalyticsTracker.trackLogin(Login.this, "登入-Google登入成功");
            mGoogleHelper.signOut();
          } else if (info.loginType == "Facebook") {
            AnalyticsTracker.trackLogin(Login.this, "登入-Facebook登入成功");
            mFacebookHelper.logout();
          }

          AchievementHelper.enqueueBonus((Context) Login.this, "EJJ5");

          // The token comes from CloudAccountManager after the server login. syncAndFinish runs
          // whatever the success flag, which chains acquireInvoice, then subscribe, then finish.
          MoneyApi.acquireInvoice(Login.this, CloudAccountManager.getToken(Login.this), new MoneyApi.StringCallback() {
            @Override
            public void onResult(boolean success, String result) {
              syncAndFinish();
            }
          });
        }

        @Override
        public void onFailure(String message) {
          // A failed server login also ends the provider session.
          if (info.loginType == "GooglePlus") {
            mGoogleHelper.signOut();
          } else if (info.loginType == "Facebook") {
            mFacebookHelper.logout();
          }
        }
      };
      CWCloudLoginAsync.EMode loginMode;
      // Any login type other than "GooglePlus" uses FACEBOOK mode.
      if (info.loginType == "GooglePlus") {
        loginMode = CWCloudLoginAsync.EMode.GOOGLE_PLUS;
      } else {
        loginMode = CWCloudLoginAsync.EMode.FACEBOOK;
      }

      CWCloudLoginAsync login = new CWCloudLoginAsync(Login.this, callback, loginMode);
      // Posts the provider token and the app or client id string resource to the auth endpoint.
      login.execute(new String[]{"https://www.ledger-portal.example/a/auth", info.token, info.appId});
    }
  }

  /**
   * Ignores both the success flag and the result, so the screen finishes with RESULT_OK even when
   * subscribe fails.
   */
  private void syncAndFinish() {
    MoneyApi.subscribe(this, CloudAccountManager.getToken(this), new MoneyApi.StringCallback() {
      @Override
      public void onResult(boolean success, String result) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
      }
    });
  }

  /**
   * The terms box is checked first. After that the button toggles: log out when the helper reports
   * Login, otherwise start a login from this activity.
   */
  private void onFacebookClicked() {
    if (isTermsChecked() == false) return;

    if (mFacebookHelper.getState() == FacebookHelper.FBState.Login) {
      mFacebookHelper.logout();
    } else {
      mFacebookHelper.login(this);
    }
  }

  private void onGoogleClicked() {
    if (isTermsChecked() == false) return;
    mGoogleHelper.signIn();
  }

  /**
   * Shows a toast when the box is unchecked. Callers return straight away on false, so no network
   * or provider work starts.
   */
  private boolean isTermsChecked() {
    boolean ret = true;

    if (mCheckTerms.isChecked() == false) {
      main.showToast(this, getString(R.string.login_terms_check));
      ret = false;
    }
    return ret;
  }
}
