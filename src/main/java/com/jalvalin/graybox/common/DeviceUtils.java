/*
 * Reads device identity values: the wlan0 MAC, the serial, the IMEI, the Android ID, the
 * manufacturer and the brand. It also classifies the device by screen size and brand. Each reader
 * wraps its platform calls in a try/catch, logs any failure, and turns missing or placeholder
 * values into "" or null. The validators (isInvalidMac, isMacAddr, isInvalidDeviceValue and the
 * private serial and IMEI checks) decide which raw values count as real, using the placeholder
 * constants declared in the middle of the class. The IMEI path gets its TelephonyManager from
 * GlobalManager, so that manager should be ready before getImei is called.
 */
package com.jalvalin.graybox.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class DeviceUtils {

    /**
     * wlan0 mac 地址
     */
    public static String getWlanMacAddr() {
        // address stays null unless a usable wlan0 address is found. The method returns "" instead
        // of null.
        String address = null;
        try {
            // 把当前机器上的访问网络接口的存入 Enumeration集合中
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The loop does not stop at a match. Any later interface passing the filters would
            // overwrite the address, and a rejected placeholder resets it to null.
            while (interfaces.hasMoreElements()) {
                NetworkInterface netWork = interfaces.nextElement();
                // Only a real, non-loopback interface named exactly wlan0 is considered.
                if (netWork.isVirtual() || netWork.isLoopback()
                        || !netWork.getName().equals("wlan0")) {
                    continue;
                }
                // 如果存在硬件地址并可以使用给定的当前权限访问，则返回该硬件地址（通常是 MAC）。
                byte[] by = netWork.getHardwareAddress();
                if (by == null || by.length == 0) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                // Each byte becomes two uppercase hex digits and a colon. %02X treats a negative
                // byte as unsigned, so bytes {0x0A, (byte) 0xFF} build "0A:FF:", and the trailing
                // colon is then removed to give "0A:FF".
                for (byte b : by) {
                    builder.append(String.format("%02X:", b));
                }
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                address = builder.toString();
                // 无效的Mac地址视为未获取到
                if (INVALID_MAC.equals(address) || INVALID_MAC_2.equals(address)) {
                    address = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address == null ? "" : address;
    }

    /**
     * 获取序列号，Android O 及之后获取失败时读取系统属性 ro.serialno
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    public static String getSerial() {
        String serial = null;
        try {
            // On O and later, Build.getSerial needs a permission. A thrown exception lands in the
            // catch and leaves serial null. A null, empty or Build.UNKNOWN result falls back to
            // the ro.serialno property through SystemProps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serial = Build.getSerial();
                if (serial == null || serial.isEmpty() || serial.equals(Build.UNKNOWN)) {
                    serial = SystemProps.get("ro.serialno");
                }
            } else {
                serial = Build.SERIAL;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Null, empty, any-case "unknown" and the placeholder serial all become null.
        return isInvalidSerial(serial) ? null : serial;
    }

    /**
     * imei
     */
    public static String getImei() {
        // Slot 0 is the default card slot.
        return getImei(0);
    }

    /**
     * 获取指定卡槽的 imei
     */
    @SuppressLint("MissingPermission")
    public static String getImei(int slotId) {
        String imei = null;
        try {
            TelephonyManager telephonyManager = GlobalManager.getTelephonyManager();
            // Below O, getDeviceId is used whatever slot is asked for. On O and later only slot 0
            // is queried, so any other slot leaves imei null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                imei = telephonyManager.getDeviceId();
            } else if (slotId == 0) {
                imei = telephonyManager.getImei();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isInvalidImei(imei) ? null : imei;
    }

    private static boolean isInvalidImei(String imei) {
        // The length is measured after trimming, but the digit check runs on the raw text, so only
        // bare digit strings of 15 to 18 characters pass. A 14-digit value or "unknown" is
        // rejected.
        return imei == null || imei.trim().length() < 15 || imei.trim().length() > 18 || imei.equalsIgnoreCase(Build.UNKNOWN) || !TextUtils.isDigitsOnly(imei);
    }

    private static String invokeGetIMEI(Context context, int slotId) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method method = telephonyManager.getClass().getMethod("getImei", int.class);
            return (String) method.invoke(telephonyManager, slotId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 标识序列是否无效
     *
     * @param serial 序列
     * @return bool
     */
    private static boolean isInvalidSerial(String serial) {
        // Treats a serial as invalid if the generic unknown check fails it or it equals the
        // placeholder serial, ignoring case.
        return isInvalidDeviceValue(serial) || INVALID_SN.equalsIgnoreCase(serial);
    }

    /**
     * 无效的Mac地址
     */
    private static final String INVALID_MAC = "00:02:00:00:00:00";
    private static final String INVALID_MAC_2 = "02:00:00:00:00:00";
    private static final String INVALID_SN = "0123456789ABCDEF";

    /**
     * 是无效的Mac地址
     *
     * @param mac mac地址
     * @return true=无效的Mac
     */
    public static boolean isInvalidMac(String mac) {
        // A MAC must be non-empty, match the colon-separated hex format and differ from both
        // placeholder addresses, ignoring case.
        return mac == null || mac.isEmpty() || !isMacAddr(mac) || INVALID_MAC.equalsIgnoreCase(mac) || INVALID_MAC_2.equalsIgnoreCase(mac);
    }

    /**
     * 校验是否为mac地址格式
     *
     * @param mac mac地址
     * @return true=是，false=否
     */
    public static boolean isMacAddr(String mac) {
        if (mac == null) {
            return false;
        }
        try {
            // The pattern requires six colon-separated pairs of hex digits in either case.
            // "aa:BB:cc:dd:ee:ff" passes, while a dash-separated or five-pair value fails.
            if (mac.matches("([A-Fa-f0-9]{2}:){5}[A-Fa-f0-9]{2}")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取设备信息：厂商
     */
    public static String getManufacturer() {
        String dev = null;
        try {
            dev = android.os.Build.MANUFACTURER;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Returns "" rather than null, so callers can compare the result without a null check.
        return dev == null ? "" : dev;
    }

    /**
     * 获取设备信息：品牌
     */
    public static String getBrand() {
        String brand = null;
        try {
            brand = android.os.Build.BRAND;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Returns "" rather than null, which isHuaweiOrHonorDevice relies on.
        return brand == null ? "" : brand;
    }


    public static boolean isInvalidDeviceValue(String value) {
        // Null, empty, or "unknown" in any letter case counts as invalid.
        return value == null || value.isEmpty() || value.toLowerCase().equalsIgnoreCase(UNKNOWN_VALUE);
    }

    private static final String UNKNOWN_VALUE = "unknown";

    public static String getAndroidId(Context context) {
        if (context == null)
            return null;
        String androidID = null;
        try {
            // Tries the Global, then Secure, then System settings tables, and returns the first
            // non-empty value. The System lookup's result is returned as is, even if null or
            // empty, and any exception gives null.
            androidID = Settings.Global.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidID != null && !androidID.isEmpty()) {
                return androidID;
            }
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidID != null && !androidID.isEmpty()) {
                return androidID;
            }
            androidID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            e.printStackTrace();
            androidID = null;
        }

        return androidID;
    }

    /**
     * 是否手机设备
     */
    public static boolean isMobileDevice() {
        // Compares the system screen size class. Only small and normal layouts count as mobile;
        // large and xlarge do not.
        return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 是华为或荣耀设备
     */
    public static boolean isHuaweiOrHonorDevice() {
        // getBrand never returns null, so a missing brand simply fails both comparisons.
        String brand = getBrand();
        return brand.equalsIgnoreCase("HUAWEI") || brand.equalsIgnoreCase("HONOR");
    }

    /**
     * 是小米设备
     */
    public static boolean isXiaoMiDevice() {
        // Build.BRAND is read directly here, so the null check guards the comparisons.
        String brand = android.os.Build.BRAND;
        if (brand == null)
            return false;
        return brand.equalsIgnoreCase("XIAOMI") || brand.equalsIgnoreCase("REDMI");
    }
}
