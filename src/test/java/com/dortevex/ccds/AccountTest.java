/*
 * Robolectric tests that drive the login and register screens against the test server. They fill
 * the real views, press the buttons, then wait for the screen to finish or for a toast to appear.
 * Server state is arranged and checked with direct post calls, such as registering the account
 * before signing in or confirming a new password through loginApp. The register helpers read the
 * SMS code from captured standard output. Switching HOST to a path that returns no JSON checks
 * that each screen ends its wait with an error toast.
 */
package com.dortevex.ccds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dortevex.ccds.activity.MainActivity;
import com.dortevex.ccds.activity.WebActivity;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.login.LoginActivity;
import com.dortevex.ccds.login.RegisterActivity;
import com.dortevex.ccds.user.User;
import com.dortevex.ccds.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sign in, register, reset the password; the agreement; the input rules. */
public class AccountTest extends AppTestCase {

    /**
     * isFirstLogin is set first so the login screen skips the agreement dialog, which
     * theAgreementShowsOnlyUntilAccepted shows is absent once it is true. The helper returns right
     * after the click, without waiting for the reply.
     */
    private LoginActivity login(String phone, String password) {
        User.get(mApp).setIsFirstLogin(true);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.usernameTextView)).setText(phone);
        ((TextView) activity.findViewById(R.id.passwordTextView)).setText(password);
        activity.onLoginClick(null);
        return activity;
    }

    @Test
    public void signInOpensTheMainScreen() throws Exception {
        post("registerUser", "phone", PHONE, "password", PASSWORD);
        LoginActivity activity = login(PHONE, PASSWORD);
        // The screen finishing is the sign that the login reply was accepted.
        waitFor(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The userid saved locally must equal the one the server returns to loginApp for the same
        // phone and password.
        assertEquals(post("loginApp", "phone", PHONE, "password", PASSWORD).getJSONObject("record").getString("userid"),
                User.get(mApp).getUserId());
        assertEquals(PHONE, User.get(mApp).getUsername());
    }

    @Test
    public void aRefusedPasswordShowsTheServersMessage() throws Exception {
        post("registerUser", "phone", PHONE, "password", PASSWORD);
        LoginActivity activity = login(PHONE, "wrong123");
        // The server's refusal text arrives as a toast, and the screen stays open.
        waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    /** Gets a code, as the SMS that the server prints, and fills it in with the new password. */
    private RegisterActivity fillRegisterScreen(boolean register, String password) throws Exception {
        // EXTRA_REGISTER true registers a new account; false resets the password, as the title
        // check in resetThePassword confirms.
        Intent intent = new Intent(mApp, RegisterActivity.class).putExtra(RegisterActivity.EXTRA_REGISTER, register);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.phoneTextView)).setText(PHONE);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush sends each printed line to the buffer at once, so the code can be read as soon
        // as the verifyid appears.
        System.setOut(new PrintStream(log, true));
        // Clearing verifyid means the wait below ends only when the reply to this request stores a
        // new one.
        User.get(mApp).setVerifyid(null);
        try {
            activity.findViewById(R.id.acquireButton).performClick();
            waitFor(() -> User.get(mApp).getVerifyid() != null);
        } finally {
            // Restored in finally, so a timeout in waitFor cannot leave standard output redirected
            // for later tests.
            System.setOut(out);
        }
        // After one second of idle time, the acquire button reads the acquire text with (59) and
        // cannot be clicked.
        idleFor(1000);
        TextView acquire = (TextView) activity.findViewById(R.id.acquireButton);
        assertEquals(activity.getString(R.string.register_acquire) + "(59)", acquire.getText().toString());
        assertFalse(acquire.isClickable());
        // The six-digit code follows "SMS to <phone>: " in the captured output.
        Matcher sms = Pattern.compile("SMS to " + PHONE + ": (\\d{6})").matcher(log.toString());
        assertTrue(sms.find());
        ((TextView) activity.findViewById(R.id.codeTextView)).setText(sms.group(1));
        ((TextView) activity.findViewById(R.id.passwordTextView)).setText(password);
        ((TextView) activity.findViewById(R.id.passwordAgainTextView)).setText(password);
        return activity;
    }

    /** Confirms the code and sets the password. */
    private RegisterActivity runRegisterScreen(boolean register, String password) throws Exception {
        RegisterActivity activity = fillRegisterScreen(register, password);
        // onOKClick is called directly, the same way the layout's button would call it.
        activity.onOKClick(null);
        waitFor(() -> activity.isFinishing());
        assertEquals(PHONE, User.get(mApp).getUsername());
        assertEquals(password, User.get(mApp).getPassword());
        // Code 200 from loginApp shows the server, and not only the local preferences, accepted
        // the new password.
        assertEquals(200, post("loginApp", "phone", PHONE, "password", password).getInt("code"));
        return activity;
    }

    @Test
    public void registerWithTheSmsCode() throws Exception {
        runRegisterScreen(true, PASSWORD);
    }

    @Test
    public void resetThePassword() throws Exception {
        post("registerUser", "phone", PHONE, "password", PASSWORD);
        RegisterActivity activity = runRegisterScreen(false, "new456");
        assertEquals(activity.getString(R.string.user_reset_password), activity.getTitle().toString());
        // After the reset, the old password gets code 400.
        assertEquals(400, post("loginApp", "phone", PHONE, "password", PASSWORD).getInt("code"));
    }

    @Test
    public void unequalPasswordsAndAWrongCodeAreRefused() throws Exception {
        Intent intent = new Intent(mApp, RegisterActivity.class);
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        // A placeholder verifyid lets the code check run without requesting a real code, so 000000
        // must be refused.
        User.get(mApp).setVerifyid("1");
        ((TextView) activity.findViewById(R.id.phoneTextView)).setText(PHONE);
        ((TextView) activity.findViewById(R.id.codeTextView)).setText("000000");
        ((TextView) activity.findViewById(R.id.passwordTextView)).setText(PASSWORD);
        ((TextView) activity.findViewById(R.id.passwordAgainTextView)).setText("abc124");
        activity.onOKClick(null);
        // Asserted without waiting: the mismatch toast appears before any request is made.
        assertEquals(activity.getString(R.string.two_pass_word), ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.passwordAgainTextView)).setText(PASSWORD);
        activity.onOKClick(null);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    /** Waits for the toast, with the progress closed. */
    private void failed(String toast) throws Exception {
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Reset so a following failed call with the same text, such as regidter_fail twice, cannot
        // pass on the earlier toast.
        ShadowToast.reset();
    }

    @Test
    public void aReplyThatIsNotJsonEndsTheWait() throws Exception {
        String host = ServiceApi.HOST;
        // The server's own page for a path that it serves nothing under.
        String broken = host.replace("/api/", "/none/");
        // Login with the broken path must close the wait dialog and show login_fail.
        ServiceApi.HOST = broken;
        LoginActivity login = login(PHONE, PASSWORD);
        failed(login.getString(R.string.login_fail));

        // The code must come from the real server, so HOST is switched only after the screen is
        // filled.
        ServiceApi.HOST = host;
        RegisterActivity register = fillRegisterScreen(true, PASSWORD);
        ServiceApi.HOST = broken;
        register.onOKClick(null);
        failed(register.getString(R.string.regidter_fail));
        ServiceApi.HOST = host;
        // HOST is read as each request is built. Switching right after the click leaves that
        // click's first request on the real server and sends only later requests to the broken
        // path.
        register.onOKClick(null);
        ServiceApi.HOST = broken;
        failed(register.getString(R.string.regidter_fail));

        ServiceApi.HOST = host;
        // The account must exist before a password reset can reach the step under test.
        post("registerUser", "phone", PHONE, "password", PASSWORD);
        RegisterActivity reset = fillRegisterScreen(false, "new456");
        reset.onOKClick(null);
        ServiceApi.HOST = broken;
        failed(reset.getString(R.string.resle_fali));
    }

    @Test
    public void theAgreementShowsOnlyUntilAccepted() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With the agreement not yet accepted, the first login screen shows the dialog.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.privacyUserTextView).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The privacy link passes type 1, which becomes agreement=true, the value WebActivity
        // reads as the privacy policy.
        assertTrue(web.getBooleanExtra("agreement", false));
        dialog.findViewById(R.id.agreeButton).performClick();
        assertFalse(dialog.isShowing());
        // Accepting stores isFirstLogin as true, which the check below relies on.
        assertTrue(User.get(mApp).getIsFirstLogin());

        // The count of shown dialogs before and after a second login screen must match, so that
        // screen shows no new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void phoneNumberRule() {
        assertTrue(Util.validationPhoneNumber("13800000000"));
        // These cases refuse 10 digits, 12 digits, a leading 2, and a letter.
        assertFalse(Util.validationPhoneNumber("1380000000"));
        assertFalse(Util.validationPhoneNumber("138000000000"));
        assertFalse(Util.validationPhoneNumber("23800000000"));
        assertFalse(Util.validationPhoneNumber("1380000000a"));
    }

    @Test
    public void passwordRule() {
        // The lengths 6 and 16 pass; 5, 17 and a space fail.
        assertTrue(Util.validationPassword("abc123"));
        assertTrue(Util.validationPassword("abcdefgh12345678"));
        assertFalse(Util.validationPassword("abc12"));
        assertFalse(Util.validationPassword("abcdefgh123456789"));
        assertFalse(Util.validationPassword("abc 123"));
    }
}
