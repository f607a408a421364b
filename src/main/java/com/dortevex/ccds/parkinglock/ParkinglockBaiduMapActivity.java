/*
 * Installs a listener in the static BluetoothLocationUtil.mListener, asks for the phone's
 * location, and shows each reported point as "longitude, latitude". The OK button returns
 * longitude, latitude and the typed address under ParkinglockActivity's keys with RESULT_OK, but
 * only once a location has arrived. onDestroy removes the listener again.
 */
package com.dortevex.ccds.parkinglock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.dortevex.ccds.R;
import com.dortevex.ccds.activity.NavigationBarActivity;
import com.dortevex.ccds.bluetooth.BluetoothLocationUtil;

/**
 * 车位锁位置：定位手机当前位置，输入地址后返回经纬度和地址（不绘制地图）。
 */
public class ParkinglockBaiduMapActivity extends NavigationBarActivity {

    private TextView mLocationTextView;
    private EditText mAddressEditText;
    private LatLng mLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parkinglock_baidu_map);
        mLocationTextView = (TextView) findViewById(R.id.locationTextView);
        mAddressEditText = (EditText) findViewById(R.id.address);
        BluetoothLocationUtil.mListener = new BluetoothLocationUtil.LocationChangerListener() {
            @Override
            public void onLocationChange(final LatLng latLng) {
                // The listener may be called off the main thread, so the field and the text are
                // both updated on the UI thread. onOKClick, which also runs there, then always
                // sees the latest point.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLatLng = latLng;
                        mLocationTextView.setText(BluetoothLocationUtil.getLocationNumber(latLng.longitude) + ", "
                                + BluetoothLocationUtil.getLocationNumber(latLng.latitude));
                    }
                });
            }
        };
        // The listener is installed before the request, so it is there to receive the first
        // location.
        BluetoothLocationUtil.getSOSLoaction(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static field stops it from keeping this finished activity reachable.
        BluetoothLocationUtil.mListener = null;
    }

    public void onOKClick(View view) {
        // With no location yet, no result is set and the caller gets RESULT_CANCELED. An empty
        // address is still accepted once a location exists.
        if (mLatLng != null) {
            Intent data = new Intent();
            data.putExtra(ParkinglockActivity.LONGITUDE, mLatLng.longitude);
            data.putExtra(ParkinglockActivity.LATITUDE, mLatLng.latitude);
            data.putExtra(ParkinglockActivity.ADDRESS, mAddressEditText.getText().toString());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
