/*
 * Stand-in for the Baidu location SDK, whose service can't be had here: takes the phone's fix
 * from the platform LocationManager (GPS, else network; the last known one, or the next one to
 * come), converts it to BD-09 when the option asks for "bd09ll", and hands it to the listeners
 * on the main thread; with no provider enabled, a result without a fix.
 */
package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();

    public LocationClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        Location last = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null) {
            last = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (last != null) {
            deliver(last);
            return;
        }
        boolean requested = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (mLocationManager.isProviderEnabled(provider)) {
                mLocationManager.requestLocationUpdates(provider, 1000, 0, mPlatformListener, Looper.getMainLooper());
                requested = true;
            }
        }
        if (!requested) {
            post(new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, BDLocation.TypeCriteriaException));
        }
    }

    public void stop() {
        mLocationManager.removeUpdates(mPlatformListener);
    }

    private void deliver(Location location) {
        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        if ("bd09ll".equals(mOption.mCoorType)) {
            point = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(point).convert();
        }
        post(new BDLocation(point.latitude, point.longitude, LocationManager.GPS_PROVIDER.equals(
                location.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation));
    }

    private void post(final BDLocation bdLocation) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener listener : new ArrayList<>(mListeners)) {
                    listener.onReceiveLocation(bdLocation);
                }
            }
        });
    }

    private final LocationListener mPlatformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each start gives at most one fix here, since the first update removes the platform
            // updates whatever scan span the option asked for; Baidu's client with a scan span of
            // 1000 ms or more keeps locating at that period.
            stop();
            deliver(location);
        }
    };
}
