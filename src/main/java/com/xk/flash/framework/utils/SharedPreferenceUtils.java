/*
 * Static wrappers over a single private preferences file named xk_flash, fetched through the
 * application instance on every call. Setters write with apply, so later reads see the change at
 * once while the disk write happens in the background. Serializable values are stored as
 * Java-serialized bytes encoded as an uppercase hex string: bytesToString is used when writing and
 * stringToBytes when reading.
 */
package com.xk.flash.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.xk.flash.framework.FrameworksApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * sharedPreference的utils
 */
public class SharedPreferenceUtils {

    private static final Logger sLogger = Logger.Companion.getLogger("SharedPreferenceUtils");

    /**
     * The boxed default is unboxed, so a null defValue throws NullPointerException, as it does in
     * getLong. Like every getter here, reading a key stored under another type throws
     * ClassCastException.
     */
    public static Integer getInt(String key, Integer defValue) {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static Long getLong(String key, Long defValue) {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getLong(key, defValue);
    }

    public static void setLong(String key, long value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(key, value);
        editor.apply();
    }


    public static float getFloat(String key, float defValue) {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getFloat(key, defValue);
    }

    public static void setFloat(String key, float value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putFloat(key, value);
        editor.apply();
    }


    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getString(String key, String defValue) {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getString(key, defValue);
    }

    public static void setString(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * The platform says the returned set must not be modified, since it may be the stored
     * instance.
     */
    public static Set<String> getStringSet(String key, Set<String> defValue) {
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getStringSet(key, defValue);
    }

    /**
     * Returns a new empty HashSet when the key is absent.
     */
    public static Set<String> getStringSet(String key){
        SharedPreferences preferences = getSharedPreferences();
        return preferences.getStringSet(key,new HashSet<>());
    }

    public static void setStringSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    /**
     * Returns defValue when the key is absent or when reading fails with IOException or
     * ClassNotFoundException. Otherwise the result has the stored object's runtime type, and the
     * caller must cast it.
     */
    public static Serializable getSerializable(String key, Serializable defValue) {
        SharedPreferences preferences = getSharedPreferences();
        String hexStr = preferences.getString(key, null);
        Serializable value;
        if (hexStr == null) {
            return defValue;
        }
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(stringToBytes(hexStr));
            ObjectInputStream ois = new ObjectInputStream(bis);
            value = (Serializable) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            sLogger.e("read serializable to SharePreferences fail!");
            value = defValue;
            e.printStackTrace();
        }
        return value;
    }

    /**
     * If serialization throws, for example NotSerializableException, which is an IOException, the
     * method returns without writing, so the old value stays.
     */
    public static void setSerializable(String key, Serializable value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        String hexStr;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(value);
        } catch (IOException e) {
            sLogger.e("write serializable to SharePreferences fail!");
            e.printStackTrace();
            return;
        }
        // Each byte becomes two hex characters, so the stored string is twice as long as the
        // serialized bytes.
        hexStr = bytesToString(baos.toByteArray());
        editor.putString(key, hexStr);
        editor.apply();
    }

    public static void remove(String key) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Every helper goes through this method; the platform caches the preferences object by name,
     * so repeated lookups reuse it.
     */
    public static SharedPreferences getSharedPreferences() {
        return FrameworksApplication.getInstance().getSharedPreferences("xk_flash", Context.MODE_PRIVATE);
    }

    /**
     * Null maps to null and an empty array to an empty string. Otherwise each byte is masked to
     * 0..255, padded to two digits and uppercased. Example: {10, -1} gives "0AFF", since -1 & 0xFF
     * is 255.
     */
    private static String bytesToString(byte[] b) {
        String ret;
        if (b == null) {
            ret = null;
        } else if (b.length == 0) {
            ret = "";
        } else {
            StringBuffer buf = new StringBuffer(b.length);
            for (int i = 0; i < b.length; i++) {
                String str = Integer.toHexString(b[i] & 0xFF);
                if (str.length() < 2) {
                    buf.append(0);
                }
                buf.append(str.toUpperCase());
            }
            ret = buf.toString();
        }
        return ret;
    }

    /**
     * Inverse of bytesToString; it ignores case because it uppercases and trims first. Returns
     * null for an odd length or any non-hex character. Example: "0aff" gives 0*16 + 10 = 10 and
     * 15*16 + 15 = 255, and 255 casts to byte -1.
     */
    private static byte[] stringToBytes(String s) {
        String binaryStr;

        binaryStr = s.toUpperCase().trim();
        if (binaryStr.length() % 2 != 0) {
            return null;
        }
        byte[] array = new byte[binaryStr.length() / 2];
        for (int i = 0; i < binaryStr.length(); i++) {
            int arrayIndex = i / 2;
            int value;
            int tmp = binaryStr.charAt(i);
            if (tmp >= '0' && tmp <= '9') {
                value = (tmp - '0') * 16;
            } else if (tmp >= 'A' && tmp <= 'F') {
                value = (tmp - 'A' + 10) * 16;
            } else {
                return null;
            }
            // The pre-increment consumes the second digit, so together with the loop's i++ each
            // pass advances two characters.
            tmp = binaryStr.charAt(++i);
            if (tmp >= '0' && tmp <= '9') {
                value += (tmp - '0');
            } else if (tmp >= 'A' && tmp <= 'F') {
                value += (tmp - 'A' + 10);
            } else {
                return null;
            }
            array[arrayIndex] = (byte) value;
        }
        return array;
    }
}
