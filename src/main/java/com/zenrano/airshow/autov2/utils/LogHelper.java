/*
 * Builds log tags and writes messages to the Android log: d and both e overloads pass through one
 * private log method, which joins the message parts, adds the throwable's stack trace on a new
 * line when there is one, and prints the result at the chosen level under the tag.
 */
package com.zenrano.airshow.autov2.utils;

import android.util.Log;

/**
 * Logging over android.util.Log: the message is the concatenation of the given parts.
 */
public class LogHelper {

    private static final String LOG_PREFIX = "airshow_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        // The prefix is 8 characters, so a 27-character class name gives 35 and is cut to 23,
        // keeping "airshow_" plus the name's first 15 characters.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static void d(String tag, Object... messages) {
        log(tag, Log.DEBUG, null, messages);
    }

    public static void e(String tag, Object... messages) {
        log(tag, Log.ERROR, null, messages);
    }

    public static void e(String tag, Throwable t, Object... messages) {
        log(tag, Log.ERROR, t, messages);
    }

    private static void log(String tag, int level, Throwable t, Object... messages) {
        StringBuilder sb = new StringBuilder();
        // When a lone null is passed as the varargs array, the message is empty; null elements are
        // appended as "null".
        if (messages != null) {
            for (Object m : messages) {
                sb.append(m);
            }
        }
        if (t != null) {
            sb.append('\n').append(Log.getStackTraceString(t));
        }
        Log.println(level, tag, sb.toString());
    }
}
