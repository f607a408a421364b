/*
 * Handles both registration and password reset, chosen by the EXTRA_REGISTER boolean (true when
 * absent). Requesting a code checks the phone number, starts a 60-second countdown on the acquire
 * button and calls ServiceApi.getCode with mAim; a 200 reply stores the verifyid in User.
 * Submitting checks the phone number, both passwords, that they match and that a code was typed,
 * then calls confirmCode with the stored verifyid. On 200 it goes on to registeUser or
 * resPassword, which save the credentials in User and finish on 200. The progress dialog opened on
 * submit is closed by whichever step ends the chain.
 */
package com.dortevex.ccds.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.ccds.R;
import com.dortevex.ccds.activity.NavigationBarActivity;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.user.User;
import com.dortevex.ccds.util.Util;
import com.dortevex.ccds.widget.MyProgressDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterActivity extends NavigationBarActivity {
  private static final String TAG = RegisterActivity.class.getSimpleName();
  private static final boolean DEBUG = true;
  /**
   * Intent extra key: true opens registration, false opens password reset.
   */
  public static final String EXTRA_REGISTER = "register"; 
  private TextView mPhoneTextView;
  private TextView mPassswordTextView;
  private EditText mPasswordAgainEditText;
  private TextView mAcquireButton;
  /**
   * Seconds left in the code countdown; while it is above 0 new code requests are ignored, and -1
   * stops the countdown at its next tick.
   */
  private int mDelay;
  // "0" when registering, "1" when resetting the password
  private String mAim = "0";
  private boolean mRegister;
  private Handler mHandler = new Handler();
  private User mUser;
  private MyProgressDialog mProgressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register);
    Intent intent = getIntent();
    mRegister = intent.getBooleanExtra(EXTRA_REGISTER, true);
    mPassswordTextView = (TextView) findViewById(R.id.passwordTextView);
    mPasswordAgainEditText = (EditText) findViewById(R.id.passwordAgainTextView);
    if (!mRegister) {
    	// Reset mode sends aim "1" to getCode and changes the title and the password hint.
    	mAim = "1";
      setTitle(R.string.user_reset_password);
      mPassswordTextView.setHint(R.string.reset_new_password_hint);
    }
    mPhoneTextView = (TextView) findViewById(R.id.phoneTextView);
    mAcquireButton = (TextView) findViewById(R.id.acquireButton);
    mUser = User.get(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Makes the countdown runnable stop at its next tick instead of posting itself again after the
    // activity is gone.
    mDelay = -1;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  public void onOKClick(View view) {
    String phoneNumber = mPhoneTextView.getText().toString();
    // Checks run in order (phone, password, repeat, match, code), and the first failure shows a
    // toast and sends nothing.
    if (!Util.validationPhoneNumber(phoneNumber)) {
      Toast.makeText(this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
    } else {
      final String password = mPassswordTextView.getText().toString();

      if (!Util.validationPassword(password)) {
        Toast.makeText(this, R.string.reg_password_error, Toast.LENGTH_LONG).show();
      }else {
    	  String againPassWord = mPasswordAgainEditText.getText().toString();
    	  if(!Util.validationPassword(againPassWord)){
    		  Toast.makeText(this, R.string.reg_password_error, Toast.LENGTH_LONG).show();
    	  }else {
    		  if(!againPassWord.equals(password)){
    			  Toast.makeText(getApplication(), R.string.two_pass_word, Toast.LENGTH_SHORT).show();
    		  }else {
    			  TextView codeTextView = (TextView) findViewById(R.id.codeTextView);
    		      final String code = codeTextView.getText().toString();
    		      if (TextUtils.isEmpty(code)) {
    		          Toast.makeText(this, R.string.register_ver_code_hint, Toast.LENGTH_SHORT).show();
    		          return;
    		      }
    		      // Opened here and closed by confirmCode on failure or by registeUser or
    		      // resPassword.
    		      mProgressDialog = MyProgressDialog.show(this);
    		      // Uses the verifyid saved by the last successful getCode reply, as stored in
    		      // User.
    		      confirmCode(mUser.getVerifyid(), code, phoneNumber, password);
    		  }
    	  }
      }
    }
  }

  public void onGetCodeClick(View view) {
    // Taps during a running countdown do nothing.
    if (mDelay <= 0) {
    final String phoneNumber = mPhoneTextView.getText().toString();
    if (!Util.validationPhoneNumber(phoneNumber)) {
      Toast.makeText(this, R.string.register_phone_error, Toast.LENGTH_SHORT).show();
    } else {
      mDelay = 60;
      mAcquireButton.setClickable(false);
      mAcquireButton.setText(getString(R.string.register_acquire));
      // Countdown on the button; a negative delay ends it and re-enables the button
      mHandler.postDelayed(new Runnable() {

        @Override
        public void run() {
          if (mDelay < 0) {
            mAcquireButton.setClickable(true);
            mAcquireButton.setText(R.string.register_acquire);
          } else {
            // Trace: starting at 60, tick 60 shows "(0)" with mDelay 0, tick 61 drops it to -1 and
            // still shows "(0)", and tick 62 sees a negative value and re-enables the button,
            // about 62 seconds after the tap.
            mDelay--;
            mAcquireButton.setText(getString(R.string.register_acquire) + "(" + ((mDelay < 0) ? 0 : mDelay) + ")");
            mHandler.postDelayed(this, 1000);
          }
        }
      }, 1000);
      // The request goes out right after the countdown starts; a failure cuts the countdown short
      // by setting mDelay to -1.
      getCode(phoneNumber);
    }
   }
  }

  private void registeUser(final String username, final String password) {
	  ServiceApi.registerUser(username, password, "mobile", new okhttp3.Callback(){
		@Override
		public void onResponse(Call call, Response response) throws IOException { 
				try {
				final JSONObject json = new JSONObject(response.body().string());
				RegisterActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						 disDialog();
						if (json.optInt("code") ==200) {
							mUser.setUsername(username);
							mUser.setPassword(password);
							// On success the credentials are saved in User and the screen closes;
							// the server message is shown in both cases.
							finish();
						}
						Toast.makeText(RegisterActivity.this.getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
					}
						});
				}catch (Exception e) {
					e.printStackTrace();
					// Parse errors go through onFailure, which closes the dialog and shows the
					// register-fail toast.
					onFailure(call, new IOException(e));
				}
		}
		@Override
		public void onFailure(Call call, IOException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				disDialog();
				 Toast.makeText(getApplication(), R.string.regidter_fail, Toast.LENGTH_SHORT).show();
				}
			});
		}
	});
  }
  
  private void getCode(String phoneNumber) {
	  ServiceApi.getCode("mobile", phoneNumber, mAim, new okhttp3.Callback() {

		@Override
		public void onFailure(Call call, IOException e) {
			 RegisterActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Ends the countdown at its next tick so the user can ask for a new code.
					mDelay = -1;
					Toast.makeText(getApplication(), R.string.get_code_fail, Toast.LENGTH_SHORT).show();
				}
			});
		}
		@Override
		public void onResponse(Call call, Response response) throws IOException {
			try {
				final JSONObject json = new JSONObject(response.body().string());
				RegisterActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
         	            if (json.optInt("code") ==200) {
         	            // The verifyid is kept in User for confirmCode; a non-200 reply instead
         	            // ends the countdown.
         	            mUser.setVerifyid(json.optString("verifyid"));
         	            }else {
         	            mDelay = -1;
         	            }
         	            Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
					}
				});
			}catch (Exception e) {
				e.printStackTrace();
				onFailure(call, new IOException(e));
			}
		}
	});
  }
  
  private void confirmCode(String verifyid,String verifycode,final String username,final String password) {
	  ServiceApi.confirmCode(verifyid, verifycode, new okhttp3.Callback() {
		
		@Override
		public void onResponse(Call call, Response response) throws IOException {
			try {
				final JSONObject json = new JSONObject(response.body().string());
				RegisterActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On success the dialog stays open, and the chosen next request closes it
						// when it finishes.
						if (json.optInt("code") ==200) {
							if(mRegister){
								registeUser(username, password);
							}else {
							 resPassword(username, password);
							}
						}else {
								disDialog();
								Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}catch (Exception e) {
				e.printStackTrace();
				onFailure(call, new IOException(e));
			}
		}
		
		@Override
		public void onFailure(Call call, IOException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					disDialog();
					Toast.makeText(getApplication(), R.string.regidter_fail, Toast.LENGTH_SHORT).show();
				}
			});
		}
	});
  }

  private void resPassword(final String username, final String password) {
	ServiceApi.resetPassword("mobile", username, password, new okhttp3.Callback() {
		
		@Override
		public void onResponse(Call call, Response response) throws IOException {
			try {
				final JSONObject json = new JSONObject(response.body().string());
				RegisterActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disDialog();
						if(json.optInt("code") == 200){
							mUser.setUsername(username);
							mUser.setPassword(password);
							// Reset also stores the user type "mobile", which registration does
							// not set here.
							mUser.setUserType("mobile");
							finish();
						}
						Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
					}
					});
			}catch (Exception e) {
				e.printStackTrace();
				onFailure(call, new IOException(e));
			}
		}
		
		@Override
		public void onFailure(Call call, IOException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					disDialog();
					// A reset failure uses its own failure string, unlike the register-fail toast
					// of the other steps.
					Toast.makeText(getApplication(), R.string.resle_fali, Toast.LENGTH_SHORT).show();
				}
			});
		}
	});
  }

  private void disDialog() {
		// The dialog exists only after onOKClick passes its checks, so it may still be null here.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
  }
  }
