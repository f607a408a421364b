/*
 * Drives the parking-lock screen, opened for MAC through the EXTRA_JID extra, against a Lock that
 * hears the commands the screen sends and says the lock's replies. After each step it checks the
 * lock image's level, the buttons, dialogs and toasts, the stored columns and, where a server
 * record exists, the server's copy. Setting the place goes through the map screen's
 * activity-result round trip, and the phone's position comes from Robolectric's LocationManager
 * shadow. The rest calls BluetoothLocationUtil and BluetoothUtil directly: saved parking time and
 * place, coordinate conversion, RSSI distance and step counts, and MAC colons.
 */
package com.dortevex.ccds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.dortevex.ccds.bluetooth.BluetoothLocationUtil;
import com.dortevex.ccds.bluetooth.BluetoothUtil;
import com.dortevex.ccds.parkinglock.ParkinglockActivity;
import com.dortevex.ccds.parkinglock.ParkinglockBaiduMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Control an own lock, its place and records; the location and MAC helpers. */
public class ParkinglockTest extends AppTestCase {

    /**
     * setup() has run before this returns, so the screen has already read its row and drawn the
     * lock's state; with no row it is already finishing.
     */
    private ParkinglockActivity open() {
        Intent intent = new Intent(mApp, ParkinglockActivity.class).putExtra("com.dortevex.EXTRA_JID", MAC);
        return Robolectric.buildActivity(ParkinglockActivity.class, intent).setup().get();
    }

    /**
     * The level stands for the lock's drawn position: the tests read 0 before a raise and 100 once
     * the raise has finished.
     */
    private int lockLevel(Activity activity) {
        return ((ImageView) activity.findViewById(R.id.lockStatus)).getDrawable().getLevel();
    }

    @Test
    public void raiseAnOnlineLock() throws Exception {
        Lock lock = connectStoredLock();
        ParkinglockActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.connectionLinearLayout).getVisibility());
        assertEquals(0, lockLevel(activity));
        assertEquals(80, ((ImageView) activity.findViewById(R.id.batteryImageView)).getDrawable().getLevel());
        // A real button click, where other tests call the handlers directly with a null view.
        activity.findViewById(R.id.upButton).performClick();
        assertEquals("lock:true", lock.heard());
        // The up button is checked as disabled while the command is still unanswered; only after
        // the reply and the wait does down become usable.
        assertFalse(activity.findViewById(R.id.upButton).isEnabled());
        lock.say("lock:true");
        // The reply is stored as "1", not as the text "true".
        assertEquals("1", column("lock"));
        // The level-100 image and the enabled down button are checked only after 12 s of looper
        // time, so the reply alone is not treated as the end of the raise.
        idleFor(12000);
        assertEquals(100, lockLevel(activity));
        assertTrue(activity.findViewById(R.id.downButton).isEnabled());
        // A raise that succeeds leaves no toast at all.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failuresAndSilenceShowTheirMessages() throws Exception {
        Lock lock = connectStoredLock();
        ParkinglockActivity activity = open();
        activity.onLockUpClick(null);
        // A failure code is stored as its text, "03" staying "03", and code 03 is shown as the
        // tilt message in an alert dialog.
        lock.say("fail:03");
        assertEquals("03", column("fail"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.parkinglock_lock_err_tilt), shadowOf(dialog).getMessage().toString());
        activity.onLockDownClick(null);
        // The down command gets no reply, so after 12 s the control-fail toast is expected.
        idleFor(12000);
        assertEquals(activity.getString(R.string.parkinglock_control_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOfflineLockConnectsFromItsScreen() throws Exception {
        signIn();
        storeLock(true);
        startAppService();
        Lock lock = new Lock(MAC);
        ParkinglockActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connectionLinearLayout).getVisibility());
        activity.onLockUpClick(null);
        assertEquals(activity.getString(R.string.parkinglock_device_offline), ShadowToast.getTextOfLatestToast());
        activity.onConnectionClick(null);
        lock.connect();
        lock.handshake();
        assertEquals(View.GONE, activity.findViewById(R.id.connectionLinearLayout).getVisibility());
    }

    @Test
    public void aLockWithNoRowClosesItsScreen() {
        // No row is stored for MAC, so the screen finishes itself during setup.
        assertTrue(open().isFinishing());
    }

    @Test
    public void renameWritesTheRowAndTheServer() throws Exception {
        signIn();
        storeLock(true);
        // The server record is needed for the rename to reach the server; its second value is the
        // one the lock later hears as "pwd:" in ShareTest.
        mServer.addLock("DC0D30000001", "123456");
        ParkinglockActivity activity = open();
        activity.onNameEditClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("gate");
        // The rename dialog's positive button; idle() then runs what the click queued before the
        // local column is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("gate", column("name"));
        assertEquals("gate", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        // The server's record is checked through waitFor, while the local column and the name view
        // are read right after idle().
        waitFor(() -> "gate".equals(post("queryDeviceInfo", "mac", "DC0D30000001").getJSONObject("record")
                .getString("nickname")));
    }

    /** The phone's position, as the platform's GPS gives it. */
    private void phoneAt(double latitude, double longitude) {
        // Both location permissions are granted before the fix is placed.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Set as the last known GPS location, so code that asks LocationManager for it gets this
        // fix at once, without a simulated update.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void setThePlaceThroughTheMapScreen() throws Exception {
        signIn();
        storeLock(true);
        mServer.addLock("DC0D30000001", "123456");
        phoneAt(39.9, 116.4);
        ParkinglockActivity activity = open();
        activity.findViewById(R.id.address).performClick();
        // Robolectric does not run a started activity, so the test builds the map screen from the
        // captured intent and later hands its result back itself.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ParkinglockBaiduMapActivity map = Robolectric.buildActivity(ParkinglockBaiduMapActivity.class, request.intent)
                .setup().get();
        idle();
        // The shown longitude is the converted one, 116.4127 for a phone at 116.4, which still
        // starts with "116.4".
        assertTrue(((TextView) map.findViewById(R.id.locationTextView)).getText().toString().startsWith("116.4"));
        ((EditText) map.findViewById(R.id.address)).setText("B2-18");
        map.onOKClick(null);
        shadowOf(activity).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("B2-18", column("address"));
        // Stored converted: 39.9, 116.4 becomes about 39.9014, 116.4062 in GCJ-02 and then about
        // 39.9074, 116.4127 in BD-09, within 0.001.
        assertEquals(116.4127, Double.parseDouble(column("longitude")), 0.001);
        assertEquals(39.9074, Double.parseDouble(column("latitude")), 0.001);
        waitFor(() -> "B2-18".equals(post("queryDeviceInfo", "mac", "DC0D30000001").getJSONObject("record")
                .getString("address")));
    }

    @Test
    public void savePhoneholderLocationWritesTimeAndPlace() {
        storeLock(true);
        BluetoothLocationUtil.savePhoneholderLocation(mApp, MAC);
        // With no permission granted yet, the parking time is still written but no place.
        assertNotNull(column("parking_time"));
        assertNull(column("latitude"));

        phoneAt(39.9, 116.4);
        BluetoothLocationUtil.savePhoneholderLocation(mApp, MAC);
        // The looper's pending tasks run before the place is read.
        idle();
        assertEquals(39.9074, Double.parseDouble(column("latitude")), 0.001);
        assertEquals(116.4127, Double.parseDouble(column("longitude")), 0.001);
    }

    @Test
    public void noFixWritesNoPlaceAndASatelliteFixEndsTheUpdates() {
        storeLock(true);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // No provider is enabled, so no fix can come: the time is written, the latitude stays
        // empty and the listener hears nothing.
        shadowOf(manager).setLocationEnabled(false);
        List<LatLng> heard = new ArrayList<>();
        // mListener is static; it is cleared before the asserts below, so a failing assert cannot
        // leave it set for later tests.
        BluetoothLocationUtil.mListener = heard::add;
        BluetoothLocationUtil.savePhoneholderLocation(mApp, MAC);
        idle();
        assertNotNull(column("parking_time"));
        assertNull(column("latitude"));
        assertTrue(heard.isEmpty());

        shadowOf(manager).setLocationEnabled(true);
        BluetoothLocationUtil.savePhoneholderLocation(mApp, MAC);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        // The simulated GPS update goes to the listeners registered by the second call; handling
        // it must leave none registered.
        shadowOf(manager).simulateLocation(fix);
        idle();
        BluetoothLocationUtil.mListener = null;
        assertEquals(39.9074, Double.parseDouble(column("latitude")), 0.001);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void coordinatesDistancesAndSteps() {
        // The result is {longitude, latitude}, the reverse of the argument order: 39.915, 116.404
        // gives 116.3975, 39.909.
        double[] gaode = BluetoothLocationUtil.bdToGaoDe(39.915, 116.404);
        assertEquals(116.3975, gaode[0], 0.0005);
        assertEquals(39.909, gaode[1], 0.0005);
        // A round trip from GPS to Baidu and back through bdToGaoDe leaves the GCJ-02 point: 39.9,
        // 116.4 gives 116.4062, 39.9014.
        LatLng bd = BluetoothLocationUtil.GPSToBaidu(new LatLng(39.9, 116.4));
        double[] back = BluetoothLocationUtil.bdToGaoDe(bd.latitude, bd.longitude);
        assertEquals(116.4062, back[0], 0.0005);
        assertEquals(39.9014, back[1], 0.0005);
        // Both step counts are two per metre in these cases: -75 dBm is 10 m and 20 steps, and
        // 0.001 degree of latitude, about 111 m, gives 222.
        assertEquals(10.0, BluetoothLocationUtil.getDistance(-75), 1e-9);
        assertEquals(20, BluetoothLocationUtil.getStep(-75));
        assertEquals(222, BluetoothLocationUtil.getStep(116.4, 39.9, 116.4, 39.901));
        // Rounded to six decimals, the seventh digit 7 carrying up: 116.1234567 gives
        // "116.123457".
        assertEquals("116.123457", BluetoothLocationUtil.getLocationNumber(116.1234567));
    }

    @Test
    public void macColons() {
        assertEquals("DC:0D:30:00:00:01", BluetoothUtil.addMacColon("DC0D30000001"));
        assertEquals("DC0D30000001", BluetoothUtil.deleteMacColon("DC:0D:30:00:00:01"));
        // An input of five characters comes back unchanged, with no colons added.
        assertEquals("DC0D3", BluetoothUtil.addMacColon("DC0D3"));
        // The BluetoothLocationUtil copies give the same results as BluetoothUtil's.
        assertEquals("DC:0D:30:00:00:01", BluetoothLocationUtil.addMacColon("DC0D30000001"));
        assertEquals("DC0D30000001", BluetoothLocationUtil.deleteMacColon("DC:0D:30:00:00:01"));
    }
}
