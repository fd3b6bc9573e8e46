package com.jalvalin.graybox.encrypt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAHelper {

    /**
     * Decrypts with the public key (hex X.509 DER) what was encrypted with its private key. The
     * data is either bare key-sized blocks or framed as RSAUtils.encrypt writes it (a 4-byte block
     * count, then one block, or several each with a 4-byte length). Any failure gives null.
     */
    public static String decryptWithPublicKeyFromBase64(String data, String publicKey) {
        try {
            byte[] bytes = RSAUtils.base64ToByte(data);
            RSAPublicKey pk = (RSAPublicKey) KeyFactory.getInstance(RSAUtils.RSA)
                    .generatePublic(new X509EncodedKeySpec(RSAUtils.hexToByte(publicKey)));
            Cipher cipher = Cipher.getInstance(RSAUtils.TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, pk);
            int blockSize = (pk.getModulus().bitLength() + 7) / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (bytes.length % blockSize == 0) {
                for (int offset = 0; offset < bytes.length; offset += blockSize) {
                    out.write(cipher.doFinal(bytes, offset, blockSize));
                }
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                int blocks = buffer.getInt();
                if (blocks == 1) {
                    out.write(cipher.doFinal(bytes, 4, bytes.length - 4));
                } else {
                    for (int i = 0; i < blocks; i++) {
                        int length = buffer.getInt();
                        out.write(cipher.doFinal(bytes, buffer.position(), length));
                        buffer.position(buffer.position() + length);
                    }
                }
            }
            return new String(out.toByteArray(), RSAUtils.ENCODING);
        } catch (Exception e) {
            return null;
        }
    }
}
