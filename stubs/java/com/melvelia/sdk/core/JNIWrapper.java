/*
 * Stands in for the correction SDK's native part and the cloud service behind it. Sign-in is
 * accepted for a non-empty key and secret (onAuth 201 with capability 1, else -207) and the account
 * is kept through DefaultPersist. start logs in to the NTRIP caster the system property
 * "melvelia.caster" names ("host:port/mountPoint", user key, password secret): onStart 101, or -203
 * when that fails; the GGA it is sent goes to the caster and the RTCM that comes back reaches onData.
 */
package com.melvelia.sdk.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class JNIWrapper {
    private static volatile IRtcmSDKCallback callback;
    private static String key, secret, deviceId, deviceType;
    private static boolean authed;
    private static int coordSys;
    private static final List<CapInfo> caps = new ArrayList<>();
    private static volatile Socket caster;

    public static int setServerConfig(String openApiHost, int openApiPort, String ossHost, int ossPort) {
        return 0;
    }

    public static int setOssConfig(int heartbeatInterval, int retryInterval) {
        return 0;
    }

    public static int setBdsFormat(int format) {
        return 0;
    }

    public static void registerCallback(IRtcmSDKCallback cb) {
        callback = cb;
    }

    public static synchronized int initSDK(int keyType, String key, String secret, String deviceId, String deviceType) {
        JNIWrapper.key = key;
        JNIWrapper.secret = secret;
        JNIWrapper.deviceId = deviceId;
        JNIWrapper.deviceType = deviceType;
        return 0;
    }

    public static synchronized int auth() {
        authed = key != null && !key.isEmpty() && secret != null && !secret.isEmpty();
        caps.clear();
        if (authed) {
            caps.add(new CapInfo(1, 1));
            DefaultPersist.persistWrite((key + ":" + deviceId + ":" + deviceType).getBytes(StandardCharsets.UTF_8));
        }
        callback.onAuth(authed ? 201 : -207, new ArrayList<>(caps));
        return 0;
    }

    public static synchronized int start(int capId) {
        if (!authed) {
            callback.onStart(-203, capId);
            return 0;
        }
        String casterAddress = System.getProperty("melvelia.caster", "");
        final IRtcmSDKCallback cb = callback;
        final String user = key, password = secret;
        new Thread(() -> {
            boolean up = false;
            try {
                Socket s = new Socket(casterAddress.substring(0, casterAddress.lastIndexOf(':')),
                        Integer.parseInt(casterAddress.substring(casterAddress.lastIndexOf(':') + 1, casterAddress.indexOf('/'))));
                String auth = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().write(("GET " + casterAddress.substring(casterAddress.indexOf('/')) + " HTTP/1.0\r\nUser-Agent: NTRIP JNIWrapper\r\n"
                        + "Authorization: Basic " + auth + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                InputStream in = s.getInputStream();
                byte[] buf = new byte[4096];
                int n = in.read(buf);
                String head = n > 0 ? new String(buf, 0, n, StandardCharsets.ISO_8859_1) : "";
                if (!head.startsWith("ICY 200")) {
                    s.close();
                    cb.onStart(-203, capId);
                    return;
                }
                caster = s;
                up = true;
                cb.onStart(101, capId);
                int skip = head.indexOf("\r\n\r\n") + 4;
                if (n > skip) {
                    cb.onData(capId, Arrays.copyOfRange(buf, skip, n));
                }
                while ((n = in.read(buf)) > 0) {
                    cb.onData(capId, Arrays.copyOf(buf, n));
                }
            } catch (IOException | RuntimeException e) {
                if (!up) {
                    cb.onStart(-203, capId);
                }
            }
        }, "rtcm_caster").start();
        return 0;
    }

    public static int sendGga(String gga) {
        Socket s = caster;
        if (s == null) {
            return -1;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write((gga.trim() + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int stop(int capId) {
        Socket s = caster;
        caster = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        return 0;
    }

    public static synchronized int cleanUpSDK() {
        stop(1);
        authed = false;
        caps.clear();
        key = secret = deviceId = deviceType = null;
        return 0;
    }

    public static synchronized int activate(int[] ids, IRtcmSDKActivateCallback cb) {
        if (authed) {
            for (int id : ids) {
                caps.removeIf(c -> c.getCapId() == id);
                caps.add(new CapInfo(id, 1));
            }
        }
        cb.onResult(authed ? 0 : -101);
        return 0;
    }

    public static synchronized int setCoordSys(int sys, IRtcmSDKSetCoordCallback cb) {
        if (authed) {
            coordSys = sys;
        }
        cb.onResult(authed ? 0 : -101);
        return 0;
    }

    public static synchronized int getCoordSys(IRtcmSDKGetCoordSysCallback cb) {
        cb.onResult(authed ? 0 : -101, coordSys);
        return 0;
    }

    public static synchronized int auditDSK(byte[] dskName, byte[] fsn, IRtcmSDKAuditDSKCallback cb) {
        cb.onResult(authed ? 0 : -101);
        return 0;
    }

    public static synchronized int sendCmd(int type, byte[] data, IRtcmSDKEncConfigCallback cb) {
        cb.onResult(authed ? 0 : -101, data);
        return 0;
    }

    /** Reads the named file in four parts, reporting each; -2 when it is missing or of another size. */
    public static synchronized int uploadFile(String name, long size, int type, long beginTime, long endTime, int flag,
                                              IRtcmSDKFileUploadCallback cb) {
        File file = new File(name);
        if (!authed || !file.isFile() || file.length() != size) {
            cb.onResult(authed ? -2 : -101);
            return 0;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] part = new byte[(int) Math.max(1, (size + 3) / 4)];
            long done = 0;
            for (int n; (n = in.read(part)) > 0; ) {
                done += n;
                cb.onProgress((int) (done * 100 / size));
            }
            cb.onResult(0);
        } catch (IOException e) {
            cb.onResult(-2);
        }
        return 0;
    }

    public static synchronized List<CapInfo> getCapsInfo() {
        return new ArrayList<>(caps);
    }

    public static Account getAccount() {
        Account account = new Account();
        byte[] buf = new byte[1024];
        int ret = DefaultPersist.persistRead(buf, buf.length);
        account.setErrorCode(ret);
        return account;
    }
}
