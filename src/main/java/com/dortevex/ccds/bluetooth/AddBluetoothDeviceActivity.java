/*
 * Adds a Bluetooth lock to the local device table after the device and a server both accept it.
 * The user supplies a name, MAC and password, typed in or filled from a scanned QR code.
 * onAddClick checks the input and calls addParkinglock, which starts a BLE scan along with a
 * countdown and a progress timer. When the scan finds the MAC, the lock is connected through
 * LeProxy, and mLocalReceiver runs a text exchange (mac, password or add, user, then owner). If
 * the lock reports an owner, upDateBluetooth registers the lock with the server, and a success
 * reply leads to addDevice, which writes the row and finishes. All timers and sends run on
 * mHandler and share the flags below, which stop or restart them.
 */
package com.dortevex.ccds.bluetooth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.client.android.ScanQRActivity;
import com.dortevex.ccds.R;
import com.dortevex.ccds.activity.NavigationBarActivity;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.user.User;
import com.dortevex.ccds.widget.CircleProgress;
import com.dortevex.ccds.widget.MyProgressDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class AddBluetoothDeviceActivity extends NavigationBarActivity {
    private boolean mIsOwner; // 是否是管理员
    /**
     * Set true when the lock answers code 201 or 401, and set false when a scan match starts
     * connecting; a later disconnect then skips the generic failure toast.
     */
    private boolean mIsParkinglockFirst;
    private String mMAC; //mac地址
    /**
     * Makes the first disconnect harmless: a disconnect seen while this is false only sets it
     * true, and only a disconnect while it is true ends the attempt. A connect error or timeout
     * sets it false again.
     */
    private boolean mIsAuto;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Chooses what mScanRunnable does: false keeps restarting the scan, true stops it. It is set
     * true once the target is found or the attempt fails.
     */
    private boolean mIsScanDevice;
    /**
     * Seconds left in the current attempt, reset to 30 by addParkinglock and lowered once a second
     * by mTimeoutRunnable. The scan callback only connects while at least 5 remain.
     */
    private int TIME_OUT = 30;
    /**
     * Sends left in the current burst; sendMessage sets 10 at 20 ms apart, so a message goes out
     * up to 10 times over about 200 ms unless a reply cancels it.
     */
    private int mSendTimeOut;
    /**
     * Kept as the text "null" unless the lock reports an "oadmac" or "oma" value, and stored as is
     * by addDevice.
     */
    private String mOADMac = "null";
    /**
     * Makes the server request happen once per attempt even if several owner replies arrive;
     * onAddClick resets it.
     */
    private boolean mIsUpDataService;
    private EditText mNameTextView;
    /**
     * Lets only one failure toast show per attempt; addParkinglock resets it.
     */
    private boolean mToastFirst;
    private EditText mPasswordTextView;
    private String mPassword;
    private String mVersion;
    private boolean mLock;
    private String mBattery;
    private LinearLayout mAddTipLinearLayout;
    /**
     * MAC of the device being added, readable from other classes while this screen is open;
     * onDestroy clears it.
     */
    public static String mAddMac;
    /**
     * True once the scan has matched the target MAC; failures and addDevice clear it.
     */
    public static boolean mIsAdd;
    private int SCAN_PERIOD = 5000;
    /**
     * Raised by 1 every 300 ms and capped at 100, so it reaches 100 after about 30 s, close to the
     * 30 s timeout.
     */
    private int mProgressValue = 0;
    private CircleProgress mCircleProgress;
    private Dialog mCircleDialog;
    private MyProgressDialog mDialog;
    /**
     * Every runnable here is posted to this handler, so they all run on the thread that built the
     * activity and never overlap.
     */
    private Handler mHandler = new Handler();
    /**
     * Starts a repeating cycle: scanLeDevice(true) posts this after SCAN_PERIOD, and while
     * mIsScanDevice is false it calls scanLeDevice(true) again. The scan therefore restarts every
     * 5 s until the target is found or the attempt ends.
     */
    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsScanDevice) { // 停止扫描
                scanLeDevice(false);
            } else {
                scanLeDevice(true);
            }
        }
    };

    //设备的扫描mac可直接连接
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // mMAC is the value built in onAddClick, so upper and lower case hex must still match,
            // hence the case-insensitive compare.
            if (mMAC.equalsIgnoreCase(device.getAddress())) {
                mIsAdd = true;
                mIsScanDevice = true;
                scanLeDevice(false);
                // A match found with fewer than 5 s left is not connected; mTimeoutRunnable then
                // ends the attempt.
                if (TIME_OUT >= 5) {
                    // Moves the connect work to the UI thread so it runs alongside the handler
                    // runnables and the receiver.
                    AddBluetoothDeviceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Raised to 10000 for the add; addDevice and onDestroy set it back to
                            // 5500.
                            AppService.TIME_OUT = 10000;
                            boolean isConnection = LeProxy.getInstance().isConnected(mMAC);
                            mIsParkinglockFirst = false;
                            if (!isConnection) {
                                boolean connect = LeProxy.getInstance().connect(mMAC, true, false);
                                if (connect) {
                                    // Decoding is turned off only when connect reports that it
                                    // started.
                                    LeProxy.getInstance().setDecode(false);
                                }
                            } else {
                                // An existing link is dropped and reopened after 5 s. The receiver
                                // starts the exchange from a services-discovered broadcast, so the
                                // exchange begins on the new link.
                                LeProxy.getInstance().disconnect(mMAC);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean connect = LeProxy.getInstance().connect(mMAC, true, false);
                                        if (connect) {
                                            LeProxy.getInstance().setDecode(false);
                                        }
                                    }
                                }, 5000);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Starts 1 s after addParkinglock and runs once a second. Starting at 30, ticks 1 to 31 lower
     * TIME_OUT to -1, and tick 32, at about 32 s, takes the failure branch. That branch stops
     * scanning and sending, disconnects, and shows the tip dialog.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (TIME_OUT < 0) {
                dissDialog();
                mIsScanDevice = true;
                scanLeDevice(false);
                mHandler.removeCallbacks(this);
                mHandler.removeCallbacks(mSendMsgRunnable);
                LeProxy.getInstance().disconnect(mMAC);
                Toast.makeText(getApplication(), R.string.add_fail_try_again, Toast.LENGTH_SHORT).show();
                showTip();
            } else {
                TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Keeps reposting only while TIME_OUT is above 0, so it stops by itself at the timeout;
     * dissDialog also cancels it.
     */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (TIME_OUT > 0) {
                mProgressValue++;
                if (mProgressValue > 100) mProgressValue = 100;
                if (mCircleProgress != null) {
                    mCircleProgress.setValue(mProgressValue);
                }
                mHandler.postDelayed(this, 300);
            }
        }
    };

    /**
     * Resends mSendMsg every 20 ms until mSendTimeOut reaches 0. Receiver handlers cancel it as
     * soon as a matching reply arrives, which ends the burst early.
     */
    private Runnable mSendMsgRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSendTimeOut > 0) {
                if (mSendMsg != null) {
                    LeProxy.getInstance().send(mMAC, mSendMsg.getBytes(), false);
                }
                mSendTimeOut--;
                mHandler.postDelayed(this, 20);
            } else {
                mHandler.removeCallbacks(this);
            }
        }
    };

    private String mSendMsg;
    /**
     * Both QR requests get the same handling in onActivityResult; the two codes only mark which
     * button started the scan.
     */
    private static final int REQUEST_CODE = 770;
    private static final int REQUEST_MAC_CODE = 880;
    private EditText mMacTextView;
    private EditText mGroupTextView;
    private String mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluebooth_add_device);
        mNameTextView = (EditText) findViewById(R.id.name);
        mNameTextView.setText(getString(R.string.defender_device_name));
        mGroupTextView = (EditText) findViewById(R.id.groupTextView);
        mPasswordTextView = (EditText) findViewById(R.id.password);
        mAddTipLinearLayout = (LinearLayout) findViewById(R.id.addTipLinearLayout);
        mMacTextView = (EditText) findViewById(R.id.mac);
        // A missing or empty group extra falls back to the default group name.
        String group = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");
        if (TextUtils.isEmpty(group)) {
            group = getString(R.string.group_name);
        }
        mGroupTextView.setText(group);
        // Registered here for the whole life of the screen and unregistered in onDestroy, so a
        // disconnect or data broadcast is handled at any point of an attempt.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        mIsOwner = false;
        // mIsAdd is static, so a value left by an earlier instance is cleared here.
        mIsAdd = false;
        mAddTipLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTip();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Expects text of the form key:mac,key:password. For example,
        // "mac:DC112233445566,pwd:123456" is 29 characters, which passes the length test.
        // Splitting on ',' and then ':' gives mac "DC112233445566" and password "123456".
        if (resultCode == RESULT_OK && (requestCode == REQUEST_MAC_CODE || requestCode == REQUEST_CODE)) {
            String result = data.getStringExtra("result");
            if (result != null && result.length() > 28) {
                try {
                    String[] rst = result.split(",");
                    String[] macPair = rst[0].split(":");
                    String[] passwordPair = rst[1].split(":");
                    // Everything before the last 12 characters must be "DC", ignoring case. For
                    // "DC112233445566" that is substring(0, 2) = "DC", so the fields are filled. A
                    // missing part or a too-short MAC throws inside the try and shows scan_error.
                    if (macPair[1].substring(0, macPair[1].length() - 12).equalsIgnoreCase("DC")) {
                        mMacTextView.setText(macPair[1]);
                        mPasswordTextView.setText(passwordPair[1]);
                    } else {
                        Toast.makeText(getApplication(), R.string.is_not_parkinglock_device, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplication(), R.string.scan_error,Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplication(), R.string.scan_error,Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // 未开始添加时没有 mac，跳过设备相关的清理
            if (mMAC != null) {
                // A device that made it into the local table keeps its link; only a device that
                // was not stored is disconnected.
                if (!hasBind(mMAC)) LeProxy.getInstance().disconnect(mMAC);
                LeProxy.getInstance().setAutoConnect(mMAC, false);
            }
            mAddMac = null;
            AppService.TIME_OUT = 5500;
            dissDialog();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
            mHandler.removeCallbacks(mTimeoutRunnable);
            // A scan still running stops with the screen.
            if (mBluetoothAdapter != null) scanLeDevice(false);
            // Hands connections back to the application service, whose scan and devices onAddClick
            // may have stopped.
            BluetoothControl.getInstance().getApplicationService().startConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onAddClick(View v) {
        String name = mNameTextView.getText().toString();
        String password = mPasswordTextView.getText().toString();
        String mac = mMacTextView.getText().toString();
        mName = name;
        mPassword = password;
        mIsUpDataService = false;
        mIsScanDevice = false;
        // Checks run in order (name, MAC, password, MAC length), and only the first failure is
        // reported.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(AddBluetoothDeviceActivity.this, R.string.input_name, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mac)) {
            Toast.makeText(AddBluetoothDeviceActivity.this, R.string.input_mac, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(AddBluetoothDeviceActivity.this, R.string.input_password, Toast.LENGTH_SHORT).show();
        } else if (mac.length() < 12) {
            Toast.makeText(AddBluetoothDeviceActivity.this, R.string.mac_error, Toast.LENGTH_SHORT).show();
        } else {
            // Only the last 12 characters are kept, so "DC112233445566" becomes "112233445566"
            // before addMacColon. mAddMac is set here, before the bind check.
            mMAC = BluetoothUtil.addMacColon(mac.substring(mac.length() - 12, mac.length()));
            mAddMac = mMAC;
            int connectionDevices = LeProxy.getInstance().getConnectedDevices().size();
            // A MAC already in the local table is refused with device_has_bind and nothing else
            // runs.
            if (!hasBind(mMAC)) {
                // With 3 or more links open, the user must confirm. OK stops every device and the
                // service scan, then adds; cancel does nothing.
                if (connectionDevices >= 3) {
                    new AlertDialog.Builder(AddBluetoothDeviceActivity.this).setTitle(R.string.add_bluetooth_max_connection)
                            .setMessage(R.string.add_bluetooth_max_connection_msg)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    BluetoothControl.getInstance().getApplicationService().stopAllDevice();
                                    BluetoothControl.getInstance().getApplicationService().stopScan();
                                    mProgressValue = 0;
                                    addParkinglock(mMAC);
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                } else {
                    // Under 3 links, only the service scan is stopped before adding.
                    BluetoothControl.getInstance().getApplicationService().stopScan();
                    mProgressValue = 0;
                    addParkinglock(mMAC);
                }
            } else {
                Toast.makeText(getApplication(), R.string.device_has_bind, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onScanMacClick(View view) {
        Intent intent = new Intent(this, ScanQRActivity.class);
        startActivityForResult(intent, REQUEST_MAC_CODE);
    }

    public void onScanClick(View view) {
        Intent intent = new Intent(this, ScanQRActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void addParkinglock(String mac) {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // The adapter is fetched here, so scanLeDevice can run only after this point; onDestroy
        // checks it for null for that reason.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            mIsAdd = false; // 提示没有打开蓝牙
            dissDialog();
            Toast.makeText(getApplication(), R.string.open_bluetooth_first, Toast.LENGTH_SHORT).show();
        } else {
            // All per-attempt state is reset before the timers start, so a retry gets a full 30 s
            // and can show one new toast.
            TIME_OUT = 30;  //超时设置 30s
            mToastFirst = false;
            mHandler.postDelayed(mTimeoutRunnable, 1000);
            mHandler.postDelayed(mProgressRunnable, 100);
            scanLeDevice(true);
            showAddDialog();// 添加的中间进度条
        }
    }

    /**
     * Builds the row from values the lock sent during the exchange (version, lock, battery,
     * oadmac). An existing jid row is updated; otherwise the MAC is added as jid and the row is
     * inserted.
     */
    private void addDevice(String bindid) {
        ContentValues values = new ContentValues();
        values.put("name", mName);
        values.put("online", true);
        values.put("password", mPassword);
        values.put("owner", mIsOwner);
        values.put("rssi", 0);
        values.put("bindid", bindid);
        values.put("version", mVersion);
        values.put("oadmac", mOADMac);
        values.put("lock", mLock);
        values.put("battery", mBattery);
        values.put("connection_state", 1);
        values.put("add_user", User.get(this).getUsername());
        values.put("product_id", "YOUR_PRODUCT_ID");
        if (hasBind(mMAC)) {  //以前是否加过
            AddBluetoothDeviceActivity.this.getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mMAC});
        } else {
            values.put("jid", mMAC);
            AddBluetoothDeviceActivity.this.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
        }
        dissDialog();
        AppService.TIME_OUT = 5500;
        Toast.makeText(AddBluetoothDeviceActivity.this.getApplication(), R.string.add_success, Toast.LENGTH_SHORT).show();
        finish();
        // finish() does not return early, so this reset still runs after it.
        mIsAdd = false;
    }

    /**
     * True when at least one row has this MAC as jid.
     */
    private boolean hasBind(String mac) {
        Cursor c = AddBluetoothDeviceActivity.this.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mac}, null);
        boolean isExit = false;
        if (c.moveToFirst()) {
            isExit = true;
        }
        c.close();
        return isExit;
    }


    /**
     * Requires mBluetoothAdapter to be set by addParkinglock. Enabling posts mScanRunnable before
     * starting; disabling stops the scan and cancels any pending toggle.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
        else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mHandler.removeCallbacks(mScanRunnable);
        }
    }

    /**
     * Stops sending and the progress timer before closing the dialogs. mCircleDialog is kept, and
     * the isShowing test makes repeated calls harmless.
     */
    private void dissDialog() {
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.removeCallbacks(mProgressRunnable);
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        if (mCircleDialog != null && mCircleDialog.isShowing()) {
            mCircleDialog.dismiss();
        }
    }

    /**
     * Replaces the message and restarts the 10-send burst. Removing the pending runnable first
     * stops two loops from running at once and draining the shared counter twice as fast.
     */
    private void sendMessage(String msg) {
        mSendMsg = msg;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.post(mSendMsgRunnable);
    }

    //添加的提示界面
    private void showTip() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_add_tip, null);
        new AlertDialog.Builder(this).setTitle(R.string.add_bluetooth_tip).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * The dialog cannot be cancelled by touch or back, so only dissDialog closes it.
     */
    private void showAddDialog() {
        View view = getLayoutInflater().inflate(R.layout.layout_add_device_progress, null);
        mCircleProgress = (CircleProgress) view.findViewById(R.id.circleprogress);
        mCircleProgress.setProdressWidth(35);
        mCircleProgress.setPaddingscale(0.8f);
        mCircleProgress.setStartAngle(180);
        mCircleProgress.setValue(0);
        mCircleDialog = new Dialog(this);
        mCircleDialog.setContentView(view);
        mCircleDialog.setCanceledOnTouchOutside(false);
        mCircleDialog.setCancelable(false);
        mCircleDialog.show();
    }

    //发送时间给路障锁
    private void sendTime(String mac) {
        // Integer division turns milliseconds into whole seconds since the epoch.
        String time = "time:" + System.currentTimeMillis()/1000;
        LeProxy.getInstance().send(mac, time.getBytes(), false);
    }

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String address = intent.getStringExtra(LeProxy.EXTRA_ADDRESS);
            // Broadcasts for other devices are ignored. Before onAddClick sets mMAC,
            // equalsIgnoreCase(null) returns false, so every broadcast is ignored.
            if (address.equalsIgnoreCase(mMAC)) {
                switch (intent.getAction()) {
                    case LeProxy.ACTION_GATT_CONNECTED:
                       break;
                    case LeProxy.ACTION_GATT_DISCONNECTED:
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        // Only a disconnect after an earlier one, with no connect error or timeout
                        // in between, ends the attempt; the toast is skipped if a specific error
                        // was already shown.
                        if (mIsAuto) {
                            dissDialog();
                            LeProxy.getInstance().setAutoConnect(address, false);
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            mHandler.removeCallbacks(mSendMsgRunnable);
                            if (!mIsParkinglockFirst && !mToastFirst) {
                                mToastFirst = true;
                                Toast.makeText(getApplication(), R.string.add_fail_try_again, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            mIsAuto = true;
                        }
                        break;
                    case LeProxy.ACTION_GATT_SERVICES_DISCOVERED:
                        // The exchange starts here by sending the MAC without colons, repeated in
                        // a burst until the lock replies.
                        String str = "mac:" + BluetoothUtil.deleteMacColon(mMAC);
                        sendMessage(str);
                        break;
                    case LeProxy.ACTION_DATA_AVAILABLE:
                        try {
                            byte[] data = intent.getByteArrayExtra(LeProxy.EXTRA_DATA);
                            String value = new String(data);
                            // A reply is key:value text, and the key picks the branch. A missing
                            // value or a non-numeric code throws, and the catch stops the send
                            // burst.
                            String[] strs = value.split(":");
                            switch (strs[0]) {
                                case "code":
                                    switch (Integer.valueOf(strs[1])) {
                                        // The lock's code decides the next step: 400 sends the
                                        // password, 200 sends "conection:add", 201 ends with
                                        // add_password_error and 401 with mac_error. Any other
                                        // code is ignored.
                                        case 400:
                                            String msg = "pwd:" + mPassword;
                                            sendMessage(msg);
                                            break;
                                        case 200:
                                            sendMessage("conection:add");
                                            break;
                                        case 201:
                                            mIsParkinglockFirst = true;
                                            mHandler.removeCallbacks(mTimeoutRunnable);
                                            mHandler.removeCallbacks(mSendMsgRunnable);
                                            LeProxy.getInstance().setAutoConnect(address, false);
                                            dissDialog();
                                            if (!mToastFirst) {
                                                mToastFirst = true;
                                                Toast.makeText(getApplication(), R.string.add_password_error, Toast.LENGTH_SHORT).show();
                                            }
                                        break;
                                        case 401:
                                            mIsParkinglockFirst = true;
                                            mHandler.removeCallbacks(mTimeoutRunnable);
                                            mHandler.removeCallbacks(mSendMsgRunnable);
                                            LeProxy.getInstance().setAutoConnect(address, false);
                                            dissDialog();
                                            if (!mToastFirst) {
                                                mToastFirst = true;
                                                Toast.makeText(getApplication(), R.string.mac_error, Toast.LENGTH_SHORT).show();
                                            }
                                            break;
                                    }
                                    break;
                                case "conection":
                                    // A "conection" reply is answered with the user name, which
                                    // leads the lock to send its owner reply.
                                    String user = "user:" + User.get(AddBluetoothDeviceActivity.this).getUsername();
                                    sendMessage(user);
                                    break;
                                case "ower":
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    mHandler.removeCallbacks(mTimeoutRunnable);
                                    // Boolean.valueOf is true only for "true" in any case; any
                                    // other text counts as not owner and ends the attempt with
                                    // no_pressiom.
                                    mIsOwner = Boolean.valueOf(strs[1]);
                                    if (!mIsOwner) {
                                        mIsAdd = false;
                                        dissDialog();
                                        if (!mToastFirst) {
                                            mToastFirst = true;
                                            Toast.makeText(getApplication(), R.string.add_bluetooth_no_pressiom, Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // The time is sent 20 ms later. Meanwhile the server
                                        // request starts at once, and only a successful reply
                                        // leads to saving.
                                        mHandler.postDelayed(new Runnable() { // 延迟一定时间发送时间给路障锁
                                            @Override
                                            public void run() {
                                                sendTime(address);
                                            }
                                        }, 20);
                                        // 发送服务器的请求
                                        upDateBluetooth(address, User.get(context).getUserId(), mIsOwner ? "master" : "guest");
                                    }
                                    break;
                                // Stored for the row that addDevice writes; version and oadmac
                                // replies also end the current send burst.
                                case "ver":
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    mVersion = strs[1];
                                    break;
                                case "lock":
                                    mLock = Boolean.valueOf(strs[1]);
                                    break;
                                case "battery":
                                    mBattery = strs[1];
                                    break;
                                case "oadmac":
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    mOADMac = strs[1];
                                    break;
                                case "oma":
                                    mHandler.removeCallbacks(mSendMsgRunnable);
                                    mOADMac = strs[1];
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.removeCallbacks(mSendMsgRunnable);
                        }
                        break;
                    // Clearing mIsAuto makes the next disconnect count as the first, which only
                    // arms the failure path.
                    case LeProxy.ACTION_CONNECT_ERROR:
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        mIsAuto = false;
                        break;
                    case LeProxy.ACTION_CONNECT_TIMEOUT:
                        mHandler.removeCallbacks(mSendMsgRunnable);
                        mIsAuto = false;
                        break;
                }
            }
        }
    };

    private IntentFilter makeFilter() {
        // Lists the LeProxy actions the receiver switches on; actions not added here never reach
        // it.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(LeProxy.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(LeProxy.ACTION_GATT_CONNECTED);
        intentFilter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(LeProxy.ACTION_CONNECT_ERROR);
        intentFilter.addAction(LeProxy.ACTION_CONNECT_TIMEOUT);
        intentFilter.addAction(LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
        return intentFilter;
    }

    private void upDateBluetooth(String mac, String username, final String role) {
        // The flag is set before the call, so any later owner replies in the same attempt make no
        // second request.
        if (!mIsUpDataService) {
            mIsUpDataService =true;
            // Sends the MAC without colons, the value passed as username (the caller gives the
            // user id) and the entered name.
            ServiceApi.addParkinglock(BluetoothUtil.deleteMacColon(mac), username, mName, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp runs its callbacks off the UI thread, so toasts and dialog changes
                    // are posted back to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), R.string.add_fail_network_error, Toast.LENGTH_SHORT).show();
                            dissDialog();
                        }
                    });

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        final JSONObject json = new JSONObject(response.body().string());
                        AddBluetoothDeviceActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only code 200 saves the device, after a 2 s delay. Any other
                                // code shows the server's message and closes the progress dialog,
                                // and the countdown keeps running.
                                if (json.optInt("code") == 200) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            addDevice("000000"); // 保存到本地设备表
                                        }
                                    }, 2000);
                                } else {
                                    dissDialog();
                                    Toast.makeText(getApplication(), json.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A body that is not valid JSON is reported as a network error.
                        e.printStackTrace();
                        AddBluetoothDeviceActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplication(), R.string.add_fail_network_error, Toast.LENGTH_SHORT).show();
                                dissDialog();
                            }
                        });
                    }
                }
            });
        }
    }
}
