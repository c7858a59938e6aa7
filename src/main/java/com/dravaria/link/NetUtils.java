/*
 * Static helpers that keep SDK settings in a private SharedPreferences file, decide whether to
 * start a background license check, route a WebView through an HTTP proxy, find the device's IPv4
 * address and convert between primitives and big-endian bytes. init must run before any preference
 * accessor, since they all share the static prefs handle it sets. setWebViewProxy picks one
 * reflection-based path by API level; each path reaches into hidden platform classes, and most of
 * them log failures and return false. The byte helpers wrap DataInputStream and DataOutputStream,
 * so all multi-byte values are big-endian.
 */
package com.dravaria.link;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.WebView;

import com.dravaria.link.license.LicenseCheckThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.http.HttpHost;
import org.apache.http.conn.util.InetAddressUtils;

@SuppressWarnings("ALL")
public class NetUtils {

  /**
   * Shared by every accessor below and null until init runs, so an accessor called first throws a
   * NullPointerException.
   */
  private static SharedPreferences prefs;

  /**
   * Calling it again just replaces the handle with one for the same private file.
   */
  static void init(Context context) {
    prefs = context.getSharedPreferences("ies_global_config", Context.MODE_PRIVATE);
  }

  /**
   * commit writes synchronously, and its boolean result is ignored, so a failed write goes
   * unnoticed.
   */
  static void setProxyPort(int proxyPort) {
    prefs.edit().putInt("HTTP_PROXY_PORT", proxyPort).commit();
  }

  /**
   * Returns 0 when no port has been stored.
   */
  public static int getProxyPort() {
    return prefs.getInt("HTTP_PROXY_PORT", 0);
  }

  static void setLicenseInfo(String info) {
    prefs.edit().putString("LICENSE_INFO", info).commit();
  }

  public static String getLicenseInfo() {
    return prefs.getString("LICENSE_INFO", "");
  }

  static void setLicenseServerAddr(String info) {
    prefs.edit().putString("LICENSE_SERVER_ADDR", info).commit();
  }

  /**
   * Splits the stored comma-separated list without trimming, so "a, b" yields "a" and " b".
   * String.split drops trailing empty entries, and an unset or empty value yields null rather than
   * an empty array.
   */
  public static String[] getLicenseServerAddrs() {
    String addrs = prefs.getString("LICENSE_SERVER_ADDR", "");
    if (TextUtils.isEmpty(addrs)) {
      return null;
    } else {
      return addrs.split(",");
    }
  }

  /**
   * Time in milliseconds; checkOnlineUserType only reads this value and compares the current time
   * against it.
   */
  public static void setLicenseLastReqTime(long time) {
    prefs.edit().putLong("LICENSE_LAST_REQ_TIME", time).commit();
  }

  /**
   * Returns the integer "usertype" from the first row of the content provider query, or 0 when the
   * query gives no cursor or no rows. As a side effect it may start a LicenseCheckThread.
   */
  static int checkOnlineUserType() {
    int retcode = 0;
    Uri uri = Uri.parse("content://com.inode.provider.SslvpnProvider/onlineuser");

    ContentResolver resolver = IESSDK.getContext().getContentResolver();
    Cursor cursor = resolver.query(uri, null, null, null, null);
    // With a null cursor the license logic below is skipped entirely.
    if (cursor == null) {
      return 0;
    }

    if (cursor.moveToFirst()) {
      int idx = cursor.getColumnIndex("usertype");
      ErrorLogger.warn("warning: query onlinetype cursor is null.");
      retcode = cursor.getInt(idx);
    }
    cursor.close();
    // When needsLicenseCheck is false, the user type is returned without looking at the license.
    if (!IESSDK.needsLicenseCheck(IESSDK.getContext())) {
      return retcode;
    }
    long now = new Date().getTime();
    // 86,400,000 ms; a stored time of 0, the default when nothing was recorded, always passes the
    // gate below.
    long oneday = 24 * 60 * 60 * 1000;

    long last_time = prefs.getLong("LICENSE_LAST_REQ_TIME", 0);
    if (now - last_time > oneday) {

      try {
        // Any exception here or while starting the thread is logged and swallowed, so the user
        // type is still returned.
        Date expireDate = IESSDK.getLicenseExprieDate(IESSDK.getContext());

        // start a license check when less than 30 days remain
        switch (retcode) {
          // Types 1, 3 and 4 share thread argument 0, type 2 uses 2, and every other value,
          // including 0, starts nothing.
          case 1:
          case 3:
          case 4:
            // 2592000000 is 30 × 86,400,000 ms; an expiry 10 days ahead gives 864,000,000, below
            // the limit, so a check starts. A null expiry date never starts one.
            if (expireDate != null
                && expireDate.getTime() - new Date().getTime() < 2592000000L) {
              ErrorLogger.info("start check license, expireDate is " + expireDate.getTime()
                            + "now is " + new Date().getTime());
              new LicenseCheckThread((byte) 0).start();
            }
            break;
          case 2:
            if (expireDate != null
                && expireDate.getTime() - new Date().getTime() < 2592000000L) {
              ErrorLogger.info("start check vpn license, expireDate is " + expireDate.getTime()
                            + "now is " + new Date().getTime());
              new LicenseCheckThread((byte) 2).start();
            }
            break;
          default:
            break;
        }
      } catch (Exception e) {
        ErrorLogger.logException(e);
      }
    }
    return retcode;
  }

  /**
   * Set WebView proxy settings.
   *
   * @param webView       WebView to set proxy for.
   * @param host          The Proxy server host.
   * @param port          The Proxy server port.
   * @param resetSettings if true, will reset proxy settings; if false, will set them.
   * @return returns true if proxy has been set successfuly, false otherwise.
   */
  @SuppressWarnings("deprecation")
  static boolean setWebViewProxy(WebView webView, String host, int port, boolean resetSettings) {
    boolean proxySet = false;

    // The branches cover adjoining API ranges, so exactly one private setter runs per call.
    if (Build.VERSION.SDK_INT <= 13) {
      // resetSettings is not passed here, so on API 13 and below the call installs host and port
      // even when a reset is requested.
      proxySet = setProxyLegacy(webView, host, port);
    } else if (Build.VERSION.SDK_INT <= 15) {
      // API level: 4.0.0 - 4.0.3 (15)
      proxySet = setProxy40(webView, host, port, resetSettings);
    } else if (Build.VERSION.SDK_INT <= 18) {
      // API level: 4.1.* - 4.3.* (16 - 18)
      proxySet = setProxy41(webView, host, port, resetSettings);
    } else if (Build.VERSION.SDK_INT <= 19) {
      // API level: 4.4.2 (19)
      String appClass = "android.app.Application"; // init Application class name with default
      // setProxy44 and setProxy50 load this class to find the mLoadedApk field of the application
      // context.
      proxySet = setProxy44(webView, host, port, appClass, resetSettings);
    } else {
      // API level: >= 5.0.*
      String appClass = "android.app.Application"; // init Application class name with default
      proxySet = setProxy50(webView, host, port, appClass, resetSettings);
    }
    return proxySet;
  }

  //Proxy for API levels <= 13 (Android <= 3.2)
  private static boolean setProxyLegacy(WebView webView, String host, int port) {
    ErrorLogger.info("Setting proxy with <= 3.2 API.");
    // Built first, so this HttpHost object is what gets stored into the request queue at the end.
    HttpHost proxyHost = new HttpHost(host, port);
    Class networkClass;
    Object networkObj = null;

    try {
      //Get network object
      networkClass = Class.forName("android.webkit.Network");
      if (networkClass == null) {
        ErrorLogger.warn("failed to get class for android.webkit.Network");
        return false;
      }
      // getInstance is static, so invoke ignores the object given as receiver and only the
      // WebView's context matters.
      Method getInstanceMethod = networkClass.getMethod("getInstance", Context.class);
      if (getInstanceMethod == null) {
        ErrorLogger.warn("failed to get getInstance method");
      }
      networkObj = getInstanceMethod.invoke(networkClass, webView.getContext());
    } catch (Exception ex) {
      ErrorLogger.warn("error getting network: ");
      ErrorLogger.logException(ex);
      return false;
    }

    if (networkObj == null) {
      ErrorLogger.warn("error getting network: network is null");
      return false;
    }

    //Get requestQueue
    Object requestQueueObj;
    try {
      // getDeclaredField finds private members, which readFieldValue then makes readable.
      Field requestQueueField = networkClass.getDeclaredField("mRequestQueue");
      requestQueueObj = readFieldValue(requestQueueField, networkObj);

    } catch (Exception ex) {
      ErrorLogger.warn("error getting field value");
      ErrorLogger.logException(ex);
      return false;
    }
    if (requestQueueObj == null) {
      ErrorLogger.warn("Request queue is null");
      return false;
    }

    //Get proxy host
    Field proxyHostField;
    try {
      Class requestQueueClass = Class.forName("android.net.http.RequestQueue");
      proxyHostField = requestQueueClass.getDeclaredField("mProxyHost");
    } catch (Exception ex) {
      ErrorLogger.warn("error getting proxy host field");
      ErrorLogger.logException(ex);
      return false;
    }

    // The previous accessibility is restored in finally, whether the set succeeds or throws.
    boolean wasAccessible = proxyHostField.isAccessible();
    try {
      proxyHostField.setAccessible(true);
      proxyHostField.set(requestQueueObj, proxyHost);
    } catch (Exception ex) {
      ErrorLogger.warn("error setting proxy host");
      ErrorLogger.logException(ex);
      return false;
    } finally {
      proxyHostField.setAccessible(wasAccessible);
    }

    ErrorLogger.info("Setting proxy with <= 3.2 API successful!");
    return true;
  }

  /**
   * Walks from the WebView to its core, from the core to its browser frame, and from the frame to
   * the Java bridge. It then passes a ProxyProperties built from host and port, or null when
   * resetting, to the bridge's updateProxy. Any exception in the chain is logged and turns into
   * false.
   */
  private static boolean setProxy40(WebView webview, String host, int port, boolean resetProxy) {
    try {
      ErrorLogger.info("Setting proxy with 4.0 API.");
      Class jwcjb = Class.forName("android.webkit.JWebCoreJavaBridge");
      Class params[] = new Class[1];
      params[0] = Class.forName("android.net.ProxyProperties");
      Method updateProxyInstance = jwcjb.getDeclaredMethod("updateProxy", params);

      Class wv = Class.forName("android.webkit.WebView");
      Field mWebViewCoreField = wv.getDeclaredField("mWebViewCore");
      Object mWebViewCoreInstance = readFieldValue(mWebViewCoreField, webview);

      Class wvc = Class.forName("android.webkit.WebViewCore");
      Field mBrowserFrameField = wvc.getDeclaredField("mBrowserFrame");
      Object mBrowserFrameInstance = readFieldValue(mBrowserFrameField, mWebViewCoreInstance);

      Class bf = Class.forName("android.webkit.BrowserFrame");
      Field sJavaBridgeField = bf.getDeclaredField("sJavaBridge");
      Object sJavaBridgeInstance = readFieldValue(sJavaBridgeField, mBrowserFrameInstance);

      Class ppclass = Class.forName("android.net.ProxyProperties");
      Class pparams[] = new Class[3];
      pparams[0] = String.class;
      pparams[1] = Integer.TYPE;
      pparams[2] = String.class;
      // The constructor takes a String host, an int port and a String; the third argument is
      // passed as null.
      Constructor ppcont = ppclass.getConstructor(pparams);

      // With resetProxy true, no ProxyProperties is built and null reaches updateProxy.
      updateProxyInstance.invoke(sJavaBridgeInstance,
          (resetProxy ? null : ppcont.newInstance(host, port, null)));

      ErrorLogger.info("Setting proxy with 4.0 API successful!");
      return true;
    } catch (Exception ex) {
      ErrorLogger.warn("failed to set HTTP proxy: " + ex);
      ErrorLogger.logException(ex);
      return false;
    }
  }

  /**
   * Makes the same bridge call as setProxy40. The WebViewCore is read from the object that the
   * static WebViewClassic.fromWebView returns for this WebView, not from the WebView itself.
   */
  private static boolean setProxy41(WebView webview, String host, int port, boolean resetProxy) {
    ErrorLogger.info("Setting proxy with 4.1 - 4.3 API.");
    Class webViewClassicClass;
    try {
      webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
      Class[] wvParams = new Class[1];
      wvParams[0] = Class.forName("android.webkit.WebView");
      Method fromWebView = webViewClassicClass.getDeclaredMethod("fromWebView", wvParams);
      // The receiver is null, which works only because fromWebView is invoked as a static method.
      Object webViewClassic = fromWebView.invoke(null, webview);

      Field webviewCoreField = webViewClassicClass.getDeclaredField("mWebViewCore");
      Object webviewCoreObject = readFieldValue(webviewCoreField, webViewClassic);

      Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
      Field browserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
      Object browserFrameObject = readFieldValue(browserFrameField, webviewCoreObject);

      Class bfClass = Class.forName("android.webkit.BrowserFrame");
      Field sJavaBridgeField = bfClass.getDeclaredField("sJavaBridge");
      Object sJavaBridgeObject = readFieldValue(sJavaBridgeField, browserFrameObject);

      Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
      Class[] proxyPropertiesParams = new Class[3];
      proxyPropertiesParams[0] = String.class;
      proxyPropertiesParams[1] = Integer.TYPE;
      proxyPropertiesParams[2] = String.class;
      Constructor proxyPropertiesConstructor =
          proxyPropertiesClass.getConstructor(proxyPropertiesParams);

      Class jwcjbClass = Class.forName("android.webkit.JWebCoreJavaBridge");
      Class[] updateProxyParams = new Class[1];
      updateProxyParams[0] = Class.forName("android.net.ProxyProperties");
      Method updateProxyInstance = jwcjbClass.getDeclaredMethod("updateProxy", updateProxyParams);
      // As in setProxy40, a reset sends null instead of a new ProxyProperties.
      updateProxyInstance.invoke(sJavaBridgeObject, (resetProxy ? null
                                                                : proxyPropertiesConstructor.newInstance(host, port, null))
      );
    } catch (Exception ex) {
      ErrorLogger.warn("Setting proxy with >= 4.1 API failed with error: " + ex.getMessage());
      ErrorLogger.logException(ex);
      return false;
    }
    ErrorLogger.info("Setting proxy with 4.1 - 4.3 API successful!");
    return true;
  }

  @SuppressWarnings("rawtypes")
  private static boolean setProxy44(WebView webview, String host, int port, String applicationClassname, boolean resetProxy) {
    ErrorLogger.info("Setting proxy with >= 4.4 API.");
    Context appContext = webview.getContext().getApplicationContext();
    // The properties change before the reflection, so they stay changed even if the reflection
    // fails and false is returned.
    if (resetProxy) {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");

    } else {
      System.setProperty("http.proxyHost", host);
      // port + "" turns, for example, 8080 into "8080", the string form system properties hold.
      System.setProperty("http.proxyPort", port + "");
      System.setProperty("https.proxyHost", host);
      System.setProperty("https.proxyPort", port + "");
    }
    try {
      Intent intent;

      Class applicationClass = Class.forName(applicationClassname);
      // getField only sees public fields, and get needs appContext to be an instance of the named
      // class.
      Field loadedApkField = applicationClass.getField("mLoadedApk");
      loadedApkField.setAccessible(true);
      Object loadedApk = loadedApkField.get(appContext);
      Class loadedApkClass = Class.forName("android.app.LoadedApk");
      Field receiversField = loadedApkClass.getDeclaredField("mReceivers");
      receiversField.setAccessible(true);
      // mReceivers is read as a map whose values are maps keyed by receiver objects. If the layout
      // differs, the casts throw ClassCastException, which is not among the exceptions caught
      // below, so it reaches the caller.
      ArrayMap receivers = (ArrayMap) receiversField.get(loadedApk);
      for (Object receiverMap : receivers.values()) {
        for (Object rec : ((ArrayMap) receiverMap).keySet()) {
          Class clazz = rec.getClass();
          if (clazz.getName().contains("ProxyChangeListener")) {
            Method onReceiveMethod =
                clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
            intent = new Intent("android.intent.action.PROXY_CHANGE");

            Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
            Constructor proxyPropertiesConstructor =
                proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
            proxyPropertiesConstructor.setAccessible(true);
            // The ProxyProperties instance is built for each matching receiver even when
            // resetting; only the extra put on the intent depends on resetProxy.
            Object proxyPropertiesInstance = proxyPropertiesConstructor.newInstance(host, port, null);

            intent.putExtra("proxy", resetProxy ? null : (Parcelable) proxyPropertiesInstance);
            // onReceive runs on the calling thread, not through a real broadcast.
            onReceiveMethod.invoke(rec, appContext, intent);
          }
        }
      }
      ErrorLogger.info("Setting proxy with >= 4.4 API successful!");
      return true;
    } catch (ClassNotFoundException e) {
      ErrorLogger.logException(e);
    } catch (NoSuchFieldException e) {
      ErrorLogger.logException(e);
    } catch (IllegalAccessException e) {
      ErrorLogger.logException(e);
    } catch (IllegalArgumentException e) {
      ErrorLogger.logException(e);
    } catch (NoSuchMethodException e) {
      ErrorLogger.logException(e);
    } catch (InvocationTargetException e) {
      ErrorLogger.logException(e);
    } catch (InstantiationException e) {
      ErrorLogger.logException(e);
    }
    return false;
  }

  /**
   * Walks the receivers the same way as setProxy44, but the intent carries no proxy extra, so the
   * system properties set above are the only proxy values this path supplies. Any exception is
   * logged and yields false.
   */
  private static boolean setProxy50(WebView webview, String host, int port, String applicationClassname, boolean resetProxy) {
    ErrorLogger.info("Setting proxy with == 5.0 API.");
    Context appContext = webview.getContext().getApplicationContext();
    if (resetProxy) {
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");

    } else {
      System.setProperty("http.proxyHost", host);
      System.setProperty("http.proxyPort", port + "");
      System.setProperty("https.proxyHost", host);
      System.setProperty("https.proxyPort", port + "");
    }
    try {
      Intent intent;

      Class applicationClass = Class.forName(applicationClassname);
      Field loadedApkField = applicationClass.getField("mLoadedApk");
      loadedApkField.setAccessible(true);
      Object loadedApk = loadedApkField.get(appContext);
      Class loadedApkClass = Class.forName("android.app.LoadedApk");
      Field receiversField = loadedApkClass.getDeclaredField("mReceivers");
      receiversField.setAccessible(true);
      ArrayMap receivers = (ArrayMap) receiversField.get(loadedApk);
      for (Object receiverMap : receivers.values()) {
        for (Object rec : ((ArrayMap) receiverMap).keySet()) {
          Class clazz = rec.getClass();
          if (clazz.getName().contains("ProxyChangeListener")) {
            Method onReceiveMethod =
                clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
            intent = new Intent("android.intent.action.PROXY_CHANGE");
            onReceiveMethod.invoke(rec, appContext, intent);
          }
        }
      }
      ErrorLogger.info("Setting proxy with >= 4.4 API successful!");
    } catch (Exception e) {
      ErrorLogger.logException(e);
      return false;
    }
    // True is returned even if no receiver's class name matched.
    return true;
  }

  /**
   * Makes the field readable, reads it from target and puts the accessibility flag back, so later
   * reflection on the same Field object sees its original setting.
   */
  private static Object readFieldValue(Field field, Object target) throws IllegalArgumentException, IllegalAccessException {
    boolean wasAccessible = field.isAccessible();
    field.setAccessible(true);
    Object object = field.get(target);
    field.setAccessible(wasAccessible);
    return object;
  }

  /**
   * Null or empty input returns false at once.
   */
  public static boolean isIpv4Address(String ip) {
    if (ip == null || "".equals(ip)) {
      return false;
    }
    String regex = "((?:(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d))";
    if (Pattern.matches(regex, ip)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Decompresses with a default Inflater, which expects zlib-wrapped deflate data, and collects
   * the output in 1024-byte chunks. Malformed data returns null, and so does null input.
   */
  public static byte[] inflateBytes(byte[] input) {
    if (input == null) {
      return null;
    }
    byte[] buf = new byte[1024];

    Inflater inflater = new Inflater();
    inflater.setInput(input);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // The loop also stops when inflate returns 0, which happens when input runs out before the
      // stream end, so truncated input returns the bytes decoded so far instead of failing.
      while (inflater.finished() == false) {
        int len = inflater.inflate(buf);
        if (len > 0) {
          out.write(buf, 0, len);
        } else {
          break;
        }
      }
      // end frees the native zlib memory; the error path calls it too.
      inflater.end();
      return out.toByteArray();
    } catch (DataFormatException e) {
      ErrorLogger.logException(e);
      ErrorLogger.warn(e.getMessage());
      Log.d("ZipUtil", e.getMessage());
      inflater.end();
    }
    return null;
  }

  public static String getLocalIp() throws IESException {
    if (!IESSDK.isIesInit()) {
      // Calling before the SDK is initialised throws with code 51.
      throw new IESException(51);
    }
    Context context = IESSDK.getContext();
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    // A missing WifiInfo counts as address 0, which falls through to the interface scan.
    int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
    String ip =
        (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF)
        + "." + (ipAddress >>> 24);
    if (TextUtils.isEmpty(ip) || "0.0.0.0".equals(ip)) {
      ip = findIpv4Address();
    }

    // findIpv4Address returns null when no interface qualifies.
    if (ip == null) {
      ip = "0.0.0.0";
    }

    if ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT)) {
      return "0.0.0.0";
    }
    return ip;
  }


  /**
   * Returns the first non-loopback IPv4 address in interface enumeration order, skipping blank
   * ones. It returns null if none is found or the interfaces cannot be listed.
   */
  private static String findIpv4Address() {
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
           en.hasMoreElements(); ) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
             enumIpAddr.hasMoreElements(); ) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(
              inetAddress.getHostAddress())) {
            if (TextUtils.isEmpty(inetAddress.getHostAddress().trim())) {
              continue;
            }

            return inetAddress.getHostAddress();
          }
        }
      }
    } catch (SocketException ex) {
      ErrorLogger.logException(ex);
    }
    return null;
  }

  /**
   * Writes the value big-endian, so 1L becomes seven zero bytes followed by 1. The catch exists
   * because DataOutputStream declares IOException, though writes into a ByteArrayOutputStream do
   * not throw it.
   */
  public static byte[] longToBytes(long l) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeLong(l);
      dos.close();
      return bos.toByteArray();
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * Four bytes, high byte first: 0x01020304 becomes {1, 2, 3, 4}.
   */
  public static byte[] intToBytes(int i) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(i);
      dos.close();
      return bos.toByteArray();
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * Two bytes, high byte first: (short) 0x0102 gives {1, 2}.
   */
  public static byte[] shortToBytes(short i) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeShort(i);
      dos.close();
      return bos.toByteArray();
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * Reads the first four bytes big-endian and ignores the rest. With fewer than four bytes the
   * read fails and 0 is returned, the same as for four zero bytes.
   */
  public static int bytesToInt(byte[] bytes) {
    DataInputStream dis;
    int i = 0;
    try {
      dis = new DataInputStream(new ByteArrayInputStream(bytes));
      i = dis.readInt();
    } catch (IOException ex) {
    }
    return i;
  }

  /**
   * Reads a big-endian short at offset, which must be non-negative. It returns 0 unless
   * offset + 2 <= length.
   */
  public static short bytesToShortAt(byte[] bytes, int offset) {
    if (bytes.length == 0) {
      return 0;
    }

    if (bytes.length < 2 + offset) {
      return 0;
    }

    // Copying exactly two bytes into aux confines the read to them: {1, 2, 3} at offset 1 gives
    // 0x0203 = 515. A returned 0 can also be genuine data.
    byte[] aux = new byte[2];
    System.arraycopy(bytes, offset, aux, 0, 2);

    DataInputStream dis;
    short i = 0;
    try {
      dis = new DataInputStream(new ByteArrayInputStream(aux));
      i = dis.readShort();
    } catch (IOException ex) {
    }
    return i;
  }

  /**
   * Reads a big-endian int at offset, which must be non-negative. It returns 0 unless
   * offset + 4 <= length.
   */
  public static int bytesToIntAt(byte[] bytes, int offset) {
    if (bytes.length == 0) {
      return 0;
    }

    if (bytes.length < 4 + offset) {
      return 0;
    }

    // For {0, 0, 1, 0, 0} at offset 1, the copied bytes 0, 1, 0, 0 give 0x00010000 = 65536.
    byte[] aux = new byte[4];
    System.arraycopy(bytes, offset, aux, 0, 4);

    DataInputStream dis;
    int i = 0;
    try {
      dis = new DataInputStream(new ByteArrayInputStream(aux));
      i = dis.readInt();
    } catch (IOException ex) {
    }
    return i;
  }

  /**
   * Null gives "". Otherwise each byte becomes two lower-case hex digits, with a newline after
   * every 16th byte: {0x0A, 0xFF} gives "0aff", and exactly 16 bytes give 32 digits plus a
   * trailing newline.
   */
  public static String bytesToHex(byte[] bytes) {
    if (bytes == null) {
      return "";
    }

    StringBuilder strBuff = new StringBuilder();
    for (int j = 0; j < bytes.length; j++) {
      // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than "ffffffff".
      String hex = Integer.toHexString(bytes[j] & 0xFF);
      if (hex.length() == 1) {
        hex = '0' + hex;
      }

      strBuff.append(hex);

      if ((j + 1) % 16 == 0) {
        strBuff.append("\n");
      }
    }

    return strBuff.toString();
  }

  /**
   * Reads a big-endian char at offset, which must be non-negative. It returns 0 unless
   * offset + 2 <= length.
   */
  public static char bytesToChar(byte[] bytes, int offset) {
    if (bytes.length == 0) {
      return 0;
    }

    if (bytes.length < 2 + offset) {
      return 0;
    }

    // {0x00, 0x41} at offset 0 reads as the char 'A' (U+0041).
    byte[] aux = new byte[2];
    System.arraycopy(bytes, offset, aux, 0, 2);

    DataInputStream dis;
    char i = 0;
    try {
      dis = new DataInputStream(new ByteArrayInputStream(aux));
      i = dis.readChar();

    } catch (IOException ex) {
    }
    return i;
  }

  /**
   * Two bytes, high byte first, the inverse of bytesToChar at offset 0: 'A' gives {0x00, 0x41}.
   */
  public static byte[] charToBytes(char i) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeChar(i);
      dos.close();
      return bos.toByteArray();
    } catch (IOException ex) {
      return null;
    }
  }
}
