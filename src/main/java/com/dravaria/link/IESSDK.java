/*
 * Keeps the application context that every other SDK call depends on, and fronts the online-user
 * queries, the licence settings and the WebView proxy. Each public call first goes through
 * ensureInit, which throws code 51 until init has run. The online-user getters read the first row
 * of the VPN client's onlineuser content provider. Licence and proxy work is handed to NetUtils,
 * which init prepares with the same context.
 */
package com.dravaria.link;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's start and its public calls. An app calls init(Context) before anything else.
 */
public class IESSDK {

  private static Context context;

  public static void init(Context context) {
    // Only the application context is kept, so an Activity passed in is not held; IESSDKTest
    // checks that an Application passed in is stored as is.
    IESSDK.context = context.getApplicationContext();
    // NetUtils receives the stored application context, so init must finish before any
    // NetUtils-backed call.
    NetUtils.init(IESSDK.context);
  }

  public static boolean isIesInit() {
    return context != null;
  }

  public static Context getContext() {
    return context;
  }

  /**
   * The user name of the VPN client's online user.
   */
  public static String getUserName() throws IESException {
    return readOnlineUser("username");
  }

  /**
   * The domain of the VPN client's online user.
   */
  public static String getDomain() throws IESException {
    return readOnlineUser("domain");
  }

  private static String readOnlineUser(String column) throws IESException {
    ensureInit();
    Uri uri = Uri.parse("content://com.inode.provider.SslvpnProvider/onlineuser");
    // A null cursor means no provider answers at this URI; an existing provider with no row ends
    // up at the moveToFirst check and also gives 9502.
    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
    if (cursor == null) {
      throw new IESException(9502, "no VPN client");
    }
    try {
      if (!cursor.moveToFirst()) {
        throw new IESException(9502, "no user online");
      }
      // Only the first row is read; the finally block closes the cursor on both the return and the
      // throw paths.
      return cursor.getString(cursor.getColumnIndex(column));
    } finally {
      cursor.close();
    }
  }

  /**
   * The online user's type, 0 without a VPN client; starts a licence renewal when one is due.
   */
  public static int getOnlineUserType() throws IESException {
    ensureInit();
    return NetUtils.checkOnlineUserType();
  }

  /**
   * Stores the licence info: its expiry date, yyyy-MM-dd.
   */
  public static void setLicenseInfo(String info) throws IESException {
    ensureInit();
    NetUtils.setLicenseInfo(info);
  }

  /**
   * Stores the licence servers, host:port, comma-separated.
   */
  public static void setLicenseServerAddr(String addrs) throws IESException {
    ensureInit();
    NetUtils.setLicenseServerAddr(addrs);
  }

  /**
   * The result depends only on whether NetUtils holds server addresses; after
   * setLicenseServerAddr("") they read back as null, so this returns false.
   */
  public static boolean needsLicenseCheck(Context context) {
    return NetUtils.getLicenseServerAddrs() != null;
  }

  /**
   * The expiry date that the stored licence info carries; null when none is stored or it does
   * not parse.
   */
  public static Date getLicenseExprieDate(Context context) {
    try {
      // The stored info is parsed from its start in the US locale; text that is not a date, such
      // as "not a date" in LicenseCheckThreadTest, throws ParseException and gives null.
      return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(NetUtils.getLicenseInfo());
    } catch (ParseException e) {
      return null;
    }
  }

  /**
   * Points the WebView at the proxy host:port and stores the port.
   */
  public static boolean setWebViewProxy(WebView webView, String host, int port)
      throws IESException {
    ensureInit();
    // The port is stored before the WebView is changed, so NetUtils.getProxyPort reports it;
    // NetUtilsTest also sees it in the http and https proxy system properties.
    NetUtils.setProxyPort(port);
    return NetUtils.setWebViewProxy(webView, host, port, false);
  }

  /**
   * Takes the WebView's proxy away again.
   */
  public static boolean resetWebViewProxy(WebView webView) throws IESException {
    ensureInit();
    // Port 0, a null host and the reset flag clear the proxy; NetUtilsTest asserts that the proxy
    // system properties are null afterwards.
    NetUtils.setProxyPort(0);
    return NetUtils.setWebViewProxy(webView, null, 0, true);
  }

  private static void ensureInit() throws IESException {
    if (!isIesInit()) {
      throw new IESException(51);
    }
  }
}
