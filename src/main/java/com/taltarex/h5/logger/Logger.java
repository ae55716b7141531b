/*
 * Thin wrapper over android.util.Log: t(tag) returns a Printer bound to that tag for d, w and e,
 * while the static w logs under the fixed tag "h5".
 */
package com.taltarex.h5.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = "h5";

    /**
     * A new Printer is built on every call; nothing is cached.
     */
    public static Printer t(String tag) {
        return new Printer(tag);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static class Printer {
        private final String tag;

        private Printer(String tag) {
            this.tag = tag;
        }

        public void d(String message) {
            Log.d(tag, message);
        }

        public void w(String message) {
            Log.w(tag, message);
        }

        public void e(String message) {
            Log.e(tag, message);
        }
    }
}
