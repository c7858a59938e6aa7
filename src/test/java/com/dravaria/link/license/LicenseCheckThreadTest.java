/*
 * Tests the renewal that getOnlineUserType starts, using RefusingLicenseServer, which records each
 * request and refuses it. The stored licence must therefore stay unchanged. Requests are expected
 * for user types 3 and 2 with a licence ending in 10 days. No request is expected without a user,
 * for type 5, for a licence ending in 60 days, or when the last request was half a day ago.
 * nextRequest waits with a timeout because the renewal runs on its own thread.
 */
package com.dravaria.link.license;

import static com.dravaria.link.IESSDKTest.serveOnlineUser;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravaria.link.IESSDK;
import com.dravaria.link.IESSDKTest;
import com.dravaria.link.NetUtils;
import com.dravaria.link.stubs.RefusingLicenseServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckThreadTest {
  private static final long DAY_MS = 24 * 60 * 60 * 1000L;

  private Context context;
  private RefusingLicenseServer server;

  @Before
  public void setUp() throws Exception {
    context = RuntimeEnvironment.getApplication();
    IESSDK.init(context);
    // Each test gets a fresh server, and its address() string is stored as the only licence
    // server.
    server = new RefusingLicenseServer();
    IESSDK.setLicenseServerAddr(server.address());
  }

  @After
  public void tearDown() throws Exception {
    server.close();
  }

  /**
   * The result uses the yyyy-MM-dd form that getLicenseExprieDate parses; days * DAY_MS is a long
   * product, so 60 days (5184000000 ms) does not overflow.
   */
  private static String licenseEndingInDays(int days) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(new Date(System.currentTimeMillis() + days * DAY_MS));
  }

  private long lastRequestTime() {
    // This reads the preference where the time recorded by NetUtils.setLicenseLastReqTime lands,
    // and gives 0 when nothing was recorded.
    return context.getSharedPreferences("ies_global_config", Context.MODE_PRIVATE)
        .getLong("LICENSE_LAST_REQ_TIME", 0);
  }

  @Test
  public void dueLicenseIsAskedForAndTheRefusalKeepsIt() throws Exception {
    String license = licenseEndingInDays(10);
    IESSDK.setLicenseInfo(license);
    serveOnlineUser(3);

    assertEquals(3, IESSDK.getOnlineUserType());
    // The wait lasts up to 10 s because the thread starts asynchronously; null would mean no
    // request arrived.
    RefusingLicenseServer.Request request = server.nextRequest(10000);
    assertNotNull(request);
    // A type-3 user leads to request type 0, while a type-2 user leads to type 2 in the next test.
    assertEquals(0, request.type);
    assertEquals(license, request.licenseInfo);
    // The refusal leaves the stored licence exactly as it was before the request.
    assertEquals(license, NetUtils.getLicenseInfo());
    assertTrue(lastRequestTime() > 0);
  }

  @Test
  public void vpnUserAsksForTheVpnLicense() throws Exception {
    IESSDK.setLicenseInfo(licenseEndingInDays(10));
    serveOnlineUser(2);

    assertEquals(2, IESSDK.getOnlineUserType());
    assertEquals(2, server.nextRequest(10000).type);
  }

  @Test
  public void noRequestWhenNoneIsDue() throws Exception {
    IESSDK.setLicenseInfo(licenseEndingInDays(10));
    // Without a registered provider the type is 0 and nothing is sent; the short 300 ms waits fit
    // cases where no request is expected.
    assertEquals(0, IESSDK.getOnlineUserType());
    assertNull(server.nextRequest(300));

    serveOnlineUser(5);
    assertEquals(5, IESSDK.getOnlineUserType());
    // The cursor used to read the user type has been closed by the time the call returns.
    assertTrue(IESSDKTest.CursorKeepingProvider.lastCursor.isClosed());
    assertNull(server.nextRequest(300));

    serveOnlineUser(1);
    IESSDK.setLicenseInfo(licenseEndingInDays(60));
    IESSDK.getOnlineUserType();
    assertNull(server.nextRequest(300));

    IESSDK.setLicenseInfo(licenseEndingInDays(10));
    // A request recorded 12 hours ago suppresses a new one, even though the licence ends within 10
    // days.
    NetUtils.setLicenseLastReqTime(System.currentTimeMillis() - DAY_MS / 2);
    IESSDK.getOnlineUserType();
    assertNull(server.nextRequest(300));
  }

  @Test
  public void licenseSettingsReadBack() throws Exception {
    IESSDK.setLicenseInfo("2031-02-03");
    assertEquals("2031-02-03", NetUtils.getLicenseInfo());
    assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2031-02-03"),
        IESSDK.getLicenseExprieDate(context));
    // Text that is not a date is still stored, but the expiry date reads as null.
    IESSDK.setLicenseInfo("not a date");
    assertNull(IESSDK.getLicenseExprieDate(context));

    // The comma-separated list is split in order into two host:port entries.
    IESSDK.setLicenseServerAddr("10.0.0.1:900,licence.example:901");
    assertTrue(IESSDK.needsLicenseCheck(context));
    assertArrayEquals(new String[] {"10.0.0.1:900", "licence.example:901"},
        NetUtils.getLicenseServerAddrs());
    // An empty string clears the servers, so they read back as null and no licence check is
    // needed.
    IESSDK.setLicenseServerAddr("");
    assertNull(NetUtils.getLicenseServerAddrs());
    assertFalse(IESSDK.needsLicenseCheck(context));
  }
}
