/*
 * Stores and loads one byte array in a fixed file named account, inside a qxwz folder under the
 * app's internal files directory, using the context held by RuntimeUtil. Both calls return 0 on
 * success and -1 on any exception, logging the error instead of throwing, so callers must check
 * the int result.
 */
package com.melvelia.sdk.core;

import com.melvelia.sdk.util.FileUtil;
import com.melvelia.sdk.util.LogUtil;
import com.melvelia.sdk.util.RuntimeUtil;

import java.io.File;

public class DefaultPersist {
    private final static String FILE_DIR = "qxwz";
    private final static String FILE_NAME = "account";

    /**
     * Depends on RuntimeUtil already holding a context, which RtcmSDKManager.getInstance sets on
     * each call.
     */
    public static String getDefaultPath() {
        return RuntimeUtil.getContext().getFilesDir().getAbsolutePath() + File.separator + FILE_DIR;
    }

    public static int persistWrite(byte[] data) {
        int ret = -1;
        String path = getDefaultPath();
        try {
            // If createFile or the log line throws, ret stays -1, even when the file may already
            // be partly written.
            FileUtil.createFile(path, FILE_NAME, data);
            ret = 0;
            LogUtil.i("write suc, len = " + data.length);
        } catch (Exception e) {
            LogUtil.e("persist write io error:" + e.getMessage());
        }
        return ret;
    }

    /**
     * Returns 0 only when the stored file exists and fits within maxSize bytes; a missing or
     * larger file leaves the buffer untouched and returns -1.
     */
    public static int persistRead(byte[] buffer, int maxSize) {
        int ret = -1;
        String path = getDefaultPath();
        try {
            byte[] readBuffer = FileUtil.readBinary(path + File.separator + FILE_NAME);
            // A null result from readBinary counts as a missing file.
            if (readBuffer != null && readBuffer.length <= maxSize) {
                System.arraycopy(readBuffer, 0, buffer, 0, readBuffer.length);
                ret = 0;
                LogUtil.i("read suc\uff0clen = " + buffer.length);
            }
        } catch (Exception e) {
            LogUtil.e("persist read io error:" + e.getMessage());
        }

        return ret;
    }
}
