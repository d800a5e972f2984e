/*
 * Runs at most one live NTRIP session, each on its own thread. The volatile socket field names the
 * current session, and a session loops only while that field still holds its own Socket. So start
 * stops the old session by closing its socket and replacing the field. Each pass sends GGA at most
 * once a second, then waits up to 1 s for corrections and forwards them to the Bluetooth link.
 */
package com.velvavio.rtk;

import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Phone-side NTRIP client: logs in to the caster's mount point with Basic auth, sends the latest
 * GGA (BluetoothService.GGA) once a second, writes the RTCM it receives to the receiver and counts
 * it in handevice.CorsPhoneRevDatSize. The login result reaches
 * handevice.callbackConfig.onSetPhoneCorsParaAck: 1 logged in, 0 refused or unreachable.
 */
public class ntripService {
    private static final String TAG = "ntripService";
    private static volatile ntripService instance;
    private volatile Socket socket;

    public static ntripService getInstance() {
        if (instance == null) {
            synchronized (ntripService.class) {
                if (instance == null) {
                    instance = new ntripService();
                }
            }
        }
        return instance;
    }

    /**
     * Ends the session running before, then starts this one on its own thread.
     */
    public synchronized void start(final String host, final String port, final String user, final String password, final String mountPoint) {
        // Closing the old socket makes a blocked connect or read throw. A session caught between
        // reads stops at the next loop test instead.
        CloseUtils.close(socket);
        final Socket s = new Socket();
        socket = s;
        new Thread("ntrip_service") {
            @Override
            public void run() {
                session(s, host, port, user, password, mountPoint);
            }
        }.start();
    }

    private void session(Socket s, String host, String port, String user, String password, String mountPoint) {
        boolean acked = false;
        try {
            s.connect(new InetSocketAddress(host, Integer.parseInt(port.trim())), 10000);
            // The 1 s timeout lets the loop wake to send GGA and notice replacement when no data
            // comes. It also covers the first reply below, so a caster slower than 1 s to answer
            // is acked as 0.
            s.setSoTimeout(1000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            String auth = Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
            out.write(("GET /" + mountPoint + " HTTP/1.0\r\nUser-Agent: NTRIP handevice/" + handevice.getSdkVersion()
                    + "\r\nAccept: */*\r\nAuthorization: Basic " + auth + "\r\n\r\n").getBytes());
            out.flush();
            byte[] buf = new byte[4096];
            int n = in.read(buf);
            String head = n > 0 ? new String(buf, 0, n, "ISO-8859-1") : "";
            // Only the NTRIP 1 status line ICY 200 OK counts as logged in; any other reply, an
            // HTTP 200 included, is acked as 0.
            boolean ok = head.startsWith("ICY 200 OK");
            // Set before ack, so an exception thrown later is not acked a second time by the
            // catch.
            acked = true;
            ack(ok ? 1 : 0);
            if (!ok) {
                Logger.e(TAG, "caster refused: " + head.split("\r\n")[0]);
                return;
            }
            // Corrections may follow the status line in the same read.
            int skip = head.indexOf("\r\n") + 2;
            // A blank line right after the status line is skipped too. For example, "ICY 200
            // OK\r\n\r\n" gives skip 12 and then 14. ISO-8859-1 maps one char to one byte, so skip
            // is also a byte offset into buf.
            if (head.startsWith("\r\n", skip)) {
                skip += 2;
            }
            forward(Arrays.copyOfRange(buf, skip, n));
            long lastGga = 0;
            while (socket == s) {
                if (System.currentTimeMillis() - lastGga >= 1000) {
                    lastGga = System.currentTimeMillis();
                    // The shared latest GGA is read on every slot, so a fix that arrives
                    // mid-session goes out within a second. Nothing is sent while it is null or
                    // empty.
                    String gga = BluetoothService.GGA;
                    if (gga != null && !gga.isEmpty()) {
                        out.write((gga + "\r\n").getBytes());
                        out.flush();
                    }
                }
                try {
                    n = in.read(buf);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (n < 0) {
                    break;
                }
                forward(Arrays.copyOf(buf, n));
            }
        } catch (Exception e) {
            Logger.e(TAG, "ntrip error: " + e.getMessage());
            if (!acked) {
                ack(0);
            }
        } finally {
            CloseUtils.close(s);
        }
    }

    private void forward(byte[] rtcm) {
        if (rtcm.length > 0) {
            BluetoothService.getInstance().write(rtcm);
            handevice.CorsPhoneRevDatSize += rtcm.length;
        }
    }

    private void ack(int result) {
        if (handevice.callbackConfig != null) {
            handevice.callbackConfig.onSetPhoneCorsParaAck(result);
        }
    }
}
