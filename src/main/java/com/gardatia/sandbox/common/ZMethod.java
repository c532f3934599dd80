/*
 * Reflection helpers that find classes, constructors, fields and methods, make them accessible,
 * and read or write field values, plus quiet close helpers for descriptors, streams and cursors.
 * Class lookup tries the sandbox context's class loader first and falls back to this class's own
 * loader. Field and method lookups walk up the superclass chain and stop before Object, so
 * inherited private members are found but members declared on Object are not. Most failures are
 * caught and reported through UUEnv.printThrowable, leaving null or an unchanged field; the
 * constructor lookups instead let exceptions reach the caller.
 */
package com.gardatia.sandbox.common;

import android.content.Context;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;

import com.gardatia.sandbox.manager.UUEnv;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ZMethod {
    /**
     * Returns null rather than throwing when neither loader knows the name; the first attempt also
     * initializes the class, and any failure getting the context, such as a null context, only
     * moves on to the fallback.
     */
    public static Class<?> findClass(String className) {
        Class<?> retClazz = null;
        try {
            Context context = UUEnv.getContext();
            retClazz = Class.forName(className, true, context.getClassLoader());
        } catch (Throwable ignore) {}

        if(retClazz == null) {
            try {
                retClazz = Class.forName(className);
            } catch (Throwable ignore) {}
        }

        return retClazz;
    }

    /**
     * Only constructors declared on this exact class are searched, and the parameter types must
     * match exactly, otherwise NoSuchMethodException reaches the caller; a null class from the
     * String overload fails here with NullPointerException.
     */
    public static Constructor<?> getDeclaredConstructor(Class<?> clazz, Class<?> ... parameterTypes) throws Throwable {
        Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
        if (!constructor.isAccessible()) {
            constructor.setAccessible(true);
        }
        return constructor;
    }

    public static Constructor<?> getDeclaredConstructor(Object object, Class<?> ... parameterTypes) throws Throwable {
        return getDeclaredConstructor(object.getClass(), parameterTypes);
    }

    public static Constructor<?> getDeclaredConstructor(String className, Class<?> ... parameterTypes) throws Throwable {
        return getDeclaredConstructor(findClass(className), parameterTypes);
    }

    /**
     * Tries the given class, then each superclass in turn; for example a field declared in the
     * parent of the given class is returned on the second pass. Any exception at one level,
     * including a refused setAccessible, moves the search up a level.
     */
    public static Field getDeclaredField(Class<?> clazz, String fieldName) {
        Class<?> tmpClazz = clazz;
        while (tmpClazz!= Object.class) {
            try {
                Field field = tmpClazz.getDeclaredField(fieldName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                return field;
            } catch (Throwable e) {
                // super class
                tmpClazz= tmpClazz.getSuperclass();
            }
        }
        return null;
    }

    public static Field getDeclaredField(Object object, String fieldName) {
        return getDeclaredField(object.getClass(), fieldName);
    }

    public static Field getDeclaredField(String className, String fieldName) throws Throwable {
        return getDeclaredField(findClass(className), fieldName);
    }

    /**
     * Same superclass walk as the field lookup, matching parameter types exactly at each level;
     * the outer catch reports anything thrown while stepping up and returns null.
     */
    public static Method getDeclaredMethod(Class<?> clazz, String methodName, Class<?> ... parameterTypes) {
        try {
            Class<?> tmpClazz = clazz;
            while (tmpClazz!= Object.class) {
                try {
                    Method method = tmpClazz.getDeclaredMethod(methodName,  parameterTypes);
                    if (!method.isAccessible()) {
                        method.setAccessible(true);
                    }
                    return method;
                } catch (Throwable e) {
                    // super class
                    tmpClazz = tmpClazz.getSuperclass();
                }
            }
        } catch (Throwable e) {
            UUEnv.printThrowable(e);
        }
        return null;
    }

    public static Method getDeclaredMethod(Object object, String methodName, Class<?> ... parameterTypes) {
        return getDeclaredMethod(object.getClass(), methodName, parameterTypes);
    }

    public static Method getDeclaredMethod(String className, String methodName, Class<?> ... parameterTypes) throws Throwable {
        return getDeclaredMethod(findClass(className), methodName,  parameterTypes);
    }

    /**
     * A null obj reads a static field; if the field is an instance field, Field.get throws, and
     * that is reported and turned into null.
     */
    private static Object readField(Class<?> clazz, Object obj, String fieldName) {
        try {
            final Field field = getDeclaredField(clazz, fieldName);
            if (field != null) {
                return field.get(obj);
            }
        } catch (Throwable e) {
            UUEnv.printThrowable(e);
        }
        return null;
    }

    /**
     * A null object gives null without any report, the same result as a missing field or a field
     * holding null.
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        if (obj != null) {
            return readField(obj.getClass(), obj, fieldName);
        } else {
            return null;
        }
    }

    public static Object getStaticFieldValue(Class<?> clazz, String fieldName) {
        return readField(clazz, null, fieldName);
    }

    public static Object getStaticFieldValue(String className, String fieldName) {
        try {
            return getStaticFieldValue(findClass(className), fieldName);
        } catch (Throwable e) {
            UUEnv.printThrowable(e);
        }
        return null;
    }

    /**
     * A missing field is skipped silently, so the set helpers give no sign that nothing was
     * written; a value of the wrong type makes Field.set throw, which the public callers report.
     */
    private static void writeField(Class<?> clazz, String fieldName, Object obj, Object value) throws Throwable {
        final Field field = getDeclaredField(clazz, fieldName);
        if (field != null) {
            field.set(obj, value);
        }
    }

    /**
     * Unlike getFieldValue there is no null check, so a null obj throws on getClass and is
     * reported.
     */
    public static void setFieldValue(Object obj, String fieldName, Object value) {
        try {
            writeField(obj.getClass(), fieldName, obj, value);
        } catch (Throwable e) {
            UUEnv.printThrowable(e);
        }
    }

    public static void setStaticFieldValue(Class<?> clazz, String fieldName, Object value) {
        try {
            writeField(clazz, fieldName,  null, value);
        } catch (Throwable e) {
            UUEnv.printThrowable(e);
        }
    }

    public static void setStaticFieldValue(String className, String fieldName, Object value) {
        try {
            setStaticFieldValue(findClass(className), fieldName,  value);
        } catch (Throwable e) {
            UUEnv.printThrowable(e);
        }
    }

    /**
     * The three close helpers ignore null and report rather than rethrow any failure from close,
     * so they can run in finally blocks without masking an earlier exception.
     */
    public static void closeQuietly(ParcelFileDescriptor pdf) {
        try {
            if (pdf != null) {
                pdf.close();
            }
        } catch (Throwable e) {
            UUEnv.printThrowable(e);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            UUEnv.printThrowable(e);
        }
    }

    public static void closeQuietly(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable e) {
            UUEnv.printThrowable(e);
        }
    }
}
