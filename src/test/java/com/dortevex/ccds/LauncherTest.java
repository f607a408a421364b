/*
 * Checks that the package's launch intent resolves to LoginActivity, starts that activity with the
 * same intent and asserts that its username and password views exist. It then prints the title and
 * the visible text of the window, and of any dialog still showing. print walks each view tree
 * depth first, so the output follows the layout's order.
 */
package com.dortevex.ccds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortevex.ccds.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The app's start: the launcher intent, resolved through the manifest. Prints what it shows. */
public class LauncherTest extends AppTestCase {

    @Test
    public void launcherOpensLogin() throws Exception {
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        ResolveInfo info = mApp.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);

        // setup() takes the activity through create, start and resume and makes it visible, so
        // views inflated and dialogs shown in those steps exist before the checks.
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertNotNull(activity.findViewById(R.id.usernameTextView));
        assertNotNull(activity.findViewById(R.id.passwordTextView));
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        // Null when no dialog was shown at all; a dialog that was shown and then dismissed is
        // skipped by the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // EditText and Button are TextViews too, so they print here under their own class
            // names; the hint is added, in parentheses, only when the text is empty.
            System.out.println("[" + view.getClass().getSimpleName() + "] " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
