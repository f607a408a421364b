package com.dortevex.ccds.activity;

/**
 * 固件升级页；升级连接进行中时 mIsConnection 为 true，DeviceProvider 此时不处理蓝牙事件。
 */
public class OADupdataActivity extends NavigationBarActivity {

    public static boolean mIsConnection = false;
}
