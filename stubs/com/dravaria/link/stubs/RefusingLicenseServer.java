package com.dravaria.link.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the licence server: a loopback server on a free port that reads each renewal
 * request (the licence type byte and the licence info), always refuses it, and keeps it for its
 * caller once the client has hung up, so that the client is done when the request is seen.
 */
public class RefusingLicenseServer implements Closeable {

    /** One renewal request as it arrived. */
    public static final class Request {
        public final byte type;
        public final String licenseInfo;

        Request(byte type, String licenseInfo) {
            this.type = type;
            this.licenseInfo = licenseInfo;
        }
    }

    private final ServerSocket serverSocket =
            new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

    public RefusingLicenseServer() throws IOException {
        Thread thread = new Thread(this::serve, "RefusingLicenseServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** host:port, as the licence server addresses are stored. */
    public String address() {
        return serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
    }

    /** The next request, waiting at most timeoutMs for it; null when none came. */
    public Request nextRequest(long timeoutMs) throws InterruptedException {
        return requests.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                client.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                Request request = new Request(in.readByte(), in.readUTF());
                new DataOutputStream(client.getOutputStream()).writeByte(1);
                while (in.read() != -1) {
                    // wait for the client to hang up
                }
                requests.add(request);
            } catch (IOException e) {
                // closed, or a broken request: nothing to keep
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
