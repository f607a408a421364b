/*
 * Covers the locks shared with the signed-in user, as listed in MainActivity's share fragment, and
 * the control screen for one of them. The list test shares locks through the server with flag 1 or
 * 0 and checks row texts, what a click opens, a refresh through the list's own refresh listener
 * and a server error. The control tests start the screen and let its scan find a Lock that
 * advertises and connects, then trade the text commands and replies of the login: mac, pwd, code,
 * conection, user, ower. mActivity carries the screen from startSharedControl to the test that
 * called it.
 */
package com.dortevex.ccds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.ccds.activity.MainActivity;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.bluetooth.LeProxy;
import com.dortevex.ccds.parkinglock.ParkinglockShareControlActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The locks shared with the user, and controlling one. */
public class ShareTest extends AppTestCase {

    /**
     * Set by startSharedControl and read by the tests that call it.
     */
    private Activity mActivity;

    /**
     * Works on a list row and on a window's decor view alike.
     */
    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theShareListShowsAndOpensUsableLocks() throws Exception {
        signIn();
        // Only DC0D30000001 gets a name, "gate"; it is shared with flag 1 and DC0D30000002 with
        // flag 0, which the rows show as the use and no-use texts.
        post("addParkinglock", "mac", "DC0D30000001", "userid", "owner", "name", "gate");
        mServer.share("DC0D30000001", PHONE, 1);
        mServer.share("DC0D30000002", PHONE, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment's view, fragment_map's list, takes the id of its place in the main screen.
        PullToRefreshListView pull = (PullToRefreshListView) activity.getFragmentManager()
                .findFragmentById(R.id.shareFragment).getView();
        ListView list = pull.getRefreshableView();
        int headers = list.getHeaderViewsCount();
        // The adapter's count includes header and footer views, so two shared locks give headers +
        // 2 + footers once the list has loaded.
        waitFor(() -> list.getAdapter().getCount() == headers + 2 + list.getFooterViewsCount());
        // Positions count the headers first, so position headers is the first shared lock.
        View usable = list.getAdapter().getView(headers, null, list);
        assertEquals("gate", text(usable, R.id.name));
        // The message line shows the MAC with colons.
        assertEquals("DC:0D:30:00:00:01", text(usable, R.id.message));
        assertEquals(activity.getString(R.string.parkinglock_share_to_use), text(usable, R.id.user));
        assertEquals(activity.getString(R.string.parkinglock_share_to_nouse),
                text(list.getAdapter().getView(headers + 1, null, list), R.id.user));

        // The usable row must start the control screen with the MAC and the name as extras.
        list.performItemClick(null, headers, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent control = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParkinglockShareControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals("DC0D30000001", control.getStringExtra("com.dortevex.EXTRA_JID"));
        assertEquals("gate", control.getStringExtra("com.dortevex.EXTRA_NAME"));

        // The row with flag 0 starts nothing and shows the no-permission toast instead.
        list.performItemClick(null, headers + 1, 1);
        waitFor(() -> activity.getString(R.string.parkinglock_no_pression).equals(ShadowToast.getTextOfLatestToast()));

        mServer.share("DC0D30000003", PHONE, 1);
        // What the list does when a pull is released.
        PullToRefreshBase.OnRefreshListener<ListView> onPull = ReflectionHelpers.getField(pull, "mOnRefreshListener");
        onPull.onRefresh(pull);
        // The third share appears only through this refresh, giving headers + 3.
        waitFor(() -> list.getAdapter().getCount() == headers + 3 + list.getFooterViewsCount());

        // A call that the server does not know is answered with code 400 and its message.
        ServiceApi.HOST += "x";
        // HOST now has an extra character, so the lookup behind this click fails.
        list.performItemClick(null, headers, 0);
        // The server's message text is toasted as it came, and the progress dialog is dismissed.
        waitFor(() -> "未知接口".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Returns the controller, not the activity, so a test can destroy the screen.
     */
    private ActivityController<ParkinglockShareControlActivity> openSharedControl() {
        Intent intent = new Intent(mApp, ParkinglockShareControlActivity.class)
                .putExtra("com.dortevex.EXTRA_JID", "DC0D30000001");
        return Robolectric.buildActivity(ParkinglockShareControlActivity.class, intent).setup();
    }

    private Lock startSharedControl() throws Exception {
        signIn();
        mServer.addLock("DC0D30000001", "123456");
        startAppService();
        Lock lock = new Lock(MAC);
        mActivity = openSharedControl().get();
        // One scan callback means the screen's scan has started.
        waitFor(() -> shadowOf(mAdapter).getLeScanCallbacks().size() == 1);
        // The lock is found only after the first scan period.
        idleFor(6000);
        lock.advertise();
        lock.connect();
        // The lock first hears its MAC without colons; a "code:400" reply brings the password
        // given to addLock, "pwd:123456".
        assertEquals("mac:DC0D30000001", lock.heard());
        lock.say("code:400");
        assertEquals("pwd:123456", lock.heard());
        return lock;
    }

    @Test
    public void aSharedLockIsConnectedAndRaised() throws Exception {
        Lock lock = startSharedControl();
        // "code:200" leads to "conection:con", and the reply "conection" to "user:share";
        // "ower:true" then brings the share connection message. The spellings are the protocol's
        // own.
        lock.say("code:200");
        assertEquals("conection:con", lock.heard());
        lock.say("conection");
        assertEquals("user:share", lock.heard());
        lock.say("ower:true");
        assertEquals(mActivity.getString(R.string.parkinglock_share_connection_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        lock.say("battery:70");
        lock.say("rssi:-65");
        // A battery of 70 is shown as "70%" and an RSSI of -65 as "-65dbm".
        assertEquals("70%", text(mActivity.getWindow().getDecorView(), R.id.batteryTextView));
        assertEquals("-65dbm", text(mActivity.getWindow().getDecorView(), R.id.signalTextView));
        // The lock reports itself down before the raise is asked.
        lock.say("lock:false");
        mActivity.findViewById(R.id.upButton).performClick();
        assertEquals("lock:true", lock.heard());
        lock.say("lock:true");
        assertEquals(mActivity.getString(R.string.parkinglock_up), text(mActivity.getWindow().getDecorView(), R.id.lockStatusText));
        // As on the owner's screen, the level reaches 100 only after 12 s of looper time.
        idleFor(12000);
        assertEquals(100, ((ImageView) mActivity.findViewById(R.id.lockStatus)).getDrawable().getLevel());
    }

    @Test
    public void leavingEndsTheScanAndTheLookupThatWaitsForADisconnect() throws Exception {
        signIn();
        mServer.addLock("DC0D30000001", "123456");
        startAppService();
        Lock lock = new Lock(MAC);
        // The lock is connected before the screen opens, so the first screen meets a connected
        // lock.
        LeProxy.getInstance().connect(MAC, true, false);
        shadowOf(lock.mGatt).notifyConnection(MAC);
        waitFor(() -> LeProxy.getInstance().isConnected(MAC));
        // The first screen is destroyed straight after setup; 3 s of looper time then run whatever
        // it left queued before a second screen opens.
        openSharedControl().destroy();
        idleFor(3000);

        ActivityController<ParkinglockShareControlActivity> controller = openSharedControl();
        // While the screen is open exactly one scan callback is registered, so AppService's scan
        // does not run alongside it.
        waitFor(() -> shadowOf(mAdapter).getLeScanCallbacks().size() == 1);
        controller.destroy();
        // Only AppService's own scan is left, which the screen started again when it closed.
        assertEquals(1, shadowOf(mAdapter).getLeScanCallbacks().size());
    }

    @Test
    public void aLockTheServerDoesNotKnowIsReported() throws Exception {
        signIn();
        startAppService();
        openSharedControl();
        // No lock record was added, so the lookup fails with the server's own message.
        waitFor(() -> "设备不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aWrongPasswordShowsItsMessage() throws Exception {
        Lock lock = startSharedControl();
        // A "code:201" reply to the password shows the password-error message.
        lock.say("code:201");
        assertEquals(mActivity.getString(R.string.add_password_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
