/*
 * Checks init, the online-user getters and the before-init guard against a Robolectric
 * application, inserting online-user rows into a provider registered under
 * VpnClientProvider.AUTHORITY. The SDK context is static state shared across tests, so the guard
 * test clears it by reflection to reach the uninitialised path.
 */
package com.dravaria.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import com.dravaria.link.io.IESSandboxUtils;
import com.dravaria.link.stubs.VpnClientProvider;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IESSDKTest {

  /** The VPN client stand-in, keeping the last cursor that it hands out. */
  public static class CursorKeepingProvider extends VpnClientProvider {
    /**
     * The field is static so that, after an SDK call returns, a test can check whether the cursor
     * handed out was closed; LicenseCheckThreadTest uses it that way.
     */
    public static Cursor lastCursor;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
      return lastCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
  }

  public static void serveOnlineUser(int type) {
    // Registering the subclass under the shared authority sends every query on that authority
    // through the cursor-keeping override.
    Robolectric.setupContentProvider(CursorKeepingProvider.class, VpnClientProvider.AUTHORITY);
    ContentValues user = new ContentValues();
    user.put("usertype", type);
    user.put("username", "alice");
    user.put("domain", "corp");
    // The row carries usertype, username and domain; getUserName and getDomain read the last two
    // from the first row.
    IESSDK.getContext().getContentResolver().insert(VpnClientProvider.uri("onlineuser"), user);
  }

  @Test
  public void initKeepsTheApplicationContext() {
    Context app = RuntimeEnvironment.getApplication();
    IESSDK.init(app);
    assertTrue(IESSDK.isIesInit());
    assertSame(app, IESSDK.getContext());
  }

  @Test
  public void onlineUserNameAndDomain() throws Exception {
    IESSDK.init(RuntimeEnvironment.getApplication());
    // No row has been inserted yet, so the call fails; whether the provider is missing or only the
    // row is, the code is 9502.
    assertEquals(9502, assertThrows(IESException.class, IESSDK::getUserName).getCode());

    serveOnlineUser(1);
    assertEquals("alice", IESSDK.getUserName());
    assertEquals("corp", IESSDK.getDomain());
  }

  @Test
  public void everyCallBeforeInitGives51() throws Exception {
    Field context = IESSDK.class.getDeclaredField("context");
    context.setAccessible(true);
    // Clearing the static field undoes any init done by earlier tests in the same JVM, so the
    // result does not depend on test order.
    context.set(null, null);
    assertFalse(IESSDK.isIesInit());

    WebView webView = new WebView(RuntimeEnvironment.getApplication());
    // The calls span IESSandboxUtils, IESSDK and NetUtils, so every class's guard is expected to
    // throw code 51.
    for (ThrowingRunnable call : new ThrowingRunnable[] {
        () -> IESSandboxUtils.sandboxEncrypt("data"),
        () -> IESSandboxUtils.isEncrypted("data"),
        IESSDK::getUserName,
        IESSDK::getOnlineUserType,
        NetUtils::getLocalIp,
        () -> IESSDK.setWebViewProxy(webView, "proxy", 8080)}) {
      assertEquals(51, assertThrows(IESException.class, call).getCode());
    }
  }
}
