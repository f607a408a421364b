/*
 * A lazily created, process-wide singleton holding the running AppService. AppService sets it in
 * onCreate, and getApplicationService returns null until then.
 */
package com.dortevex.ccds.bluetooth;

/**
 * 持有正在运行的 AppService。
 */
public class BluetoothControl {

    private static BluetoothControl mInstance;

    private AppService mAppService;

    public static synchronized BluetoothControl getInstance() {
        if (mInstance == null) {
            mInstance = new BluetoothControl();
        }
        return mInstance;
    }

    public AppService getApplicationService() {
        return mAppService;
    }

    /**
     * Package-private, so only code in the bluetooth package can set the service.
     */
    void setApplicationService(AppService appService) {
        mAppService = appService;
    }
}
