/*
 * Answers each connection on a loopback port the system picks with one RTSP reply, and records
 * what was asked so a test can check it. A daemon thread accepts clients one at a time, stores
 * their first two lines joined by "|", then writes the status, a CSeq header and a blank line;
 * close() ends that loop by closing the server socket, then closes the kept clients.
 */
package com.ralrinix.rrclient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A PC on 127.0.0.1 that answers each RTSP request with the given status line. */
class RtspServer implements AutoCloseable {
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** Held until close: a socket no longer referenced is closed by the garbage collector. */
    private final List<Socket> mClients = new CopyOnWriteArrayList<>();
    private final ServerSocket mSocket;

    RtspServer(final String status) throws Exception {
        mSocket = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!mSocket.isClosed()) {
                try {
                    Socket client = mSocket.accept();
                    mClients.add(client);
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                    String request = in.readLine();
                    String cseq = in.readLine();
                    requests.add(request + "|" + cseq);
                    OutputStream out = client.getOutputStream();
                    // The reply always says CSeq 1, whatever CSeq the request sent.
                    out.write((status + "\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception e) {
                    // Once close shuts the server socket, accept throws and the thread ends; any
                    // other failure ends it too.
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return mSocket.getLocalPort();
    }

    @Override
    public void close() throws Exception {
        mSocket.close();
        for (Socket client : mClients) {
            client.close();
        }
    }
}
