/*
 * Lists the saved parking locks from the device content provider as two-line rows, with the name
 * above the jid. A tap opens the lock control screen and a long press opens the device info
 * screen; both pass the row's jid as an extra. onCreate starts AppService and builds the adapter
 * with no cursor. Each onResume queries the provider again, so the list is fresh whenever the
 * screen returns.
 */
package com.dortevex.ccds.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dortevex.ccds.R;
import com.dortevex.ccds.bluetooth.AddBluetoothDeviceActivity;
import com.dortevex.ccds.bluetooth.AppService;
import com.dortevex.ccds.bluetooth.DeviceMetaData;
import com.dortevex.ccds.parkinglock.ParkinglockActivity;

/**
 * 主页：我的车位锁（点击控制，长按设备信息）、分享给我的车位锁、添加车位锁；启动蓝牙服务。
 */
public class MainActivity extends NavigationBarActivity {

    private SimpleCursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startService(new Intent(this, AppService.class));
        // The adapter starts with a null cursor and has no rows until onResume supplies one, so
        // item clicks can only happen after a query.
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{DeviceMetaData.NAME, DeviceMetaData.JID}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startDeviceActivity(ParkinglockActivity.class, position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startDeviceActivity(DeviceInfoActivity.class, position);
                // Returning true consumes the long press, so the tap listener above does not also
                // fire and open the control screen.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // swapCursor hands back the replaced cursor without closing it, so it is closed here. On
        // the first resume there is no old cursor and old is null.
        Cursor old = mAdapter.swapCursor(getContentResolver().query(DeviceMetaData.CONTENT_URI, null, null, null, null));
        if (old != null) {
            old.close();
        }
    }

    private void startDeviceActivity(Class<?> activity, int position) {
        // For a cursor adapter, getItem returns the shared cursor already moved to that row, so
        // the jid is read at once, before the cursor changes.
        Cursor c = (Cursor) mAdapter.getItem(position);
        Intent intent = new Intent(this, activity);
        // The open record screen reads its jid from this same extra key.
        intent.putExtra("com.dortevex.EXTRA_JID", c.getString(c.getColumnIndex(DeviceMetaData.JID)));
        startActivity(intent);
    }

    public void onAddClick(View view) {
        startActivity(new Intent(this, AddBluetoothDeviceActivity.class));
    }
}
