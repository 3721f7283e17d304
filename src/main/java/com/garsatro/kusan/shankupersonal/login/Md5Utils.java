/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the 16 digest bytes as two-digit lowercase
 * hex, with the separator only between bytes.
 */
package com.garsatro.kusan.shankupersonal.login;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具：toMd5(明文, 分隔符) 得到以分隔符连接的小写十六进制串
 */
public class Md5Utils {

    public String toMd5(String plainText, String separator) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(plainText.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // There is no separator before the first byte, so an empty separator gives 32
                // characters and ":" gives 47.
                if (i > 0) {
                    sb.append(separator);
                }
                // The & 0xff stops negative bytes from being sign-extended; for example, the byte
                // -1 becomes 255 and prints as "ff".
                sb.append(String.format("%02x", bytes[i] & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are wrapped as unchecked ones, since every Java platform
            // must provide MD5 and UTF-8.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
