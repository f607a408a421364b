/*
 * Gets the phone's location when a Bluetooth device's state changes and stores it in that device's
 * row of the devices content provider; it also holds distance, step and MAC-string helpers. Each
 * save or SOS request stops any running Baidu LocationClient, starts a new single-fix client and
 * registers two platform LocationListeners. All three callbacks share the static mContext, mMac,
 * isSave and mListener, so the most recent request decides which row a later fix is written to.
 * The IsNav map links the two save methods: a leave event sets the device's flag, and the next
 * parking event clears it instead of locating. Platform fixes are converted to Baidu coordinates
 * before use.
 */
package com.dortevex.ccds.bluetooth;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class BluetoothLocationUtil {
    /**
     * Only one Baidu client is kept, and each request stops the previous one before replacing it.
     */
    private static LocationClient mLocationClient;

    private static BDLocation mLocation;

    private static LocationManager mLocationManager;

    /**
     * Shared by every callback and overwritten by each request, so a fix that arrives after a
     * newer call uses the newer context.
     */
    private static Context mContext;

    private static boolean isPhoneholderLive;

    /**
     * Gates the database write in all three callbacks; the Baidu callback clears it after its
     * first fix, so a later platform fix only notifies mListener.
     */
    private static boolean isSave;

    private static boolean isGPSSave;

    /**
     * JID of the device row that fixes are written to; getSOSLoaction leaves it unchanged.
     */
    private static String mMac;
    //距离信号电平
    private static final double A_Value = 50d;

    private static final double n_Value = 2.5d;

    //地球半径,单位为米
    private static final double EARTH_RADIUS = 6378137.0;


    /**
     * 存储走动状态
     */
    private static Map<String,Boolean> IsNav = new HashMap<String,Boolean>();
    //LOST步进值
    private static final double STEP_DISTANCE = 0.5d;

    /**
     * One-shot Baidu callback. It writes the fix to the device row when isSave is set, notifies
     * mListener, then stops the client. A result without a fix is dropped. Exceptions are only
     * printed.
     */
    private static BDLocationListener mLocationListener = new BDLocationListener() {

        @Override
        public void onReceiveLocation (BDLocation location) {
            mLocation = location;
            if (mLocation != null && (mLocation.getLocType() == BDLocation.TypeGpsLocation
                    || mLocation.getLocType() == BDLocation.TypeNetWorkLocation
                    || mLocation.getLocType() == BDLocation.TypeOffLineLocation)) {

                try {

                    if (isSave) {
                        ContentValues cv = new ContentValues();
                        cv.put(DeviceMetaData.LATITUDE, location.getLatitude());
                        cv.put(DeviceMetaData.LONGITUDE, location.getLongitude());
                        // ONLINE is set to true only when savePhoneLeaveLocation last flagged this
                        // device as walking; otherwise the column is left as it is.
                        boolean isnav = isNav(mMac);
                        if(isnav){
                            cv.put(DeviceMetaData.ONLINE, true);
                        }
                        mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI, cv,
                                DeviceMetaData.JID + "=?", new String[]{mMac});
                    }
                    if(mListener!=null){
                        mListener.onLocationChange(new LatLng(location.getLatitude(),location.getLongitude()));
                    }
                    if (mLocationClient != null) {
                        Log.e("停止定位", "停止定位");
                        mLocationClient.stop();
                    }
                    // Clearing the flag here also stops the platform listeners from writing their
                    // later fixes.
                    isSave = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * 记录停车时间，未在走动状态时定位并保存手机位置
     *
     * @param context
     * @param mac
     */
    public static void savePhoneholderLocation(Context context, String mac) {

        mContext = context;
        mMac = mac;

        // The parking time is written before any permission check, so it is recorded even when
        // locating is skipped.
        ContentValues upCV = new ContentValues();
        upCV.put(DeviceMetaData.PARKING_TIME, System.currentTimeMillis());
        mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI, upCV,
                DeviceMetaData.JID + "=?", new String[]{mac});
        boolean isnav = isNav(mac);
        // A device flagged by a leave event has its flag cleared and no fix is taken; a device
        // never flagged, or already cleared, goes on to locate. Example: leave, then park, clears
        // the flag and returns; a second park then locates.
        if (isnav) {
            IsNav.put(mac,false);
        } else {

            // Fine location is checked only on API 23 and later, and coarse on every level; if
            // either is missing the call ends with no client started.
            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(mContext, Manifest
                    .permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 无定位权限
                return;
            }
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission
                    .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 无定位权限
                return;
            }

                // Stopping first means only the newest client keeps running.
                if (mLocationClient != null) {
                    mLocationClient.stop();
                }
                // Set before start, so that this request's callback writes to the row of mac.
                isSave = true;
                mLocationClient = new LocationClient(mContext);
                mLocationClient.registerLocationListener(mLocationListener);
                LocationClientOption option = new LocationClientOption();
                option.setCoorType("bd09ll"); // 设置坐标类型
                // A scan span of 0 asks the Baidu client for a single fix rather than periodic
                // updates.
                option.setScanSpan(0);
                option.setIsNeedAddress(true);
                option.setNeedDeviceDirect(true);
                option.setOpenGps(true);
                option.setLocationNotify(true);
                option.setIgnoreKillProcess(false);
                option.SetIgnoreCacheException(false);
                mLocationClient.setLocOption(option);

                mLocationClient.start();

                // The platform listeners run alongside the Baidu client and write only while
                // isSave is still set; the Baidu callback writes and then clears it.
                initGPS(context);
            }
    }

    /**
     * 手机离开蓝牙范围广播记录手机位置，使用状态
     *
     * @param context
     * @param mac
     */
    public static void savePhoneLeaveLocation(Context context, String mac) {

        mContext = context;
        mMac = mac;

        // The walking flag is set before the permission checks, so it is kept even when no fix can
        // be taken; the next savePhoneholderLocation for this mac consumes it.
        IsNav.put(mac,true);
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(mContext, Manifest
                .permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 无定位权限
            return;
        }
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission
                .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 无定位权限
            return;
        }

        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        // Because the flag was just set, every fix saved for this request also marks the row
        // ONLINE.
        isSave = true;
        mLocationClient = new LocationClient(mContext);
        mLocationClient.registerLocationListener(mLocationListener);
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        mLocationClient.setLocOption(option);

        mLocationClient.start();

        initGPS(context);
    }

    /**
     * Takes a one-off fix for mListener only; since isSave ends up false, no row is written for
     * this request.
     */
    public static void getSOSLoaction (Context context) {

        mContext = context;
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(mContext, Manifest
                .permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 无定位权限
            return;
        }
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission
                .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 无定位权限
            return;
        }
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        mLocationClient = new LocationClient(mContext);
        mLocationClient.registerLocationListener(mLocationListener);
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        mLocationClient.setLocOption(option);
        // Clearing isSave also cancels writes for any earlier save request whose platform
        // listeners are still registered.
        isSave = false;

        mLocationClient.start();

        initGPS(context);

    }

    /**
     * Writes the last known fix from getGPS to the row of mMac; when getGPS returns null, the
     * NullPointerException is caught and printed, and nothing is written.
     */
    private static void saveGPS () {
        LatLng mGPS = getGPS(mContext);
        try {
            ContentValues cv = new ContentValues();
            cv.put(DeviceMetaData.LATITUDE, mGPS.latitude);
            cv.put(DeviceMetaData.LONGITUDE, mGPS.longitude);
            mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI, cv,
                    DeviceMetaData.JID + "=?", new String[]{mMac});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts a GPS (WGS-84) coordinate to Baidu map coordinates with the Baidu SDK converter;
     * getGPS and both platform listeners pass their fixes through it.
     */
    public static LatLng GPSToBaidu (LatLng mSourceLatLng) {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
// mSourceLatLng待转换坐标点
        converter.coord(mSourceLatLng);
        return converter.convert();
    }

    /**
     * 百度地图转换至高德地图
     *
     * @param bd_lat
     * @param bd_lon
     * @return
     */
    public static double[] bdToGaoDe (double bd_lat, double bd_lon) {
        double[] gd_lat_lon = new double[2];
        // PI here is pi scaled by 3000/180 and serves only as the frequency of the small sine and
        // cosine corrections below.
        double PI = 3.14159265358979324 * 3000.0 / 180.0;
        // After fixed offsets are removed, the point is taken to polar form, its radius and its
        // angle each get a small periodic correction, and it is mapped back to Cartesian.
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * PI);
        gd_lat_lon[0] = z * Math.cos(theta);
        gd_lat_lon[1] = z * Math.sin(theta);
        return gd_lat_lon;
    }


    /**
     * 获取最后已知位置并转换为百度坐标
     */
    public static LatLng getGPS(Context context) {
        // The LocationManager is fetched once from the first context seen and reused by initGPS
        // and by later calls.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        LatLng bdGPS = null;
        try {

            // The GPS last-known fix is preferred, and the network one is used only when GPS has
            // none. Returns null when neither has a fix or when a call throws, for example a
            // SecurityException without permission.
            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                LatLng mGPS = new LatLng(location.getLatitude(), location.getLongitude());
                bdGPS = GPSToBaidu(mGPS);
            }else{
                Location locationNet = mLocationManager.getLastKnownLocation(LocationManager
                        .NETWORK_PROVIDER);
                if(locationNet != null){
                    LatLng mGPS = new LatLng(locationNet.getLatitude(), locationNet.getLongitude());
                    bdGPS = GPSToBaidu(mGPS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bdGPS;
    }

    /**
     * 初始化GPS
     */
    private static void initGPS (Context context) {
        // Listeners are registered on the calling thread's Looper, so the caller must be on a
        // thread that has one, such as the main thread.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        isGPSSave = true;
        // With enabledOnly true, only currently enabled providers are considered, matched against
        // getCriteria(). With none enabled there is no best provider and only the network
        // listener is registered.
        String provider = mLocationManager.getBestProvider(getCriteria(), true);
        // The network listener is registered whatever the best provider is, with updates at most
        // every 1000 ms and no minimum distance; if the best provider is also network, both
        // listeners receive its fixes.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0,
                mNetLocationListener);
        if (provider != null) {
            mLocationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
        }
    }

    /**
     * An unknown MAC counts as not walking, and so does a stored false.
     */
    private static boolean isNav(String mac){
        boolean hasExist = IsNav.containsKey(mac);
        if(hasExist){
            return IsNav.get(mac);
        }else{
            return false;
        }
    }

    /**
     * GPS更新时，实时更新赋值给UI
     */
    private static LocationListener locationListener = new LocationListener() {


        @Override
        public void onStatusChanged (String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled (String provider) {

        }

        @Override
        public void onProviderDisabled (String provider) {

        }

        // Delivers each fix to mListener before the optional write. The first fix removes both
        // platform listeners.
        @Override
        public void onLocationChanged (Location location) {

            if (location != null) {
                LatLng miLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                // Platform fixes arrive in GPS coordinates and are converted, so mListener and the
                // row get the same Baidu coordinates the Baidu client gives.
                LatLng mGPS = GPSToBaidu(miLatLng);
                if(mListener!=null){
                    mListener.onLocationChange(mGPS);
                }

                try {
                    // This listener never clears isSave, so the Baidu callback may still write
                    // after it.
                    if (isSave) {
                        ContentValues cv = new ContentValues();
                        cv.put(DeviceMetaData.LATITUDE, mGPS.latitude);
                        cv.put(DeviceMetaData.LONGITUDE, mGPS.longitude);
                        boolean isnav = isNav(mMac);
                        if (isnav) {
                            cv.put(DeviceMetaData.ONLINE, true);
                        }
                        mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI, cv,
                                DeviceMetaData.JID + "=?", new String[]{mMac});
                    }

                    if (mLocationManager != null) {
                        mLocationManager.removeUpdates(locationListener);
                        mLocationManager.removeUpdates(mNetLocationListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    };

    /**
     * 网络更新时
     */
    private static LocationListener mNetLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged (String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled (String provider) {

        }

        @Override
        public void onProviderDisabled (String provider) {

        }

        // Same steps as locationListener, but registered for the network provider by initGPS; its
        // first fix also removes both listeners.
        @Override
        public void onLocationChanged (Location location) {
            if (location != null) {
                LatLng miLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                LatLng mGPS = GPSToBaidu(miLatLng);

                if(mListener!=null){
                    mListener.onLocationChange(mGPS);
                }
                try {

                    if (isSave) {
                        ContentValues cv = new ContentValues();
                        cv.put(DeviceMetaData.LATITUDE, mGPS.latitude);
                        cv.put(DeviceMetaData.LONGITUDE, mGPS.longitude);
                        boolean isnav = isNav(mMac);
                        if (isnav) {
                            cv.put(DeviceMetaData.ONLINE, true);
                        }
                        mContext.getContentResolver().update(DeviceMetaData.CONTENT_URI, cv,
                                DeviceMetaData.JID + "=?", new String[]{mMac});
                    }
                    if (mLocationManager != null) {
                        mLocationManager.removeUpdates(locationListener);
                        mLocationManager.removeUpdates(mNetLocationListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private static Criteria getCriteria() {
        // Used only by initGPS to choose the best enabled provider.
        Criteria criteria = new Criteria();
        //设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        //设置是否要求速度
        criteria.setSpeedRequired(false);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);
        //设置是否需要方位信息
        criteria.setBearingRequired(false);
        //设置是否需要海拔信息
        criteria.setAltitudeRequired(false);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    private static double rad (double d) {
        // Converts degrees to radians, e.g. 180 gives pi.
        return d * Math.PI / 180.0;
    }


    /**
     * 根据经纬度，获取两点间距离，单位为米
     *
     * @param lng1 经度1
     * @param lat1 纬度1
     * @param lng2 经度2
     * @param lat2 纬度2
     * @return 返回的距离单位为米
     */
    private static double getDistance (double lng1, double lat1, double lng2, double lat2) {
        // Haversine great-circle distance on a sphere of radius EARTH_RADIUS. Example: two points
        // 1 degree of latitude apart on one meridian give 0.0174533 rad times 6378137, about
        // 111319.49 m.
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);

        double s = 2 * Math.asin(
                Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow
                        (Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Rounds to four decimal places, e.g. 12.345678 becomes 12.3457.
        s = Math.round(s * 10000) / 10000.0;
        return s;
    }


    /**
     * 根据两点间距离和步进值，计算步数
     *
     * @param lng1
     * @param lat1
     * @param lng2
     * @param lat2
     * @return
     */
    public static int getStep (double lng1, double lat1, double lng2, double lat2) {
        // Steps are the distance divided by STEP_DISTANCE, truncated toward zero: 10 m gives 20
        // steps and 1.3 m gives 2.
        double distance = getDistance(lng1, lat1, lng2, lat2);
        double result = distance / STEP_DISTANCE;
        return (int) result;
    }

    /**
     * 根据当前信号电平获取步数
     *
     * @param rssi
     * @return
     */
    public static int getStep (int rssi) {
        // Example: an rssi of -75 gives 10 m, so 20 steps.
        double distance = getDistance(rssi);
        double result = distance / STEP_DISTANCE;
        return (int) result;
    }


    /**
     * 根据当前信号电平计算距离，单位是米
     *
     * @param rssi
     * @return
     */
    public static double getDistance (int rssi) {
        // Distance is 10^((|rssi| - A_Value) / (10 * n_Value)), and the absolute value makes -75
        // and 75 equal. Example: -50 gives 10^0 = 1 m, -75 gives 10^1 = 10 m and 0 gives 0.01 m.
        int iRssi = Math.abs(rssi);
        double power = (iRssi - A_Value) / (10 * n_Value);
        return Math.pow(10, power);
    }


    /**
     * 去除MAC地址当中的所有“：”符号
     *
     * @param mac
     * @return
     */
    public static String deleteMacColon (String mac) {
        // Splitting on ':' and joining the parts drops every colon, e.g. "AA:BB:CC" becomes
        // "AABBCC"; a null mac throws NullPointerException.
        String[] jids = mac.split(":");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < jids.length; i++) {
            sb.append(jids[i]);
        }
        return sb.toString();
    }

    /**
     * 给Mac物理地址添加冒号
     *
     * @param mac
     * @return
     */
    public static String addMacColon (String mac) {
        // Inserts from right to left so that earlier insertions don't shift the later indexes:
        // "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF". A string shorter than 10 characters throws
        // StringIndexOutOfBoundsException.
        StringBuilder mJid = new StringBuilder(mac);
        mJid.insert(10, ":");
        mJid.insert(8, ":");
        mJid.insert(6, ":");
        mJid.insert(4, ":");
        mJid.insert(2, ":");
        return mJid.toString();
    }

    /**
     * 经纬度保存6位小数点
     *
     * @param number
     * @return
     */
    public static String getLocationNumber (double number) {
        // Keeps up to six fractional digits, drops trailing zeros and rounds half-even by default:
        // 39.1234567 gives "39.123457" and 116.4 gives "116.4". The decimal separator follows the
        // default locale.
        DecimalFormat df = new DecimalFormat("###.######");
        return df.format(number);
    }

    /**
     * A single listener for all callbacks; each assignment replaces the previous one, and null
     * turns notifications off.
     */
    public static LocationChangerListener mListener;

    /**
     * Receives Baidu-coordinate fixes from the Baidu client and from both platform listeners.
     */
    public interface LocationChangerListener{
        void onLocationChange(LatLng mLatlng);
    }
}
