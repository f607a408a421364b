/*
 * Login screen that checks the phone-number username and the password locally and then calls
 * ServiceApi.loginApp. On code 200 it saves the username, the password and the returned userid in
 * User, opens MainActivity and finishes itself. Both fields are filled from User in onCreate and
 * again in onResume, so credentials saved by another screen appear on return. An agreement dialog
 * appears until its left button is pressed, and links open WebActivity for the agreement texts or
 * RegisterActivity for registering or resetting.
 */
package com.dortevex.ccds.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.ccds.R;
import com.dortevex.ccds.activity.MainActivity;
import com.dortevex.ccds.activity.NavigationBarActivity;
import com.dortevex.ccds.activity.WebActivity;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.user.User;
import com.dortevex.ccds.util.Util;
import com.dortevex.ccds.widget.AgreementDialog;
import com.dortevex.ccds.widget.MyProgressDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends NavigationBarActivity implements View.OnClickListener {
	 
	private EditText mUsernameTextView;
	private EditText mPasswordTextView;
	private TextView mAgreementUserTextView;
	private TextView mPrivacyUserTextView;
	private AgreementDialog mAgreementDialog;
	private User mUser;
	private MyProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUser = User.get(this);
		
		setContentView(R.layout.activity_login);
		mUsernameTextView = (EditText) findViewById(R.id.usernameTextView);
		mPasswordTextView = (EditText) findViewById(R.id.passwordTextView);
		mAgreementUserTextView = (TextView) findViewById(R.id.agreementUserTextView);
		mPrivacyUserTextView = (TextView) findViewById(R.id.privacyUserTextView);
		// The dialog appears while getIsFirstLogin() returns false; onLeftBtnClick sets it to
		// true, so after that button is pressed the dialog no longer appears.
		if (!User.get(this).getIsFirstLogin()) {
			showAgreementDialog();
		}
		if (mUser.getUsername() != null) {
			mUsernameTextView.setText(mUser.getUsername());
		}
		if (mUser.getPassword() != null) {
			mPasswordTextView.setText(mUser.getPassword());
		}
		mAgreementUserTextView.setOnClickListener(this);
		mPrivacyUserTextView.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refills the fields from User, so after RegisterActivity saves new credentials and
		// finishes, they show here.
		if (mUser.getUsername() != null) {
			mUsernameTextView.setText(mUser.getUsername());
		}
		if (mUser.getPassword() != null) {
			mPasswordTextView.setText(mUser.getPassword());
		}
	}

	/**
	 * Checks run in order, username first and then password, and only the first failure is shown;
	 * the request goes out only when both pass.
	 */
	public void onLoginClick(View view) {
		String username = mUsernameTextView.getText().toString();
		if (!Util.validationPhoneNumber(username)) {
			Toast.makeText(this, R.string.username_error, Toast.LENGTH_SHORT).show();
		} else {
			final String password = mPasswordTextView.getText().toString();
			if (!Util.validationPassword(password)) {
				Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
			} else {
				showProgressDialog();
				login(username, password);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.agreementUserTextView:
			i = new Intent(this, WebActivity.class);
			// The agreement link sends agreement=false and the privacy link sends agreement=true.
			i.putExtra("agreement", false);
			startActivity(i);
			break;
		case R.id.privacyUserTextView:
			i = new Intent(this, WebActivity.class);
			i.putExtra("agreement", true);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAgreementDialog != null) {
			mAgreementDialog.dismiss();
		}
	}

	private void showAgreementDialog() {
		mAgreementDialog = new AgreementDialog(this, new AgreementDialog.DialogClickListener() {

			@Override
			public void onRightBtnClick(Dialog dialog, int type) {
				Intent i = new Intent(LoginActivity.this, WebActivity.class);
				// Dialog type 1 opens WebActivity with agreement=true and every other type with
				// false; the dialog stays open.
				if (type == 1) {
					i.putExtra("agreement", true);
				} else {
					i.putExtra("agreement", false);
				}
				startActivity(i);
			}

			@Override
			public void onLeftBtnClick(Dialog dialog) {
				// The left button closes the dialog and records acceptance in User.
				dialog.dismiss();
				User.get(LoginActivity.this).setIsFirstLogin(true);
			}
		});
		mAgreementDialog.show();
	}
	
	public void login(final String username,final String password) {
		ServiceApi.loginApp(username, password, new okhttp3.Callback() {
			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				try {
					// The body is parsed in the callback, and all UI work, including the success
					// check, runs in runOnUiThread.
					final JSONObject json = new JSONObject(response.body().string());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissProgressDialog();
							if(json.optInt("code") == 200 ) {
								mUser.setUsername(username);
								mUser.setPassword(password);
								// The userid comes from the "record" object of the reply and is
								// what later screens pass to ServiceApi.
								mUser.setUserId(json.optJSONObject("record").optString(
										"userid"));
								startMainActivity();
							}else {
							 // A non-200 reply shows the server's message and leaves the saved
							 // credentials as they were.
							 Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
							}
						}
						});
				} catch (Exception e) {
				 e.printStackTrace();
				 // Parse errors go through onFailure, so the dialog closes and the generic
				 // login_fail toast appears.
				 onFailure(call, new IOException(e));
				}
			}
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
						Toast.makeText(getApplication(), R.string.login_fail, Toast.LENGTH_SHORT).show();
					}
					});
			}
		});
	}

	public void onRegisterClick(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra(RegisterActivity.EXTRA_REGISTER, true);
		startActivity(intent);
	}

	public void onResetClick(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra(RegisterActivity.EXTRA_REGISTER, false);
		startActivity(intent);
	}

	public void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes the login screen from the back stack once MainActivity starts.
		finish();
	}

	public void showProgressDialog() {
		// Any open dialog is dismissed first, so repeated login taps don't stack dialogs.
		dismissProgressDialog();
		mProgressDialog = MyProgressDialog.show(this);
	}
	
	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
