/*
 * Static helpers for encoding, encryption and hashing of byte and string data: Base64 without line
 * breaks, a pass-through named rsaCrypto, DES encryption and decryption, digest helpers that
 * render hex, and a per-char nibble swap. Both DES methods read the transformation from
 * desCipherTrans on every call and return null on any failure. The digest overloads hash their
 * arguments in order and share bytesToString for output.
 */
package com.brarizo.mobile.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * <p>
 * 内部加密算法类
 *
 */
public class EncUtils {
    public static short p1 = (short) 0x63;
    public static int p2 = 0x63;
    public static int p3 = 3;
    public static int p4 = 86;

    public static int t5 = 22;
    public static int t6 = 3;
    public static int t7 = 22;
    public static int t8 = 38;

    public static char[] cipher = new char[]{
    };

    public static String desCipherTrans = "";

    /**
     * <p>
     * Base64 编码
     */
    public static byte[] base64Crypto(byte[] content) {
        // NO_WRAP keeps the output free of line terminators.
        return Base64.encode(content, Base64.NO_WRAP);
    }

    /**
     * <p>
     * rsa 加密方法（当前直接返回原始数据）
     */
    public static byte[] rsaCrypto(byte[] bytes, String key) {
        // Returns the same array unchanged; key is ignored.
        return bytes;
    }

    public static byte[] desEncCrypto(byte[] data, String key) {
        try {
            // DESKeySpec uses the first 8 bytes of the key in the platform charset; a shorter key
            // throws, which is caught below and yields null.
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(desCipherTrans); // 负责加密的对象
            cipher.init(Cipher.ENCRYPT_MODE, securekey); // 初始化为加密模式
            return cipher.doFinal(data); // 返回加密结果
        } catch (Throwable e) {
            // Every failure is only logged, so callers must check for null.
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] desDecCrypto(byte[] data, String key) {
        try {
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(desCipherTrans); // 负责解密的对象
            // Must use the same key and desCipherTrans as encryption, or doFinal throws and null
            // is returned.
            cipher.init(Cipher.DECRYPT_MODE, securekey); // 初始化为解密模式
            return cipher.doFinal(data); // 返回解密结果
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }



    public static String md5(String body) throws Exception {
        // getBytes uses the default charset, so non-ASCII input hashes differently across
        // platforms.
        return bytesToString(md5(body.getBytes()));
    }

    public static byte[] md5(byte[] s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("");
        md.update(s);
        return (md.digest());
    }

    public static String md5(byte[] s, byte[] purpose) throws Exception {
        MessageDigest md = MessageDigest.getInstance("");
        // 添加更多的数据进行散列运算
        md.update(s);
        // The digest covers s followed by purpose, so ("ab","c") and ("a","bc") hash alike.
        md.update(purpose);
        return bytesToString(md.digest());
    }

    public static String md5(byte[] s, byte[] purpose, byte[] secret) throws Exception {
        MessageDigest md = MessageDigest.getInstance("");
        // 添加更多的数据进行散列运算
        md.update(s);
        md.update(purpose);
        md.update(secret);
        return bytesToString(md.digest());
    }

    private static String bytesToString(byte[] arr) {
        if (arr == null) {
            return "";
        }
        StringBuilder string = new StringBuilder();
        for (byte b : arr) {
            // Adding 0x100 forces three hex digits before dropping the first: byte 5 gives "105"
            // and then "05", and byte -1 gives "1ff" and then "ff".
            string.append(Integer.toHexString(0x100 + (b & 0xff)).substring(1));
        }
        return string.toString();
    }

    public static String dataEncypt(String input) {
        char[] chars = input.toCharArray();
        int length = input.length();
        for (int i = 0; i < length; ++i) {
            // Swaps the two nibbles of each char's low byte and drops its high byte: 'A' (0x41)
            // becomes 0x14. Applying it twice restores chars up to 0xFF only.
            chars[i] = (char) (((chars[i] & 0xF) << 4 & 0xF0) | ((chars[i] & 0xF0) >> 4 & 0xF));
        }
        return new String(chars);
    }
}
