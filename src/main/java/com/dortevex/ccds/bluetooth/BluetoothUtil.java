/*
 * Converts between colon-separated and bare MAC strings, like the helpers in
 * BluetoothLocationUtil, except that addMacColon catches the out-of-range error.
 */
package com.dortevex.ccds.bluetooth;

public class BluetoothUtil {

    /**
     * 去除MAC地址当中的所有“：”符号
     *
     * @param mac
     * @return
     */
    public static String deleteMacColon(String mac){
        String[] jids = mac.split(":");
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<jids.length;i++){
            sb.append(jids[i]);
        }
        return sb.toString();
    }

    /**
     * 给Mac物理地址添加冒号
     * @param mac
     * @return
     */
    public static String addMacColon(String mac){
        // Inserting from index 10 downward keeps the earlier positions fixed; a string shorter
        // than 10 characters fails on the first insert and is returned unchanged.
        StringBuilder mJid = new StringBuilder(mac);
        try {
            mJid.insert(10, ":");
            mJid.insert(8, ":");
            mJid.insert(6, ":");
            mJid.insert(4, ":");
            mJid.insert(2, ":");
        }catch (Exception e){
            e.printStackTrace();
        }
        return mJid.toString();
    }
}
