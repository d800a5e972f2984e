/*
 * Feeds NMEA text to handevice's static parser the way the link's read loop does, sometimes cut
 * into pieces, and checks checksum, hemisphere and locale handling, GSV batching, the GNPOS and
 * GNDEV field rules, and an AT reply split across reads. handevice keeps its state in statics that
 * outlive each test, so listen registers rec again and flushes any partial line before every test.
 * sentence wraps a body with the leading $, checksum and line end.
 */
package com.velvavio.rtk;

import static org.junit.Assert.*;
import static standin.Nmea.sentence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

/** The rules handevice's parsers rest on, fed as the link's read loop feeds them. */
@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {
    RtkJobsTest.Rec rec = new RtkJobsTest.Rec();
    /**
     * A GGA body without $ or checksum; sentence completes it.
     */
    static final String GGA = "GNGGA,123456.78,3114.5678,N,12128.1234,E,1,10,0.8,12.3,M,8.7,M,,";

    @Before
    public void listen() {
        handevice.setLocationListener(rec);
        handevice.setConfigListener(rec);
        handevice.ParseNMEAStream("\r\n"); // drops a tail left by another test
    }

    @Test
    public void ggaChecksumAndHemisphere() {
        String good = sentence(GGA); // checksum 7B
        // Only the exact upper-case checksum is accepted, and a refused sentence produces no
        // location.
        assertFalse(handevice.ParseNMEAStream(good.replace("*7B", "*7C")));
        assertFalse(handevice.ParseNMEAStream(good.replace("*7B", "*7b"))); // lower case is not matched
        assertEquals(0, rec.locations);
        assertTrue(handevice.ParseNMEAStream(good));
        // Degrees and minutes become decimal degrees: 3114.5678 gives 31 + 14.5678 / 60 =
        // 31.2427966667, and 12128.1234 gives 121 + 28.1234 / 60 = 121.4687233333.
        assertEquals(31.2427966667, handevice.getLatitude(), 1e-10);
        assertEquals(121.4687233333, handevice.getLongitude(), 1e-10);
        // The last accepted sentence is kept, trimmed, in BluetoothService.GGA.
        assertEquals(good.trim(), BluetoothService.GGA);
        // S and W turn the same values negative.
        handevice.ParseNMEAStream(sentence(GGA.replace(",N,", ",S,").replace(",E,", ",W,")));
        assertEquals(-31.2427966667, handevice.getLatitude(), 1e-10);
        assertEquals(-121.4687233333, handevice.getLongitude(), 1e-10);
        // Fix quality 0 returns false and does not count as a location, so only the two earlier
        // fixes are counted.
        assertFalse(handevice.ParseNMEAStream(sentence(GGA.replace(",1,10,", ",0,10,")))); // no fix: no location
        assertEquals(2, rec.locations);
        Locale before = Locale.getDefault();
        // A comma decimal separator in the default locale must not change how the numbers are
        // read.
        Locale.setDefault(Locale.GERMANY); // a comma as decimal separator
        try {
            assertTrue(handevice.ParseNMEAStream(good));
            assertEquals(31.2427966667, handevice.getLatitude(), 1e-10);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void gsvBatchesMergeSignalsAndSkipEmptyOrSilent() throws Exception {
        // A single empty GSV ends any batch left open, and the 110 ms pauses keep each group of
        // sentences apart.
        handevice.ParseNMEAStream(sentence("GPGSV,1,1,00")); // closes any open batch
        Thread.sleep(110);
        // PRN 05 appears in both GPGSV sentences and becomes one entry with L1 40 and L5 33. 07
        // reports SNR 00 and 09 no SNR, so both are dropped, and Galileo 11 gets its own entry.
        handevice.ParseNMEAStream(sentence("GPGSV,2,1,03,05,45,120,40,07,30,200,00,09,20,100,,1")
                + sentence("GPGSV,1,1,01,05,45,120,33,7") + sentence("GAGSV,1,1,01,11,50,60,38,1"));
        Thread.sleep(110);
        // The BDGSV after the pause makes rec.sats hold the batch before it, so only the GPS and
        // Galileo entries are seen.
        handevice.ParseNMEAStream(sentence("BDGSV,1,1,01,21,60,200,44,1"));
        List<SatelliteInfo> l = rec.sats;
        assertEquals(2, l.size()); // 07 silent, 09 without SNR
        assertEquals(List.of(1, 5, 40, 0, 33), List.of(l.get(0).satType, l.get(0).prn, l.get(0).L1, l.get(0).L2, l.get(0).L5));
        assertEquals(List.of(3, 38, 0), List.of(l.get(1).satType, l.get(1).L5, l.get(1).L1));
    }

    @Test
    public void gnposOptionalFields() {
        String base = "GNPOS,30.1,120.2,10.0,5.0,4,0.7,0.01,0.02,20,18,1.5,90.0,7.6,55,1,1234";
        // The mask in field 20 is 5, which is bits 1 and 4: GPS and Galileo are on, BDS and
        // GLONASS off.
        handevice.ParseNMEAStream(sentence(base + ",,,,5")); // field 20: GPS and Galileo
        assertEquals(List.of(true, false, true, false), List.of(handevice.isSupportGps(), handevice.isSupportBds(),
                handevice.isSupportGal(), handevice.isSupportGlo()));
        long before = System.currentTimeMillis();
        // Without the trailing fields, the time falls back to the phone's clock and the previous
        // mask is kept.
        handevice.ParseNMEAStream(sentence(base.replace(",4,", ",5,")));
        assertEquals(5, handevice.getFixStatus());
        assertTrue(handevice.getTime1ms() >= before); // no device time: the phone's
        assertTrue(handevice.isSupportGps() && !handevice.isSupportBds()); // no mask: kept
        // Elevation is the sum of fields 3 and 4: 10.0 + 5.0 = 15.0.
        assertEquals(15.0, handevice.Elevation, 1e-9);
        handevice.ParseNMEAStream(sentence("GNPOS,1,2,3,4,1,0.5,0.1,0.1,9,9,0,0,7,50,1"));
        assertEquals(30.1, handevice.getLatitude(), 1e-9); // 16 fields: ignored
    }

    @Test
    public void gndevFields() {
        // The fields are read in order: serial, hardware, software, IMEI, IMSI, ICC, DSK, position
        // rate, then the memory value 60 and the coordinate system 2.
        handevice.ParseNMEAStream(sentence("GNDEV,SN1,H1,S1,IMEI1,IMSI1,ICC1,DSK1,5,1,2,3,4,60,2"));
        assertEquals(List.of("SN1", "H1", "S1", "IMEI1", "DSK1", 5, 60L, 2), List.of(handevice.getUniqueSN(),
                handevice.getHardVer(), handevice.getSoftVer(), handevice.getImei(), handevice.getDsk(),
                handevice.getPosFreq(), handevice.getDotMemLong(), handevice.getQxSdkCoordSys()));
        // An empty IMSI replaces the old text, while an empty position rate keeps the old 5.
        handevice.ParseNMEAStream(sentence("GNDEV,SN2,H2,S2,IMEI2,,,,,,,,,,3"));
        assertEquals(List.of("SN2", "", 5, 3), List.of(handevice.getUniqueSN(), handevice.getImsi(),
                handevice.getPosFreq(), handevice.getQxSdkCoordSys()));
        // A GNDEV this short is ignored, so the serial stays SN2.
        handevice.ParseNMEAStream(sentence("GNDEV,SN3,H3,S3"));
        assertEquals("SN2", handevice.getUniqueSN());
    }

    @Test
    public void repliesAndSentencesSplitAcrossReads() {
        // getAccount is called before its reply is parsed.
        handevice.getAccount();
        String reply = "AT+ROVER_PARM=GET,255,h,2101,M,u,p\r\nOK\r\n";
        // The reply is cut after 24 characters; the first part returns false and is kept until the
        // rest arrives. The listener then hears host, port, user, password and mount point, in
        // that order.
        assertFalse(handevice.ParseGetCorsParm(reply.substring(0, 24)));
        assertTrue(handevice.ParseGetCorsParm(reply.substring(24)));
        assertEquals(List.of("h,2101,u,p,M"), rec.heard);
        assertEquals(2, handevice.CorsType);
        String s = sentence(GGA);
        // A sentence cut after 30 characters is accepted only when the call that completes it
        // arrives.
        handevice.ParseNMEAStream(s.substring(0, 30));
        assertTrue(handevice.ParseNMEAStream(s.substring(30)));
    }
}
