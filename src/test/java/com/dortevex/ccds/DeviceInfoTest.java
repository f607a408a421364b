/*
 * Tests the device info screen's firmware upgrade and the lock's user list. askToDownload connects
 * the owner's stored lock, offers server firmware "1.5" against the row's "1.0", and opens the
 * info screen up to the download prompt. startUpdateScan carries on through both dialogs until the
 * app writes "oad:true" and starts scanning for the OAD device. The scan tests then finish the
 * upload, let it time out, or leave the screen, and count the adapter's remaining scan callbacks.
 * The user-list tests bind users on the server, or have the lock report one, and check the list
 * and the app's "clear:" writes.
 */
package com.dortevex.ccds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.ccds.activity.DeviceInfoActivity;
import com.dortevex.ccds.bluetooth.BluetoothDeviceFriendActivity;
import com.dortevex.ccds.bluetooth.DeviceMetaData;
import com.dortevex.ccds.user.User;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Device info with the firmware upgrade, and the lock's users. */
public class DeviceInfoTest extends AppTestCase {

    /**
     * Presses the dialog's OK button, then runs what the click posted.
     */
    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Lock mLock;
    private ActivityController<DeviceInfoActivity> mController;

    /** The owner's connected lock, and its info screen asking to download the newer firmware. */
    private DeviceInfoActivity askToDownload(byte[] image) throws Exception {
        // The lock must be connected before the screen opens, so its handshake is done.
        mLock = connectStoredLock();
        mServer.setFirmware("1.5", image);
        Intent intent = new Intent(mApp, DeviceInfoActivity.class).putExtra("com.dortevex.EXTRA_JID", MAC);
        mController = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup();
        DeviceInfoActivity activity = mController.get();
        TextView version = (TextView) activity.findViewById(R.id.versionTextView);
        assertEquals("1.0", version.getText().toString());
        // This click opens the users screen. The started intent is taken off the queue here, so
        // later checks of started activities do not see it.
        activity.findViewById(R.id.allowLinearLayout).performClick();
        assertEquals(BluetoothDeviceFriendActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The "new" marker appears once the firmware query to the server has answered.
        waitFor(() -> activity.findViewById(R.id.newTextView).getVisibility() == View.VISIBLE);
        activity.onUpgradedClick(null);
        return activity;
    }

    /** Downloads, confirms the update, and lets the screen start its scan for the lock's OAD side. */
    private DeviceInfoActivity startUpdateScan(byte[] image) throws Exception {
        DeviceInfoActivity activity = askToDownload(image);
        // The first OK starts the download. The screen then shows the update-device prompt, whose
        // OK makes the app write "oad:true" to the lock.
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> activity.getString(R.string.dialog_updata_device_message).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("oad:true", mLock.heard());
        // Advances 3.3 seconds of looper time before returning.
        idleFor(3300);
        return activity;
    }

    @Test
    public void theOwnerUpgradesTheLockOverTheAir() throws Exception {
        // Bytes 0 to 39, so each position in a written block can be traced to its place in the
        // image.
        byte[] image = new byte[40];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        DeviceInfoActivity activity = startUpdateScan(image);
        TextView version = (TextView) activity.findViewById(R.id.versionTextView);
        // The OAD side answers at the row's oadmac, in colon form, as a second simulated device.
        Lock oad = new Lock("DC:0D:30:00:00:02");
        oad.advertise();
        idleFor(1000);
        shadowOf(oad.mGatt).notifyConnection("DC:0D:30:00:00:02");
        // The upload is done when the screen shows "1.5"; the marker is hidden and the finish
        // dialog is shown.
        waitFor(() -> "1.5".equals(version.getText().toString()));
        assertEquals(View.GONE, activity.findViewById(R.id.newTextView).getVisibility());
        assertEquals(activity.getString(R.string.dialog_updata_finish),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The expected last write is 18 bytes: 2 in byte 0, 0 in byte 1, image bytes 32 to 39,
        // then eight zeros. A 40-byte image fills blocks of 16 at offsets 0, 16 and 32, and the
        // third has index 2 and only 8 bytes of data.
        byte[] lastBlock = new byte[18];
        lastBlock[0] = 2;
        System.arraycopy(image, 32, lastBlock, 2, 8);
        assertArrayEquals(lastBlock, shadowOf(oad.mGatt).getLatestWrittenBytes());
    }

    @Test
    public void anUpdateThatTimesOutStopsItsScan() throws Exception {
        startUpdateScan(new byte[40]);
        // About three minutes of looper time pass with no OAD device advertising. Afterwards no LE
        // scan callback is left.
        idleFor(182000);
        assertTrue(shadowOf(mAdapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void leavingDuringTheUpdateScanStopsIt() throws Exception {
        startUpdateScan(new byte[40]);
        mController.destroy();
        idleFor(6000);
        // Leaving the screen stops its scan; one callback stays registered.
        assertEquals(1, shadowOf(mAdapter).getLeScanCallbacks().size());
    }

    @Test
    public void leavingDuringTheDownloadAsksNothingMore() throws Exception {
        // AsyncTasks now run at once on the calling thread, so the download is finished by the
        // time the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        askToDownload(new byte[40]);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mController.destroy();
        idle();
        // No dialog has been shown since the OK, so the destroyed screen asks nothing more.
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    private String mOther;

    /** The signed-in owner and another user are bound to the lock on the server. */
    private BluetoothDeviceFriendActivity openUsers(Lock lock) throws Exception {
        // A second user is registered and signed in on the server. Both that user and the
        // signed-in owner are bound to the lock before the users screen opens.
        mOther = "13900000002";
        post("registerUser", "phone", mOther, "password", PASSWORD);
        String otherId = post("loginApp", "phone", mOther, "password", PASSWORD).getJSONObject("record").getString("userid");
        post("addParkinglock", "mac", "DC0D30000001", "userid", otherId, "name", "lock");
        post("addParkinglock", "mac", "DC0D30000001", "userid", User.get(mApp).getUserId(),
                "name", "lock");
        Intent intent = new Intent(mApp, BluetoothDeviceFriendActivity.class).putExtra("com.dortevex.EXTRA_JID", MAC);
        BluetoothDeviceFriendActivity activity = Robolectric.buildActivity(BluetoothDeviceFriendActivity.class, intent)
                .setup().get();
        idleFor(1000);
        return activity;
    }

    @Test
    public void theUsersListHidesOneselfAndRemovesAUser() throws Exception {
        Lock lock = connectStoredLock();
        BluetoothDeviceFriendActivity activity = openUsers(lock);
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listView))
                .getRefreshableView();
        // The adapter counts the header and footer views too, so the expected counts add them in.
        int headers = list.getHeaderViewsCount();
        // Only one user row is listed, the other user, even though two users are bound.
        waitFor(() -> list.getAdapter().getCount() == headers + 1 + list.getFooterViewsCount());
        View row = list.getAdapter().getView(headers, null, list);
        assertEquals(mOther, ((TextView) row.findViewById(R.id.usernameTextView)).getText().toString());

        row.findViewById(R.id.deleteButton).performClick();
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        // Deleting a user makes the app write "clear:" with that user's phone to the lock. The row
        // then leaves the list, and only the owner's binding stays on the server.
        waitFor(() -> ("clear:" + mOther).equals(lock.heard()));
        waitFor(() -> list.getAdapter().getCount() == headers + list.getFooterViewsCount());
        assertEquals(1, post("queryBlurtoothRole", "mac", "DC0D30000001").getJSONArray("records").length());
    }

    @Test
    public void aLockBoundToNoOneClosesTheProgressAndTheScreenLetsGoOfItsRow() throws Exception {
        // The lock is stored but not bound to anyone on the server, and no lock device is
        // connected.
        signIn();
        storeLock(true);
        startAppService();
        Intent intent = new Intent(mApp, BluetoothDeviceFriendActivity.class).putExtra("com.dortevex.EXTRA_JID", MAC);
        ActivityController<BluetoothDeviceFriendActivity> controller = Robolectric.buildActivity(
                BluetoothDeviceFriendActivity.class, intent).setup();
        idleFor(1000);
        // The progress dialog closes even though the server lists no users.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        controller.destroy();
        // The row's URI is built from its _id; after the screen is destroyed, no observer is
        // registered on it.
        Uri row = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, Long.parseLong(column("_id")));
        assertTrue(shadowOf(controller.get().getContentResolver()).getContentObservers(row).isEmpty());
    }

    @Test
    public void aUserOnlyTheLockKnowsIsCleared() throws Exception {
        Lock lock = connectStoredLock();
        // The lock reports a user with no binding on the server. Opening the users screen makes
        // the app write "clear:" for that user.
        lock.say("rel:13900000003");
        idleFor(1000);
        openUsers(lock);
        waitFor(() -> "clear:13900000003".equals(lock.heard()));
    }
}
