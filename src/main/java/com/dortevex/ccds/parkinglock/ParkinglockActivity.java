/*
 * Shows one parking lock, chosen by the jid extra, from its row in the DeviceMetaData provider,
 * and sends it raise and lower commands over LeProxy. A content observer on that row reruns
 * upDateView. upDateView refreshes online state, signal, name, battery and lock state. After the
 * first load, it posts a Handler runnable that steps the lock image toward the new level. A button
 * click sends the command, shows a progress dialog and starts a timeout; the broadcast receiver
 * ends the wait when this lock's address acknowledges or reports a failure code. Name and location
 * edits go both to the provider and to ServiceApi, whose replies are ignored.
 */
package com.dortevex.ccds.parkinglock;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.ccds.R;
import com.dortevex.ccds.activity.NavigationBarActivity;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.bluetooth.BluetoothControl;
import com.dortevex.ccds.bluetooth.BluetoothLocationUtil;
import com.dortevex.ccds.bluetooth.BluetoothUtil;
import com.dortevex.ccds.bluetooth.DeviceMetaData;
import com.dortevex.ccds.bluetooth.LeProxy;
import com.dortevex.ccds.user.User;
import com.dortevex.ccds.widget.MyProgressDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 智能车位锁主页
 */
public class ParkinglockActivity extends NavigationBarActivity{

    /**
     * Set to this screen's jid in onCreate and cleared in onDestroy, so it holds the open screen's
     * lock or null; being static, it is shared by every instance.
     */
    public static String mMac;

    /**
     * Countdown for a sent command, set to 9 by both click handlers and decremented each second by
     * mTimeOutRunnable.
     */
    private int mTimeOut;
    /**
     * mLock is the provider's lock column as last read by upDateView; mIsLockUp is the direction
     * the image animation steps, copied from mLock on every update after the first.
     */
    private boolean mLock, mIsLockUp;
    /**
     * mCurrentLevel is 100 when locked and 0 otherwise, mLastLevel is the level the image last
     * aimed at, and mLevel is the level the animation is drawing now.
     */
    private int mCurrentLevel;
    private int mLastLevel;
    private int mLevel;
    /**
     * False until the first upDateView, which then snaps the image instead of animating; the click
     * handlers also set it, so the update that follows a command animates.
     */
    private boolean mIsLockFirstLoad;

    private ImageView mLockStatusImageView;
    private Button mUpButton;
    private Button mDownButton;
    private TextView mNameTextView;
    private TextView mAddressTextView;
    private TextView mSignalTextView;
    private TextView mBatteryTextView;
    private TextView mConnectionTextView;
    private ImageView mBatteryImageView;
    private LinearLayout mConnectionLinearLayout;

    private Uri mDeviceUri;
    private Handler mHandler = new Handler();
    private MyProgressDialog mDialog;
    private MyProgressDialog mConnectionDialog;
    /**
     * Request code for the location picker started by onLocationClick and matched in
     * onActivityResult.
     */
    public static final int ADDRESS_CODE = 200;
    /**
     * Intent extra keys under which the location picker returns longitude, latitude and address
     * text.
     */
    public static String LONGITUDE = "longitude";
    public static String LATITUDE = "latitude",ADDRESS = "address";
    private String mAddress;
    private int mConnectionTimeOut;
    private String mJid;
    /**
     * True until upDateView first fills the address text; later address changes reach the view
     * only through onActivityResult.
     */
    private boolean mIsAddressFirst;
    private String mName;
    private ImageView mLogoImageView;
    /**
     * Online column from the last upDateView; both lock buttons refuse to send while it is false.
     */
    private boolean mIsOnline;

    /**
     * Registered on mDeviceUri at the end of onCreate, so any change to this lock's row redraws
     * the screen.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };
    /**
     * Steps the lock image by 7 every 750 ms in mIsLockUp's direction until mLevel leaves 0 to
     * 100, then clamps it, stops and re-enables the buttons. Rising from 0, it draws 0, 7, ...,
     * 98, reaches 105 and clamps it to 100: sixteen runs, about 11.26 s after the 10 ms first
     * post.
     */
    private Runnable mLockImageLevelRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLevel > 100 || mLevel < 0) {
                if (mLevel > 100) {
                    mLevel = 100;
                } else if (mLevel < 0) {
                    mLevel = 0;
                }
                mLockStatusImageView.setImageLevel(mLevel);
                mHandler.removeCallbacks(this);
                mUpButton.setEnabled(true);
                mDownButton.setEnabled(true);
            } else {
                mLockStatusImageView.setImageLevel(mLevel);
                if(mIsLockUp){
                    mLevel = mLevel + 7;
                }else{
                    mLevel = mLevel - 7;
                }
                mHandler.postDelayed(this, 750);
            }
        }
    };
    /**
     * Posted one second after a command. It decrements mTimeOut while it is 0 or more, so from 9
     * it runs at 9 down to 0 and takes the failure branch on the eleventh run, about 11 s after
     * the click. The receiver cancels it on an acknowledgement or failure reply.
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        public void run() {
            if (mTimeOut < 0) {
                mHandler.removeCallbacks(this);
                disDialog();
                mUpButton.setEnabled(true);
                mDownButton.setEnabled(true);
                // No reply came, so the buttons go back to the look of the last known provider
                // state.
                setButtonBackground(mLock);
                Toast.makeText(getApplication(), R.string.parkinglock_control_fail, Toast.LENGTH_SHORT).show();
            } else {
                mTimeOut--;
                mHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * From 30 it counts down once a second. On the 31st run, about 31 s after the connect click,
     * it closes the connecting dialog, reports failure and rereads the row. upDateView cancels it
     * as soon as the row reports online.
     */
    private Runnable mConnectionTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mConnectionTimeOut > 0) {
                mConnectionTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                disConnectionDialog();
                mHandler.removeCallbacks(this);
                Toast.makeText(getApplication(), R.string.parkinglock_lock_connection_fail, Toast.LENGTH_SHORT).show();
                upDateView();
            }
        }
    };

    /**
     * Handles only ACTION_OPEN_LOCK. Its data is either "lock" for a finished command or "fail:"
     * plus a code for a rejected one. Any exception, such as null data or a missing code part, is
     * printed and dropped.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String address = intent.getStringExtra(LeProxy.EXTRA_ADDRESS);
            switch (intent.getAction()) {
                case LeProxy.ACTION_OPEN_LOCK:
                    try {
                        String data = intent.getStringExtra(LeProxy.EXTRA_DATA);
                        switch (data) {
                            case "lock":
                                if (mJid != null && address != null) {
                                    if (address.equalsIgnoreCase(mJid)) {
                                        // The acknowledgement only ends the wait; the image moves
                                        // when the provider row changes and the observer calls
                                        // upDateView.
                                        mHandler.removeCallbacks(mTimeOutRunnable);
                                        disDialog();
                                    }
                                }
                                break;
                            default:
                                String[] strs = data.split(":");
                                // Only this screen's lock ends its command, as with "lock".
                                if (strs[0].equalsIgnoreCase("fail") && address != null && address.equalsIgnoreCase(mJid)) {
                                    mHandler.removeCallbacks(mTimeOutRunnable);
                                    disDialog();
                                    String msg = getString(R.string.parkinglock_lock_err_default);
                                    // Codes 01 and 02 also set the image and both stored levels to
                                    // 7, so the next animation starts there. Codes 03, 04 and 10
                                    // leave the image alone, and any other code keeps the default
                                    // message.
                                    if (strs[1].equalsIgnoreCase("01")) {
                                        msg = getString(R.string.parkinglock_lock_err);
                                        mLockStatusImageView.setImageLevel(7);
                                        mLastLevel = 7;
                                        mLevel = mLastLevel;
                                    } else if (strs[1].equalsIgnoreCase("02")) {
                                        msg = getString(R.string.parkinglock_lock_err_02);
                                        mLockStatusImageView.setImageLevel(7);
                                        mLastLevel = 7;
                                        mLevel = mLastLevel;
                                    } else if (strs[1].equalsIgnoreCase("03")) {
                                        msg = getString(R.string.parkinglock_lock_err_tilt);
                                    } else if (strs[1].equalsIgnoreCase("04")) {
                                        msg = getString(R.string.parkinglock_lock_err_occlusion);
                                    } else if (strs[1].equalsIgnoreCase("10")) {
                                        msg = getString(R.string.parkinglock_lock_err_10);
                                    }
                                    new AlertDialog.Builder(ParkinglockActivity.this).setTitle(R.string.parkinglock_lock_fail).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
                                }
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parkinglock);

        // The jid identifies the lock in provider queries and LeProxy calls, and, with colons
        // removed, in ServiceApi calls.
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        mMac = mJid;
        mSignalTextView = (TextView) findViewById(R.id.signalTextView);
        mBatteryTextView = (TextView) findViewById(R.id.batteryTextView);
        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
        mLockStatusImageView = (ImageView) findViewById(R.id.lockStatus);
        mUpButton = (Button) findViewById(R.id.upButton);
        mDownButton = (Button) findViewById(R.id.downButton);
        mNameTextView = (TextView) findViewById(R.id.name);
        mAddressTextView = (TextView) findViewById(R.id.address);
        mConnectionLinearLayout = (LinearLayout) findViewById(R.id.connectionLinearLayout);
        mConnectionTextView = (TextView) findViewById(R.id.connectionTextView);
        mLogoImageView = (ImageView) findViewById(R.id.logoImageView);

        mIsAddressFirst = true;
        // False so the first upDateView below shows the stored state without animating.
        mIsLockFirstLoad = false;
        mLastLevel = 0;
        // Finds the row by jid to get its _id; the row URI built from it is what upDateView
        // queries and the observer watches.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
        if (c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, id);
            try {
                // The battery column is a string; a non-numeric value throws, the exception is
                // only printed, and the battery views stay unchanged.
                if(c.getString(c.getColumnIndex("battery")) != null){
                    int battery = Integer.valueOf(c.getString(c.getColumnIndex("battery")));
                    mBatteryTextView.setText(battery + "%");
                    mBatteryImageView.setImageLevel(battery);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();
        // With no row for this jid the screen closes, as upDateView does when the row has gone.
        if (mDeviceUri == null) {
            finish();
            return;
        }

        // Registered only once the row is found, because the early return above skips it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(LeProxy.ACTION_OPEN_LOCK);
        registerReceiver(mBluetoothReceiver, filter);

        upDateView();

        // The first upDateView does not set the direction, so it starts as down with both buttons
        // enabled.
        mIsLockUp = false;
        mUpButton.setEnabled(true);
        mDownButton.setEnabled(true);
        getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mDevicesObserver);
        // All teardown steps share one try, so an exception skips the steps after it and is only
        // printed.
        try {
            mMac = null;
            mHandler.removeCallbacks(mTimeOutRunnable);
            mHandler.removeCallbacks(mLockImageLevelRunnable);
            mHandler.removeCallbacks(mConnectionTimeRunnable);
            disDialog();
            disConnectionDialog();
            unregisterReceiver(mBluetoothReceiver);
            // Turns off auto-connect for this lock, then calls the application service's
            // startConnection; onConnectionClick stops that service's scan and devices.
            LeProxy.getInstance().setAutoConnect(mJid, false);
            BluetoothControl.getInstance().getApplicationService().startConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful ADDRESS_CODE result is handled; longitude and latitude default to -1
        // when the extras are absent.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case ADDRESS_CODE:
                    try {
                        mAddress = data.getStringExtra(ADDRESS);
                        double longitude = data.getDoubleExtra(LONGITUDE, -1);
                        double latitude = data.getDoubleExtra(LATITUDE, -1);
                        mAddressTextView.setText(mAddress);
                        ContentValues values = new ContentValues();
                        values.put("address",mAddress);
                        values.put("longitude",longitude);
                        values.put("latitude",latitude);
                        // The row update also fires the observer, but upDateView skips the address
                        // after its first run, so the text set above stays.
                        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
                        // The server gets the coordinates as converted by
                        // BluetoothLocationUtil.getLocationNumber, while the provider keeps the
                        // raw doubles.
                        upDateAddress(BluetoothLocationUtil.getLocationNumber(longitude),BluetoothLocationUtil.getLocationNumber(latitude),mAddress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Rereads this lock's row and applies it to the views; if the row is gone, it finishes the
     * screen. After the first load, a change of the lock column restarts the image animation from
     * the current mLevel, and an unchanged level just re-enables the buttons. Exceptions are
     * printed, and the cursor is closed in every case.
     */
    private void upDateView() {
        Cursor c = null;
        try {
            c = getContentResolver().query(mDeviceUri, null, null, null, null);
            if (c.moveToFirst()) {

                mIsOnline = c.getInt(c.getColumnIndex("online")) == 1;
                if(!mIsOnline){
                    mConnectionLinearLayout.setVisibility(View.VISIBLE);
                    mConnectionTextView.setVisibility(View.VISIBLE);
                }else{
                    mConnectionLinearLayout.setVisibility(View.GONE);
                    mConnectionTextView.setVisibility(View.GONE);
                    // Once the row shows online the connect attempt is over, so its dialog and
                    // countdown stop.
                    disConnectionDialog();
                    mHandler.removeCallbacks(mConnectionTimeRunnable);
                }

                mSignalTextView.setText(c.getString(c.getColumnIndex("rssi")) + "dbm");
                mName = c.getString(c.getColumnIndex("name"));
                mNameTextView.setText(mName);
                setTitle(mName);
                if(mIsAddressFirst){
                    mIsAddressFirst = false;
                    String address = c.getString(c.getColumnIndex("address"));
                    mAddressTextView.setText((address != null && !address.equalsIgnoreCase("null"))? address:getString(R.string.parkinglock_no));
                }
                mLock = c.getInt(c.getColumnIndex("lock")) == 1;
                mCurrentLevel = mLock ? 100 : 0;
                setButtonBackground(mLock);
                if (!mIsLockFirstLoad) {
                    mIsLockFirstLoad = true;
                    mLockStatusImageView.setImageLevel(mCurrentLevel);
                    mLevel = mCurrentLevel;
                    mLastLevel = mCurrentLevel;
                } else {
                    mIsLockUp = mLock;
                    // Example: the row goes from unlocked to locked, so mCurrentLevel 100 differs
                    // from mLastLevel 0 and the animation rises from mLevel; removing the runnable
                    // first keeps only one copy posted.
                    if (mLastLevel != mCurrentLevel) {
                        mLastLevel = mCurrentLevel;
                        mHandler.removeCallbacks(mLockImageLevelRunnable);
                        mHandler.postDelayed(mLockImageLevelRunnable, 10);
                    } else {
                        mUpButton.setEnabled(true);
                        mDownButton.setEnabled(true);
                    }
                }

                if(c.getString(c.getColumnIndex("battery")) != null) {
                    int battery = Integer.valueOf(c.getString(c.getColumnIndex("battery")));
                    mBatteryTextView.setText(battery + "%");
                    mBatteryImageView.setImageLevel(battery);
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Writes "0" to the fail column of every row with this jid; the update also fires the
     * observer.
     */
    private void upDataError() {
        ContentValues values = new ContentValues();
        values.put("fail", "0");
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
    }

    /**
     * True marks the up button as checked and false marks the down button, and the two text colors
     * swap to match.
     */
    private void setButtonBackground(boolean up) {
        mUpButton.setBackgroundResource(up ? R.drawable.ic_parkinglock_button_checked : R.drawable.ic_parkinglock_button_normal);
        mDownButton.setBackgroundResource(up ? R.drawable.ic_parkinglock_button_normal : R.drawable.ic_parkinglock_button_checked);
        mUpButton.setTextColor(up?0xFFFFFFFF:0xFF248DCD);
        mDownButton.setTextColor(up?0xFF248DCD:0xFFFFFFFF);
    }

    /**
     * When offline it shows a toast; when online but not connected through LeProxy it does
     * nothing. Otherwise it sends the bytes of "lock:true", shows the sending dialog, starts the
     * timeout and disables both buttons. The buttons come back when the animation ends, when an
     * update finds the level unchanged, or when the timeout fires.
     */
    public void onLockUpClick(View v) {

        if(!mIsOnline){
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        }else if (LeProxy.getInstance().isConnected(mJid)) {
            String msg = "lock:" + true;
            mIsLockFirstLoad = true;
            LeProxy.getInstance().send(mJid, msg.getBytes(), false);
            mDialog = MyProgressDialog.show(this);
            mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
            mTimeOut = 9;
            mHandler.postDelayed(mTimeOutRunnable, 1000);
            mUpButton.setEnabled(false);
            mDownButton.setEnabled(false);
        }
    }

    /**
     * Same flow as onLockUpClick, but it sends "lock:false", the command behind the down button.
     */
    public void onLockDownClick(View v) {

        if(!mIsOnline){
            Toast.makeText(getApplication(), R.string.parkinglock_device_offline, Toast.LENGTH_SHORT).show();
        }else if (LeProxy.getInstance().isConnected(mJid)) {
            String msg = "lock:" + false;
            mIsLockFirstLoad = true;
            LeProxy.getInstance().send(mJid, msg.getBytes(), false);
            mDialog = MyProgressDialog.show(this);
            mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
            mTimeOut = 9;
            mHandler.postDelayed(mTimeOutRunnable, 1000);
            mUpButton.setEnabled(false);
            mDownButton.setEnabled(false);
        }
    }

    public void onOpenRecordClick(View v) {
        Intent it = new Intent(this, ParkinglockOpenRecordActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", mJid);
        startActivity(it);
    }

    /**
     * Requires Bluetooth to be on. It shows the connecting dialog, stops the application service's
     * scan and devices, asks LeProxy to connect to this lock and starts the 30-count timeout,
     * which upDateView cancels when the row turns online.
     */
    public void onConnectionClick(View v){
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            showConnectionDialog();
            BluetoothControl.getInstance().getApplicationService().stopScan();
            BluetoothControl.getInstance().getApplicationService().stopAllDevice();
            LeProxy.getInstance().connect(mJid, true, false);
            mConnectionTimeOut = 30;
            mHandler.postDelayed(mConnectionTimeRunnable, 1000);
        } else {
            Toast.makeText(getApplication(), R.string.open_bluetooth_first, Toast.LENGTH_SHORT).show();
        }
    }

    public void onNameEditClick(View v){
        editName();
    }

    public void onLocationClick(View v) {
        Intent it = new Intent(this, ParkinglockBaiduMapActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", mJid);
        startActivityForResult(it,ADDRESS_CODE);
    }

    /**
     * A blank or whitespace-only name is refused with a toast. Otherwise the name goes to the
     * server and to every provider row with this jid, and the row update fires the observer, which
     * refreshes the title and name text.
     */
    private void editName(){
        View view = LayoutInflater.from(ParkinglockActivity.this).inflate(R.layout.layout_parkinglock_location,null);
        EditText edit = (EditText) view.findViewById(R.id.edit);
        edit.setText(mName);
        new AlertDialog.Builder(ParkinglockActivity.this)
                .setTitle(getString(R.string.chnge_name))
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = edit.getText().toString().trim();
                        if (TextUtils.isEmpty(name)){
                            Toast.makeText(getApplication(),R.string.input_nane,Toast.LENGTH_SHORT).show();
                        }else{
                            upDateDeviceName(name);
                            ContentValues values = new ContentValues();
                            values.put("name", name);
                            getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel,null)
                .show();
    }

    private void showConnectionDialog() {
        mConnectionDialog = MyProgressDialog.show(this);
        mConnectionDialog.setMessage(getString(R.string.parkinglock_lock_connectioning_device));
    }

    /**
     * Does nothing when the dialog was never shown or has already closed, so teardown, timeout and
     * online paths can all call it.
     */
    private void disConnectionDialog() {
        if (mConnectionDialog != null && mConnectionDialog.isShowing()) {
            mConnectionDialog.dismiss();
        }
    }

    /**
     * Same guard as disConnectionDialog, for the command dialog shared by both lock buttons.
     */
    private void disDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private void upDateAddress(String longitude, String latitude, String address){
        // The server identifies the lock by mJid passed through BluetoothUtil.deleteMacColon.
        // Failure and response are both ignored; the response is only closed.
        ServiceApi.updateLocation(BluetoothUtil.deleteMacColon(mJid), longitude, latitude, address, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * Sends the new name with this lock's colon-free jid and the current user's id; failure is
     * ignored and the response is only closed.
     */
    private void upDateDeviceName(String name){
        ServiceApi.addParkinglock(BluetoothUtil.deleteMacColon(mJid), User.get(this).getUserId(), name,new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

}
