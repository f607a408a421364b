/*
 * Keeps one shared proxy around a bound BleService: it forwards connect, send, read, notification
 * and register calls to the service and turns the service's BleCallBack events into local
 * broadcasts that carry the device address. The service must first be started with startService,
 * then bound with initBluetoothControl; mBleService is only set once the binding's
 * onServiceConnected fires, and until then most wrappers return false, null, 0 or an empty list.
 * Per-address flags live in static maps, and the OAD flag recorded by connect decides which Timer
 * task runs after service discovery. Each such task enables a notification and then broadcasts
 * ACTION_GATT_SERVICES_DISCOVERED.
 */
package com.dortevex.ccds.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ble.ble.BleCallBack;
import com.ble.ble.BleService;
import com.ble.ble.adaption.OnResultListener;
import com.ble.ble.constants.BleUUIDS;
import com.ble.ble.oad.OADListener;
import com.ble.ble.oad.OADManager;
import com.ble.ble.oad.OADProxy;
import com.ble.ble.oad.OADType;
import com.ble.ble.util.GattUtil;
import com.ble.gatt.GattAttributes;
import com.dortevex.ccds.activity.DeviceInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Single instance reached through getInstance; the private constructor stops other code from
 * creating more.
 */
public class LeProxy {

	private static final String TAG = "LeProxy";
	
	/**
	 * Receivers must register for these exact action strings; every broadcast built by
	 * updateBroadcast carries EXTRA_ADDRESS.
	 */
	public final static String ACTION_GATT_CONNECTED = ".LeProxy.ACTION_GATT_CONNECTED";
	
	public final static String ACTION_GATT_DISCONNECTED = ".LeProxy.ACTION_GATT_DISCONNECTED";
	
	public final static String ACTION_GATT_SERVICES_DISCOVERED = ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED";
	
	public final static String ACTION_DATA_AVAILABLE = ".LeProxy.ACTION_DATA_AVAILABLE";
	
	public final static String ACTION_RSSI_AVAILABLE = ".LeProxy.ACTION_RSSI_AVAILABLE";
	
	public final static String ACTION_OPEN_LOCK = ".LeProxy.ACTION_OPEN_LOCK";
	
	public final static String ACTION_REG_DATA_AVAILABLE = ".LeProxy.ACTION_REG_DATA_AVAILABLE";
	
	
	
	/**
	 * EXTRA_DATA holds the raw characteristic bytes and EXTRA_UUID holds the characteristic UUID
	 * as a string.
	 */
	public final static String EXTRA_DATA = ".LeProxy.EXTRA_DATA";
	
	public final static String EXTRA_UUID = ".LeProxy.EXTRA_UUID";
	
	public final static String EXTRA_ADDRESS = ".LeProxy.EXTRA_ADDRESS";
	
	public final static String EXTRA_RSSI = ".LeProxy.EXTRA_RSSI";
	
	public final static String EXTRA_REG_FLAG=".LeProxy.EXTRA_REG_FLAG";
	
	public final static String EXTRA_REG_DATA=".LeProxy.EXTRA_REG_DATA";
	
	
	//连接超时
	public final static String ACTION_CONNECT_TIMEOUT=".LeProxy.ACTION_CONNECT_TIMEOUT";
	
	//连接出错
	public final static String ACTION_CONNECT_ERROR=".LeProxy.ACTION_CONNECT_ERROR";
	
	
	public static final String ACTION_DATA_NAVIGATION = "com.dortevex.ccds.ACTION_DATA_NAVIGATION";
	
	//显示到数据到地图
	public final static String BLUETOOTH_DATA_SHOWMAP="com.dortevex.ccds.BLUETOOTH_DATA_SHOWMAP";
	
	/**
	 * Set only by startService; initBluetoothControl and stopService reuse it, so startService has
	 * to run first.
	 */
	private static Intent mServiceIntent;
	
	/**
	 * Flags keyed by MAC address. Because the maps are static, every caller shares them, and a
	 * lookup for an unknown address returns false.
	 */
	private static Map<String, Boolean> mSend =new HashMap<String, Boolean>();
	
	private static Map<String, Boolean> mConnection =new HashMap<String, Boolean>();
	
	/**
	 * Written by both connect overloads and read in onServicesDiscovered to pick the OAD task or
	 * the normal task.
	 */
	private static Map<String, Boolean> mOADConnection =new HashMap<String, Boolean>();
	
	private static LeProxy mInstance;

	/**
	 * Saved by initBluetoothControl; hasDeviceOnline uses it to query the content resolver.
	 */
	private static Context mContext;

	public void startService(Context context){
		mServiceIntent = new Intent(context, BleService.class);
		context.startService(mServiceIntent);
	}
	
	/**
	 * Binding is asynchronous. The service becomes usable only after mServiceConn receives
	 * onServiceConnected and calls setBleService.
	 */
	public void initBluetoothControl(Context context){	
		mContext=context;
		context.bindService(mServiceIntent, mServiceConn,
				Context.BIND_AUTO_CREATE);
	}
	
	
	
	/**
	 * Unbinding leaves mBleService holding its last reference.
	 */
	public void unInitBluetoothControl(Context context){
		context.unbindService(mServiceConn);
	}
	
	public void stopService(Context context){
		context.stopService(mServiceIntent);
	}
	
	
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static LeProxy getInstance() {
		if (mInstance == null) {
			mInstance = new LeProxy();
		}
		return mInstance;
	}

	private BleService mBleService;

	/**
	 * One Timer thread runs every post-discovery task, so tasks for different devices execute one
	 * after another.
	 */
	private final Timer mTimer = new Timer();

	private LeProxy() {
	}
	
	/**
	 * Passing mBleCallBack routes all service events back into this class. The service is
	 * configured (at most 3 connections, no decoding, 3000 ms connect timeout) before initialize
	 * is called.
	 */
	public void setBleService(IBinder iBinder){
		mBleService = ((BleService.LocalBinder) iBinder).getService(mBleCallBack);
		mBleService.setMaxConnectedNumber(3);
		mBleService.setDecode(false);
		mBleService.setConnectTimeout(3000);
		mBleService.initialize();
	}
	
	public void setConnectionTimeout(int time){
		mBleService.setConnectTimeout(time);
	}
	
	public int getConnectionDeviceNumber(){
		if (mBleService!=null){
			return mBleService.getConnectedNumber();
		}else{
			return 0;
		}
		
	}
	
	public void setMacSend(String mac,boolean isSend){
		mSend.put(mac, isSend);
	}
	
	/**
	 * The containsKey check avoids unboxing a null for an address that was never stored.
	 */
	public boolean isSend(String mac){
		
		boolean hasExist=mSend.containsKey(mac);
		if (hasExist){
			return mSend.get(mac);
		}
		return false;
		
	}
	
	
	public void setOAD(String mac,boolean isOAD){
		mOADConnection.put(mac, isOAD);
	}
	
	public boolean isOAD(String mac){
		
		boolean hasExist=mOADConnection.containsKey(mac);
		if (hasExist){
			return mOADConnection.get(mac);
		}
		return false;
		
	}
	
	
	public void setAutoConnect(String mac,boolean isAutoConnect){
		
		if(mBleService != null){
			mBleService.setAutoConnect(mac, isAutoConnect);
		}
	}
	
	public void setFirstConnection(String mac,boolean isOnly){
		mConnection.put(mac, isOnly);
	}
	
	public boolean isFirstConnection(String mac){
		
		boolean hasExist=mConnection.containsKey(mac);
		if (hasExist){
			return mConnection.get(mac);
		}
		return false;
		
	}
	
	public OADProxy getOADProxy(OADListener oadListener,
			OADType type) {
		return mBleService != null ? OADManager.getOADProxy(mBleService, oadListener,
				type) : null;
	}

	/**
	 * The OAD flag is stored before connecting so that it is already in place when
	 * onServicesDiscovered reads it.
	 */
	public boolean connect(String address, boolean autoConnect,boolean oad) {
		setOAD(address, oad);
		return mBleService != null ? mBleService.connect(address, autoConnect)
				: false;
	}

	/**
	 * Every listed address is reset to non-OAD, even when no service is bound.
	 */
	public void connect(List<String> addresses) {
		for (String string : addresses) {
			setOAD(string, false);
		}
		if (mBleService != null) {
			mBleService.connect(addresses);
		}
	}
	
	public void setDecode (boolean decode){
		if(mBleService != null){
			mBleService.setDecode(decode);
		}
	}

	/**
	 * Turns auto-connect off for the address before disconnecting; any exception from the service
	 * is printed and swallowed.
	 */
	public void disconnect(String address) {
		
		try {
			if (mBleService != null){
				
				mBleService.setAutoConnect(address, false);
				mBleService.disconnect(address);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public BluetoothGatt getBluetoothGatt(String address){
		return mBleService!=null
				?mBleService.getBluetoothGatt(address)
				:null;
	}
	
	/**
	 * Returns an empty list rather than null when unbound, so callers can iterate without a check.
	 */
	public List<BluetoothDevice> getConnectedDevices(){
		return mBleService!=null
				?mBleService.getConnectedDevices()
				:new ArrayList<BluetoothDevice>();
	}
	
	public boolean send(String address, byte[] data,boolean crc) {
		return mBleService != null ? mBleService.send(address, data,crc) : false;
	}
	
	/**
	 * Looks up the device's GATT and the characteristic by service and characteristic UUID, then
	 * sends through the service.
	 */
	public boolean send(String address,UUID service,UUID characteristic,byte[] data,boolean crc){
		return mBleService != null ? mBleService.send(mBleService.getBluetoothGatt(address), 
				GattUtil.getGattCharacteristic(mBleService.getBluetoothGatt(address),
						service, characteristic), data, crc) : false;
	}
	
	/**
	 * A null address or an unbound service gives false without asking the service.
	 */
	public boolean isConnected(String address) {
		return mBleService != null&&address!=null
				? mBleService.getConnectionState(address) == BluetoothGatt.STATE_CONNECTED
				: false;
	}
	

	/**
	 * Calls mBleService directly, so it requires a bound service.
	 */
	public boolean enableNotification(String address, UUID serviceUUID,
			UUID characterUUID) {
		BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
		BluetoothGattCharacteristic characteristic = GattUtil
				.getGattCharacteristic(gatt, serviceUUID, characterUUID);
		return setCharacteristicNotification(gatt, characteristic, true);
	};

	public boolean setCharacteristicNotification(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic,
			boolean enable) {
		return mBleService != null ? mBleService.setCharacteristicNotification(
				gatt, characteristic, enable) : false;
	}
	
	/**
	 * The result arrives later through onRegRead and is broadcast as ACTION_REG_DATA_AVAILABLE
	 * with the flag and the data.
	 */
	public void readReg(String address, int regFlag){
		if (mBleService != null) {
			mBleService.readReg(address, regFlag);
		}
		
	}
	
	
	public void setReg(String address, int regFlag, int regData){
		if (mBleService != null) {
			mBleService.setReg(address, regFlag,regData);
		}
		
	}
	
	
	
	
	public boolean refresh(String address){
		return mBleService.refresh(address);
	}
	
	public boolean readCharacteristic(String address,UUID service, UUID characteristic){
		return mBleService != null ? mBleService.read(mBleService.getBluetoothGatt(address), 
				GattUtil.getGattCharacteristic(mBleService.getBluetoothGatt(address),
						service, characteristic)) : false;
	}

	/**
	 * onServiceDisconnected does nothing, so mBleService is not cleared when the service goes
	 * away.
	 */
	private final ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {

			LeProxy.getInstance().setBleService(iBinder);

		}
	};
	
	/**
	 * Runs the service's events: connection state becomes broadcasts, and characteristic and
	 * register results become data broadcasts.
	 */
	private final BleCallBack mBleCallBack = new BleCallBack() {

		@Override
		public void onConnected(String address) {
			Log.e("连接着", "连接着="+address);
			// Starts RSSI polling every 1000 ms; the results come back in onReadRemoteRssi.
			mBleService.startReadRssi(address, 1000);
			updateBroadcast(address, ACTION_GATT_CONNECTED);
		}

	
		@Override
		public void onConnectTimeout(String address) {
			Log.e("连接超时", "连接超时="+address);
			updateBroadcast(address, ACTION_CONNECT_TIMEOUT);
		}
		
		@Override
		public void onConnectionError(String address, int error, int status) {
			Log.e("连接错误", "连接错误="+address);
			updateBroadcast(address, ACTION_CONNECT_ERROR);
		}
		
		@Override
		public void onDisconnected(String address) {
			Log.e("连接断开", "连接断开="+address);
			
			// While DeviceInfoActivity.mIsUpDataing is true, RSSI polling keeps running after a
			// disconnect.
			if(!DeviceInfoActivity.mIsUpDataing){
				mBleService.stopReadRssi(address);
			}
			
			
			updateBroadcast(address, ACTION_GATT_DISCONNECTED);
		}

		@Override
		public void onServicesDiscovered(String address) {
			Log.e("服务发现", "服务发现="+address);
			// The flag stored by connect() picks the task. The tasks share one Timer thread.
			if(isOAD(address)){

				// Both tasks first run 50 ms after scheduling and then every 20 ms until they
				// cancel themselves.
				mTimer.schedule(new OADService(address), 50, 20);
			}else{

				mTimer.schedule(new ServicesDiscoveredTask(address), 50, 20);
			}
		}

		@Override
		public void onMtuChanged(String address, int mtu, int status) {
			super.onMtuChanged(address, mtu, status);
			
			Log.e("改变", "改变="+mtu+"  "+status);
			
		}
		
		@Override
		public void onServicesUndiscovered(String address, int status) {
		}

		@Override
		public void onCharacteristicChanged(String address,
				BluetoothGattCharacteristic characteristic) {
			updateBroadcast(address, characteristic);
		}

		@Override
		public void onCharacteristicRead(String address,
				BluetoothGattCharacteristic characteristic, int status) {
			// Only successful reads are broadcast; failed reads produce no event.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				updateBroadcast(address, characteristic);
			}
		}

		@Override
		public void onCharacteristicWrite(String address,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onReadRemoteRssi(String address, int rssi, int status) {
			// An RSSI broadcast is sent only if the read succeeded and the device's provider row
			// is marked online.
			if(status == BluetoothGatt.GATT_SUCCESS){
				if (hasDeviceOnline(address)) {
					Intent intent = new Intent(ACTION_RSSI_AVAILABLE);
					intent.putExtra(EXTRA_ADDRESS, address);
					intent.putExtra(EXTRA_RSSI, rssi);
					LocalBroadcastManager.getInstance(mBleService)
							.sendBroadcast(intent);
				}
			}	
		}
		
		
		
		@Override
		public void onRegRead(String address, String data, int flag, int status) {
			if (status==BluetoothGatt.GATT_SUCCESS) {
				Intent intent = new Intent(ACTION_REG_DATA_AVAILABLE);
				intent.putExtra(EXTRA_ADDRESS, address);
				intent.putExtra(EXTRA_REG_FLAG, flag);
				intent.putExtra(EXTRA_REG_DATA, data);
				
				LocalBroadcastManager.getInstance(mBleService).sendBroadcast(intent);
			}

		}

	};

	/**
	 * Both success and error broadcast ACTION_GATT_SERVICES_DISCOVERED, so receivers see the same
	 * event either way.
	 */
	private OnResultListener mAdaptionResultListener = new OnResultListener() {

		@Override
		public void onSuccess(String address) {
			updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED);
		}

		@Override
		public void onError(String address, com.ble.ble.adaption.Error error) {
			updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED);
			switch (error.getErrorCode()) {
			default:
				return;
			}
		}
	};

	/**
	 * Two-run task: at 50 ms it enables notification on the OAD image-block characteristic, trying
	 * a second time if the first attempt returns false; at 70 ms it broadcasts discovery and
	 * cancels itself.
	 */
	private class OADService extends TimerTask {
		int step;
		String address;
		OADService (String address){
			this.address =address;
		}
		
		/**
		 * Broadcasting before cancel means receivers are told about discovery only after the
		 * notification step has run.
		 */
		void cancelTask(){
			updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED);
			cancel();
		}

		@Override
		public void run() {

			switch (step) {
			case 0:
				Log.e("升级的address", "升级的address="+address);
				boolean su=enableNotification(address,GattAttributes.TI_OAD_Service,GattAttributes.TI_OAD_Image_Block);
				
				Log.e("升级是否打开", "升级是否打开="+su);
				if (!su) {
					boolean su1=enableNotification(address,GattAttributes.TI_OAD_Service,GattAttributes.TI_OAD_Image_Block);
					Log.e("升级是否打开1", "升级是否打开1="+su1);
				}
				
				break;
			
			default:
				cancelTask();
				break;
			}

			// Incremented after the switch, so each timer run moves on to the next step.
			step++;
		}
	}
	
	
	
	/**
	 * Three-run task: at 50 ms it enables notification on BleUUIDS.CHARACTERS[1] with one retry,
	 * at 70 ms it waits, and at 90 ms it broadcasts ACTION_GATT_SERVICES_DISCOVERED and cancels.
	 */
	private class ServicesDiscoveredTask extends TimerTask {

		String address;

		int step;

		ServicesDiscoveredTask(String address) {
			this.address = address;
		}

		void cancelTask() {
			updateBroadcast(address, ACTION_GATT_SERVICES_DISCOVERED);
			cancel();
		}

		@Override
		public void run() {

			switch (step) {
			case 0:
				boolean suc=enableNotification(address, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1]);
				if (!suc) {
					enableNotification(address, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1]);
				}
				break;
			case 1:
				break;
			default:
				cancelTask();
				break;
			}

			step++;

		}

	}

	/**
	 * BleService is an Android Service and therefore a Context, so it can obtain the
	 * LocalBroadcastManager.
	 */
	private void updateBroadcast(String address, String action) {
		
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_ADDRESS, address);
		LocalBroadcastManager.getInstance(mBleService).sendBroadcast(intent);

	}
	
	private void updateBroadcast(final String address,
			final BluetoothGattCharacteristic characteristic) {

		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		
		intent.putExtra(EXTRA_ADDRESS, address);
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		// Sends the characteristic's current value bytes as they were when the callback fired.
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		 
		LocalBroadcastManager.getInstance(mBleService).sendBroadcast(intent);
		
	}
	
	/**
	 * Checks the first DeviceMetaData row whose jid equals the address: online is true only when
	 * its online column is 1. No matching row, or any exception during the query, gives false.
	 */
	private boolean hasDeviceOnline(String address){
		boolean isOnline = false;
		
		try {
			Cursor cursor = mContext.getContentResolver().query(
					DeviceMetaData.CONTENT_URI, null,
					"jid=?",
					new String[] { address }, null);

			if (cursor.moveToFirst()) {
				isOnline = cursor.getInt(cursor
						.getColumnIndex("online")) == 1;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isOnline;
	}
	
	
}
