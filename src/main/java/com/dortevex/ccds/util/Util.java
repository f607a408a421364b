/*
 * Regex checks for phone numbers and passwords. matches requires the whole string to fit, and null
 * gives false.
 */
package com.dortevex.ccds.util;

public class Util {

    /** 11 位手机号，以 1 开头。 */
    public static boolean validationPhoneNumber(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    /** 密码为 6 到 16 位字母或数字。 */
    public static boolean validationPassword(String password) {
        return password != null && password.matches("[A-Za-z0-9]{6,16}");
    }
}
