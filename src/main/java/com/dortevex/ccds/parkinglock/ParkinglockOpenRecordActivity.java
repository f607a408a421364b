/*
 * Shows a lock's unlock records from the server as a plain list. The jid extra has its colons
 * stripped to give the mac the server expects, then getOpenLockRecord is called. The reply is
 * parsed on OkHttp's thread, and rows are added on the UI thread, each as a formatted time
 * followed by the unlock type. Network failures and unparsable replies leave the list empty with
 * no message.
 */
package com.dortevex.ccds.parkinglock;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dortevex.ccds.R;
import com.dortevex.ccds.activity.NavigationBarActivity;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.bluetooth.BluetoothUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 车位锁的开锁记录（时间、开锁方式），来自服务器。
 */
public class ParkinglockOpenRecordActivity extends NavigationBarActivity {

    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.parkinglock_open_record);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(this);
        listView.setAdapter(mAdapter);
        setContentView(listView);
        // Same extra key that MainActivity fills. The server takes the mac without colons.
        String mac = BluetoothUtil.deleteMacColon(getIntent().getStringExtra("com.dortevex.EXTRA_JID"));
        ServiceApi.getOpenLockRecord(mac, new Callback() {
            // Failures are ignored, so an unreachable server just shows an empty list.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body can be read only once, so it is parsed here in full. A reply with
                    // no "records" array gives null, which the loop condition below turns into
                    // zero rows.
                    final JSONArray records = new JSONObject(response.body().string()).optJSONArray("records");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // SimpleDateFormat uses the device's default time zone. unlocktime is
                            // in seconds, so a value of 90 becomes 90000 ms before formatting.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            for (int i = 0; records != null && i < records.length(); i++) {
                                JSONObject record = records.optJSONObject(i);
                                // 开锁时间为秒
                                mAdapter.add(format.format(new Date(record.optLong("unlocktime") * 1000)) + "  "
                                        + getString(R.string.parkinglock_open_type) + record.optString("unlocktype"));
                            }
                        }
                    });
                } catch (Exception e) {
                    // A body that is not JSON ends here; the error is only printed and no rows are
                    // added.
                    e.printStackTrace();
                }
            }
        });
    }
}
