/*
 * start runs the transfer on one worker thread, which then polls verdict; readBtInputStream sets
 * verdict from the Bluetooth read side. The two threads meet only through the volatile fields
 * otaing and verdict. otaing is cleared before the listener hears the result, so a listener may
 * start another upgrade straight from onResult.
 */
package com.velvavio.rtk;

import java.util.Arrays;

/**
 * Firmware upgrade over the Bluetooth link. The image comes already packed by the receiver's
 * transfer protocol and is sent as it is, in 1 KB blocks, telling handevice.callbackOta the percent
 * sent after each. The receiver's "+OTA:OK" or "+OTA:ERROR" after the last block ends it (no answer
 * within 10 s counts as failed). Corrections are dropped while it runs.
 */
public class DeviceOtaUpgrade {
    private static final String TAG = "DeviceOtaUpgrade";
    private static final int BLOCK = 1024;
    /**
     * Set by start before the worker runs and cleared only by the worker, so it stays true through
     * the whole 10 s wait.
     */
    private static volatile boolean otaing = false;
    /**
     * -1 while no verdict has come, then 1 for OK and 0 for ERROR.
     */
    private static volatile int verdict = -1;

    public static boolean isOtaing() {
        return otaing;
    }

    /**
     * Looks for the receiver's verdict in each chunk read while an upgrade runs.
     */
    public static void readBtInputStream(String str) {
        // ERROR is tested first, so a chunk carrying both marks counts as failed.
        if (!otaing || str == null) {
            return;
        }
        if (str.contains("+OTA:ERROR")) {
            verdict = 0;
        } else if (str.contains("+OTA:OK")) {
            verdict = 1;
        }
    }

    /**
     * Ignored while an upgrade runs; without a link or an image the listener hears 0 at once.
     */
    public static synchronized void start(final byte[] firmware) {
        if (otaing) {
            return;
        }
        // A refusal is reported on the caller's thread, before start returns.
        if (firmware == null || firmware.length == 0 || BluetoothService.getInstance().getState() != BluetoothService.STATE_CONNECTED) {
            notifyResult(0);
            return;
        }
        otaing = true;
        verdict = -1;
        new Thread("ota_upgrade") {
            @Override
            public void run() {
                int result = 0;
                try {
                    for (int sent = 0; sent < firmware.length; ) {
                        int end = Math.min(firmware.length, sent + BLOCK);
                        BluetoothService.getInstance().write(Arrays.copyOfRange(firmware, sent, end));
                        sent = end;
                        if (handevice.callbackOta != null) {
                            // The product is taken in long, so sent*100 cannot overflow on large
                            // images. For example, 2500 bytes give 40, 81 and then 100 after
                            // blocks of 1024, 1024 and 452.
                            handevice.callbackOta.onProgress((int) (sent * 100L / firmware.length));
                        }
                    }
                    long deadline = System.currentTimeMillis() + 10000;
                    // Polls every 20 ms. A verdict that came in while blocks were still being sent
                    // is seen here at once, because only start resets verdict.
                    while (verdict < 0 && System.currentTimeMillis() < deadline) {
                        Thread.sleep(20);
                    }
                    result = verdict == 1 ? 1 : 0;
                } catch (Exception e) {
                    Logger.e(TAG, "ota error: " + e.getMessage());
                }
                // A thrown write lands in the catch with result still 0, so each upgrade that
                // started ends with one onResult.
                otaing = false;
                notifyResult(result);
            }
        }.start();
    }

    private static void notifyResult(int result) {
        Logger.d(TAG, "ota result:" + result);
        if (handevice.callbackOta != null) {
            handevice.callbackOta.onResult(result);
        }
    }
}
