/*
 * Persists SDK data in three places: the private SharedPreferences file "bfd" for strings and
 * longs, app-private files for a cached JSON array, and a file on external storage for a gid. File
 * contents are encrypted with the EncUtils DES routines and the shared static deskey, then
 * Base64-encoded without line wraps. Reading reverses this: Base64 decode, then decrypt. Private
 * file names are the given fileName with the package name appended, so save, load and delete must
 * receive the same fileName. deskey is read on every call, so it must hold the same value when
 * data is read as when it was written.
 */
package com.brarizo.mobile.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;

/**
 *
 * 与保存数据有关的工具类（从sp/sd卡中读取、保存、删除数据）
 */
@SuppressLint("NewApi") public class SaveUtils {

    /**
     * This key is passed to every encrypt and decrypt call in this class, and because it is public
     * and static, a change affects all later reads and writes.
     */
    public static String deskey = "";

    /**
     *
     * 获取sp中缓存的数据<br/>
     *
     *
     * @param ctx
     * @param key
     * @return
     */
    public static String getSPString(Context ctx,String key){
        SharedPreferences spf = ctx.getSharedPreferences("bfd", Context.MODE_PRIVATE);
        // Returns null when the key is absent.
        return spf.getString(key, null);
    }


    /**
     *
     * 将数据保存到sp中<br/>
     *
     *
     * @param ctx
     * @param key
     * @param value
     * @return
     */
    public static boolean saveString2Sp(Context ctx,String key,String value){
        // A null value stores nothing and returns false, so null cannot be used to clear a key,
        // and any existing value stays.
        if(value != null){
            SharedPreferences spf = ctx.getSharedPreferences("bfd", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = spf.edit();
            editor.putString(key, value);

            // commit writes synchronously and returns whether the write succeeded.
            return editor.commit();
        }
        return false;
    }


    /**
     *
     * 获取sp中缓存的数据<br/>
     *
     *
     * @param ctx
     * @param key
     * @return
     */
    public static long getSPLong(Context ctx,String key){
        SharedPreferences spf = ctx.getSharedPreferences("bfd", Context.MODE_PRIVATE);
        // An absent key returns 0, so a stored 0 cannot be told apart from a missing one.
        return spf.getLong(key, 0);
    }


    /**
     *
     * 将数据保存到sp中<br/>
     *
     *
     * @param ctx
     * @param key
     * @param value
     * @return
     */
    public static boolean saveLong2Sp(Context ctx,String key,long value){
        SharedPreferences spf = ctx.getSharedPreferences("bfd", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.putLong(key, value);
        return editor.commit();
    }


    /**
     *
     * 把json数据缓存到文件中<br/>
     *
     *
     * @param ctx
     * @param objArr
     * @param fileName
     * @return
     */
    public static boolean saveMessages(Context ctx,JSONArray objArr,String fileName){
        FileOutputStream fout = null;
        try {
            if (ctx == null) {
                return false;
            } else {
                // MODE_PRIVATE truncates any existing file, so a null or empty array leaves an
                // empty cache file and still returns true.
                fout = ctx.openFileOutput(fileName + ctx.getPackageName(), Context.MODE_PRIVATE);

                if (objArr != null && objArr.length() > 0) {
                    // 将json写入到文件中
                    byte[] bytes = objArr.toString().getBytes();
                    // 加密
                    byte[] enbytes = EncUtils.desEncCrypto(bytes,deskey);
                    // NO_WRAP writes the whole payload as one line, which loadMessages relies on
                    // when it concatenates the lines it reads.
                    fout.write(Base64.encodeToString(enbytes, Base64.NO_WRAP).getBytes("UTF-8"));
                }
                fout.close();
                return true;
            }
        } catch (FileNotFoundException e) {
            // Any failure returns false, and the file may already have been truncated by
            // openFileOutput.
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     *
     * 从文件中读取数据 转化成json<br/>
     *
     *
     * @param ctx
     * @param fileName
     * @return
     */
    @SuppressLint("InlinedApi")
    public static JSONArray loadMessages(Context ctx,String fileName){
        // objArr stays null for a missing file or a read failure, and the last line turns that
        // into an empty array, so callers never receive null.
        JSONArray objArr = null;
        FileInputStream fis = null;
        try {
            if (ctx == null) {
                return new JSONArray();
            } else {
                fis = ctx.openFileInput(fileName + ctx.getPackageName());
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                StringBuilder result = new StringBuilder();
                String line = null;
                // readLine drops line terminators, which is harmless because the writer emits a
                // single unwrapped line.
                while ((line = br.readLine()) != null) {
                    result.append(line);
                }
                fis.close();
                try {
                    // An empty file, as written for an empty array, leaves objArr null and results
                    // in an empty array.
                    if (result.length() > 0) {

                        // 解密
                        byte[] debytes = result.toString().getBytes();
                        debytes = Base64.decode(debytes, Base64.NO_WRAP);
                        debytes = EncUtils.desDecCrypto(debytes,deskey);
                        String debyte = new String(debytes);
                        objArr = new JSONArray(debyte);
                    }
                } catch (Exception e) {
                    // A Base64, decryption or JSON parse failure yields an empty array, so a
                    // corrupt cache reads as empty instead of raising an error.
                    objArr = new JSONArray();
                }
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            // Other errors are printed, while a missing file is silently treated as empty.
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return objArr == null ? new JSONArray() : objArr;
    }

    /***
     *
     * 删除缓存文件<br/>
     *
     *
     * @param ctx
     * @param fileName
     * @return
     */
    public static boolean deleteCacheFile(Context ctx,String fileName){
        try {
            if (ctx == null) {
                return false;
            } else {
                // The result of deleteFile is not checked, so a missing file still yields true.
                ctx.deleteFile(fileName + ctx.getPackageName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true even after a caught exception, and false only for a null context.
        return true;
    }
    /**
     *
     * 保存gid到sd卡<br/>
     *
     *
     * @param ctx
     * @param message
     * @param filePath
     * @return
     */
    public static boolean saveGidToSD(Context ctx, String message , String filePath) {
        // 如果传入数据为null直接返回
        if (ctx == null
                || BFDUtils.isEmpty(message)
                || BFDUtils.isEmpty(filePath))
            return false;
        FileOutputStream fileOutputStream = null;
        try {
            // sd卡权限
            boolean sdCardWritePermission =
                    ctx.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            // checkPermission reports the package's granted state, and without
            // WRITE_EXTERNAL_STORAGE nothing is written.
            if (!sdCardWritePermission) {
                return false;
            }
            // 是否装载了sd卡
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // 文件夹目录
                File file =  new File(Environment.getExternalStorageDirectory() + filePath);
                // filePath is appended directly to the storage root path, so it must start with
                // "/", for example "/dir/gid.txt", and missing parent directories are created.
                file.getParentFile().mkdirs();
                // Opening the stream overwrites any existing gid file.
                fileOutputStream = new FileOutputStream(file);
                // 加密
                byte[] bytes = message.getBytes();
                bytes = EncUtils.desEncCrypto(bytes,deskey);
                message = Base64.encodeToString(bytes, Base64.NO_WRAP);
                if (message != null) {
                    fileOutputStream.write(message.getBytes());
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception, including a failure in encryption or writing, returns false.
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }

    /**
     *
     * 从sdcard读取文件返回String类型 filePath 路径的形式filePath="/dirName/a.txt"<br/>
     *
     *
     * @param ctx
     * @param filePath
     * @return
     */
    public static String readSDFile(Context ctx,String filePath) {
        // Returns null for a null context, an empty path, missing read permission, unmounted
        // storage, a missing file or any exception.
        if (ctx == null || BFDUtils.isEmpty(filePath))
            return null;
        FileInputStream fileInputStream = null;
        try {
            boolean sdCardReadPermission = ctx.getPackageManager().checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            if (!sdCardReadPermission) {
                return null;
            }
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                return null;
            File file =  new File(Environment.getExternalStorageDirectory() + filePath);
            if (!file.exists())
                return null;
            fileInputStream = new FileInputStream(file);
            // 读取文件内容如下：注意保存文件是utf-8格式,这里就读成utf-8格式
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);

            String content = new String(buffer,"UTF-8");
            // 解密
            byte[] enbytes = content.getBytes("UTF-8");
            // Base64 text is ASCII, so decoding it as UTF-8 gives the same bytes that saveGidToSD
            // wrote with the default charset.
            enbytes = Base64.decode(enbytes,Base64.NO_WRAP);
            byte[] debytes = EncUtils.desDecCrypto(enbytes,deskey);
            // Android's default charset is UTF-8, so this matches the message.getBytes() used when
            // saving.
            content = new String(debytes,"UTF-8");

            return content;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
