/*
 * Static helpers over SharedPreferences, each opened through the application context in private
 * mode. setParam and getParam choose the typed put or get from the runtime class of the value
 * passed. saveObj2SP and getObjFromSP store any serializable object as a Base64 string. The getX
 * and putX pairs all use the single file named by spFileName, and cleanFile and clearFileKey
 * delete data. Every write uses a synchronous commit except saveObj2SP, which uses apply.
 */
package com.talviria.Intelligence_App.wxapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SpUtils {
    /**
     * File used by every getX and putX overload. InterfaceManager and MainActivity keep the
     * sTargetId, sName and sUrl keys here.
     */
    private final static String spFileName="app";

    /**
     * The type is taken from defaultObject's class name, so a null value throws
     * NullPointerException. For example, passing Integer 5 gives "Integer", which leads to
     * putInt(key, 5). Other types, such as Double, write nothing, although commit still runs.
     */
    public static void setParam(Context context, String fileName, String key, Object defaultObject) {
        // 获得type的值
        String type = defaultObject.getClass().getSimpleName();

        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        switch (type) {
            case "String":
                editor.putString(key, (String) defaultObject);
                break;

            case "Integer":
                editor.putInt(key, (Integer) defaultObject);
                break;

            case "Boolean":
                editor.putBoolean(key, (Boolean) defaultObject);
                break;

            case "Float":
                editor.putFloat(key, (Float) defaultObject);
                break;

            case "Long":
                editor.putLong(key, (Long) defaultObject);
                break;

            default:

                break;
        }
        editor.commit();
    }

    /**
     * Dispatches the same way as setParam, with defaultObject as both type selector and fallback.
     * For example, a default of 0 selects getInt(key, 0). Any other type returns null. If the key
     * holds a value of a different type, SharedPreferences throws ClassCastException.
     */
    public static Object getParam(Context context, String fileName, String key, Object defaultObject) {
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(fileName, Context.MODE_PRIVATE);
        if ("String".equals(type)) {
            return preferences.getString(key, (String) defaultObject);
        } else if ("Integer".equals(type)) {
            return preferences.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return preferences.getBoolean(key, (Boolean) defaultObject);
        } else if ("Float".equals(type)) {
            return preferences.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return preferences.getLong(key, (Long) defaultObject);
        } else {
            return null;
        }
    }
    /**
     * 保存对象到SharedPreferences
     *
     * @param SPName         SPFile的名称
     * @param obj            保存对象
     * @param SPKey           SpFile的Key
     */
    public static <T> void saveObj2SP(Context mContext, String SPName, T obj, String SPKey) {
        // obj must be Serializable. Otherwise writeObject throws NotSerializableException, an
        // IOException that is caught and printed, and nothing is stored.
        SharedPreferences sharedPreferences = mContext.getApplicationContext().getSharedPreferences(SPName, Context.MODE_PRIVATE);
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        try {
            // 序列化
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            // 对象转字符串
            String objBase64 = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            SharedPreferences.Editor spEditor = sharedPreferences.edit();
            spEditor.putString(SPKey, objBase64);
            spEditor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only the object stream is closed. The byte array stream holds no system resource.
            if (oos != null) {
                try {
                    oos.flush();
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从SharedPreferences获取对象
     *
     * @param SPName     SharedPreferenecs文件名字
     * @param SPKey       SharedPreferenecs文件key
     * @return obj
     */
    public static <T> T getObjFromSP(Context mContext, String SPName, String SPKey) {
        // A missing key yields "", which decodes to an empty byte array. The ObjectInputStream
        // constructor then throws EOFException, which is caught, so the method returns null.
        // Malformed Base64 throws IllegalArgumentException from decode, outside the try.
        T obj = null;
        SharedPreferences sharedPreferences = mContext.getApplicationContext().getSharedPreferences(SPName, Context.MODE_PRIVATE);
        String objBase64 = sharedPreferences.getString(SPKey, "");
        // 读取字节
        byte[] base64 = Base64.decode(objBase64, Base64.DEFAULT);
        // 封装到字节流
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            bais = new ByteArrayInputStream(base64);
            ois = new ObjectInputStream(bais);
            // Unchecked cast: a stored object of another type surfaces as ClassCastException where
            // the caller assigns the result.
            obj = (T) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return obj;
    }

    /**
     * 清空保存的数据
     */
    public static void cleanFile(Context mContext, String fileName) {
        SharedPreferences sharedPreferences = mContext.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Removes every key in the named file, synchronously.
        sharedPreferences.edit().clear().commit();
    }

    /**
     * @Description 清除指定文件共享参数的指定Key
     */
    public static void clearFileKey(Context mContext, String fileName, String key) {
        SharedPreferences sharedPreferences = mContext.getApplicationContext()
                .getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEdit = sharedPreferences.edit();
        mEdit.remove(key);
        mEdit.commit();
    }

    /**
     * Returns "" for a missing key, so callers cannot tell a missing key from a stored empty
     * string.
     */
    static public String getString(Context context, String key)
    {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        return sharedPref.getString(key, "");
    }
    static public String getString(Context context, String key, String sDefault)
    {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        return sharedPref.getString(key, sDefault);
    }
    /**
     * commit writes synchronously on the calling thread, so a getString right after sees the
     * value.
     */
    static public void putString(Context context, String key, String value)
    {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Missing keys read as false. The boxed Boolean overloads throw NullPointerException on
     * unboxing when given null.
     */
    static public Boolean getBoolean(Context context, String key)
    {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }
    static public Boolean getBoolean(Context context, String key, Boolean bDefault)
    {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, bDefault);
    }
    static public void putBoolean(Context context, String key, Boolean value)
    {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }


    /**
     * Missing keys read as -1, which is indistinguishable from a stored -1.
     */
    static public int getInt(Context context, String key)
    {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        return sharedPref.getInt(key, -1);
    }
    static public int getInt(Context context, String key, int def)
    {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        return sharedPref.getInt(key, def);
    }
    static public void putInt(Context context, String key, int value)
    {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * As with getInt, -1 stands for both a missing key and a stored -1.
     */
    static public long getLong(Context context, String key)
    {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        return sharedPref.getLong(key, -1);
    }
    static public long getLong(Context context, String key, long def)
    {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        return sharedPref.getLong(key, def);
    }
    static public void putLong(Context context, String key, long value)
    {
        SharedPreferences sharedPref = context.getApplicationContext()
                .getSharedPreferences(spFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.commit();
    }


}
