/*
 * Drives the add-lock screen end to end against a lock simulated through Robolectric's Bluetooth
 * shadows and the stub server. Each add test types a MAC and password, presses add, then has the
 * lock advertise, connect and reply step by step, checking the app's next write after each reply.
 * Success is judged by a toast, the screen finishing, the stored row's columns and the server's
 * bindings for the MAC. Refusals are checked by toast alone, with no row stored. A separate test
 * feeds results from the QR scanner screen into the form.
 */
package com.dortevex.ccds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dortevex.ccds.bluetooth.AddBluetoothDeviceActivity;
import com.dortevex.ccds.bluetooth.AppService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Add a lock. */
public class AddDeviceTest extends AppTestCase {

    /**
     * Set by startAdd, so the add tests can check whether the screen finishes and read its
     * strings.
     */
    private AddBluetoothDeviceActivity mActivity;

    /**
     * Signs in, starts AppService, types the MAC without colons and the given password, and
     * presses add. It then replies "code:400" to the app's "mac:" request, which makes the app
     * send "pwd:" with the typed password. The lock is returned at that point, so each caller
     * chooses the password reply.
     */
    private Lock startAdd(String password) throws Exception {
        signIn();
        startAppService();
        // The Lock must exist before the scan, because its constructor installs the interceptor
        // that builds the GATT services when the app connects.
        Lock lock = new Lock(MAC);
        mActivity = Robolectric.buildActivity(AddBluetoothDeviceActivity.class).setup().get();
        ((TextView) mActivity.findViewById(R.id.mac)).setText("DC0D30000001");
        ((TextView) mActivity.findViewById(R.id.password)).setText(password);
        mActivity.onAddClick(null);
        lock.advertise();
        lock.connect();
        assertEquals("mac:DC0D30000001", lock.heard());
        lock.say("code:400");
        assertEquals("pwd:" + password, lock.heard());
        return lock;
    }

    private JSONArray bindings() throws Exception {
        // Lists the server's user bindings for the typed MAC, so a test can check whether the add
        // reached the server.
        return post("queryBlurtoothRole", "mac", "DC0D30000001").getJSONArray("records");
    }

    @Test
    public void addALockFromTypedFields() throws Exception {
        Lock lock = startAdd("123456");
        // "code:200" accepts the password; the app then asks "conection:add", unlike the
        // "conection:con" of a stored lock's handshake.
        lock.say("code:200");
        assertEquals("conection:add", lock.heard());
        lock.say("conection");
        assertEquals("user:" + PHONE, lock.heard());
        lock.say("ver:1.2");
        lock.say("battery:90");
        lock.say("lock:true");
        lock.say("oadmac:DC0D30000002");
        // The ownership reply comes last, after the version, battery, lock state and OAD MAC
        // reports that are checked in the row below.
        lock.say("ower:true");
        // Finishing the screen depends on background work, so the looper is driven in 100 ms steps
        // until the screen finishes or five seconds pass.
        waitFor(() -> {
            idleFor(100);
            return mActivity.isFinishing();
        });
        assertEquals(mActivity.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
        assertEquals(mActivity.getString(R.string.defender_device_name), column("name"));
        assertEquals("123456", column("password"));
        assertEquals("1", column("owner"));
        assertEquals("1.2", column("version"));
        assertEquals("90", column("battery"));
        assertEquals("1", column("lock"));
        assertEquals("DC0D30000002", column("oadmac"));
        assertEquals(PHONE, bindings().getJSONObject(0).getString("username"));
        // Pins the service's timeout constant to 5500 so a change to it shows up here.
        assertEquals(5500, AppService.TIME_OUT);
    }

    @Test
    public void aWrongPasswordStopsTheAdd() throws Exception {
        Lock lock = startAdd("654321");
        // "code:201" refuses the password; the screen stays open and stores no row.
        lock.say("code:201");
        assertEquals(mActivity.getString(R.string.add_password_error), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());
        assertNull(column("name"));
    }

    @Test
    public void onlyTheOwnerMayAdd() throws Exception {
        Lock lock = startAdd("123456");
        lock.say("code:200");
        lock.say("conection");
        // "ower:false" refuses the add. The three seconds of looper time let delayed work run, so
        // the checks would catch a row or binding written late.
        lock.say("ower:false");
        idleFor(3000);
        assertEquals(mActivity.getString(R.string.add_bluetooth_no_pressiom), ShadowToast.getTextOfLatestToast());
        assertNull(column("name"));
        assertEquals(0, bindings().length());
    }

    /**
     * Each step changes one field so that only one refusal applies. An empty password gives
     * input_password. The MAC of a lock already stored gives device_has_bind. A MAC of only five
     * characters gives mac_error. A valid new MAC with the adapter off gives open_bluetooth_first.
     */
    @Test
    public void refusalsBeforeTheScan() throws Exception {
        signIn();
        startAppService();
        // Stores the lock under MAC, the colon form of the typed "DC0D30000001", so the screen
        // sees it as already bound.
        storeLock(true);
        AddBluetoothDeviceActivity activity = Robolectric.buildActivity(AddBluetoothDeviceActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.mac)).setText("DC0D30000001");
        activity.onAddClick(null);
        assertEquals(activity.getString(R.string.input_password), ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.password)).setText("123456");
        activity.onAddClick(null);
        assertEquals(activity.getString(R.string.device_has_bind), ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.mac)).setText("DC0D3");
        activity.onAddClick(null);
        assertEquals(activity.getString(R.string.mac_error), ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.mac)).setText("DC0D30000005");
        shadowOf(mAdapter).setEnabled(false);
        activity.onAddClick(null);
        assertEquals(activity.getString(R.string.open_bluetooth_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileScanningStopsTheScan() throws Exception {
        signIn();
        startAppService();
        ActivityController<AddBluetoothDeviceActivity> controller = Robolectric.buildActivity(AddBluetoothDeviceActivity.class).setup();
        ((TextView) controller.get().findViewById(R.id.mac)).setText("DC0D30000001");
        ((TextView) controller.get().findViewById(R.id.password)).setText("123456");
        controller.get().onAddClick(null);
        // Destroys the screen while its scan is still running, before any lock has advertised.
        controller.destroy();
        idleFor(6000);
        // Only AppService's own scan is left, which the screen started again when it closed.
        assertEquals(1, shadowOf(mAdapter).getLeScanCallbacks().size());
    }

    /**
     * Presses the scan button, then hands the started scanner activity's intent back as a
     * successful result, with the scanned text under "result".
     */
    private void scanned(AddBluetoothDeviceActivity activity, String text) {
        activity.onScanMacClick(null);
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("result", text));
    }

    @Test
    public void theScannedQrTextFillsMacAndPassword() throws Exception {
        AddBluetoothDeviceActivity activity = Robolectric.buildActivity(AddBluetoothDeviceActivity.class).setup().get();
        // The code's MAC is the 12 characters after the product's "DC".
        scanned(activity, "mac:DCDC0D30000001,pwd:123456");
        assertEquals("DCDC0D30000001", ((TextView) activity.findViewById(R.id.mac)).getText().toString());
        assertEquals("123456", ((TextView) activity.findViewById(R.id.password)).getText().toString());
        // The same text with "AB" in place of the leading "DC" is refused as a device of another
        // kind.
        scanned(activity, "mac:ABDC0D30000001,pwd:123456");
        assertEquals(activity.getString(R.string.is_not_parkinglock_device), ShadowToast.getTextOfLatestToast());
        // A semicolon in place of the comma between the fields gives scan_error.
        scanned(activity, "mac:DCDC0D30000001;pwd:123456");
        assertEquals(activity.getString(R.string.scan_error), ShadowToast.getTextOfLatestToast());
    }
}
