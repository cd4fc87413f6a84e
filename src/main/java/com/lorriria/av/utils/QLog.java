package com.lorriria.av.utils;

import android.util.Log;

/**
 * The SDK's log: every message goes to android.util.Log under its tag.
 */
public class QLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
