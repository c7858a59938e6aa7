/*
 * Static helpers that write SDK messages to logcat at warning, info or error level, and log
 * exceptions with their stack trace.
 */
package com.dravaria.link;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log under one tag.
 */
public class ErrorLogger {
  private static final String TAG = "IESSDK";

  public static void warn(String message) {
    Log.w(TAG, message);
  }

  public static void info(String message) {
    Log.i(TAG, message);
  }

  public static void logMessage(String message) {
    Log.e(TAG, message);
  }

  public static void logException(Throwable e) {
    // String.valueOf turns a null exception message into the text "null".
    Log.e(TAG, String.valueOf(e.getMessage()), e);
  }
}
