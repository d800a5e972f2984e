/*
 * Walks RtcmSDKManager through its lifecycle: before init every call returns -4, init needs an
 * account (otherwise -2), and then auth, start, sendGga and the command calls each return 0 at
 * once and answer later through callbacks posted to the looper given in SDKConfig. cleanup returns
 * the manager to the -4 state. A local NTRIP caster serves one RTCM frame and records the GGA
 * lines it receives. The second test checks that DefaultPersist writes and reads the account file.
 */
package com.melvelia.sdk.core;

import static org.junit.Assert.*;
import static standin.ReceiverStandIn.until;

import android.content.Context;
import android.os.Looper;

import com.melvelia.sdk.configs.AccountInfo;
import com.melvelia.sdk.configs.SDKConfig;
import com.melvelia.sdk.types.KeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.NtripCasterStandIn;

/** RtcmSDKManager's calls, their codes and their callbacks on the config's looper; DefaultPersist. */
@RunWith(RobolectricTestRunner.class)
public class RtcmSDKManagerTest {
    /**
     * CopyOnWriteArrayList, because callbacks from other threads may add while until reads.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    /** Records an event, noting when it did not come on the main looper. */
    void hear(String s) {
        // Anything heard off the main looper gets a suffix, so one check at the end can catch
        // callbacks that ran on the wrong thread.
        heard.add(Looper.myLooper() == Looper.getMainLooper() ? s : s + " off-looper");
    }

    @Test
    public void callsAnswerOnTheConfigLooper() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        RtcmSDKManager sdk = RtcmSDKManager.getInstance(ctx);
        // The manager is a singleton, so cleanup first drops state left by another test.
        sdk.cleanup();
        assertEquals(-4, sdk.auth());
        assertEquals(-4, sdk.start(1));
        assertEquals(-4, sdk.getAccount().getErrorCode());
        byte[] frame = NtripCasterStandIn.rtcm(1074, 20);
        try (NtripCasterStandIn caster = new NtripCasterStandIn("SDK", "k", "s", frame)) {
            // Points the manager at the local caster's port and mount point before auth and start.
            System.setProperty("melvelia.caster", "127.0.0.1:" + caster.port() + "/SDK");
            IRtcmSDKCallback cb = new IRtcmSDKCallback() {
                public void onData(int id, byte[] data) { hear("data"); }
                public void onStatus(int status) { hear("status " + status); }
                public void onAuth(int code, List<CapInfo> caps) { hear("auth " + code + " " + caps.size()); }
                public void onStart(int code, int capId) { hear("start " + code); }
            };
            AccountInfo account = AccountInfo.builder().setKeyType(KeyType.QXWZ_SDK_KEY_TYPE_AK).setKey("k").setSecret("s")
                    .setDeviceId("D1").setDeviceType("T1").build();
            assertEquals(-2, sdk.init(SDKConfig.builder().setRtcmSDKCallback(cb).build())); // no account
            assertEquals(0, sdk.init(SDKConfig.builder().setAccountInfo(account).setRtcmSDKCallback(cb)
                    .setLooper(Looper.getMainLooper()).build()));
            assertEquals(0, sdk.auth());
            assertTrue(heard.isEmpty()); // posted, not yet run
            // Auth answers 201 with one capability.
            assertTrue(until(() -> heard.contains("auth 201 1"), 2000));
            assertEquals(0, sdk.start(1));
            // Start answers 101.
            assertTrue(until(() -> heard.contains("start 101"), 3000));
            assertEquals(0, sdk.sendGga("$GNGGA,1*00"));
            // An empty GGA is refused with -202 and never reaches the caster.
            assertEquals(-202, sdk.sendGga(""));
            assertTrue(until(() -> heard.contains("data") && caster.ggaLines.contains("$GNGGA,1*00"), 3000));

            assertEquals(0, sdk.setCoordSys(3, code -> hear("set " + code)));
            assertEquals(0, sdk.getCoordSys((code, sys) -> hear("get " + code + " " + sys)));
            assertEquals(0, sdk.activate(new int[]{2}, code -> hear("activate " + code)));
            // A null id array is refused with -2.
            assertEquals(-2, sdk.activate(null, code -> { }));
            assertEquals(0, sdk.auditDSK("dsk", "fsn1", code -> hear("audit " + code)));
            // A 19-character serial is refused with -2, while "fsn1" is accepted.
            assertEquals(-2, sdk.auditDSK("dsk", "1234567890123456789", code -> { }));
            assertEquals(0, sdk.sendCmd(1, new byte[]{1, 2}, (code, data) -> hear("cmd " + code + " " + data.length)));
            File f = new File(ctx.getCacheDir(), "log.bin");
            Files.write(f.toPath(), new byte[100]);
            // Uploads the 100-byte file; it must reach progress 100 before the upload result of 0.
            assertEquals(0, sdk.uploadFile(new FileConfig(f.getPath(), 100, 1, 0, 1, 0), new IRtcmSDKFileUploadCallback() {
                public void onProgress(int p) { hear("progress " + p); }
                public void onResult(int code) { hear("upload " + code); }
            }));
            assertTrue(until(() -> heard.contains("upload 0"), 2000));
            assertTrue(heard.containsAll(List.of("set 0", "get 0 3", "activate 0", "audit 0", "cmd 0 2", "progress 100")));
            // Every callback so far ran on the main looper given in the config.
            assertTrue(heard.stream().noneMatch(s -> s.endsWith("off-looper")));
            assertEquals(0, sdk.getAccount().getErrorCode());

            // After stop and cleanup the manager is back in the -4 state, and a second cleanup
            // also returns -4.
            assertEquals(0, sdk.stop(1));
            assertEquals(0, sdk.cleanup());
            assertEquals(-4, sdk.auth());
            assertEquals(-4, sdk.cleanup());
            assertEquals(-4, sdk.getAccount().getErrorCode());
        }
    }

    @Test
    public void defaultPersistKeepsTheAccountFile() {
        // getInstance is called first so that DefaultPersist has its context and its default path.
        RtcmSDKManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, DefaultPersist.persistWrite("abc".getBytes()));
        assertTrue(new File(DefaultPersist.getDefaultPath(), "account").isFile());
        byte[] buf = new byte[8];
        assertEquals(0, DefaultPersist.persistRead(buf, 8));
        assertEquals("abc", new String(buf, 0, 3));
        // The stored 3 bytes do not fit a 2-byte read, so persistRead returns -1.
        assertEquals(-1, DefaultPersist.persistRead(new byte[2], 2)); // larger than the buffer
    }
}
