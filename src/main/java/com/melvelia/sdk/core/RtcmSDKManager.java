/*
 * Singleton that forwards SDK calls to native JNIWrapper functions on one background HandlerThread
 * and blocks the caller until the worker stores the native result. Each public call packs its
 * arguments into a Message (obj, arg1 or a Bundle), and invokeNativeMethodSync sends it and waits
 * on that operation's own RtcmLock, which handleMessage fills and notifies. init must run first
 * because it creates the worker, and most other calls return -4 while rtcmService is null.
 * Callback objects are wrapped with mCallbackHandler, built on the config's looper. A successful
 * cleanup tears the worker down, and init can build it again.
 */
package com.melvelia.sdk.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.melvelia.sdk.configs.AccountInfo;
import com.melvelia.sdk.configs.OssConfig;
import com.melvelia.sdk.configs.SDKConfig;
import com.melvelia.sdk.configs.ServerInfo;
import com.melvelia.sdk.core.wrapper.RtcmSDKActivateCallback;
import com.melvelia.sdk.core.wrapper.RtcmSDKAuditDSKCallback;
import com.melvelia.sdk.core.wrapper.RtcmSDKCallback;
import com.melvelia.sdk.core.wrapper.RtcmSDKEncConfigCallback;
import com.melvelia.sdk.core.wrapper.RtcmSDKFileUploadCallback;
import com.melvelia.sdk.core.wrapper.RtcmSDKGetCoordSysCallback;
import com.melvelia.sdk.core.wrapper.RtcmSDKSetCoordCallback;
import com.melvelia.sdk.types.BdsFormat;
import com.melvelia.sdk.util.LogUtil;
import com.melvelia.sdk.util.RuntimeUtil;

import java.util.Arrays;
import java.util.List;

public class RtcmSDKManager implements IRtcmSDKManager {
    // msg define
    private static final int MSG_INIT = 0;
    private static final int MSG_AUTH = 1;
    private static final int MSG_START = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_SEND_GGA = 4;
    private static final int MSG_CLEAN_UP = 5;
    private static final int MSG_ACTIVATE = 6;
    private static final int MSG_SET_COORD = 7;
    private static final int MSG_GET_COORD = 8;
    private static final int MSG_AUDIT_DSK = 10;
    private static final int MSG_ENC_CONFIG = 11;
    private static final int MSG_UPLOAD_FILE = 12;
    // msg param key
    private static final String KEY_CONFIG = "config";
    // a lock's ret until the worker stores the result of the call waiting on it
    private static final int NO_RESULT = Integer.MIN_VALUE;

    /**
     * Each operation has its own lock, whose ret field carries the worker's result back to the
     * caller waiting on that lock.
     */
    private final RtcmLock initLock = new RtcmLock("init");
    private final RtcmLock authLock = new RtcmLock("auth");
    private final RtcmLock startLock = new RtcmLock("start");
    private final RtcmLock stopLock = new RtcmLock("stop");
    private final RtcmLock sendGgaLock = new RtcmLock("sendGga");
    private final RtcmLock cleanupLock = new RtcmLock("cleanup");
    private final RtcmLock activateLock = new RtcmLock("activate");
    private final RtcmLock setCoordLock = new RtcmLock("setcoord");
    private final RtcmLock getCoordLock = new RtcmLock("getcoord");
    private final RtcmLock auditDSKLock = new RtcmLock("auditDSK");
    private final RtcmLock encConfigLock = new RtcmLock("encConfig");
    private final RtcmLock uploadFileLock = new RtcmLock("fileUpload");

    /**
     * Created lazily inside the class-synchronized getInstance.
     */
    private static RtcmSDKManager sRtcmSDKManager;

    /**
     * Handler on the looper taken from SDKConfig; every callback wrapper is built with it. It is
     * assigned only on an init that runs the setup branch.
     */
    private Handler mCallbackHandler;
    /**
     * Null before the first init, after a failed native setter and after a successful cleanup;
     * that null state is what the -4 returns test.
     */
    private Handler rtcmService;
    private HandlerThread workerThread;

    private RtcmSDKManager() {
        LogUtil.setDebugable(true);
    }

    /**
     * The context is stored on every call, even when the instance already exists, so the most
     * recent context wins for RuntimeUtil and DefaultPersist.
     */
    public static synchronized RtcmSDKManager getInstance(Context context) {
        if (context == null) {
            throw new RuntimeException("context must be not NULL");
        }
        RuntimeUtil.setContext(context);
        if (sRtcmSDKManager == null) {
            sRtcmSDKManager = new RtcmSDKManager();
        }
        return sRtcmSDKManager;
    }

    /**
     * The message is sent while the lock is held. The worker's synchronized block cannot reach
     * notify until wait releases the lock, so the result cannot arrive before the caller is
     * waiting. The wait is bounded at 30000 ms, and a call that gets no result by then reports -1.
     */
    private int invokeNativeMethodSync(Message msg, RtcmLock lock) {
        synchronized (lock) {
            // Reset before sending, so a value left by an earlier call of the same operation is
            // not taken as this call's result.
            lock.ret = NO_RESULT;
            rtcmService.sendMessage(msg);
            try {
                // wait may also return early without a notify, so it waits again for what is left
                long left = 30000L, end = System.currentTimeMillis() + left;
                // If wait returns after 12000 ms with ret still NO_RESULT, left becomes about
                // 18000 and the loop waits again for only that remainder.
                while (lock.ret == NO_RESULT && left > 0) {
                    lock.wait(left);
                    left = end - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                LogUtil.e("Error on waiting init, e:" + e);
                // An interrupt counts as failure, and the thread's interrupt flag is restored so
                // the caller can still see it.
                lock.ret = -1;
                Thread.currentThread().interrupt();
            }
            // A ret still at NO_RESULT means the 30000 ms ran out; a later result from the worker
            // lands in ret, where the next call resets it.
            return lock.ret == NO_RESULT ? -1 : lock.ret;
        }
    }

    @Override
    public final String getSDKVersion() {
        return "1.4.4";
    }

    @Override
    public final int init(SDKConfig config) {
        LogUtil.i("invoke init");
        if (config == null) {
            throw new RuntimeException("SDK config can not be null.");
        }

        // Native server, OSS and BDS settings and the worker are set up only when no worker
        // exists; a repeated init skips to registering the callback and sending the account.
        if (rtcmService == null) {
            int ret;
            ServerInfo serverInfo = config.getServerInfo();
            OssConfig ossConfig = config.getOssConfig();
            BdsFormat bdsFormat = config.getBdsFormat();
            mCallbackHandler = new Handler(config.getLooper());
            if (serverInfo != null) {
                LogUtil.i(
                        "server info, open api host:" + serverInfo.getOpenApiHost() + ",port:" + serverInfo.getOpenApiPort()
                                + ";oss host:" + serverInfo.getOssHost() + ",port:" + serverInfo.getOssPort()
                );
                ret = JNIWrapper.setServerConfig(serverInfo.getOpenApiHost(), serverInfo.getOpenApiPort(), serverInfo.getOssHost(), serverInfo.getOssPort());
                // Returning here leaves rtcmService null, so the next init runs the whole setup
                // again.
                if (ret < 0) {
                    return ret;
                }
            }

            if (ossConfig != null) {
                LogUtil.i("oss config, heart interval:" + ossConfig.getHeartbeatInterval() + ",retry interval:" + ossConfig.getRetryInterval());
                ret = JNIWrapper.setOssConfig(ossConfig.getHeartbeatInterval(), ossConfig.getRetryInterval());
                if(ret < 0) {
                    return ret;
                }
            }

            if (bdsFormat != null) {
                LogUtil.i("bds config:" + bdsFormat.getValue());
                ret = JNIWrapper.setBdsFormat(bdsFormat.getValue());
                if (ret < 0) {
                    return ret;
                }
            }

            // The thread is started before getLooper, which waits until the thread's looper is
            // ready.
            workerThread = new HandlerThread("rtcm_service");
            workerThread.start();
            rtcmService = new RtcmService(workerThread.getLooper());
        }

        // Runs on every init, wrapping the config's callback with the current mCallbackHandler.
        JNIWrapper.registerCallback(new RtcmSDKCallback(mCallbackHandler, config.getRtcmSDKCallback()));
        final AccountInfo accountInfo = config.getAccountInfo();
        if (accountInfo != null) {
            LogUtil.i(
                    "account info, key type:" + accountInfo.getKeyType().getValue() + ",key:" + accountInfo.getKey()
                            + ",dev id" + accountInfo.getDeviceId() + ",dev type" + accountInfo.getDeviceType());
        }
        // A null accountInfo is still sent to the worker, which answers -2 without a native call.
        Message msg = rtcmService.obtainMessage(MSG_INIT, accountInfo);
        return invokeNativeMethodSync(msg, initLock);
    }

    @Override
    public int auth() {
        LogUtil.i("invoke auth");
        if (rtcmService == null) {
            return -4;
        }
        Message msg = rtcmService.obtainMessage(MSG_AUTH);
        return invokeNativeMethodSync(msg, authLock);
    }

    @Override
    public int activate(int[] caps, IRtcmSDKActivateCallback callback) {
        LogUtil.i("invoke activate");
        // Argument errors are checked before the worker, so null caps or callback give -2 even
        // before init.
        if (caps == null || callback == null) {
            return -2;
        }
        LogUtil.i("caps:" + Arrays.toString(caps));

        if (rtcmService == null) {
            return -4;
        }
        Message msg = rtcmService.obtainMessage(MSG_ACTIVATE, callback);
        Bundle bundle = new Bundle();
        // caps travel in the Bundle while the callback travels in obj; the worker reads both from
        // the same message.
        bundle.putIntArray("caps", caps);
        msg.setData(bundle);

        return invokeNativeMethodSync(msg, activateLock);
    }


    @Override
    public int setCoordSys(int coordSys, IRtcmSDKSetCoordCallback callback) {
        LogUtil.i("invoke setCoordSys:" + coordSys);
        if (callback == null) {
            return -2;
        }

        if (rtcmService == null) {
            return -4;
        }

        Message msg = rtcmService.obtainMessage(MSG_SET_COORD);
        // coordSys rides in arg1 and is read back from arg1 on the worker, so no Bundle is needed.
        msg.arg1 = coordSys;
        msg.obj = callback;

        return invokeNativeMethodSync(msg, setCoordLock);
    }

    @Override
    public int getCoordSys(IRtcmSDKGetCoordSysCallback callback) {
        LogUtil.i("invoke getCoordSys");
        if (callback == null) {
            return -2;
        }

        if (rtcmService == null) {
            return -4;
        }

        Message msg = rtcmService.obtainMessage(MSG_GET_COORD);
        msg.obj = callback;

        return invokeNativeMethodSync(msg, getCoordLock);
    }

    /**
     * start, sendGga and cleanup are synchronized on this manager, so concurrent calls to each of
     * them run one at a time; the other operations are not synchronized.
     */
    @Override
    public synchronized int start(int capId) {
        LogUtil.i("invoke start, cap id:" + capId);
        if (rtcmService == null) {
            return -4;
        }
        // capId is boxed into obj here and unboxed by a cast in handleMessage.
        Message msg = rtcmService.obtainMessage(MSG_START, capId);
        return invokeNativeMethodSync(msg, startLock);
    }

    @Override
    public int stop(int capId) {
        LogUtil.i("invoke stop, cap id:" + capId);
        if (rtcmService == null) {
            return -4;
        }
        Message msg = rtcmService.obtainMessage(MSG_STOP, capId);
        return invokeNativeMethodSync(msg, stopLock);
    }

    @Override
    public synchronized int sendGga(String gga) {
        LogUtil.i("invoke sendGga");
        if (rtcmService == null) {
            return -4;
        }

        // Checked after the -4 test: before init an empty sentence gives -4, and afterwards a null
        // or empty one gives -202 without reaching the worker.
        if (TextUtils.isEmpty(gga)) {
            return -202;
        }

        Message msg = rtcmService.obtainMessage(MSG_SEND_GGA, gga);
        return invokeNativeMethodSync(msg, sendGgaLock);
    }

    @Override
    public synchronized int cleanup() {
        LogUtil.i("invoke cleanup");
        if (rtcmService != null) {
            Message msg = rtcmService.obtainMessage(MSG_CLEAN_UP);
            final int error = invokeNativeMethodSync(msg, cleanupLock);
            // Only a native result of 0 drops pending messages and quits the thread; on any other
            // result the worker stays, so cleanup can be called again.
            if (error == 0) {
                rtcmService.removeCallbacksAndMessages(null);
                workerThread.quit();
                // With both fields null, later calls return -4 and the next init rebuilds the
                // native settings and the worker.
                rtcmService = null;
                workerThread = null;
            }
            return error;
        }
        return -4;
    }

    @Override
    public int auditDSK(String dskName, String fsn, IRtcmSDKAuditDSKCallback callback) {
        LogUtil.i("invoke auditDSK, name:" + dskName + ",id:" + fsn);
        // Only emptiness is checked here; byte-length limits are applied on the worker.
        if (TextUtils.isEmpty(dskName) || TextUtils.isEmpty(fsn) || callback == null) {
            return -2;
        }

        if (rtcmService == null) {
            return -4;
        }

        Message msg = rtcmService.obtainMessage(MSG_AUDIT_DSK, callback);
        Bundle bundle = new Bundle();
        bundle.putString("name", dskName);
        bundle.putString("id", fsn);
        msg.setData(bundle);

        return invokeNativeMethodSync(msg, auditDSKLock);
    }

    @Override
    public List<CapInfo> getCapsInfo() {
        LogUtil.i("invoke getCapsInfo");
        return JNIWrapper.getCapsInfo();
    }

    @Override
    public int sendCmd(int type, byte[] data, IRtcmSDKEncConfigCallback callback) {
        StringBuilder log = new StringBuilder("invoke sendCmd,type:" + type);
        // data may be null; it is then left out of the log and still passed through the Bundle to
        // the native call.
        if (data != null) {
            log.append(",data len:").append(data.length);
        }
        LogUtil.i(log.toString());

        if (callback == null) {
            return -2;
        }

        if (rtcmService == null) {
            return -4;
        }

        Message msg = rtcmService.obtainMessage(MSG_ENC_CONFIG, callback);
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putByteArray("data", data);
        msg.setData(bundle);

        return invokeNativeMethodSync(msg, encConfigLock);
    }

    @Override
    public int uploadFile(FileConfig config, IRtcmSDKFileUploadCallback callback) {
        // Arguments are checked before logging here, so a null config is never printed.
        if(config == null || callback == null) {
            return -2;
        }

        LogUtil.i("invoke uploadFile, config:" + config);
        if (rtcmService == null) {
            return -4;
        }

        Message msg = rtcmService.obtainMessage(MSG_UPLOAD_FILE, callback);
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_CONFIG, config);
        msg.setData(bundle);

        return invokeNativeMethodSync(msg, uploadFileLock);
    }

    /**
     * Calls native code directly on the caller's thread; without a worker it returns a new Account
     * carrying error code -4 instead of null.
     */
    @Override
    public Account getAccount() {
        LogUtil.i("invoke getAccount");
        if (rtcmService == null) {
            Account account = new Account();
            account.setErrorCode(-4);
            return account;
        } else {
            return JNIWrapper.getAccount();
        }
    }

    /**
     * Runs on workerThread, so every native call made through a message happens on that one
     * thread, one message at a time. Each case computes the result and calls notify while holding
     * that operation's lock, and the notify reaches the caller only after it has entered wait.
     */
    private class RtcmService extends Handler {
        public RtcmService(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    AccountInfo accountInfo = (AccountInfo) msg.obj;
                    synchronized (initLock) {
                        // A null account gives -2 without any native call.
                        initLock.ret = accountInfo == null ? -2 : JNIWrapper.initSDK(accountInfo.getKeyType().getValue(), accountInfo.getKey(),
                                accountInfo.getSecret(), accountInfo.getDeviceId(), accountInfo.getDeviceType());
                        initLock.notify();
                    }
                    break;
                case MSG_AUTH:
                    synchronized (authLock) {
                        authLock.ret = JNIWrapper.auth();
                        authLock.notify();
                    }
                    break;
                case MSG_START:
                    // The cast unboxes the Integer put into obj by start.
                    int capId = (int) msg.obj;
                    synchronized (startLock) {
                        startLock.ret = JNIWrapper.start(capId);
                        startLock.notify();
                    }
                    break;
                case MSG_STOP:
                    int id = (int) msg.obj;
                    synchronized (stopLock) {
                        stopLock.ret = JNIWrapper.stop(id);
                        stopLock.notify();
                    }
                    break;
                case MSG_SEND_GGA:
                    String gga = (String) msg.obj;
                    synchronized (sendGgaLock) {
                        sendGgaLock.ret = JNIWrapper.sendGga(gga);
                        sendGgaLock.notify();
                    }
                    break;
                case MSG_CLEAN_UP:
                    synchronized (cleanupLock) {
                        cleanupLock.ret = JNIWrapper.cleanUpSDK();
                        cleanupLock.notify();
                    }
                    break;
                case MSG_ACTIVATE:
                    synchronized (activateLock) {
                        int[] caps = msg.getData().getIntArray("caps");
                        // The caller's callback is wrapped together with mCallbackHandler before
                        // it is handed to native code.
                        activateLock.ret = JNIWrapper.activate(caps, new RtcmSDKActivateCallback(mCallbackHandler, (IRtcmSDKActivateCallback) msg.obj));
                        activateLock.notify();
                    }
                    break;
                case MSG_SET_COORD:
                    synchronized (setCoordLock) {
                        int coordSys = msg.arg1;
                        setCoordLock.ret = JNIWrapper.setCoordSys(coordSys, new RtcmSDKSetCoordCallback(mCallbackHandler, (IRtcmSDKSetCoordCallback) msg.obj));
                        setCoordLock.notify();
                    }
                    break;
                case MSG_GET_COORD:
                    synchronized (getCoordLock) {
                        getCoordLock.ret = JNIWrapper.getCoordSys(new RtcmSDKGetCoordSysCallback(mCallbackHandler, (IRtcmSDKGetCoordSysCallback) msg.obj));
                        getCoordLock.notify();
                    }
                    break;
                case MSG_AUDIT_DSK:
                    synchronized (auditDSKLock) {
                        String dskName = msg.getData().getString("name");
                        String fsn = msg.getData().getString("id");
                        // Limits are on bytes in the default charset, not characters: a
                        // 100-character name of 3-byte characters measures 300 and is rejected
                        // with -2, as is an id over 18 bytes.
                        if (dskName.getBytes().length > 255 || fsn.getBytes().length > 18) {
                            auditDSKLock.ret = -2;
                        } else {
                            auditDSKLock.ret = JNIWrapper.auditDSK(dskName.getBytes(), fsn.getBytes(), new RtcmSDKAuditDSKCallback(mCallbackHandler, (IRtcmSDKAuditDSKCallback) msg.obj));
                        }

                        auditDSKLock.notify();
                    }
                    break;
                case MSG_ENC_CONFIG:
                    synchronized (encConfigLock) {
                        int type = msg.getData().getInt("type");
                        // A null data array from sendCmd comes back as null and is passed on
                        // unchanged.
                        byte[] data = msg.getData().getByteArray("data");
                        encConfigLock.ret = JNIWrapper.sendCmd(type, data, new RtcmSDKEncConfigCallback(mCallbackHandler, (IRtcmSDKEncConfigCallback) msg.obj));
                        encConfigLock.notify();
                    }
                    break;
                case MSG_UPLOAD_FILE:
                    synchronized (uploadFileLock) {
                        // The config is read back from the Bundle under the same key uploadFile
                        // used to store it.
                        FileConfig config = msg.getData().getParcelable(KEY_CONFIG);
                        uploadFileLock.ret = JNIWrapper.uploadFile(config.getName(), config.getSize(), config.getType(), config.getBeginTime(), config.getEndTime(), config.getFlag()
                                , new RtcmSDKFileUploadCallback(mCallbackHandler, (IRtcmSDKFileUploadCallback) msg.obj));
                        uploadFileLock.notify();
                    }
                    break;
                // Any other code is ignored without notifying a lock, so nothing waits on it.
                default:
                    break;
            }
        }
    }
}
