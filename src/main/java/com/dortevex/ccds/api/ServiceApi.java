/*
 * Wraps each server call as an asynchronous form POST through one shared OkHttp client. Every
 * public method only names the call and its field pairs, then hands the reply to the caller's
 * Callback. Those callbacks run on OkHttp's threads, so callers must post any view changes to the
 * UI thread, as the open record screen does. HOST is public and mutable, and it is read each time
 * a request is built.
 */
package com.dortevex.ccds.api;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 服务器接口：每个调用以表单 POST 到 HOST + 调用名，结果由 callback 收到（JSON）。
 */
public class ServiceApi {

    /** 服务器地址，默认是本机上的服务器。 */
    public static String HOST = "http://127.0.0.1:8086/api/";

    /**
     * One client serves every call, so all calls share its connection pool and dispatcher.
     */
    private static final OkHttpClient mClient = new OkHttpClient();

    /**
     * params must alternate name and value. For example ("mac", m, "name", n) gives the form
     * fields mac=m and name=n.
     */
    private static void post(String call, Callback callback, String... params) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            // A null value is sent as an empty field, because FormBody.Builder does not accept
            // null values.
            form.add(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        // enqueue returns at once. The callback's onResponse runs for any HTTP reply, even an
        // error status, and onFailure runs only when the request itself fails.
        mClient.newCall(new Request.Builder().url(HOST + call).post(form.build()).build()).enqueue(callback);
    }

    public static void loginApp(String phone, String password, Callback callback) {
        post("loginApp", callback, "phone", phone, "password", password);
    }

    /** aim："0" 注册，"1" 重置密码。 */
    public static void getCode(String type, String phone, String aim, Callback callback) {
        post("getCode", callback, "type", type, "phone", phone, "aim", aim);
    }

    public static void confirmCode(String verifyid, String code, Callback callback) {
        post("confirmCode", callback, "verifyid", verifyid, "code", code);
    }

    public static void registerUser(String phone, String password, String type, Callback callback) {
        post("registerUser", callback, "phone", phone, "password", password, "type", type);
    }

    public static void resetPassword(String type, String phone, String password, Callback callback) {
        post("resetPassword", callback, "type", type, "phone", phone, "password", password);
    }

    /** 绑定车位锁（mac 不带冒号）到用户，已绑定时修改名称。 */
    public static void addParkinglock(String mac, String userid, String name, Callback callback) {
        post("addParkinglock", callback, "mac", mac, "userid", userid, "name", name);
    }

    /**
     * Sends mac, username and type as given, with no reformatting of the address.
     */
    public static void queryBlurtoothRole(String mac, String username, String type, Callback callback) {
        post("queryBlurtoothRole", callback, "mac", mac, "username", username, "type", type);
    }

    public static void removeBluetooth(String bindid, Callback callback) {
        post("removeBluetooth", callback, "bindid", bindid);
    }

    public static void queryDeviceInfo(String mac, Callback callback) {
        post("queryDeviceInfo", callback, "mac", mac);
    }

    public static void getShareList(String userid, Callback callback) {
        post("getShareList", callback, "userid", userid);
    }

    public static void updateLocation(String mac, String longitude, String latitude, String address,
                                      Callback callback) {
        post("updateLocation", callback, "mac", mac, "longitude", longitude, "latitude", latitude,
                "address", address);
    }

    /**
     * The open record screen reads unlocktime back as seconds since the epoch.
     */
    public static void upDateParkinglockOpenLock(String mac, String unlocktype, String unlocktime,
                                                 Callback callback) {
        post("upDateParkinglockOpenLock", callback, "mac", mac, "unlocktype", unlocktype,
                "unlocktime", unlocktime);
    }

    /** 车位锁的开锁记录。 */
    public static void getOpenLockRecord(String mac, Callback callback) {
        post("getOpenLockRecord", callback, "mac", mac);
    }

    public static void getDeviceVersion(String key, Callback callback) {
        post("getDeviceVersion", callback, "key", key);
    }
}
