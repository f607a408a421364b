/*
 * Drives one shared-access screen for a single Bluetooth parking lock: it fetches the lock's
 * record and password from the server, scans for the lock's MAC, connects through LeProxy and runs
 * a text handshake before the up/down buttons can work. Control flows from onCreate to
 * getPassword, then to connectionParkinglock, then to scanLeDevice and mLeScanCallback, and on to
 * LeProxy.connect. After that, mLocalReceiver answers each "key:value" reply from the lock with
 * the next message through sendMessage. Several Handler runnables share mHandler and the countdown
 * fields, and they give timeouts, resends, rescans and the lock-icon animation. onDestroy removes
 * them and hands Bluetooth back to the app-wide service.
 */
package com.dortevex.ccds.parkinglock;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.ccds.R;
import com.dortevex.ccds.activity.NavigationBarActivity;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.bluetooth.BluetoothControl;
import com.dortevex.ccds.bluetooth.BluetoothUtil;
import com.dortevex.ccds.bluetooth.LeProxy;
import com.dortevex.ccds.widget.MyProgressDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 分享车位锁
 *
 */
public class ParkinglockShareControlActivity extends NavigationBarActivity {
    /**
     * Milliseconds a scan window lasts before mScanRunnable either restarts the scan or stops it.
     */
    private final int SCAN_PERIOD = 5000; // 扫描周期
    /**
     * Seconds left on the connection countdown, reset to 30 by each connectionParkinglock call;
     * onLeScan connects only while at least 5 remain.
     */
    private int TIME_OUT = 30; // 连接超时
    private TextView mSignalTextView;
    private TextView mBatteryTextView;
    private ImageView mBatteryImageView;
    private ImageView mLockStatus;// 车位锁状态图标
    private TextView mLockStatusText;// 车位锁状态文字
    private Button mUpButton;
    private Button mDownButton;
    /**
     * Ticks of roughly one second left before a sent up/down command stops waiting for a "lock:"
     * reply.
     */
    private int mOpenTimeOut; // 开锁超时
    private String mName; // 名称
    private TextView mNameTextView;
    private TextView mAddressTextView;
    private String mParkinglockAddress; // 地址
    /**
     * Kept in the colon, upper-case form; every scan result and LeProxy broadcast is compared to
     * it with equalsIgnoreCase.
     */
    public static String mMac; // 蓝牙mac地址
    private AlertDialog mSussessDialog; // 连接成功提示框
    private Handler mHandler = new Handler();
    /**
     * Starts false; a GATT disconnect sets it when false, and a connect error or connect timeout
     * clears it, so only a later disconnect shows the failure dialog.
     */
    private boolean mIsAuto;// 是否自动连接
    private boolean mIsOnline;
    private boolean mIsScanDevice; // 是否扫描到车位锁
    /**
     * Alternates between true and false on disconnects while mIsAuto is set, so the failure dialog
     * is shown only on every other such disconnect.
     */
    private boolean mHasShowDialog; // 是否是第一次连接
    public static boolean mIsShareBroadcast;
    private MyProgressDialog mDialog;
    /**
     * Remaining sends of mSendMsg; sendMessage sets it to 10 and mSendMsgRunnable counts it down.
     */
    private int mSendTimeOut;
    /**
     * The single message being resent; a new sendMessage call replaces it.
     */
    private String mSendMsg;
    /**
     * Filled by getPassword from the server record and sent back as "pwd:<password>" when the lock
     * replies code 400.
     */
    private String mPassword;

    private BluetoothAdapter mBluetoothAdapter;
    private boolean mIsParkinglockFirst;

    private int mCurrentLevel; // 当前的图片等级
    private int mLastLevel; // 上一次的图片级别
    private int mLevel; // 循环累加的图片级别
    /**
     * Direction for mImageLevelRunnable: true climbs the level toward 100, false lowers it toward
     * 0.
     */
    private boolean mIsUp;
    /**
     * When set, the next "lock:" reply jumps the icon straight to its level instead of animating.
     */
    private boolean mIsFirstControl;

    /**
     * Covers fetching and connecting; mDialog is a separate dialog used only while an up/down
     * command is pending.
     */
    private MyProgressDialog mMyProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parkinglock_share);

        mSignalTextView = (TextView) findViewById(R.id.signalTextView);
        mBatteryTextView = (TextView) findViewById(R.id.batteryTextView);
        mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);

        mLockStatus = (ImageView) findViewById(R.id.lockStatus);
        mLockStatusText = (TextView) findViewById(R.id.lockStatusText);

        mUpButton = (Button) findViewById(R.id.upButton);
        mDownButton = (Button) findViewById(R.id.downButton);

        mNameTextView = (TextView) findViewById(R.id.name);
        mAddressTextView = (TextView) findViewById(R.id.address);
        try {
            // Extras carry the MAC, address and name; any exception while reading or formatting
            // them is printed and the screen carries on.
            mMac = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
            mParkinglockAddress = getIntent().getStringExtra(
                    "com.dortevex.EXTRA_ADDRESS");
            mName = getIntent().getStringExtra("com.dortevex.EXTRA_NAME");

            // Converted with BluetoothUtil.addMacColon and upper-cased; deleteMacColon turns it
            // back when it is sent to the server or the lock.
            mMac = BluetoothUtil.addMacColon(mMac).toUpperCase();
            mNameTextView.setText(mName);
            mAddressTextView.setText(mParkinglockAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mIsOnline = false;
        mIsScanDevice = false;
        // Registered before any connect starts, so no LeProxy broadcast for this lock is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver,
                makeFilter());

        // Stops the app-wide device connections and scan; onDestroy calls startConnection to
        // resume them.
        BluetoothControl.getInstance().getApplicationService().stopAllDevice();
        BluetoothControl.getInstance().getApplicationService().stopScan();
        // If the lock is not connected, the password is fetched at once. Otherwise it is
        // disconnected first and the fetch waits 3 s, and mHasShowDialog is cleared so that this
        // disconnect does not show a failure dialog.
        if (!LeProxy.getInstance().isConnected(mMac)) {
            showProgressDialog();
            getPassword();// 请求数据设备信息
            mHasShowDialog = true;
        } else {
            showProgressDialog();
            mHasShowDialog = false;
            LeProxy.getInstance().disconnect(mMac);
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    getPassword();
                }
            }, 3000);

        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects this lock, resumes the app-wide connections and clears the static mMac. The
        // scan is stopped and everything pending is removed so nothing runs after the screen is
        // gone.
        super.onDestroy();
        try {
            mIsShareBroadcast = false;
            if (mBluetoothAdapter != null) scanLeDevice(false);
            mHandler.removeCallbacksAndMessages(null);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    mLocalReceiver);
            LeProxy.getInstance().disconnect(mMac);
            BluetoothControl.getInstance().getApplicationService()
                    .startConnection();
            mMac = null;
            dismissProgressDialog();
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.removeCallbacks(mScanRunnable);
            mHandler.removeCallbacks(mOpenTimeOutRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only once the "ower" reply has set mIsOnline; otherwise a dialog offers to reconnect
     * (OK) or to leave the screen (Cancel).
     */
    public void onLockUpClick(View v) {
        if (mIsOnline) {
            // Nine countdown ticks after the 1 s first delay means the buttons unlock about 10 s
            // later if no "lock:" reply arrives.
            mOpenTimeOut = 9;
            String msg = "lock:true";
            // Sent once, not through sendMessage, so there is no 20 ms resend for lock commands.
            LeProxy.getInstance().send(mMac, msg.getBytes(), false);
            mDialog = MyProgressDialog.show(this);
            mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
            mUpButton.setEnabled(false);
            mDownButton.setEnabled(false);
            mHandler.postDelayed(mOpenTimeOutRunnable, 1000);
        } else
            showMsgDialog(
                    getString(R.string.parkinglock_dis_connection_try_again),
                    true, true);
    }

    /**
     * Same as onLockUpClick but sends "lock:false" to lower the lock.
     */
    public void onLockDownClick(View v) {
        if (mIsOnline) {
            String msg = "lock:false";
            mOpenTimeOut = 9;
            LeProxy.getInstance().send(mMac, msg.getBytes(), false);
            mDialog = MyProgressDialog.show(this);
            mDialog.setMessage(getString(R.string.parkinglock_sending_instructions));
            mUpButton.setEnabled(false);
            mDownButton.setEnabled(false);
            mHandler.postDelayed(mOpenTimeOutRunnable, 1000);
        } else
            showMsgDialog(
                    getString(R.string.parkinglock_dis_connection_try_again),
                    true, true);
    }

    /**
     * Starts one connection attempt: the BLE scan plus the 30-second countdown. It needs Bluetooth
     * enabled and is called again from the retry button of showMsgDialog.
     */
    private void connectionParkinglock() {
        BluetoothControl.getInstance().getApplicationService().stopScan();

        mIsParkinglockFirst = false;
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            dismissProgressDialog();
            Toast.makeText(getApplication(), R.string.home_bluetooth_noopen, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Resets the countdown and the found flag so a retry does not inherit an expired count
            // or an earlier match.
            TIME_OUT = 30;
            mIsScanDevice = false;
            // The countdown starts with the scan; only a "ver", "oadmac", "ower", 401 or 201
            // reply, or a handled disconnect, cancels it.
            mHandler.postDelayed(mTimeoutRunnable, 1000);
            scanLeDevice(true);
        }
    }
    /**
     * Ticks once a second. From 30 it posts itself 30 more times, and on the 31st run, about 31 s
     * after starting, it stops the scan, disconnects and offers a retry.
     */
    private Runnable mTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (TIME_OUT > 0) {
                TIME_OUT--;
                mHandler.postDelayed(this, 1000);
            } else {
                scanLeDevice(false);
                dismissProgressDialog();
                LeProxy.getInstance().disconnect(mMac);
                mHandler.removeCallbacks(this);
                showMsgDialog(
                        getString(R.string.parkinglock_connection_fail),
                        true, true);
            }
        }
    };

    /**
     * Animates the lock icon in steps of 7 every 750 ms. Rising from 0 it passes 7, 14 … 98 and is
     * clamped to 100 on the 15th step; falling from 100 it passes 93 … 2 and is clamped to 0.
     */
    private Runnable mImageLevelRunnable = new Runnable() {

        @Override
        public void run() {
            if (mIsUp) {
                // mLevel is not reset here, so the animation continues from wherever the last one
                // or a "fail" reply left it.
                mLevel = mLevel + 7;
                if (mLevel >= 100) {
                    mLevel = 100;
                    mHandler.removeCallbacks(this);
                } else
                    mHandler.postDelayed(this, 750);
                mLockStatus.setImageLevel(mLevel);
            } else {
                mLevel = mLevel - 7;
                if (mLevel < 0) {
                    mLevel = 0;
                    mHandler.removeCallbacks(this);
                } else
                    mHandler.postDelayed(this, 750);
                mLockStatus.setImageLevel(mLevel);
            }
        }
    };

    /**
     * 设置按钮背景
     *
     * @param isUp
     */
    private void setButtonBackground(boolean isUp) {
        // The checked drawable and white text mark the current position; the other button gets the
        // normal drawable and blue text.
        mUpButton.setBackgroundResource(isUp ? R.drawable.ic_parkinglock_button_checked : R.drawable.ic_parkinglock_button_normal);
        mDownButton.setBackgroundResource(!isUp ? R.drawable.ic_parkinglock_button_checked : R.drawable.ic_parkinglock_button_normal);
        mUpButton.setTextColor(isUp ? Color.WHITE : 0xFF248DCD);
        mDownButton.setTextColor(!isUp ? Color.WHITE : 0xFF248DCD);
    }

    /**
     * Counts down mOpenTimeOut once a second; at zero it closes both dialogs and re-enables the
     * buttons, so a lost reply cannot leave the controls disabled.
     */
    private Runnable mOpenTimeOutRunnable = new Runnable() {

        @Override
        public void run() {
            if (mOpenTimeOut > 0) {
                mOpenTimeOut--;
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);
                dismissProgressDialog();
                dissDialog();
                mUpButton.setEnabled(true);
                mDownButton.setEnabled(true);
            }
        }
    };

    /**
     * Runs SCAN_PERIOD after a scan starts: if the lock was seen it stops the scan, otherwise it
     * calls scanLeDevice(true) again, so scanning goes on in 5 s windows until a match or the
     * countdown ends.
     */
    private final Runnable mScanRunnable = new Runnable() {

        @Override
        public void run() {
            if (mIsScanDevice) {
                scanLeDevice(false);
            } else {
                scanLeDevice(true);
            }
        }
    };

    /**
     * Both paths use mBluetoothAdapter, which is set only in connectionParkinglock, so this must
     * not run before that call; onDestroy checks it for null first.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mHandler.removeCallbacks(mScanRunnable);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Matches scan results against mMac. The first match sets mIsScanDevice and stops the scan, so
     * mScanRunnable will not restart it.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            if (mMac.equalsIgnoreCase(device.getAddress())) {
                mIsScanDevice = true;
                scanLeDevice(false);
                // With fewer than 5 s left on the countdown no connect is tried. The scan is
                // already stopped, so the countdown then ends in the failure dialog.
                if (TIME_OUT >= 5) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            // LeProxy calls run on the UI thread; the connect gets its own 10 s
                            // timeout, which ends in ACTION_CONNECT_TIMEOUT.
                            LeProxy.getInstance().setConnectionTimeout(10 * 1000);
                            boolean isconnection = LeProxy
                                    .getInstance().isConnected(mMac);
                            if (!isconnection) {
                                boolean startConnect = LeProxy
                                        .getInstance().connect(mMac, true, false);
                                if (startConnect)
                                    LeProxy.getInstance().setDecode(false);
                            } else {
                                // An existing connection is dropped and opened again, so the
                                // handshake always starts from service discovery.
                                LeProxy
                                        .getInstance().disconnect(mMac);
                                boolean startConnect = LeProxy
                                        .getInstance().connect(mMac, true, false);
                                if (startConnect)
                                    LeProxy.getInstance().setDecode(false);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Drives the handshake and shows lock state. Broadcasts for any other address are ignored.
     * Resends in progress are cancelled on each disconnect, error or timeout.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(LeProxy.EXTRA_ADDRESS);
            if (!address.equalsIgnoreCase(mMac)) {
                return;
            }
            switch (intent.getAction()) {
                case LeProxy.ACTION_GATT_CONNECTED:
                    break;
                case LeProxy.ACTION_GATT_SERVICES_DISCOVERED:
                    //解析成功
                    final String str = "mac:"
                            + BluetoothUtil.deleteMacColon(mMac);
                    sendMessage(str);

                    break;
                case LeProxy.ACTION_DATA_AVAILABLE:
                    try {
                        byte[] bdata = intent
                                .getByteArrayExtra(LeProxy.EXTRA_DATA);
                        // Replies are "key:value" text, for example "battery:80" splits into
                        // "battery" and "80"; a missing value throws and lands in the catch below.
                        String data = new String(bdata);
                        String[] datas = data.split(":");
                        switch (datas[0]) {
                            // Both only cancel the connection countdown and the pending resend;
                            // they send nothing further.
                            case "oadmac":
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                break;
                            case "ver":
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                break;
                            case "code":
                                // The code number chooses the next step: 200 asks whether the
                                // owner is connected, 400 sends the password, and 401 or 201 end
                                // the attempt.
                                switch (Integer.valueOf(datas[1])) {
                                    case 200:
                                        sendMessage("conection:con");

                                        break;
                                    case 400:
                                        // 密码请求成功
                                        String pwd = "pwd:" + mPassword;
                                        sendMessage(pwd);

                                        break;
                                    case 401:
                                        // mac错误
                                        mIsOnline = false;
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        dismissProgressDialog();
                                        // 不进行自动连接
                                        LeProxy.getInstance().setAutoConnect(
                                                address, false);
                                        showMsgDialog(
                                                getString(R.string.mac_error),
                                                true, true);
                                        break;
                                    case 201:
                                        // 密码错误
                                        mIsOnline = false;
                                        mHandler.removeCallbacks(mTimeoutRunnable);
                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                        dismissProgressDialog();
                                        // 不进行自动连接
                                        LeProxy.getInstance().setAutoConnect(
                                                address, false);
                                        showMsgDialog(
                                                getString(R.string.add_password_error),
                                                true, true);
                                        break;
                                }
                                break;
                            case "conection":
                                // 拥有者锁是否链接
                                String user = "user:share";
                                sendMessage(user);
                                break;
                            case "ower":
                                // Last handshake step: only here does mIsOnline become true and
                                // the up/down buttons start sending.
                                mIsOnline = true;
                                mHandler.removeCallbacks(mTimeoutRunnable);
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                dissDialog();
                                dismissProgressDialog();
                                // 提示连接成功
                                mSussessDialog = new AlertDialog.Builder(
                                        ParkinglockShareControlActivity.this)
                                        .setTitle(
                                                R.string.parkinglock_share_connection_tip)
                                        .setMessage(
                                                R.string.parkinglock_share_connection_message)
                                        .setPositiveButton(
                                                android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface mdialog,
                                                            int which) {
                                                        mHandler.removeCallbacks(mSendMsgRunnable);
                                                        mdialog.dismiss();
                                                    }
                                                }).show();
                                // The success dialog closes itself after 3 s if OK was not
                                // pressed.
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mSussessDialog != null)
                                            mSussessDialog.dismiss();
                                    }
                                }, 3000);
                                break;
                            // A lock reply ends the pending command: it closes mDialog, re-enables
                            // the buttons and cancels the command countdown; "true" means raised.
                            case "lock":
                                dissDialog();
                                mUpButton.setEnabled(true);
                                mDownButton.setEnabled(true);
                                mHandler.removeCallbacks(mSendMsgRunnable);
                                mHandler.removeCallbacks(mOpenTimeOutRunnable);
                                boolean locked = Boolean.valueOf(datas[1]);
                                mLockStatusText
                                        .setText(locked ? getString(R.string.parkinglock_up)
                                                : getString(R.string.parkinglock_down));

                                mIsUp = locked;
                                setButtonBackground(locked);

                                // Otherwise the icon animates only when the new level differs from
                                // mLastLevel. With mLastLevel at its initial 0, a first
                                // "lock:true" animates 0 to 100 and a first "lock:false" changes
                                // nothing.
                                if (mIsFirstControl) {
                                    mIsFirstControl = false;
                                    mCurrentLevel = locked ? 100 : 0;
                                    mLastLevel = mCurrentLevel;
                                    mLockStatus.setImageLevel(mLastLevel);
                                } else {
                                    mCurrentLevel = locked ? 100 : 0;
                                    if (mLastLevel != mCurrentLevel) {
                                        mLastLevel = mCurrentLevel;
                                        // Removing any running animation first keeps just one
                                        // mImageLevelRunnable chain on the handler.
                                        mHandler.removeCallbacks(mImageLevelRunnable);
                                        mHandler.postDelayed(mImageLevelRunnable, 10);
                                    }
                                }
                                break;
                            case "battery":
                                // The same percentage is used as both the text and the battery
                                // drawable level.
                                mBatteryTextView.setText(Integer.valueOf(datas[1])
                                        + "%");
                                mBatteryImageView.setImageLevel(Integer
                                        .valueOf(datas[1]));
                                break;
                            case "rssi":
                                mSignalTextView.setText(datas[1] + "dbm");
                                break;
                            // Codes 01 and 02 also park the icon at level 7 and set mLastLevel and
                            // mLevel to 7. Any later "lock:" reply then differs and animates from
                            // 7. Unlisted codes keep the default lock-up failure text.
                            case "fail":
                                String msgStr = getString(R.string.parkinglock_lock_up_fail);
                                if (datas[1].equalsIgnoreCase("01")) {
                                    msgStr = getString(R.string.parkinglock_lock_err);
                                    mLockStatus.setImageLevel(7);
                                    mLastLevel = 7;
                                    mLevel = mLastLevel;
                                } else if (datas[1].equalsIgnoreCase("02")) {
                                    msgStr = getString(R.string.parkinglock_lock_err);
                                    mLockStatus.setImageLevel(7);
                                    mLastLevel = 7;
                                    mLevel = mLastLevel;
                                } else if (datas[1].equalsIgnoreCase("03")) {
                                    msgStr = getString(R.string.parkinglock_lock_err_tilt);
                                } else if (datas[1].equalsIgnoreCase("04")) {
                                    msgStr = getString(R.string.parkinglock_lock_err_occlusion);
                                } else if (datas[1].equalsIgnoreCase("10")) {
                                    msgStr = getString(R.string.parkinglock_lock_err);
                                }
                                // The success dialog is closed so the failure dialog is not shown
                                // behind it.
                                if (mSussessDialog != null && mSussessDialog.isShowing())
                                    mSussessDialog.dismiss();
                                new AlertDialog.Builder(
                                        ParkinglockShareControlActivity.this)
                                        .setTitle(R.string.parkinglock_lock_fail)
                                        .setMessage(msgStr)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.removeCallbacks(mSendMsgRunnable);
                    }
                    break;
                case LeProxy.ACTION_GATT_DISCONNECTED:
                    mIsOnline = false;
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    // The first disconnect with mIsAuto false only arms mIsAuto. Later ones turn
                    // auto-connect off, and they show the failure dialog only when mHasShowDialog
                    // is set.
                    if (mIsAuto) {
                        if (mHasShowDialog) {
                            mHasShowDialog = false;
                            dismissProgressDialog();
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            showMsgDialog(
                                    getString(R.string.parkinglock_connection_fail),
                                    true, true);
                        } else {
                            mHasShowDialog = true;
                        }
                        LeProxy.getInstance().setAutoConnect(address, false);
                    } else {
                        mIsAuto = true;
                    }
                    break;
                // Clearing mIsAuto means the next disconnect only re-arms it, and no failure
                // dialog is shown for it.
                case LeProxy.ACTION_CONNECT_ERROR:
                    mIsOnline = false;
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsAuto = false;
                    break;
                case LeProxy.ACTION_CONNECT_TIMEOUT:
                    mIsOnline = false;
                    mHandler.removeCallbacks(mSendMsgRunnable);
                    mIsAuto = false;
                    break;
                case LeProxy.ACTION_RSSI_AVAILABLE:
                    // Falls back to 0 when the broadcast has no RSSI extra; "rssi:" data replies
                    // write the same text view.
                    int rssi = intent.getIntExtra(LeProxy.EXTRA_RSSI, 0);
                    mSignalTextView.setText(rssi + "dbm");
                    break;
            }
        }
    };

    /**
     * Sends mSendMsg every 20 ms while mSendTimeOut is above zero. From 10 it sends 10 times over
     * about 200 ms, then stops, unless a reply removes it sooner.
     */
    private Runnable mSendMsgRunnable = new Runnable() {

        @Override
        public void run() {
            if (mSendTimeOut > 0) {
                if (mSendMsg != null) {
                    LeProxy.getInstance().send(mMac,
                            mSendMsg.getBytes(), false);
                }
                mSendTimeOut--;
                mHandler.postDelayed(this, 20);
            } else {
                mHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Any dialog already shown is closed first, so only one connection dialog exists.
     */
    public void showProgressDialog() {
        dismissProgressDialog();
        mMyProgressDialog = MyProgressDialog.show(this);
    }

    public void dismissProgressDialog() {
        if (mMyProgressDialog != null && mMyProgressDialog.isShowing())
            mMyProgressDialog.dismiss();
    }

    /**
     * Closes only the command dialog opened by the up/down handlers.
     */
    private void dissDialog() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }

    private AlertDialog mMsgDialog;

    /**
     * Shows one message at a time; while one is on screen, later messages are dropped.
     */
    private void showMsgDialog(String msg, final boolean connection,
                               final boolean finsh) {
        if (mMsgDialog == null || !mMsgDialog.isShowing()) {
            mMsgDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.parkinglock_info_tip)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Retry skips the password fetch and goes straight to a new
                                    // scan with a fresh 30 s countdown.
                                    if (connection) {
                                        showProgressDialog();
                                        connectionParkinglock();
                                    }
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Every caller passes true, so Cancel always leaves the
                                    // screen.
                                    if (finsh)
                                        finish();
                                }
                            }).show();
        }
    }


    /**
     * Replaces any message still being resent and starts sending right away: "mac:…" sent at time
     * 0 is repeated at 20, 40 … 180 ms unless a reply cancels it.
     */
    private void sendMessage(String message) {
        mSendMsg = message;
        mSendTimeOut = 10;
        mHandler.removeCallbacks(mSendMsgRunnable);
        mHandler.post(mSendMsgRunnable);
    }

    /**
     * Looks up the device record by the MAC without colons. On code 200 the password is kept for
     * the "pwd:" reply, name and address are shown, and scanning starts. Another code closes the
     * progress dialog and shows the server's message. On a network error or an exception only the
     * progress dialog is closed.
     */
    private void getPassword() {
        ServiceApi.queryDeviceInfo(
                BluetoothUtil.deleteMacColon(mMac),
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // Runs on the OkHttp callback thread, so every view change below is
                            // posted with runOnUiThread.
                            JSONObject object = new JSONObject(response.body().string());
                            if (object.optInt("code") == 200) {
                                final JSONObject record = object.optJSONObject("record");
                                // The password is stored before the UI runnable runs, so it is in
                                // place before the scan, and so before any "code:400" reply.
                                mPassword = record.optString("password");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A JSON null address shows a fixed placeholder text
                                        // instead.
                                        if (!record.isNull("address"))
                                            mAddressTextView.setText(record.optString("address"));
                                        else
                                            mAddressTextView.setText("暂无");
                                        mNameTextView.setText(record.optString("nickname"));
                                        // The scan starts only after a code 200 record, so a
                                        // failed lookup leaves the screen idle with its dialog
                                        // closed.
                                        connectionParkinglock();
                                    }
                                });

                            } else {
                                final String message = object.optString("message");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                }
                            });
                        }
                    }
                });
    }


    /**
     * Lists the LeProxy actions that mLocalReceiver's switch handles; actions not listed here
     * never reach it.
     */
    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        filter.addAction(LeProxy.ACTION_DATA_AVAILABLE);
        filter.addAction(LeProxy.ACTION_GATT_CONNECTED);
        filter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        filter.addAction(LeProxy.ACTION_CONNECT_ERROR);
        filter.addAction(LeProxy.ACTION_CONNECT_TIMEOUT);
        filter.addAction(LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(LeProxy.ACTION_RSSI_AVAILABLE);

        return filter;
    }
}
