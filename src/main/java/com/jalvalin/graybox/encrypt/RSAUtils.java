/*
 * RSA helpers that generate key pairs, export them as encoded bytes, and encrypt or decrypt with
 * keys passed as hex strings. encrypt splits plaintext into chunks of at most MAX_ENCRYPT_BLOCK
 * bytes, encrypts each with PKCS#1 padding and writes a framed byte stream, which decrypt parses
 * back, so the two must agree on that format. The string wrappers add UTF-8 conversion and Base64
 * or hex encoding on top and turn exceptions into null. Keys are the hex of the X.509 public or
 * PKCS#8 private encodings that getPublicKey and getPrivateKey return.
 */
package com.jalvalin.graybox.encrypt;

import com.jalvalin.graybox.application.Dbg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {
    public static final String RSA = "RSA";
    public static final String ENCODING = "UTF-8";
    // RSA最大加密明文大小
    private static final int MAX_ENCRYPT_BLOCK = 117;
    // 1024位密钥(8的倍数)
    public static final int KEY_SIZE=1024;

    /**
     * PKCS#1 padding takes 11 bytes, so a 1024-bit key with a 128-byte modulus leaves 117 bytes of
     * plaintext per doFinal.
     */
    public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Returns null if no provider offers RSA; a key length the generator rejects throws
     * InvalidParameterException, which is not caught here.
     */
    public static KeyPair generateRSAKeyPair(int keyLength) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(RSA);
            kpg.initialize(keyLength);
            return kpg.genKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The encoded form is X.509 SubjectPublicKeyInfo, which encrypt expects once byteToHex turns
     * it into hex.
     */
    public static byte[] getPublicKey(KeyPair keyPair) {
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        return publicKey.getEncoded();
    }

    /**
     * Gives the PKCS#8 bytes that decrypt expects after hex conversion.
     */
    public static byte[] getPrivateKey(KeyPair keyPair) {
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        return privateKey.getEncoded();
    }

    /**
     * The output starts with a 4-byte big-endian block count. Input of up to 117 bytes gets a
     * count of 1 followed by the bare ciphertext; longer input writes each ciphertext block with
     * its own 4-byte length in front. For example, 250 bytes gives blocks=2 and m=16, so the count
     * is 3 and the chunks start at offsets 0, 117 and 234. With a 1024-bit key the result is 4 +
     * 3*(4+128) = 400 bytes.
     */
    public static byte[] encrypt(byte[] data, String publicKey) throws Exception {
        if (data == null)
            return null;
        byte[] keyBytes = hexToByte(publicKey);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        PublicKey pk = KeyFactory.getInstance(RSA).generatePublic(keySpec);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, pk);

        int dataLength = data.length;
        byte[] resultBytes = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // 添加组数
        if (dataLength <= MAX_ENCRYPT_BLOCK) {
            // The single-block case writes no per-block length; decrypt depends on this by taking
            // every byte after the count.
            dataOutputStream.writeInt(1);
            resultBytes = cipher.doFinal(data);
            dataOutputStream.write(resultBytes);
        } else {
            int blocks = dataLength / MAX_ENCRYPT_BLOCK;
            int m = dataLength % MAX_ENCRYPT_BLOCK;
            // Rounds up, so a partial trailing chunk counts as one more block.
            dataOutputStream.writeInt(m == 0 ? blocks : blocks + 1);
            // 分组加密
            int offSet = 0;
            for (int i = 0; i < blocks; i++) {
                // doFinal resets the cipher to its initialized state, so the same instance and key
                // serve every chunk.
                resultBytes = cipher.doFinal(data, offSet, MAX_ENCRYPT_BLOCK);
                dataOutputStream.writeInt(resultBytes.length);
                dataOutputStream.write(resultBytes);
                offSet += MAX_ENCRYPT_BLOCK;
            }
            //加密最后一组数据
            if (m != 0) {
                resultBytes = cipher.doFinal(data, blocks * MAX_ENCRYPT_BLOCK, m);
                dataOutputStream.writeInt(resultBytes.length);
                dataOutputStream.write(resultBytes);
            }
        }
        // Closing flushes the DataOutputStream into the byte array before the array is read.
        dataOutputStream.close();
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Reverses encrypt's framing. data must begin with the 4-byte count; shorter input throws
     * BufferUnderflowException.
     */
    public static byte[] decrypt(byte[] data, String privateKey) throws Exception {
        if (data == null)
            return null;
        byte[] keyBytes = hexToByte(privateKey);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        PrivateKey pk = KeyFactory.getInstance(RSA).generatePrivate(keySpec);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, pk);

        // 第一步，获取数据基础信息
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        // 分组数
        int blocks = byteBuffer.getInt();

        // 第一组密文开始位置(加上添加组数用的4个byte)
        int offset = 4;
        int dataLength = data.length;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // A count of 1 means no length prefix follows, so everything after the header is one
        // ciphertext.
        if (blocks == 1) {
            byte[] resultBytes = cipher.doFinal(data, offset, dataLength - offset);
            byteArrayOutputStream.write(resultBytes);
        } else {
            for (int i = 0; i < blocks; i++) {
                // The absolute getInt leaves the buffer position alone, and offset steps over the
                // length prefix and then the ciphertext of each block.
                int thisBlockLength = byteBuffer.getInt(offset);
                offset += 4;
                byte[] resultBytes = cipher.doFinal(data, offset, thisBlockLength);
                byteArrayOutputStream.write(resultBytes);
                offset += thisBlockLength;
            }
        }
        byteBuffer.clear();
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * The string is encoded as UTF-8 before encryption. Null input or any failure is traced
     * through Dbg and yields null.
     */
    public static String encryptToBase64(String data,String publicKey){
        try {
            return byteToBase64(encrypt(data.getBytes(ENCODING),publicKey));
        } catch (Exception e) {
            Dbg.print(e.toString());
            return null;
        }
    }

    /**
     * Any failure, such as bad Base64, a wrong key or broken framing, returns null without
     * logging.
     */
    public static String decryptFromBase64(String data,String privateKey){
        try {
            return new String(decrypt(base64ToByte(data),privateKey),ENCODING);
        } catch (Exception e) {
            return null;
        }
    }

    public static String encryptToHex(String data,String publicKey){
        try {
            return byteToHex(encrypt(data.getBytes(ENCODING),publicKey));
        } catch (Exception e) {
            Dbg.print(e.toString());
            return null;
        }
    }

    public static String decryptFromHex(String data,String privateKey){
        try {
            return new String(decrypt(hexToByte(data),privateKey),ENCODING);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each byte becomes two uppercase hex digits; for example, {0x0A, (byte)0xFF} gives "0AFF".
     * Null input returns null.
     */
    public static String byteToHex(byte[] data){
        if(data != null){
            StringBuilder sb=new StringBuilder();
            for(int i=0;i<data.length;i++){
                sb.append(String.format("%02X",data[i]&0xff));
            }
            return sb.toString();
        }else
            return null;
    }

    /**
     * Parses two characters at a time. Null or a single character returns null, and an odd
     * trailing character is dropped, so "0AF" gives {0x0A}. A pair that is not hex throws
     * NumberFormatException.
     */
    public static byte[] hexToByte(String data){
        if(data==null || data.length()<2)
            return null;
        byte[] b=new byte[data.length()/2];
        for(int i=0;i<b.length;i++){
            b[i]=Integer.decode("0x"+data.substring(i*2,i*2+2)).byteValue();
        }
        return b;
    }

    public static String byteToBase64(byte[] data){
        // 2 is the value of Base64.NO_WRAP, the same flag EncryptUtils passes, so the output has
        // no line breaks.
        return Base64Utils.encodeToString(data,2);
    }

    public static byte[] base64ToByte(String data){
        return Base64Utils.decode(data,2);
    }
}
