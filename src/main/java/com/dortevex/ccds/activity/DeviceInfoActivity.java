/*
 * Shows one device's stored details, read from the DeviceMetaData provider by the jid passed in
 * the intent, lets the owner rename it, and runs a firmware update on it. For owners, getVersion
 * asks the server for the newest version. If that version is higher, tapping upgrade downloads the
 * bin file on an AsyncTask and then asks whether to update. The update sends "oad:true" to the
 * device, stops the app's connection service and scans for the mOADmac address. After that,
 * mConnection, LeProxy local broadcasts and the OADListener callbacks carry it through prepare,
 * programming and progress to a finish or a failure. The download and update dialogs share
 * mTimeRunnable as a seconds countdown, and everything timed is posted on mHandler.
 */
package com.dortevex.ccds.activity;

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
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ble.ble.oad.OADListener;
import com.ble.ble.oad.OADProxy;
import com.ble.ble.oad.OADType;
import com.dortevex.ccds.R;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.bluetooth.BluetoothControl;
import com.dortevex.ccds.bluetooth.BluetoothDeviceFriendActivity;
import com.dortevex.ccds.bluetooth.BluetoothUtil;
import com.dortevex.ccds.bluetooth.DeviceMetaData;
import com.dortevex.ccds.bluetooth.LeProxy;
import com.dortevex.ccds.user.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class DeviceInfoActivity extends NavigationBarActivity implements OADListener {

    private static final int REQ_FILE_PATH = 1;
    /**
     * Evaluated once when the class loads; each downloaded firmware file is written here as "ccds"
     * plus the server version plus ".bin".
     */
    public static final String BLUETOOTH_BIN = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
    /**
     * Public static, so it is not tied to one instance; it is set when mConnection starts an
     * attempt and cleared on interruption, finish, disconnect, timeout and onDestroy.
     */
    public static boolean mIsConnection = false;
    /**
     * Becomes true once the scan sees the target address. While true, stopping a scan does not
     * restart it, and the first GATT disconnect triggers a reconnect instead of a failure report.
     */
    public static boolean mIsUpDataing = false;
    private TextView mNameTextView;
    private TextView mUdidTextView;
    private TextView mVersionTextView;
    private LinearLayout mAllowLinearLayout;
    private TextView mNewTextView;

    private String mName;
    private String mJid;
    /**
     * True when the provider row's "owner" column is 1; it gates the version check and the upgrade
     * button.
     */
    private boolean mOwner;
    private boolean mIsOnline;
    private String mVersion;
    /**
     * Address the update scans for and connects to; it is checked both for null and for the
     * literal text "null" before use.
     */
    private String mOADmac;

    /**
     * Set to true only by getVersion, when the server version is higher than the stored one.
     */
    private boolean mIsUpdate;
    /**
     * Server-given url with "user1.bin" appended; downLoad reads from it.
     */
    private String mLoadUrl;
    /**
     * Server version as a double; it names the downloaded file and is shown as the version after a
     * successful update.
     */
    private double mFinlVersion;
    /**
     * Set only after a successful download; the services-discovered broadcast calls prepare only
     * when this is non-null.
     */
    private String mFilePath;

    /**
     * Seconds left on whichever countdown dialog is open: 60 for the download, 180 for the update.
     */
    private int mUpDataTime = 180;
    private OADProxy mOADProxy;
    private boolean mScanning;
    /**
     * Set by onFinished so that the disconnect which follows a completed update does not also show
     * a failure dialog.
     */
    private boolean mIsUpdateSuccess;
    /**
     * Milliseconds each scan window lasts before mScanRunnable stops it.
     */
    private int SCAN_PERIOD = 5000;
    private TextView mTimeText;
    /**
     * Created on the main thread, so every timer here runs on the UI thread, and
     * removeCallbacksAndMessages(null) clears all of them at once.
     */
    private Handler mHandler = new Handler();

    private Dialog mDialog;
    private Dialog mUpDialog;
    private ProgressBar mUpProgressBar;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Toggled by upDataFinish so that, of two back-to-back result reports, only the first shows a
     * dialog.
     */
    private boolean mHasDialogShow;
    /**
     * Re-reads the device row whenever anything under CONTENT_URI changes, because it is
     * registered with notifyForDescendants true; the rename in editName therefore refreshes the
     * labels as well.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upDateView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        mNameTextView = (TextView) findViewById(R.id.nameTextView);
        mUdidTextView = (TextView) findViewById(R.id.udidTextView);
        mVersionTextView = (TextView) findViewById(R.id.versionTextView);
        mAllowLinearLayout = (LinearLayout) findViewById(R.id.allowLinearLayout);
        mNewTextView = (TextView) findViewById(R.id.newTextView);

        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        mIsUpdate = false;
        mIsConnection = false;
        mIsUpdateSuccess = false;
        // Passes this activity, which implements OADListener, so the proxy's callbacks arrive in
        // the methods below.
        mOADProxy = LeProxy.getInstance().getOADProxy(this, OADType.cc2640_r2_oad);
        // Must run before the owner check below, because mOwner is only set by this query.
        upDateView();

        if (mOwner) {
            getVersion();
        }

        // The receiver only reacts to broadcasts for mOADmac, so it stays idle until an update
        // begins.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeFilter());
        getContentResolver().registerContentObserver(DeviceMetaData.CONTENT_URI, true, mDevicesObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsConnection = false;
        mIsUpDataing = false;
        if (mOADProxy != null) {
            mOADProxy.release();
        }
        // Stops the scan, connection retries and countdown, and restarts the app's connection
        // service that updataDevice stopped.
        mHandler.removeCallbacks(mConnection);
        // Nothing pending runs once the screen is gone, and the update's scan stops.
        mHandler.removeCallbacksAndMessages(null);
        if (mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(mLeScanCallback);
        disUpDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        BluetoothControl.getInstance().getApplicationService().startConnection();
        getContentResolver().unregisterContentObserver(mDevicesObserver);
    }

    private void upDateView() {
        // Reads only the first row for this jid. If there is no row, the fields and labels keep
        // their previous values.
        Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
        if (c.moveToFirst()) {
            mName = c.getString(c.getColumnIndex("name"));
            mNameTextView.setText(mName);
            mUdidTextView.setText(mJid);
            mOwner = c.getInt(c.getColumnIndex("owner")) == 1;
            mIsOnline = c.getInt(c.getColumnIndex("online")) == 1;
            mVersion = c.getString(c.getColumnIndex("version"));
            mOADmac = c.getString(c.getColumnIndex("oadmac"));
            mVersionTextView.setText(mVersion);
            // The owner controls are only ever made visible here; a later change of owner does not
            // hide them.
            if (mOwner)
                mAllowLinearLayout.setVisibility(View.VISIBLE);
        }
        c.close();
    }

    public void onEditNameClick(View v) {
        editName();
    }

    public void onUpgradedClick(View v) {
        // Does nothing unless there is a real target address, the user owns the device and
        // getVersion has flagged a newer version.
        if (mOADmac != null && !mOADmac.equalsIgnoreCase("null") && mOwner && mIsUpdate) {
            showDownLoadDialog();
        }
    }

    private void showDownLoadDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_download_select_tip)
                .setMessage(R.string.dialog_download_select_message)
                .setPositiveButton(R.string.dialog_download_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downLoad();
                    }
                })
                .setNegativeButton(R.string.dialog_download_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showUpdataDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_updata_device)
                .setMessage(R.string.dialog_updata_device_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updataDevice();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void updataDevice() {
        try {
            // Everything below needs an enabled adapter; mBluetoothAdapter is kept for the scan,
            // the stop in onDestroy and the countdown's timeout.
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if ((mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())) {
                Toast.makeText(getApplication(), R.string.open_bluetooth_first, Toast.LENGTH_SHORT).show();
                return;
            }
            showUpdataStatuDialog();
            mIsUpdateSuccess = false;
            mHasDialogShow = false;
            // Sent over the current link before it is dropped. The two nested delays below then
            // stop the app's connection service after 300 ms and start scanning 3 s after that,
            // about 3.3 s in all.
            LeProxy.getInstance().send(mJid, "oad:true".getBytes(), false);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.getInstance().getApplicationService().stopConnection();
                    // The scan starts 3 s later, without holding up the UI thread.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanLeDevice(true);
                        }
                    }, 3000);
                }
            }, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUpdataStatuDialog() {
        View view = getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        mUpProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeText = (TextView) view.findViewById(R.id.add_device_connect_remain_time);
        TextView tip = (TextView) view.findViewById(R.id.tipText);
        tip.setText(getString(R.string.device_updataing));
        // The update gets 180 seconds. The dialog is 80% of the screen width and 30% of its
        // height, so a 1080x1920 display gives 864x576.
        mUpDataTime = 180;
        mTimeText.setText(mUpDataTime + "S");
        mUpDialog = new Dialog(this);
        mUpDialog.setContentView(view);
        Window window = mUpDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Point point = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(point);
        params.width = (int) (point.x * 0.8);
        params.height = (int) (point.y * 0.3);
        window.setAttributes(params);
        // The dialog cannot be dismissed by the user; only disUpDialog, mTimeRunnable or onDestroy
        // close it.
        mUpDialog.setCanceledOnTouchOutside(false);
        mUpDialog.setCancelable(false);
        mUpDialog.show();
        // Starts the countdown after 10 ms; mTimeText now points at this dialog's label.
        mHandler.postDelayed(mTimeRunnable, 10);
    }

    public void onFriendClick(View v) {
        Intent it = new Intent(this, BluetoothDeviceFriendActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", mJid);
        startActivity(it);
    }

    private void editName() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.layout_parkinglock_location, null);
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        edit.setText(mName);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.chnge_name))
                .setView(view)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty trimmed name only shows a toast. The dialog still
                                // closes, because a positive button dismisses it either way.
                                String name = edit.getText().toString().trim();
                                if (TextUtils.isEmpty(name)) {
                                    Toast.makeText(getApplication(), R.string.input_nane, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                upDateDeviceName(name);
                                ContentValues values = new ContentValues();
                                values.put("name", name);
                                // Saves the name locally as well, whatever the server call
                                // returns; this update also fires mDevicesObserver, which redraws
                                // the label.
                                getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[]{mJid});
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void upDateDeviceName(final String name) {
        // Sends the jid with its colons removed. Both the failure and the response are ignored,
        // and the response is closed only to free the connection.
        ServiceApi.addParkinglock(BluetoothUtil.deleteMacColon(mJid), User.get(this).getUserId(), name, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    private void getVersion() {
        ServiceApi.getDeviceVersion("YOUR_DEVICE_KEY", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Runs on the OkHttp callback thread, so only the UI change is moved to the
                    // main thread below.
                    JSONObject json = new JSONObject(response.body().string());
                    int code = json.optInt("code");
                    if (code == 200) {
                        JSONObject object = json.optJSONObject("record");
                        // A missing "record" leaves object null, and the outer catch swallows the
                        // resulting exception, so no update is offered.
                        mLoadUrl = object.optString("url") + "user1.bin";
                        mFinlVersion = object.optDouble("version");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mOwner) {
                                    try {
                                        // Example: a server version of 1.3 against a stored "1.2"
                                        // sets mIsUpdate. A null or non-numeric stored version
                                        // throws, is caught, and leaves the flag false.
                                        if (mFinlVersion > Double.valueOf(mVersion)) {
                                            mIsUpdate = true;
                                            mNewTextView.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPrepared(String address) {
        // Cancels the pending connection retries so that mConnection does not reconnect while
        // programming runs.
        mHandler.removeCallbacks(mConnection);
        mOADProxy.startProgramming(30);

    }

    @Override
    public void onInterrupted(String address, int sent, int total, long elapsed) {
        // The flags and timers are cleared on the callback's own thread; the dialog work is moved
        // to the main thread.
        mIsConnection = false;
        mIsUpDataing = false;
        mHandler.removeCallbacks(mTimeRunnable);
        mHandler.removeCallbacks(mConnection);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    disUpDialog();
                    upDataFinish(getString(R.string.dialog_updata_fail));
                    // Drops the link to the target and restarts the app's normal connection
                    // service.
                    LeProxy.getInstance().disconnect(BluetoothUtil.addMacColon(mOADmac.toUpperCase()));
                    BluetoothControl.getInstance().getApplicationService().startConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onProgressChanged(String address, final int sent, final int total, long elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUpDialog != null && mUpProgressBar != null) {
                    // The maximum is reset on every callback, so the bar always shows sent out of
                    // the latest total.
                    mUpProgressBar.setMax(total);
                    mUpProgressBar.setProgress(sent);
                }
            }
        });

    }

    @Override
    public void onBlockWrite(byte[] bytes) {
    }

    @Override
    public void onFinished(String address, int total, long elapsed) {
        // Cleared first so that the disconnect which follows is treated as the end of the update
        // rather than as a reason to reconnect.
        mIsUpDataing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHandler.removeCallbacks(mTimeRunnable);
                    mIsConnection = false;
                    // Set before the dialogs change so that the coming disconnect broadcast skips
                    // its failure message.
                    mIsUpdateSuccess = true;
                    disUpDialog();
                    upDataFinish(getString(R.string.dialog_updata_finish));
                    mNewTextView.setVisibility(View.GONE);
                    // Shows the server version that was installed, turned into text by
                    // concatenation, so 1.3 shows as "1.3".
                    mVersionTextView.setText(mFinlVersion + "");
                    BluetoothControl.getInstance().getApplicationService().startConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Compares each result with mOADmac after upper-casing it and adding colons. On a
            // match, the stop below does not restart scanning, because mIsUpDataing is already
            // true, and connecting starts 1 s later.
            if (device.getAddress().equalsIgnoreCase(BluetoothUtil.addMacColon(mOADmac.toUpperCase()))) {
                mIsUpDataing = true;
                scanLeDevice(false);
                mHandler.postDelayed(mConnection, 1000);
            }
        }
    };

    private Runnable mConnection = new Runnable() {
        @Override
        public void run() {
            // With no usable address it checks again every second. A failed connect call retries
            // every 5 s, and the connection timeout is set to 5000 ms before each try.
            if (mOADmac != null && !mOADmac.equalsIgnoreCase("null")) {
                mIsConnection = true;
                LeProxy.getInstance().setConnectionTimeout(5000);
                boolean bConnect = LeProxy.getInstance().connect(BluetoothUtil.addMacColon(mOADmac.toUpperCase()), false, true);
                if (bConnect == false) {
                    mHandler.postDelayed(this, 5000);
                } else {
                    mHandler.removeCallbacks(this);
                }
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    /**
     * Enabling does nothing while a scan is already running, and it schedules its own stop after
     * SCAN_PERIOD. Disabling restarts the scan unless the target was found, so scanning repeats in
     * 5 s windows until a match, a cleared handler or onDestroy.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            if (!mScanning) {
                mScanning = true;
                mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mHandler.removeCallbacks(mScanRunnable);
            mScanning = false;
            if (!mIsUpDataing) {
                scanLeDevice(true);
            }
        }
    }

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose address equals mOADmac, upper-cased with colons added, get
            // past the two checks below.
            String address = intent.getStringExtra(LeProxy.EXTRA_ADDRESS);
            if (mOADmac != null && !mOADmac.equalsIgnoreCase("null")) {
                if (address.equalsIgnoreCase(BluetoothUtil.addMacColon(mOADmac.toUpperCase()))) {
                    switch (intent.getAction()) {
                        case LeProxy.ACTION_GATT_CONNECTED:
                            break;
                        case LeProxy.ACTION_GATT_DISCONNECTED:
                            // The first disconnect after the target is found clears the flag and
                            // reconnects 5 s later. A further disconnect then falls through and
                            // ends the update.
                            if (mIsUpDataing) {
                                mIsUpDataing = false;
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LeProxy.getInstance().connect(BluetoothUtil.addMacColon(mOADmac.toUpperCase()), false, true);
                                    }
                                }, 5000);
                                return;
                            }
                            // The update is over: timers stop, the dialog closes, and a failure
                            // message appears unless onFinished already marked success.
                            mIsConnection = false;
                            mIsUpDataing = false;
                            mHandler.removeCallbacks(mTimeRunnable);
                            mHandler.removeCallbacks(mConnection);
                            disUpDialog();
                            if (!mIsUpdateSuccess)
                                upDataFinish(getString(R.string.dialog_updata_fail));
                            break;
                        case LeProxy.ACTION_GATT_SERVICES_DISCOVERED:
                            mHandler.removeCallbacks(mConnection);
                            // If programming is already running when services are discovered
                            // again, it is stopped. Otherwise programming is prepared with the
                            // downloaded file, which leads to onPrepared.
                            if (mOADProxy.isProgramming()) {
                                mOADProxy.stopProgramming();
                                mHandler.removeCallbacks(mTimeRunnable);

                            } else {
                                if (mFilePath != null)
                                    mOADProxy.prepare(BluetoothUtil.addMacColon(mOADmac.toUpperCase()), mFilePath, false);
                            }
                            break;
                        case LeProxy.ACTION_DATA_AVAILABLE:
                            break;
                        case LeProxy.ACTION_CONNECT_ERROR:
                            break;
                        case LeProxy.ACTION_CONNECT_TIMEOUT:
                            // A timeout ends the update only before the target is found; once
                            // mIsUpDataing is set, it is ignored here.
                            if (!mIsUpDataing) {
                                mIsConnection = false;
                                mIsUpDataing = false;
                                mHandler.removeCallbacks(mTimeRunnable);
                                mHandler.removeCallbacks(mConnection);
                                disUpDialog();
                                if (!mIsUpdateSuccess)
                                    upDataFinish(getString(R.string.dialog_updata_fail));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    };

    private void disUpDialog() {
        if (mUpDialog != null && mUpDialog.isShowing()) {
            mUpDialog.dismiss();
        }
    }

    private void upDataFinish(String s) {
        // The first call shows the dialog and sets the flag. A second call while it is set only
        // clears the flag. For example, onInterrupted shows "fail", and the disconnect broadcast
        // that follows is swallowed. Pressing OK, or updataDevice, also clears it.
        if (mHasDialogShow) {
            mHasDialogShow = false;
            return;
        }
        mHasDialogShow = true;
        new AlertDialog.Builder(this).setTitle(R.string.dialog_updata_tip).setMessage(s).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mHasDialogShow = false;
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private IntentFilter makeFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        filter.addAction(LeProxy.ACTION_DATA_AVAILABLE);
        filter.addAction(LeProxy.ACTION_GATT_CONNECTED);
        filter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        filter.addAction(LeProxy.ACTION_CONNECT_ERROR);
        filter.addAction(LeProxy.ACTION_CONNECT_TIMEOUT);
        filter.addAction(LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
        return filter;
    }

    private void downLoad() {

        View view = getLayoutInflater().inflate(R.layout.layout_device_updata, null);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTimeText = (TextView) view.findViewById(R.id.add_device_connect_remain_time);
        TextView tip = (TextView) view.findViewById(R.id.tipText);
        tip.setText(getString(R.string.device_loading));
        // The download gets a 60-second countdown in a dialog of the same size. mTimeText is
        // repointed at this dialog, so the shared mTimeRunnable updates it.
        mUpDataTime = 60;
        mTimeText.setText(mUpDataTime + "S");
        mDialog = new Dialog(this);
        mDialog.setContentView(view);
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        Point point = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(point);
        params.width = (int) (point.x * 0.8);
        params.height = (int) (point.y * 0.3);
        window.setAttributes(params);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.show();
        mHandler.postDelayed(mTimeRunnable, 10);

        // Example: a server version of 1.3 writes the file ccds1.3.bin under BLUETOOTH_BIN;
        // mFilePath is later built the same way.
        final String bluebin = BLUETOOTH_BIN + "/ccds" + mFinlVersion + ".bin";
        new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                File bin = new File(bluebin);
                if (!bin.getParentFile().exists())  //判断文件夹是否存在
                    bin.getParentFile().mkdir();    //不存在则创建
                try {
                    URL url = new URL(mLoadUrl);
                    URLConnection connection = url.openConnection();
                    // The length reported by the server becomes the bar's maximum, so the progress
                    // below is measured in bytes.
                    final int contentLength = connection.getContentLength();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setMax(contentLength);
                        }
                    });
                    InputStream is = connection.getInputStream();
                    byte[] data = new byte[1024];
                    int total = 0;
                    OutputStream os = new FileOutputStream(bin);
                    int len = 0;
                    // Reads in 1024-byte chunks and publishes the running total; a 2500-byte file
                    // reports 1024, 2048 and then 2500.
                    while ((len = is.read(data)) != -1) {
                        os.write(data, 0, len);
                        total += len;
                        publishProgress(total);
                    }
                    os.close();
                    is.close();
                    // The countdown is stopped on success and on either failure, so the download
                    // dialog is then closed only by onPostExecute.
                    mHandler.removeCallbacks(mTimeRunnable);
                    return true;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    mHandler.removeCallbacks(mTimeRunnable);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.removeCallbacks(mTimeRunnable);
                }
                return false;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progressBar.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Nothing is shown once the screen is gone.
                if (isDestroyed()) return;
                // On success, the file path is recorded and the user is asked whether to start the
                // device update; on failure, the dialog just closes.
                mDialog.dismiss();
                if (aBoolean)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mFilePath = BLUETOOTH_BIN + "/ccds" + mFinlVersion + ".bin";
                            showUpdataDialog();
                        }
                    });
            }
        }.execute();
    }

    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick shows the remaining seconds, then decrements and reposts, so a start of
            // 180 shows 180 down to 1 and ends on the next tick.
            if (mUpDataTime > 0) {
                mTimeText.setText(mUpDataTime + "S");
                mUpDataTime--;
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);
                // When time runs out, whichever dialog is open is closed. Only the update case
                // also clears all pending work, stops the scan and shows a failure toast.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                if (mUpDialog != null && mUpDialog.isShowing()) {
                    mUpDialog.dismiss();
                    mIsUpDataing = false;
                    // The scan and the connection attempts end with the dialog.
                    mHandler.removeCallbacksAndMessages(null);
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    Toast.makeText(getApplication(), R.string.device_updata_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
