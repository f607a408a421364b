/*
 * Sets up every app test: each gets a fresh stub server, the app's API host pointed at it, and an
 * enabled Bluetooth adapter. After each test the server is stopped and the static state of the
 * app's screens is reset. Helpers sign a user in through the server, store a lock row through the
 * app's content provider, and do the system's part of starting AppService and binding BleService.
 * Lock plays the device end over Robolectric's GATT shadows: the app writes, the test reads the
 * latest write with heard, and say feeds the app a notification. Calls must keep the order
 * advertise, connect, then say or heard, because mGatt exists only once the app has connected.
 */
package com.dortevex.ccds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ble.ble.BleService;
import com.ble.ble.constants.BleUUIDS;
import com.ble.gatt.GattAttributes;
import com.dortevex.ccds.activity.DeviceInfoActivity;
import com.dortevex.ccds.api.ServiceApi;
import com.dortevex.ccds.bluetooth.AddBluetoothDeviceActivity;
import com.dortevex.ccds.bluetooth.AppService;
import com.dortevex.ccds.bluetooth.DeviceMetaData;
import com.dortevex.ccds.parkinglock.ParkinglockActivity;
import com.dortevex.ccds.parkinglock.ParkinglockShareControlActivity;
import com.dortevex.ccds.server.StubServer;
import com.dortevex.ccds.user.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The host for every test: the stub server on a free port, Bluetooth on, and the system's part of
 * starting the app's services (Robolectric creates and binds none).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The lock's address in colon form. Requests to the server and the lock use it without colons,
     * as "DC0D30000001".
     */
    protected static final String MAC = "DC:0D:30:00:00:01";
    protected static final String PHONE = "13800000001";
    protected static final String PASSWORD = "abc123";

    protected StubServer mServer;
    protected Application mApp;
    protected BluetoothAdapter mAdapter;

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the server take a free port, which is read back just below for the host URL.
        mServer = new StubServer(0);
        // The app's API calls go to this static host, so it must be set before any screen or
        // service makes a request.
        ServiceApi.HOST = "http://127.0.0.1:" + mServer.getPort() + "/api/";
        mApp = RuntimeEnvironment.getApplication();
        mAdapter = ((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Tests that need Bluetooth off turn it off themselves; every test starts with it on.
        shadowOf(mAdapter).setEnabled(true);
    }

    @After
    public void stopHost() {
        mServer.stop();
        // These statics outlive the test's activities; clearing them keeps one test's MAC or flags
        // from leaking into the next.
        ParkinglockActivity.mMac = null;
        ParkinglockShareControlActivity.mMac = null;
        AddBluetoothDeviceActivity.mAddMac = null;
        AddBluetoothDeviceActivity.mIsAdd = false;
        DeviceInfoActivity.mIsConnection = false;
        DeviceInfoActivity.mIsUpDataing = false;
        // One process on a phone; here the receivers of earlier tests' providers would stay.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** What the system does when the app starts AppService: it creates it, and binds BleService. */
    protected AppService startAppService() {
        // BleService's binder is registered for bindService before AppService is created, so
        // AppService's bind can get it.
        BleService bleService = Robolectric.setupService(BleService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BleService.class),
                bleService.onBind(null));
        AppService appService = Robolectric.setupService(AppService.class);
        // Runs the work AppService posted on the main looper while starting, before the test goes
        // on.
        idle();
        return appService;
    }

    /** A registered, signed-in user. */
    protected void signIn() throws Exception {
        // Registers the user, then logs in to get the server's userid. Both are stored in User, as
        // the app does after sign-in.
        post("registerUser", "phone", PHONE, "password", PASSWORD);
        User user = User.get(mApp);
        user.setUsername(PHONE);
        user.setUserId(post("loginApp", "phone", PHONE, "password", PASSWORD).getJSONObject("record").getString("userid"));
    }

    /**
     * The row's password "123456" is what handshake expects the app to send, and its oadmac
     * matches the address DeviceInfoTest gives the OAD side. It is stored with version "1.0" and
     * online false.
     */
    protected void storeLock(boolean owner) {
        ContentValues values = new ContentValues();
        values.put("jid", MAC);
        values.put("name", "lock");
        values.put("password", "123456");
        values.put("owner", owner);
        values.put("online", false);
        values.put("version", "1.0");
        values.put("oadmac", "DC0D30000002");
        values.put("battery", "80");
        values.put("lock", false);
        mApp.getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
    }

    /** A signed-in owner's stored lock, connected through AppService, its handshake done. */
    protected Lock connectStoredLock() throws Exception {
        signIn();
        storeLock(true);
        startAppService();
        Lock lock = new Lock(MAC);
        lock.advertise();
        lock.connect();
        lock.handshake();
        return lock;
    }

    /**
     * Reads one column of the row for MAC as text, so booleans read back as "1" or "0". It returns
     * null when there is no such row, which lets tests check for a deleted or never-added lock.
     */
    protected String column(String name) {
        Cursor c = mApp.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{MAC}, null);
        String value = c.moveToFirst() ? c.getString(c.getColumnIndex(name)) : null;
        c.close();
        return value;
    }

    /** Calls the stub server as the app does, and waits for its answer. */
    protected JSONObject post(String call, String... form) throws Exception {
        // The form holds alternating names and values. An odd count fails on form[i + 1].
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        // The request runs on the calling thread, and the whole body is parsed as one JSON object.
        return new JSONObject(new OkHttpClient().newCall(new Request.Builder().url(ServiceApi.HOST + call)
                .post(body.build()).build()).execute().body().string());
    }

    /**
     * Runs only the main-looper tasks due now, without moving the clock.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward, running delayed tasks as they fall due.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, with short real waits for the network and timer threads, until done. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        // The limit is five seconds of real time, not looper time.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep gives background threads time to progress between passes of the
            // looper.
            Thread.sleep(10);
        }
    }

    /**
     * The lock, played through Robolectric's Bluetooth shadows: it offers the module's service (and
     * the OAD service) to each new connection; the test makes it advertise, connect and speak.
     */
    protected class Lock implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
        /**
         * The device the app reaches at the given address. Connecting to it calls this
         * interceptor.
         */
        public final BluetoothDevice mDevice;
        public BluetoothGatt mGatt;
        public BluetoothGattCharacteristic mNotify;
        public BluetoothGattCharacteristic mImageBlock;

        /**
         * Creating a Lock installs it for its address, so each later connection by the app gets
         * this lock's services.
         */
        public Lock(String mac) {
            mDevice = mAdapter.getRemoteDevice(mac);
            shadowOf(mDevice).setGattConnectionInterceptor(this);
        }

        @Override
        public void onNewGattConnection(BluetoothGatt gatt) {
            mGatt = gatt;
            BluetoothGattService service = new BluetoothGattService(BleUUIDS.PRIMARY_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(BleUUIDS.CHARACTERS[0],
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            mNotify = new BluetoothGattCharacteristic(BleUUIDS.CHARACTERS[1], BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            mNotify.addDescriptor(new BluetoothGattDescriptor(BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(mNotify);
            BluetoothGattService oad = new BluetoothGattService(GattAttributes.TI_OAD_Service,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mImageBlock = new BluetoothGattCharacteristic(GattAttributes.TI_OAD_Image_Block,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            oad.addCharacteristic(mImageBlock);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).addDiscoverableService(oad);
            shadowOf(gatt).allowCharacteristicNotification(mNotify);
            shadowOf(gatt).allowCharacteristicNotification(mImageBlock);
        }

        public void advertise() {
            // Reports this device to the adapter's one registered LE scan callback, with RSSI -60
            // and an empty scan record. Idling then lets the app react and open its GATT
            // connection, which sets mGatt.
            shadowOf(mAdapter).getSingleLeScanCallback().onLeScan(mDevice, -60, new byte[0]);
            idle();
        }

        /** Connects, and waits until the app has asked for the lock's MAC, and asked again. */
        public void connect() throws Exception {
            // mGatt is null unless advertise led the app to connect first.
            shadowOf(mGatt).notifyConnection(mDevice.getAddress());
            waitFor(() -> heard().startsWith("mac:"));
            idleFor(100);
        }

        /** The owner's handshake with DeviceProvider, from the app's "mac:" on. */
        public void handshake() {
            // Each step checks the app's latest write, then replies. The order follows the app's
            // sequence: MAC, password, connection, user, ownership, and then a "time:" write.
            assertEquals("mac:DC0D30000001", heard());
            say("code:400");
            assertEquals("pwd:123456", heard());
            say("code:200");
            assertEquals("conection:con", heard());
            say("conection");
            assertEquals("user:" + PHONE, heard());
            say("ower:true");
            assertTrue(heard().startsWith("time:"));
        }

        public void say(String text) {
            // The value is set on the characteristic and passed to the app's callback directly.
            // The looper is then idled so the app's handlers run before say returns.
            mNotify.setValue(text.getBytes());
            shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mNotify, text.getBytes());
            idle();
        }

        public String heard() {
            // Only the most recent write is kept, so earlier writes that were never checked are
            // not visible. Before any write this returns "".
            byte[] written = shadowOf(mGatt).getLatestWrittenBytes();
            return written == null ? "" : new String(written);
        }
    }
}
