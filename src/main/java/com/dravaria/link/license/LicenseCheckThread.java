/*
 * Makes one renewal attempt off the caller's thread, trying each stored server in order. The first
 * server that answers with status 0 supplies new licence info, which is stored through
 * IESSDK.setLicenseInfo, and the loop ends there. A refusal or any failure moves on to the next
 * server, so if every server refuses or fails, the stored licence stays unchanged.
 */
package com.dravaria.link.license;

import com.dravaria.link.ErrorLogger;
import com.dravaria.link.IESSDK;
import com.dravaria.link.NetUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Asks the licence servers, in turn, to renew the licence, over a plain TCP socket. The request
 * is the licence type (one byte) and the current licence info (DataOutputStream.writeUTF); the
 * reply is one status byte, 0 followed by the new licence info, any other value a refusal.
 */
public class LicenseCheckThread extends Thread {

  private static final int TIMEOUT_MS = 10000;

  private final byte type;

  public LicenseCheckThread(byte type) {
    super("LicenseCheckThread");
    this.type = type;
  }

  @Override
  public void run() {
    // The request time is recorded before any network work, so it is set even when every server
    // fails; LicenseCheckThreadTest reads it back from the preferences.
    NetUtils.setLicenseLastReqTime(System.currentTimeMillis());
    for (String server : NetUtils.getLicenseServerAddrs()) {
      // The port is taken after the last colon, so "host:901" splits into "host" and 901.
      int colon = server.lastIndexOf(':');
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(server.substring(0, colon),
            Integer.parseInt(server.substring(colon + 1))), TIMEOUT_MS);
        // The read timeout matches the connect timeout, so a server that accepts the connection
        // but never replies holds the thread for at most 10 s per read.
        socket.setSoTimeout(TIMEOUT_MS);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeByte(type);
        out.writeUTF(NetUtils.getLicenseInfo());
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        if (in.readByte() == 0) {
          IESSDK.setLicenseInfo(in.readUTF());
          ErrorLogger.info("license renewed by " + server);
          return;
        }
        ErrorLogger.warn("license renewal refused by " + server);
      } catch (Exception e) {
        ErrorLogger.warn("license renewal failed at " + server);
        ErrorLogger.logException(e);
      }
    }
  }
}
