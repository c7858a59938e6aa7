/*
 * Exercises NetUtils, partly through IESSDK. It covers the WebView proxy, which also sets the
 * JVM-wide http and https proxy properties; the local IP lookup, which returns the Wi-Fi address
 * once one is set; and the address, inflate, byte-conversion and hex helpers. setUp runs
 * IESSDK.init before each test, because getLocalIp and the proxy calls throw 51 without it.
 */
package com.dravaria.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.zip.DeflaterOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {

  private Context context;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    IESSDK.init(context);
  }

  @Test
  public void webViewProxyIsSetAndReset() throws Exception {
    WebView webView = new WebView(context);

    // The call returns true, and the host and port appear in both the http and the https
    // properties, with the port as its decimal string.
    assertTrue(IESSDK.setWebViewProxy(webView, "proxy.local", 8118));
    assertEquals("proxy.local", System.getProperty("http.proxyHost"));
    assertEquals("8118", System.getProperty("http.proxyPort"));
    assertEquals("proxy.local", System.getProperty("https.proxyHost"));
    assertEquals("8118", System.getProperty("https.proxyPort"));
    assertEquals(8118, NetUtils.getProxyPort());

    // The reset clears the JVM-wide properties, so later code in the same JVM no longer goes
    // through the proxy.
    assertTrue(IESSDK.resetWebViewProxy(webView));
    assertNull(System.getProperty("http.proxyHost"));
    assertNull(System.getProperty("https.proxyPort"));
  }

  @Test
  public void localIpIsTheWifiAddressElseAnInterfaceAddress() throws Exception {
    String ip = NetUtils.getLocalIp();
    if (!"0.0.0.0".equals(ip)) {
      assertTrue(NetUtils.isIpv4Address(ip));
      NetworkInterface owner = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
      assertNotNull(owner);
      assertFalse(owner.isLoopback());
    }

    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
    // Once connection info is set on the shadowed WifiManager, getLocalIp returns its address
    // rather than an interface address.
    shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    assertEquals("192.168.1.20", NetUtils.getLocalIp());
  }

  @Test
  public void addressAndByteHelpers() throws Exception {
    assertTrue(NetUtils.isIpv4Address("192.168.0.255"));
    // 256 does not fit in an octet, so the address is rejected; the empty string and null give
    // false rather than throwing.
    assertFalse(NetUtils.isIpv4Address("192.168.0.256"));
    assertFalse(NetUtils.isIpv4Address(""));
    assertFalse(NetUtils.isIpv4Address(null));

    ByteArrayOutputStream deflated = new ByteArrayOutputStream();
    try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
      out.write("deflated text".getBytes());
    }
    // inflateBytes reverses DeflaterOutputStream output, which is zlib-wrapped by default, and
    // returns null for null input.
    assertEquals("deflated text", new String(NetUtils.inflateBytes(deflated.toByteArray())));
    assertNull(NetUtils.inflateBytes(null));

    byte[] prefix = {9, 9, 9};
    assertEquals(0x01020304, NetUtils.bytesToInt(NetUtils.intToBytes(0x01020304)));
    // Reading starts at offset 3, after the 3-byte prefix, and -5 comes back intact, so the sign
    // survives the round trip.
    assertEquals(-5, NetUtils.bytesToIntAt(concat(prefix, NetUtils.intToBytes(-5)), 3));
    // From offset 1 only 3 of the 4 bytes remain, and the result is 0 rather than an exception;
    // bytesToChar behaves the same way below.
    assertEquals(0, NetUtils.bytesToIntAt(NetUtils.intToBytes(7), 1));
    assertEquals(258, NetUtils.bytesToShortAt(concat(prefix, NetUtils.shortToBytes((short) 258)), 3));
    assertEquals('Z', NetUtils.bytesToChar(concat(prefix, NetUtils.charToBytes('Z')), 3));
    assertEquals(0, NetUtils.bytesToChar(NetUtils.charToBytes('Z'), 1));
    // longToBytes is big-endian: 258 is 0x0102, so the 8 bytes end in 01 02 and print as 16
    // lowercase hex digits.
    assertEquals("0000000000000102", NetUtils.bytesToHex(NetUtils.longToBytes(258L)));
    // bytesToHex breaks the line after every 16 bytes, so the 17th byte, 0x10, starts a new line.
    assertEquals("000102030405060708090a0b0c0d0e0f\n10",
        NetUtils.bytesToHex(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}));
  }

  private static byte[] concat(byte[] a, byte[] b) {
    byte[] both = new byte[a.length + b.length];
    System.arraycopy(a, 0, both, 0, a.length);
    System.arraycopy(b, 0, both, a.length, b.length);
    return both;
  }
}
