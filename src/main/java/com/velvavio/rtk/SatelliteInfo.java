/*
 * Holds one satellite row as public fields. The constructor files the single SNR it is given under
 * L1, L2 or L5, based on constellation and signal id, and the other bands stay 0.
 */
package com.velvavio.rtk;

/**
 * One satellite of a GSV batch: constellation (1 GPS, 2 GLONASS, 3 Galileo, 4 BDS, 6 QZSS), PRN,
 * elevation and azimuth in degrees, and the SNR of each signal band in dB (0 when not seen).
 */
public class SatelliteInfo {
    public int satType;
    public int prn;
    public int elev;
    public int azi;
    public int L1;
    public int L2;
    public int L5;

    /**
     * The SNR goes into the band its signal id names, by the same rules handevice.AddSatelliteToList
     * uses for a satellite's later signals.
     */
    public SatelliteInfo(int satSys, int prnType, int sigID, int prn, int elevation, int azimuth, int snr) {
        this.satType = satSys;
        this.prn = prn;
        this.elev = elevation;
        this.azi = azimuth;
        // GPS: ids 1 to 3 go to L1, 4 to 6 to L2 and 7 to 8 to L5. Any other id, 0 included, files
        // the SNR nowhere.
        if (satSys == 1) {
            if (sigID > 0 && sigID <= 3) {
                L1 = snr;
            } else if (sigID > 3 && sigID <= 6) {
                L2 = snr;
            } else if (sigID > 6 && sigID <= 8) {
                L5 = snr;
            }
        } else if (satSys == 2) {
            // GLONASS and BDS below split on specific ids; every id not listed falls into L2.
            if (sigID == 1) {
                L1 = snr;
            } else {
                L2 = snr;
            }
        } else if (satSys == 3) {
            // Galileo: ids 1 and 2 go to L5 and every other id to L1, so no id is dropped.
            if (sigID == 1 || sigID == 2) {
                L5 = snr;
            } else {
                L1 = snr;
            }
        } else if (satSys == 4) {
            if (sigID == 1 || sigID == 9) {
                L1 = snr;
            } else {
                L2 = snr;
            }
        } else if (satSys == 6) {
            // QZSS puts every signal in L5; constellation numbers not handled here leave all bands
            // 0.
            L5 = snr;
        }
    }
}
