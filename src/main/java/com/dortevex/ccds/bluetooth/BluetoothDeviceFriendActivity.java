/*
 * Shows the users bound to one Bluetooth device, identified by a jid taken from the intent, and
 * lets the signed-in user remove them. On create it sends "relation:check" to the device and finds
 * the device's row in the DeviceMetaData provider. After a one-second delay it fetches the
 * server's user list and reads the row's "reluser" list. When the server list arrives and the
 * device is online, each user the device still holds but the server no longer lists is sent a
 * "clear:" message. A content observer keeps mIsOnline in step with the row's "online" column.
 */
package com.dortevex.ccds.bluetooth;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dortevex.ccds.R;
import com.dortevex.ccds.activity.NavigationBarActivity;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.user.User;
import com.dortevex.ccds.widget.MyProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothDeviceFriendActivity extends NavigationBarActivity implements PullToRefreshBase.OnRefreshListener {

    /**
     * Server records for this device, minus the signed-in user; replaced wholesale on the UI
     * thread and read by FriendAdapter and hasUserExit.
     */
    private List<JSONObject> mFirends = new ArrayList<JSONObject>();
    /**
     * Each username in the device row's "reluser" users array. Each entry is compared against
     * mFirends.
     */
    private List<String> mPhoneList = new ArrayList<String>();
    private FriendAdapter mFriendAdapter;
    /**
     * Used as the provider's jid key, converted to a colon-free MAC for the server, and
     * upper-cased as the target of "clear:" sends.
     */
    private String mJid;
    private MyProgressDialog mProgressDialog;
    /**
     * Set only when a provider row matches mJid; otherwise it stays null.
     */
    private Uri mDeviceUri;
    /**
     * True when the row's "online" column is 1; gates every "clear:" send, and keeps its old value
     * if the row query returns nothing.
     */
    private boolean mIsOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_friend);

        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
        // Sent with the jid exactly as received, whereas later clear messages upper-case it.
        LeProxy.getInstance().send(mJid, "relation:check".getBytes(), false);

        // Only the first matching row's _id is used to build a single-row URI for upStatus and the
        // observer.
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
        if (cursor.moveToFirst()) {
            long deviceId = cursor.getLong(cursor.getColumnIndex("_id"));
            mDeviceUri = ContentUris.withAppendedId(DeviceMetaData.CONTENT_URI, deviceId);
        }
        cursor.close();

        mFriendAdapter = new FriendAdapter();

        PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
        pullToRefreshListView.setAdapter(mFriendAdapter);
        pullToRefreshListView.setOnRefreshListener(this);

        showProgressDialog();
        // Both loads run on the main thread; the UI runnable that getFriendUser's callback posts
        // cannot run until this one returns, so getRelUser has filled mPhoneList before the first
        // clear pass.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getFriendUser();
                getRelUser();
            }
        }, 1000);
        // Sets mIsOnline now, before any reply can need it; the observer registered next passes
        // false for descendants, so only changes to this exact row URI trigger it.
        upStatus();
        getContentResolver().registerContentObserver(mDeviceUri, false, mDevicesObserver);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the dialog in case a request is still outstanding when the activity goes away.
        dismissProgressDialog();
        getContentResolver().unregisterContentObserver(mDevicesObserver);
    }

    /**
     * Its Handler is made on the main thread, so onChange runs on the same thread that reads
     * mIsOnline.
     */
    private ContentObserver mDevicesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            upStatus();
        }
    };

    private void upStatus() {
        Cursor deviceCursor = getContentResolver().query(mDeviceUri, null, null, null, null);
        if (deviceCursor.moveToFirst()) {
            mIsOnline = deviceCursor.getInt(deviceCursor.getColumnIndex("online")) == 1;
        }
        deviceCursor.close();
    }

    class FriendAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFirends.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return mFirends.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a fresh row on every call rather than reusing the passed view.
            view = getLayoutInflater().inflate(R.layout.item_device_friend, null);
            TextView textView = (TextView) view.findViewById(R.id.usernameTextView);

            try {
                final JSONObject item = getItem(position);
                // A missing "ishistory" also reads as 0 and gets the transparent background; any
                // nonzero value gets opaque light grey.
                if (item.optInt("ishistory") == 0) {
                    view.setBackgroundColor(0x00ffffff);
                } else {
                    view.setBackgroundColor(0xffcccccc);
                }
                textView.setText(item.optString("username"));
                view.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes this row's bindid, mac and username; missing keys become empty
                        // strings through optString.
                        deleteUserForDevice(item.optString("bindid"), item.optString("mac"), item.optString("username"));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    private void deleteUserForDevice(final String bindid, final String mac, final String username) {
        // Only OK goes on to removeUser; Cancel just closes the dialog.
        new AlertDialog.Builder(BluetoothDeviceFriendActivity.this).setTitle(R.string.delete_ac_user)
                .setMessage(R.string.delete_ac_user_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeUser(bindid, mac, username);
                    }

                }).setNegativeButton(android.R.string.cancel, null).show();
    }


    @Override
    public void onRefresh(final PullToRefreshBase refreshView) {
        // The background hop only returns to the UI thread; the spinner stops at once, before the
        // request runs, and the reload shows no progress dialog.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshView.onRefreshComplete();
                            getFriendUser();
                        }
                    });
                }
            }
        });
    }

    /**
     * Expects JSON like {"users":["a","b"]}; the text "null" in any case counts as absent and
     * leaves mPhoneList untouched.
     */
    private void getRelUser() {
        Cursor cursor = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
        String relUserJson = null;
        if (cursor.moveToFirst()) {
            relUserJson = cursor.getString(cursor.getColumnIndex("reluser"));
        }
        cursor.close();
        if (relUserJson != null && !relUserJson.equalsIgnoreCase("null")) {
            mPhoneList.clear();
            JSONObject json;
            JSONArray array;
            try {
                json = new JSONObject(relUserJson);
                array = json.optJSONArray("users");
                // If "users" is missing, array is null and length() throws into the catch, leaving
                // mPhoneList cleared; a failure partway keeps the entries added so far.
                for (int i = 0; i < array.length(); i++) {
                    mPhoneList.add(array.optString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Case-insensitive, so "Alice" matches a record whose username is "alice"; an empty mFirends
     * gives false.
     */
    private boolean hasUserExit(String str) {
        if (mFirends.size() > 0) {
            for (int i = 0; i < mFirends.size(); i++) {
                if (mFirends.get(i).optString("username").equalsIgnoreCase(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Tells an online device to clear users it knows that are no longer in the friend list.
    private void upDataPhoneholderRelUser() {
        // Example: mPhoneList [a, b] and mFirends holding only b sends just "clear:a". When
        // offline nothing is sent or queued.
        if (mPhoneList.size() > 0) {
            for (int i = 0; i < mPhoneList.size(); i++) {
                if (!hasUserExit(mPhoneList.get(i))) {
                    if (mIsOnline) {
                        String str = "clear:" + mPhoneList.get(i);
                        LeProxy.getInstance().send(mJid.toUpperCase(), str.getBytes(), false);
                    }
                }
            }
        }
    }

    private void getFriendUser() {
        // The server is queried by MAC without colons plus the signed-in user's name and account
        // type.
        final String mac = BluetoothUtil.deleteMacColon(mJid);
        ServiceApi.queryBlurtoothRole(mac, User.get(this).getUsername(), User.get(this).getAccountType(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure only closes the dialog; the list stays as it was and no
                        // message is shown.
                        dismissProgressDialog();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    // Any other code leaves mFirends unchanged and only closes the dialog.
                    if (json.optInt("code") == 200) {
                        final JSONArray records = json.optJSONArray("records");
                        // Built on the OkHttp callback thread and handed to mFirends on the UI
                        // thread, where the adapter reads it. The list is rebuilt from scratch on
                        // every successful response.
                        final List<JSONObject> firends = new ArrayList<JSONObject>();
                        // A missing "records" key makes records null, so length() throws and the
                        // catch routes it to onFailure.
                        if (records.length() > 0) {
                            for (int i = 0; i < records.length(); i++) {
                                // Drops the signed-in user, compared case-insensitively.
                                if (!records.optJSONObject(i).optString("username").equalsIgnoreCase(
                                        User.get(BluetoothDeviceFriendActivity.this).getUsername())) {
                                    firends.add(records.optJSONObject(i));
                                }
                            }
                        }
                        // Every successful result dismisses the dialog and refreshes the adapter.
                        // Only a non-empty one runs the clear pass.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mFirends.clear();
                                mFirends.addAll(firends);
                                dismissProgressDialog();
                                mFriendAdapter.notifyDataSetChanged();
                                // records.length() counts the signed-in user too, so a response
                                // holding only that user still runs the pass with an empty
                                // mFirends and clears every name in mPhoneList.
                                if (records.length() > 0) {
                                    upDataPhoneholderRelUser();
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors take the failure path so the dialog closes the same way as on a
                    // network error.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    private void removeUser(String bindid, String mac, final String username) {
        // The server removal is keyed by bindid alone.
        ServiceApi.removeBluetooth(bindid, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), R.string.bluetooth_delete_user_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final JSONObject json = new JSONObject(response.body().string());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success an online device is told to drop the user, then the list
                            // reloads; an offline device gets no message.
                            if (json.optInt("code") == 200) {
                                if (mIsOnline) {
                                    String str = "clear:" + username;
                                    LeProxy.getInstance().send(mJid.toUpperCase(), str.getBytes(), false);
                                }
                                getFriendUser();
                            } else {
                                Toast.makeText(getApplication(), R.string.bluetooth_delete_user_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any read or parse error shows the same failure toast as a network error.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    public void showProgressDialog() {
        // Closing any earlier dialog first means at most one is on screen, and mProgressDialog
        // always holds the latest.
        dismissProgressDialog();
        mProgressDialog = MyProgressDialog.show(this);
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog was ever shown or it is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
