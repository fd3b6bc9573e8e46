package com.jalvalin.graybox.encrypt;

import android.util.Base64;

import com.jalvalin.graybox.utils.HashUtils;

import java.nio.charset.StandardCharsets;

public class EncryptUtils {

    /**
     * RSA加密
     * @param data 待加密的数据
     * @return 加密后的数据(base64)
     */
    public static String encrypt(String data){
        return RSAUtils.encryptToBase64(data,RSAConst.PUBLIC_KEY);
    }

    /**
     * md5加密字符串
     * @param data 待加密的数据
     * @return 加密后的数据
     */
    public static String encryptPassword(String data) {
        return HashUtils.calcMd5(data+"vendor.example");
    }

    /**
     * 字符串转base64
     * @param data 待转换的字符串
     * @return base64结果
     */
    public static String stringToBase64(String data){
        return Base64Utils.encodeToString(data.getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP);
    }

    /**
     * base64转字符串
     * @param data 待转换的base64
     * @return 转回原来的字符串
     */
    public static String base64ToString(String data){
        return new String(Base64Utils.decode(data,Base64.NO_WRAP),StandardCharsets.UTF_8);
    }

    /**
     * byte转base64
     * @param data 待转换的byte数组
     * @return byte数组的base64
     */
    public static String byteToBase64(byte[] data){
        return Base64Utils.encodeToString(data,Base64.NO_WRAP);
    }

    /**
     * base64转byte
     * @param data base64
     * @return byte数组
     */
    public static byte[] base64ToByte(String data){
        return Base64Utils.decode(data,Base64.NO_WRAP);
    }
}
