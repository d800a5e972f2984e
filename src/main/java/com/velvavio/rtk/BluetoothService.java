/*
 * Keeps one RFCOMM link to a device picked by address and ties it to an RTCM SDK session. connect
 * starts a ConnectThread; on success connected starts a ConnectedThread, which feeds each read
 * chunk to the NMEA, CORS, SDK-status and OTA parsers, and the first time it also starts the
 * long-running initThread. initThread polls the device with AT+SDK_DEV_STA, and the parsed reply
 * decides whether to init and auth the SDK or to clean it up. SDK callbacks then start the
 * service, send the shared GGA string each second and write received RTCM back to the device.
 * mState, read without the lock by the loops and by write, gates all of this.
 */
package com.velvavio.rtk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.melvelia.sdk.configs.AccountInfo;
import com.melvelia.sdk.configs.SDKConfig;
import com.melvelia.sdk.core.CapInfo;
import com.melvelia.sdk.core.IRtcmSDKCallback;
import com.melvelia.sdk.core.RtcmSDKManager;
import com.melvelia.sdk.types.KeyType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothService implements IRtcmSDKCallback {
    private static final String TAG = "BluetoothService";
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord in ConnectThread.
     */
    private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Address of the latest connect request; connect uses it to skip repeats, and the worker
     * threads compare against it so a failure on an older device does not reset the state.
     */
    private String deviceAddress;
    public final BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Written only through setState; ConnectedThread.run, initThread and write read it as their
     * gate, the loops without taking the lock.
     */
    private int mState = STATE_NONE;
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * Run flag of the GGA thread started in onStart; volatile because stop and initThread clear it
     * from other threads.
     */
    private volatile boolean isStart = false;
    public static double Latitude = 0.0;
    public static double Longitude = 0.0;
    public static long connBeginTime_ms = 0;
    /**
     * Read on every pass of the onStart thread, which sends it only while it is non-null and
     * non-empty.
     */
    public static String GGA = "";
    /**
     * Status-query state: the flag enables requests in initThread and replies in
     * ParseGetSdkStaParm, cntGetQxSdkSta bounds the number of requests, and GotQxSdkStaCnt counts
     * parsed replies, which initThread needs above zero before it touches the SDK.
     */
    private static boolean isGetQxSdkSta = false;
    private static int cntGetQxSdkSta = 0;
    private static int GotQxSdkStaCnt = 0;
    /**
     * Filled from the AT+SDK_DEV_STA reply; isNeedLoginNtripSdk reads the flags and the four
     * strings, and initThread builds the SDK account from the strings.
     */
    private static boolean sdkSta_isLinkup = false;
    private static boolean sdkSta_isSimRdy = false;
    private static int sdkSta_devRtcmCnt = 0;
    private static boolean sdkSta_isConfig = false;
    private static int sdkSta_coordSys = 0;
    private static String sdkSta_appkey = "";
    private static String sdkSta_appsecret = "";
    private static String sdkSta_deviceId = "";
    private static String sdkSta_deviceType = "";
    private static initThread mInitThread;
    public static Context mContext;

    private static long lastRssiQuery_1ms = 0;
    /**
     * Last RSSI in dBm stored by gattCallback; stays 0 until the first reading arrives.
     */
    public static int btrssi = 0;
    /**
     * Called after every read chunk, so it must stay cheap; the result arrives later through
     * gattCallback, not as a return value.
     */
    private void queryBluetoothRssi() {
        try {
            if (bluetoothGatt != null) {
                // The zero check lets the first call through. With the last query at t=1000 ms, a
                // chunk at 1200 ms is skipped and one at 1301 ms sends a new request.
                if (System.currentTimeMillis() - lastRssiQuery_1ms > 300 || 0 == lastRssiQuery_1ms) {
                    lastRssiQuery_1ms = System.currentTimeMillis();
                    bluetoothGatt.readRemoteRssi();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "queryBluetoothRssi error: " + e.getMessage());
        }
    }

    /**
     * Only handles RSSI readings. The GATT client it serves is opened in the ConnectedThread
     * constructor and closed in its cancel.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            btrssi = rssi;
            Logger.d("123123", "rssi:=" + rssi);
        }
    };

    public int getRssi(){
        return btrssi;
    }

    BluetoothGatt bluetoothGatt;

    private volatile static BluetoothService instance = null;
    /**
     * Lazily creates the shared instance with double-checked locking; volatile keeps other threads
     * from seeing a partly built object. initThread registers this instance as the SDK callback.
     */
    public static BluetoothService getInstance() {
        if(instance == null) {
            synchronized (BluetoothService.class) {
                if(instance == null) {
                    instance = new BluetoothService();
                }
            }
        }
        return instance;
    }

    /**
     * Forwards the new state to handevice.callbackLoc; exceptions from the listener are caught so
     * they never reach the caller, which is often a worker thread.
     */
    private synchronized void setState(int state) {
        mState = state;
        try {
            if (handevice.callbackLoc != null) {
                handevice.callbackLoc.onBluetoothConnStatusChange(state);
            }
        } catch (Exception e) {
            Logger.e(TAG, "setState callback error: " + e.getMessage());
        }
        Logger.d(TAG, "Connect1 state:" + state);
    }

    public String btDeviceName;
    /**
     * Called from connected with the device name; the state handling matches setState(int).
     */
    private synchronized void setState(int state, String deviceName) {
        mState = state;
        try {
            if (handevice.callbackLoc != null) {
                handevice.callbackLoc.onBluetoothConnStatusChange(state);
            }
        } catch (Exception e) {
            Logger.e(TAG, "setState callback error: " + e.getMessage());
        }
        Logger.d(TAG, "Connect2 state:" + state);
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Sets STATE_NONE first, so the read loop and write see it before the sockets close, then
     * cancels both threads. initThread keeps running and cleans up the SDK on its next pass if it
     * had initialised it.
     */
    public void stop() {
        setState(STATE_NONE);
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        Logger.d(TAG, "mConnectThread != null --> " + (mConnectThread != null));
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
            Logger.d(TAG, "stop --> mConnectThread = null");
        }
        // Cleared so that a late status reply is refused by ParseGetSdkStaParm.
        isGetQxSdkSta = false;
        cntGetQxSdkSta = 0;
        GotQxSdkStaCnt = 0;
        // Ends the GGA upload loop started by onStart.
        isStart = false;
    }

    private long initLoopCount = 0;
    //连接
    public synchronized void connect(String deviceAddress) {
        // A repeated call for the same address while not idle does nothing, so a pending or live
        // link is not torn down; any other call cancels both worker threads first.
        if (this.deviceAddress != null && this.deviceAddress.equals(deviceAddress) && mState != STATE_NONE) {
            return;
        }
        this.deviceAddress = deviceAddress;
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
        // exception reaches the caller.
        BluetoothDevice device = mBtAdapter.getRemoteDevice(deviceAddress);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Runs on ConnectThread's thread once its socket is connected; synchronized with connect and
     * stop so thread references are swapped atomically.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // No cancel here: the caller is that ConnectThread, and cancel would close the socket just
        // handed over.
        if (mConnectThread != null) {
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // The state must be CONNECTED before the ConnectedThread starts, because its read loop
        // exits as soon as mState differs.
        setState(STATE_CONNECTED,device.getName());
        btDeviceName = device.getName();
        // Start of this link in epoch milliseconds, public for other classes.
        connBeginTime_ms = System.currentTimeMillis();
        Logger.d("TAG","connBeginTime_ms:"+connBeginTime_ms);
        mConnectedThread = new ConnectedThread(socket, device);
        mConnectedThread.start();

        // Arms five status queries for the new link; initThread sends them and ParseGetSdkStaParm
        // accepts the first matching reply.
        isGetQxSdkSta = true;
        cntGetQxSdkSta = 5;
        GotQxSdkStaCnt = 0;

        // One initThread per process: mInitThread is static and never reset, and the thread waits
        // out disconnected periods itself.
        if (mInitThread == null) {
            mInitThread = new initThread();
            mInitThread.start();
        }
    }

    /**
     * Loops every 1.5 s while connected and every 0.5 s otherwise. sdkInitCount > 0 means this loop
     * has run SDK init. Init is attempted once per session and cleaned up on disconnect or when
     * login is no longer needed.
     */
    private class initThread extends Thread {
        @Override
        public void run() {
            int sdkInitCount = 0;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    if (mState != STATE_CONNECTED) {
                        SystemClock.sleep(500);
                        // Reset so that a new link must deliver a fresh status reply before the
                        // SDK is initialised again.
                        GotQxSdkStaCnt = 0;
                        if (sdkInitCount > 0) {
                            // The session ends here, and with it the GGA upload loop onStart began.
                            isStart = false;
                            try {
                                RtcmSDKManager.getInstance(rtkProvider.getcont()).cleanup();
                            } catch (Exception e) {
                                Logger.e(TAG, "SDK cleanup error: " + e.getMessage());
                            }
                            sdkInitCount = 0;
                        }
                        continue;
                    }
                    if (isGetQxSdkSta) {
                        // Post-decrement. The cycle that clears the flag sends nothing, since the
                        // parser would refuse the reply. cntGetQxSdkSta = 5 yields five requests
                        // (counter 5 down to 1) about 1.5 s apart.
                        if ( cntGetQxSdkSta-- <= 0) {
                            isGetQxSdkSta = false;
                        } else {
                            // Goes through write, which drops the bytes unless connected; the
                            // reply is parsed on ConnectedThread.
                            write("AT+SDK_DEV_STA=GET\r\n".getBytes());
                        }
                    }
                    Logger.d(TAG, "RtcmSDKManager    GotQxSdkStaCnt:" + GotQxSdkStaCnt + ",isNeedLoginNtripSdk:" + isNeedLoginNtripSdk());
                    // Nothing happens until a status reply has been parsed for this link; then
                    // isNeedLoginNtripSdk chooses between init and cleanup.
                    if (GotQxSdkStaCnt > 0) {
                        if (isNeedLoginNtripSdk()) {
                            if (sdkInitCount == 0) {
                                try {
                                    // Builds the account from the four strings decoded from the
                                    // device reply and registers the shared instance for the
                                    // onData, onAuth and onStart callbacks.
                                    SDKConfig.Builder builder = SDKConfig.builder()
                                            .setAccountInfo(AccountInfo.builder()
                                                    .setKeyType(KeyType.QXWZ_SDK_KEY_TYPE_AK)
                                                    .setKey(sdkSta_appkey)
                                                    .setSecret(sdkSta_appsecret)
                                                    .setDeviceId(sdkSta_deviceId)
                                                    .setDeviceType(sdkSta_deviceType)
                                                    .build())
                                            .setRtcmSDKCallback(instance);

                                    Logger.d(TAG, "RtcmSDKManager init start");
                                    // init and auth both run inside this log call, init first
                                    // because the concatenation is evaluated left to right; the
                                    // auth result arrives in onAuth, which starts the service.
                                    Logger.d(TAG, "RtcmSDKManager init:" + RtcmSDKManager.getInstance(rtkProvider.getcont()).init(builder.build()) + ",auth:" + RtcmSDKManager.getInstance(rtkProvider.getcont()).auth());
                                    // Counted only if neither call threw, so a failed init is
                                    // retried 1.5 s later.
                                    ++sdkInitCount;
                                } catch (Exception e) {
                                    Logger.e(TAG, "RtcmSDKManager init error:" + e.getMessage());
                                }
                            }
                        } else {
                            // When the parsed status no longer calls for a login, a session begun
                            // earlier is stopped: the GGA loop first, then the SDK.
                            if (sdkInitCount > 0) {
                                isStart = false;
                                try {
                                    RtcmSDKManager.getInstance(rtkProvider.getcont()).cleanup();
                                    // Reset only after cleanup returns, so a throwing cleanup is
                                    // retried on the next pass.
                                    sdkInitCount = 0;
                                } catch (Exception e) {
                                    Logger.e(TAG, "SDK cleanup error: " + e.getMessage());
                                }
                            }
                        }
                    }
                    // This pause sets the spacing both between status queries and between init
                    // retries.
                    SystemClock.sleep(1500);
                    initLoopCount++;
                    Logger.d(TAG, "initThread>>>"+initLoopCount);
                } catch (Exception e) {
                    Logger.e(TAG, "initThread error: " + e.getMessage());
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                }
            }
        }
    }

    private void sendConnectionFailed() {
        Logger.d(TAG, "sendConnectionFailed");
    }

    private void sendConnectionLost() {
        Logger.d(TAG, "Device connection was lost");
    }

    /**
     * Takes mConnectedThread under the lock and writes outside it, so a slow socket write does not
     * block connect, stop or setState. Null, empty or not-connected writes are dropped without
     * notice.
     */
    public void write(byte[] out) {
        if (out == null || out.length == 0) return;
        ConnectedThread connectedThread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            connectedThread = mConnectedThread;
        }
        if (connectedThread != null) {
            connectedThread.write(out);
        }
    }

    @Override
    public void onData(int dataId, byte[] data) {
        Logger.d("IRtcmSDKCallback", "rtcm data received, data length is " + DeviceOtaUpgrade.isOtaing() + data.length);
        // RTCM data from the SDK is passed to the device and dropped while DeviceOtaUpgrade
        // reports an upgrade running.
        if (!DeviceOtaUpgrade.isOtaing()) {
            write(data);
        }
    }

    @Override
    public void onStatus(int status) {
        Log.d("IRtcmSDKCallback", "status changed to " + status);
    }

    @Override
    public void onAuth(int code, List<CapInfo> capInfos) {
        // Only code 201 leads to start(1), which runs on its own thread rather than inside the
        // callback.
        if (code == 201) {
            Logger.d(TAG, "auth successfully.");
            for (CapInfo capInfo : capInfos) {
                Logger.d(TAG, "capInfo:" + capInfo.toString());
            }
            new Thread() {
                @Override
                public void run() {
                    RtcmSDKManager.getInstance(rtkProvider.getcont()).start(1); //可以在此处设置要获取哪一级的差分服务，设置成1
                }
            }.start();
        } else {
            Logger.d(TAG, "failed to auth, code is " + code);
        }
    }

    @Override
    public void onStart(int code, int status) {
        // Only code 101 starts the GGA loop; isStart is set before the thread starts so that its
        // first test passes.
        if (code == 101) {
            Logger.d(TAG, "start successfully.");
            isStart = true;
            new Thread()//开启一个线程发送GGA
            {
                @Override
                public void run()
                {
                    try {
                        // Ends when stop or initThread clears isStart.
                        while (isStart && !Thread.currentThread().isInterrupted())
                        {
                            if(null != GGA && !GGA.isEmpty())
                            {
                                RtcmSDKManager.getInstance(rtkProvider.getcont()).sendGga(GGA);
                            }
                            SystemClock.sleep(1000);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "sendGga thread error: " + e.getMessage());
                    }
                }
            }.start();
        } else {
            Logger.d(TAG, "failed to start, code is " + code);
        }
    }

    public void onCapStatus(int id, int status) {
        Logger.d(TAG, "on cap status, cap id: " + id + ",status:" + status);
    }

    /**
     * Parses the AT+SDK_DEV_STA reply from a single read chunk. Returns false when no query is
     * pending, when the echo or the closing OK is missing from this chunk, or when a number fails
     * to parse; a reply split across two reads is not found, and initThread's later queries try
     * again.
     */
    private static boolean ParseGetSdkStaParm(String buffer) {
        if(null == buffer || true == buffer.isEmpty())
            return false;

        // After the fifth request, initThread leaves the counter at -1 and clears the flag, so
        // both tests refuse replies from then on.
        if(!isGetQxSdkSta || cntGetQxSdkSta < 0)
            return false;

        try {
            // the raw reply carries the encoded SDK credentials, so only its size is logged
            Logger.d("ParseGetSdkStaParm","rev length:"+buffer.length());
            int start = buffer.indexOf("AT+SDK_DEV_STA=GET");
            if (start < 0) {
                return false;
            }
            // Fields are counted from the echoed command, so field 0 is the echo up to its first
            // comma.
            String reply = buffer.substring(start);

            int end = reply.indexOf("OK");
            if (end < 0) {
                return false;
            }

            reply = reply.substring(0, end);
            Logger.d("ParseGetSdkStaParm","Sdk_Parm length:"+reply.length());

            // For a reply cut before OK to "AT+SDK_DEV_STA=GET,1,0,12,1,<b64>", split gives six
            // fields: linked up, SIM not ready, 12 RTCM, configured, and fields[5] as the encoded
            // credentials.
            String[] fields = reply.split(",");
            int nCount = fields.length;
            Logger.d("ParseGetSdkStaParm","nCount:"+nCount);

            if (nCount >= 2) {
                if (!fields[1].isEmpty()) {
                    // Each flag is true only for the exact text "1"; an empty field keeps the
                    // previous value.
                    sdkSta_isLinkup = ("1".equals(fields[1])) ? true : false;
                }
            }

            if (nCount >= 3) {
                if (!fields[2].isEmpty()) {
                    sdkSta_isSimRdy = ("1".equals(fields[2])) ? true : false;
                }
            }

            if (nCount >= 4) {
                if (!fields[3].isEmpty()) {
                    // A non-numeric value throws here and returns false from the catch before the
                    // flag is cleared, so a later reply is still accepted.
                    sdkSta_devRtcmCnt = Integer.parseInt(fields[3]);
                }
            }

            if (nCount >= 5) {
                if (!fields[4].isEmpty()) {
                    sdkSta_isConfig = ("1".equals(fields[4])) ? true : false;
                }
            }

            String credentials = "";
            // Six fields means there is no coordinate-system field, so the credentials are at
            // index 5; with seven or more, index 5 is the coordinate system and index 6 the
            // credentials.
            if (nCount == 6) {
                credentials = fields[5];
            } else if (nCount >= 7) {
                if (!fields[5].isEmpty()) {
                    sdkSta_coordSys = Integer.parseInt(fields[5]);
                }
                credentials = fields[6];
            }

            if (null != credentials && !credentials.isEmpty()) {
                credentials = decodeBase64(credentials);
                if (null != credentials && !credentials.isEmpty()) {
                    // The decoded text needs at least four colon-separated parts, in the order
                    // type, id, key, secret; with fewer, the previous strings are kept.
                    String[] credentialParts = credentials.split(":");
                    if (credentialParts.length >= 4) {
                        sdkSta_deviceType = credentialParts[0];
                        sdkSta_deviceId = credentialParts[1];
                        sdkSta_appkey = credentialParts[2];
                        sdkSta_appsecret = credentialParts[3];
                    }
                }
            } else {
                // A reply without credentials clears all four strings, which makes
                // isNeedLoginNtripSdk return false.
                sdkSta_appkey = "";
                sdkSta_appsecret = "";
                sdkSta_deviceId = "";
                sdkSta_deviceType = "";
            }
            // Clearing the flag stops further requests and the parsing of further replies for this
            // link.
            isGetQxSdkSta = false;
            GotQxSdkStaCnt++;
        } catch (Exception e) {
            Logger.e(TAG,"ParseGetSdkStaParm error:" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns "" for null, empty or undecodable input, since Base64.decode throws
     * IllegalArgumentException on bad input; the bytes become text in the platform default
     * charset.
     */
    private static String decodeBase64(String base64) {
        try {
            if (null != base64 && !base64.isEmpty()) {
                byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
                return (new String(decodedBytes));
            }
        } catch (Exception e) {
            Logger.e(TAG,"decodeBase64 error: " + e.getMessage());
        }
        return "";
    }

    /**
     * True only when the device is configured, has neither a ready SIM nor its own link, and all
     * four strings are non-empty; any other combination returns false.
     */
    private static boolean isNeedLoginNtripSdk() {
        if(sdkSta_isConfig == false)
        {
            Logger.d("isNeedLoginNtripSdk", "sdkSta_isConfig:" + sdkSta_isConfig);
            return false;
        }

        if(true == sdkSta_isSimRdy)
        {
            Logger.d("isNeedLoginNtripSdk", "sdkSta_isSimRdy:" + sdkSta_isSimRdy);
            return false;
        }

        if(true == sdkSta_isLinkup)
        {
            Logger.d("isNeedLoginNtripSdk", "sdkSta_isLinkup:" + sdkSta_isLinkup);
            return false;
        }

        if(sdkSta_appkey.isEmpty() || sdkSta_appsecret.isEmpty() || sdkSta_deviceId.isEmpty() || sdkSta_deviceType.isEmpty())
        {
            Logger.d("isNeedLoginNtripSdk", "isEmpty");
            return false;
        }

        return true;
    }

    /**
     * Connects on its own thread because BluetoothSocket.connect blocks; cancel closes the socket
     * to abort that wait.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        private ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmSocket = socket;
        }

        @Override
        public void run() {
            // Discovery is stopped first, as a running scan slows down connection attempts.
            mBtAdapter.cancelDiscovery();
            try {
                // A socket that could not be made fails as one that does not connect.
                if (mmSocket == null) {
                    throw new IOException("no socket");
                }
                mmSocket.connect();
            } catch (IOException e) {
                CloseUtils.close(mmSocket);
                // Reports the failure only if no later connect has switched to another address in
                // the meantime.
                if (mmDevice.getAddress().equals(deviceAddress)){
                    sendConnectionFailed();
                    setState(STATE_NONE);
                }
                return;
            }
            synchronized (this) {
                mConnectThread = null;
            }
            connected(mmSocket, mmDevice);
        }

        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Owns the connected socket and the GATT client used only for RSSI; run hands each read to
     * every parser, while write sends from the caller's thread.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private final InputStream mmInputStream;
        private final OutputStream mmOutputStream;
        private int startIndex;
        private int endIndex;

        StringBuilder sb = new StringBuilder();

        private ConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
            mmDevice = device;
            mmSocket = socket;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mmInputStream = tmpIn;
            mmOutputStream = tmpOut;

            // A separate GATT connection to the same device, opened so that readRemoteRssi can
            // report signal strength; autoConnect is false.
            bluetoothGatt = socket.getRemoteDevice().connectGatt(rtkProvider.getcont(), false, gattCallback);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[8192];
            // Runs while the shared state is CONNECTED; closing the socket in cancel ends a
            // blocked read with an IOException.
            while (mState == STATE_CONNECTED) {
                try {
                    if (mmInputStream != null) {
                        int len = mmInputStream.read(buffer);
                        if (len > 0) {
                            // Each chunk is copied and decoded separately, so a sentence or reply
                            // split across reads reaches the parsers in two parts.
                            byte[] data = Arrays.copyOf(buffer, len);
                            String str = new String(data);
                            boolean gotFix = handevice.ParseNMEAStream(str);
                            handevice.ParseGetCorsParm(str);
                            handevice.ParseSetCorsParmAck(str);
                            // Fills the status fields that initThread waits on before it
                            // initialises the SDK.
                            BluetoothService.ParseGetSdkStaParm(str);
                            queryBluetoothRssi();
                            DeviceOtaUpgrade.readBtInputStream(str);
                            if(true==gotFix){
                                Logger.d(TAG,"Latitude:"+handevice.Latitude+", Longitude:"+handevice.Longitude);
                            }
                            if (handevice.callbackLoc != null) {
                                handevice.callbackLoc.onRead(str);
                            }
                        }
                    } else {
                        break;
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "ConnectedThread IOException: " + e.getMessage());
                    CloseUtils.close(mmSocket);
                    // Clears only this link, closing its RSSI client, and leaves a newer one alone.
                    synchronized (BluetoothService.this) {
                        if (mConnectedThread == this) {
                            cancel();
                            mConnectedThread = null;
                        }
                    }
                    // Leaves the state alone if a connect to another address has begun since.
                    if (mmDevice.getAddress().equals(deviceAddress)) {
                        sendConnectionLost();
                        setState(STATE_NONE);
                    }
                    break;
                } catch (Exception e) {
                    Logger.e(TAG, "ConnectedThread error: " + e.getMessage());
                }
            }
        }

        /**
         * A failed write is only logged and does not change the state; only an IOException in the
         * read loop does.
         */
        public void write(byte[] bytes) {
            try {
                if (mmOutputStream != null && bytes != null) {
                    mmOutputStream.write(bytes);
                    mmOutputStream.flush();
                }
            } catch (IOException e) {
                Logger.e(TAG, "write error: " + e.getMessage());
            }
        }

        /**
         * Closes the GATT client before the socket and clears the shared bluetoothGatt, so
         * queryBluetoothRssi stops sending requests.
         */
        public void cancel() {
            try {
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
                if(mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                Logger.e(TAG, "cancel error: " + e.getMessage());
            }
        }
    }
}
