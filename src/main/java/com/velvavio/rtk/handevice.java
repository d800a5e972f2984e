/*
 * Turns the text stream from a Bluetooth RTK receiver into shared static state, and sends the
 * receiver its AT configuration commands. ParseNMEAStream joins each chunk to the partial line
 * left from the last one and checks each NMEA checksum. It then hands each sentence body to a
 * parser for GGA, GST, GSA, GSV, VTG or the GNPOS/GNDEV records, which write the public static
 * fields that the getters return. Listeners hear of new fixes and of each finished satellite
 * batch. Account replies are parsed only after getAccount or setAccount has raised the matching
 * flag.
 */
package com.velvavio.rtk;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All members are static, so every caller shares one set of values. The constructor only logs.
 */
public class handevice{
    private static final String TAG = "handevice";

    /**
     * Public and also set through the setters below. A null listener means that event is skipped,
     * since each call site checks for null first.
     */
    public static LocationListener callbackLoc;
    public static ConfigDeviceInfoListener callbackConfig;
    public static otaUpgradeListener callbackOta;

    /**
     * ParseGetCorsParm and ParseSetCorsParmAck search replies for this same text as literals, so a
     * change here must be made there as well.
     */
    private static String CMD_STR_SET_NTRIP = "AT+ROVER_PARM=SET";
    private static String CMD_STR_GET_NTRIP = "AT+ROVER_PARM=GET";

    public static int BattPower;
    public static double BattVol;
    /**
     * Starts at 10 until the first GGA or GNPOS overwrites it with the fix-quality field. A GGA
     * that is too short, or that throws while parsing, resets it to 0.
     */
    public static int FixType = 10;
    public static double Latitude;
    public static double Longitude;
    public static double Altitude;
    public static double AltitudeCorr;
    /**
     * Recomputed as Altitude + AltitudeCorr by both GGA and GNPOS, and zeroed with FixType when a
     * GGA is rejected.
     */
    public static double Elevation = 0;
    /**
     * Filled by ParseGPGSV and passed to onReceiveSatellite, then cleared as soon as that callback
     * returns. A listener gets this same object, so it must copy the entries to keep them.
     */
    public static List<SatelliteInfo> list = new ArrayList<>();
    public static int nSatsInView;
    public static int nSatsInUse;
    public static double Speed;
    public static double Direction;
    public static double hRMS;
    public static double vRMS;
    public static double Pdop;
    /**
     * Written by GGA, GSA and GNPOS alike, so it holds whichever of those sentences parsed last.
     */
    public static double Hdop;
    public static double Vdop;
    public static double Tdop;
    /**
     * GGA sets it from field 13, or to 0 when that field is absent. GNPOS sets it from field 17
     * and leaves it unchanged when that field is absent.
     */
    public static double CorsAge;
    public static int CorsSta;
    public static int CorsType;
    public static int CorsRevDatSize;
    public static int CorsPhoneRevDatSize;
    public static String CorsIP = "";
    public static String CorsPort = "";
    public static String CorsSource = "";
    public static String CorsUser = "";
    public static String CorsPassword = "";
    public static String UniqueSN = "";
    public static String HardVer = "";
    public static String SoftVer = "";
    public static String Imei = "";
    public static String Imsi = "";
    public static String Iccid = "";
    public static String Dsk = "";
    public static String DotDt = "";
    public static String DotDsk = "";
    public static String DotDss = "";
    public static int DotMemInt;
    public static long DotMemLong;

    /**
     * Stays 1 until a GNDEV record carries a non-empty field 14.
     */
    public static int qxSdkCoordSys = 1;

    public static double XZAng;
    /**
     * time1ms is in milliseconds and comes from GNPOS, with the phone clock as a fallback.
     * ggatime1ms joins the GGA UTC minutes and seconds to the hour of time1ms, and time is time1ms
     * in whole seconds.
     */
    public static long time1ms;
    public static long ggatime1ms;
    public static long time;
    /**
     * Filled from GNDEV field 8. setPosFreq does not change it, so it shows a new rate only after
     * the next GNDEV.
     */
    public static int PosFreq = 0;
    /**
     * Constellation bitmask from GNPOS field 20: 0x01 GPS, 0x02 BDS, 0x04 Galileo, 0x08 GLONASS,
     * 0x20 QZSS. The setSupport methods build their commands from this value.
     */
    public static int GnssSys;

    public static int csq;
    public static double temperature;

    /**
     * Each flag stays true until a GNPOS record with field 20 arrives.
     */
    public static boolean isSupportGps = true;
    public static boolean isSupportBds = true;
    public static boolean isSupportGal = true;
    public static boolean isSupportGlo = true;
    public static boolean isSupportQzss = true;

    /**
     * The unfinished last line of the previous chunk, put in front of the next chunk so that a
     * sentence split across two reads is still parsed whole.
     */
    private static String lastRemainNmeastr = "";

    /**
     * The last GGA whose fix was above 0, from its '$' through the checksum, also copied into
     * BluetoothService.GGA.
     */
    public static String MostRecentGGA = "";

    /**
     * Each reply parser keeps only its previous chunk, so a reply echo split over two reads can
     * still be found. The flags make the parsers ignore all data until getAccount or setAccount
     * has sent a request.
     */
    private static String lastGetReplyChunk = "";
    private static String lastSetReplyChunk = "";
    private static boolean isGetAccount = false;
    private static boolean isSetAccount = false;

    /**
     * Time of the last satellite-list flush in ParseGPGSV. It is set only when a flush happens,
     * not on every GSV sentence.
     */
    private static long gsvRevTimeIn1ms = 0;

    /**
     * Returns true only when at least one GGA in this chunk parsed with a fix above 0 and a
     * location listener is set. The listener is called once per chunk, however many GGAs the chunk
     * held.
     */
    public static boolean ParseNMEAStream(String newdata) {
        if (newdata != null && !newdata.isEmpty()) {
            try {
                Logger.d("ParseNMEAStream","newdata>>>"+newdata);
                String nmeastr = lastRemainNmeastr + newdata;
                boolean isNmeaMessage = false;
                int revGGAs = 0;
                // String.split drops trailing empty strings. So a chunk ending in a newline has
                // its last complete sentence as the final element, and no empty leftover is kept.
                String[] lines = nmeastr.split("\\r?\\n");
                if (lines.length > 0) {
                    for (int i = 0; i < lines.length; i++) {
                        String linedata = lines[i];
                        // 仅记录最后一行是否为完整的NMEA语句
                        isNmeaMessage = false;
                        // Lines of 8 characters or fewer are too short to hold a sentence. They
                        // are skipped and count as incomplete for the leftover check below.
                        if (linedata.length() > 8) {
                            int endIndex = linedata.lastIndexOf("*");
                            // Exactly two characters must follow the last '*'. For
                            // "$GPVTG,...*4F", endIndex + 3 equals the length. A line cut inside
                            // its checksum fails this test and is kept as leftover.
                            if (endIndex != -1 && endIndex + 3 == linedata.length()) {
                                isNmeaMessage = true;
                                String checksum = linedata.substring(endIndex + 1);
                                String sentenceBody = linedata.substring(0, endIndex);
                                // The last '$' before the '*' is used, so noise or a broken
                                // earlier sentence on the same line is ignored.
                                int startIndex = sentenceBody.lastIndexOf("$");
                                if (startIndex != -1) {
                                    sentenceBody = sentenceBody.substring(startIndex + 1);
                                    // At least six characters are needed so that the
                                    // five-character type taken below, such as "GNGGA", exists.
                                    if (sentenceBody.length() > 5) {
                                        Logger.d("linedata20","checksum:"+checksum+"LINE:"+CalculateChecksum(sentenceBody)+">>>"+linedata);
                                        // CalculateChecksum returns upper-case hex and equals is
                                        // case-sensitive, so a lower-case checksum such as "4f" is
                                        // rejected.
                                        if (CalculateChecksum(sentenceBody).equals(checksum)) {
                                            Logger.d("linedata21",sentenceBody + "   checksum:" + checksum);
                                            String msgType = sentenceBody.substring(0, 5);
                                            if (msgType.equals("GPGGA") || msgType.equals("GNGGA") || msgType.equals("GLGGA") || msgType.equals("GBGGA") || msgType.equals("BDGGA")) {
                                                if (ParseGPGGA(sentenceBody)) {
                                                    revGGAs++;
                                                    // Taken from the line's last '$', so the stored text
                                                    // starts at '$' and ends with the checksum, with no
                                                    // leading noise.
                                                    MostRecentGGA = linedata.substring(linedata.lastIndexOf("$"));
                                                    BluetoothService bluetoothService = BluetoothService.getInstance();
                                                    bluetoothService.GGA = MostRecentGGA;
                                                }
                                            } else if (msgType.equals("GNGST") || msgType.equals("GPGST") || msgType.equals("BDGST")) {
                                                ParseGNGST(sentenceBody);
                                            } else if (msgType.equals("GNGSA") || msgType.equals("GPGSA") || msgType.equals("BDGSA") || msgType.equals("GAGSA") || msgType.equals("GLGSA")) {
                                                ParseXXGSA(sentenceBody);
                                            } else if (msgType.equals("GPGSV") || msgType.equals("BDGSV") || msgType.equals("GAGSV") || msgType.equals("GLGSV")) {
                                                // Only the GP, BD, GA and GL talkers reach the
                                                // satellite parser from here.
                                                ParseGPGSV(sentenceBody);
                                            } else if (msgType.equals("GPVTG")) {
                                                // Only the GP talker is parsed for VTG.
                                                ParseGPVTG(sentenceBody);
                                            } else if (msgType.equals("GNPOS")) {
                                                ParseGNPOS(sentenceBody);
                                            } else if (msgType.equals("GNDEV")) {
                                                ParseGNDEV(sentenceBody);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The leftover is dropped first. It is kept again only when the final line was not
                // a checksummed sentence.
                lastRemainNmeastr = "";
                // A last line of 1000 characters or more is thrown away, so a stream with no
                // newlines cannot grow the leftover without limit. For example, with a chunk
                // ending "...\r\n$GNGGA,1234", the text "$GNGGA,1234" is carried into the next
                // call.
                if (!isNmeaMessage && lines.length > 0 && lines[lines.length - 1].length() < 1000) {
                    lastRemainNmeastr = lines[lines.length - 1];
                }
                if (revGGAs > 0 && callbackLoc != null) {
                    callbackLoc.onLocationChanged();
                    return true;
                }
                return false;
            } catch (Exception e) {
                Logger.e(TAG, "ParseNMEAStream error: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Takes a GGA body without '$' or '*checksum' and uses the standard fields: 1 UTC, 2 latitude
     * ddmm.m, 3 N/S, 4 longitude dddmm.m, 5 E/W, 6 fix quality, 8 HDOP, 9 altitude, 11 geoid
     * separation and 13 differential age. It returns true only when the fix quality is above 0.
     * When a required field is empty it returns false and changes nothing.
     */
    public static Boolean ParseGPGGA(String strLineData) {
        Boolean parsed = false;
        if (strLineData == null || strLineData.isEmpty()) {
            return parsed;
        }

        try {
            Logger.d("ParseGPGGA",strLineData);
            String[] lineParts = strLineData.split(",");
            // Twelve fields are needed to reach the geoid separation at index 11. A shorter
            // sentence marks the fix as invalid.
            if(lineParts.length <= 11){
                FixType = 0; //定位信息失效
                Elevation = 0;
                return parsed;
            }
            // The latitude needs at least "ddm" and the longitude at least "dddm", so the degree
            // substrings below cannot run past the end.
            if (lineParts[2].length() >= 3) {
                if (lineParts[3] != null && !lineParts[3].isEmpty()) {
                    if (lineParts[4].length() >= 4) {
                        if (lineParts[5] != null && !lineParts[5].isEmpty()) {
                            if (lineParts[6] != null && !lineParts[6].isEmpty()) {
                                if (lineParts[7] != null && !lineParts[7].isEmpty()) {
                                    if (lineParts[9] != null && !lineParts[9].isEmpty()) {
                                        if (lineParts[11] != null && !lineParts[11].isEmpty()) {
                                            // Latitude has two degree digits and longitude three.
                                            // For example, "3112.345678" gives 31 + 12.345678/60 =
                                            // 31.2057613, and "12130.123456" gives 121 +
                                            // 30.123456/60 = 121.5020576.
                                            int latDegrees = Integer.parseInt(lineParts[2].substring(0, 2));
                                            double latMinutes = Double.parseDouble(lineParts[2].substring(2));
                                            int longDegrees = Integer.parseInt(lineParts[4].substring(0, 3));
                                            double longMinutes = Double.parseDouble(lineParts[4].substring(3));

                                            // 将分钟转换为度并计算完整的经纬度
                                            Latitude = latDegrees + (latMinutes / 60.0);
                                            Longitude = longDegrees + (longMinutes / 60.0);
                                            // Rounds to at most ten decimal places, half up, by
                                            // formatting and parsing back. The sign is applied
                                            // afterwards, so both hemispheres round the same way
                                            // in magnitude. Locale.ROOT keeps the "." that
                                            // parseDouble reads whatever the device locale.
                                            DecimalFormat df = new DecimalFormat("#.##########", DecimalFormatSymbols.getInstance(Locale.ROOT));
                                            df.setRoundingMode(RoundingMode.HALF_UP);
                                            Latitude = Double.parseDouble(df.format(Latitude));
                                            Longitude = Double.parseDouble(df.format(Longitude));

                                            // 根据方向标识调整正负号
                                            if (lineParts[3].contains("S")) {
                                                Latitude *= -1;
                                            }
                                            if (lineParts[5].contains("W")) {
                                                Longitude *= -1;
                                            }

                                            // All position fields above are written even when this
                                            // quality is 0, but only a value above 0 counts as a
                                            // fix for the caller.
                                            FixType = Integer.parseInt(lineParts[6]);
                                            Altitude = Double.parseDouble(lineParts[9].trim());
                                            AltitudeCorr = Double.parseDouble(lineParts[11].trim());
                                            // For example, an altitude of 12.3 and a separation of
                                            // 8.5 give an Elevation of 20.8.
                                            Elevation = Altitude + AltitudeCorr;
                                            // Field 8 is not checked for empty. An empty HDOP
                                            // throws into the catch below, which zeroes FixType
                                            // and Elevation while keeping the latitude and
                                            // longitude already written.
                                            Hdop = Double.parseDouble(lineParts[8].trim());

                                            // The age field at index 13 is optional. Its absence
                                            // is stored as 0.
                                            if(lineParts.length > 13 && lineParts[13] != null && !lineParts[13].isEmpty()) {
                                                CorsAge = Double.parseDouble(lineParts[13].trim());
                                            }
                                            else {
                                                CorsAge = 0;
                                            }

                                            if(lineParts[1] != null && !lineParts[1].isEmpty()) {
                                                // The UTC field hhmmss.sss becomes a digit string in
                                                // milliseconds. Only minutes, seconds and
                                                // milliseconds are used; the hour comes from time1ms
                                                // truncated to a whole hour. Example: "123456.78"
                                                // gives utcDigits 123456780, sec 56 and minutes 34, so
                                                // ggatime1ms is that hour's start plus 34*60000 +
                                                // 56*1000 + 780. time1ms is set by GNPOS, so before
                                                // the first GNPOS the hour part is zero.
                                                int utcDigits = (int) (Double.parseDouble(lineParts[1].trim()) * 1000);
                                                int sec = utcDigits / 1000 % 100;
                                                int minutes = utcDigits / 100000 % 100;
                                                ggatime1ms = (time1ms / 1000 / 3600) * 3600000 + utcDigits % 1000 + sec * 1000 + minutes * 60000;
                                            }

                                            return FixType > 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Fields assigned before the failure keep their new values. Only FixType and Elevation
            // are reset.
            Logger.e(TAG, "ParseGPGGA error: " + e.getMessage());
            FixType = 0; //定位信息失效
            Elevation = 0;
            return parsed;
        }
        return parsed;
    }

    /**
     * Reads the standard GST error fields: 6 is the latitude standard deviation, 7 the longitude
     * one and 8 the altitude one. hRMS combines the first two, so 0.012 and 0.009 give
     * sqrt(0.000144 + 0.000081) = 0.015. vRMS is field 8 as given. GNPOS also writes both values.
     */
    public static Boolean ParseGNGST(String strLineData) {
        Boolean parsed = false;
        if (strLineData == null || strLineData.isEmpty()) {
            return parsed;
        }

        try {
            String[] lineParts = strLineData.split(",");
            if (lineParts.length > 8) {
                if (lineParts[6] != null && !lineParts[6].isEmpty()) {
                    if (lineParts[7] != null && !lineParts[7].isEmpty()) {
                        if (lineParts[8] != null && !lineParts[8].isEmpty()) {
                            double latError = Double.parseDouble(lineParts[6].trim());
                            double lonError = Double.parseDouble(lineParts[7].trim());
                            vRMS = Double.parseDouble(lineParts[8].trim());
                            hRMS = Math.sqrt(latError * latError + lonError * lonError);
                            parsed = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "ParseGNGST error: " + e.getMessage());
        }
        return parsed;
    }

    /**
     * Uses VTG field 7, which in the standard layout is ground speed in km/h. GNPOS field 11 also
     * writes Speed.
     */
    public static Boolean ParseGPVTG(String strLineData) {
        Boolean parsed = false;
        if (strLineData == null || strLineData.isEmpty()) {
            return parsed;
        }

        try {
            String[] lineParts = strLineData.split(",");
            if (lineParts.length > 7) {
                if (lineParts[7] != null && !lineParts[7].isEmpty()) {
                    Speed = Double.parseDouble(lineParts[7].trim());
                    parsed = true;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "ParseGPVTG error: " + e.getMessage());
        }

        return parsed;
    }

    /**
     * Adds the satellites of one GSV sentence to the shared list. The first GSV that comes more
     * than 100 ms after the last flush sends the list gathered so far to the listener, then
     * empties it. A batch is therefore delivered only when the next batch begins, and the very
     * first call delivers an empty list.
     */
    public static Boolean ParseGPGSV(String strLineData) {
        Boolean parsed = false;
        if (strLineData == null || strLineData.isEmpty() || strLineData.length() < 5) {
            return parsed;
        }
        try {
            int satSys = 0, sigID = 0, snr, prn, ele, azim;
            String[] lineParts = strLineData.split(",");
            if (System.currentTimeMillis() - gsvRevTimeIn1ms > 100) {
                if (callbackLoc != null) {
                    callbackLoc.onReceiveSatellite(list);
                }
                // 清空列表，准备接收下一组卫星数据
                list.clear();
                gsvRevTimeIn1ms = System.currentTimeMillis();
            }
            // Any other prefix is filed under system 6, which AddSatelliteToList names QZSS.
            if (strLineData.substring(0, 5).equals("GPGSV")) {
                satSys = 1;
            } else if (strLineData.substring(0, 5).equals("GLGSV")) {
                satSys = 2;
            } else if (strLineData.substring(0, 5).equals("GAGSV")) {
                satSys = 3;
            } else if (strLineData.substring(0, 5).equals("BDGSV")) {
                satSys = 4;
            } else {
                satSys = 6;//QZSS
            }

            // A trailing signal ID is present when the field count is not a multiple of 4. For
            // example, "GPGSV,3,1,12" plus four satellites has 20 fields and no ID, while 21
            // fields means the last one is the ID. It stays 0 when absent.
            if(lineParts.length % 4 > 0 && lineParts[lineParts.length - 1] != null && !lineParts[lineParts.length - 1].isEmpty()) {
                sigID = Integer.parseInt(lineParts[lineParts.length - 1]);
            }

            // Satellites come in groups of prn, elevation, azimuth and SNR starting at index 4.
            // The i + 3 bound stops before a trailing signal ID.
            for (int i = 4; i + 3 < lineParts.length; i += 4) {
                // A group with any empty field, such as a satellite with no SNR reported, is
                // skipped instead of parsed.
                if (lineParts[i] != null && !lineParts[i].isEmpty() && lineParts[i + 1] != null && !lineParts[i + 1].isEmpty() && lineParts[i + 2] != null && !lineParts[i + 2].isEmpty() && lineParts[i + 3] != null && !lineParts[i + 3].isEmpty()) {
                    prn = Integer.parseInt(lineParts[i]);
                    ele = Integer.parseInt(lineParts[i + 1]);
                    azim = Integer.parseInt(lineParts[i + 2]);
                    snr = Integer.parseInt(lineParts[i + 3]);

                    // 信噪比为0的卫星不加入列表
                    if(snr != 0) {
                        AddSatelliteToList(list, satSys, 1, sigID, prn, ele, azim, snr);
                    }
                }
            }
            parsed = true;
        } catch (Exception e) {
            Logger.e(TAG, "ParseGPGSV error: " + e.getMessage());
        }
        return parsed;
    }

    /**
     * Standard GSA layout: 15 PDOP, 16 HDOP, 17 VDOP. More than 18 fields are needed, so a
     * sentence without a field after VDOP is ignored.
     */
    public static Boolean ParseXXGSA(String strLineData) {
        Boolean parsed = false;
        if (strLineData == null || strLineData.isEmpty()) {
            return parsed;
        }
        try {
            String[] lineParts = strLineData.split(",");
            if (lineParts.length > 18) {
                if (lineParts[15] != null && !lineParts[15].isEmpty()) {
                    if (lineParts[16] != null && !lineParts[16].isEmpty()) {
                        if (lineParts[17] != null && !lineParts[17].isEmpty()) {
                            Pdop = Double.parseDouble(lineParts[15].trim());
                            Hdop = Double.parseDouble(lineParts[16].trim());
                            Vdop = Double.parseDouble(lineParts[17].trim());
                            // TDOP is derived as sqrt(PDOP² − HDOP² − VDOP²). For example, 2.0,
                            // 1.2 and 1.5 give sqrt(0.31) ≈ 0.557. For 1.8, 1.2 and 1.5 the
                            // difference is −0.45, so it is set to 0 instead of NaN.
                            double tdopSquared = (Pdop * Pdop - Hdop * Hdop - Vdop * Vdop);
                            if (tdopSquared >= 0) {
                                Tdop = Math.sqrt(tdopSquared);
                            } else {
                                Tdop = 0;
                            }
                            parsed = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "ParseXXGSA error: " + e.getMessage());
        }
        return parsed;
    }

    /**
     * Parses the receiver's own GNPOS record. Fields 1 to 16 are required, in the order assigned
     * below. Fields 17 to 22 are optional: age, time in ms, XZ angle, constellation mask, signal
     * quality and temperature. It returns false when fewer than 17 fields arrive or when a parse
     * throws, and fields assigned before the throw keep their new values.
     */
    public static Boolean ParseGNPOS(String strLineData) {
        Boolean parsed = false;
        if (strLineData == null || strLineData.isEmpty()) {
            return parsed;
        }
        try {
            String[] lineParts = strLineData.split(",");
            parsed = false;
            Logger.d("ParseGNPOS","Len:" + lineParts.length + ":" + strLineData);
            if (lineParts.length < 17) {
                return parsed;
            }
            // String.split never yields null elements, so only the length check above filters. An
            // empty required field throws on parsing instead.
            if ((lineParts[1] != null) && (lineParts[2] != null) && (lineParts[3] != null) && (lineParts[4] != null) && (lineParts[5] != null) && (lineParts[6] != null) && (lineParts[7] != null) && (lineParts[8] != null) && (lineParts[9] != null) && (lineParts[10] != null) && (lineParts[11] != null) && (lineParts[12] != null) && (lineParts[13] != null) && (lineParts[14] != null) && (lineParts[15] != null) && (lineParts[16] != null)) {
                Latitude = Double.valueOf(lineParts[1].trim());
                Longitude = Double.valueOf(lineParts[2].trim());
                Altitude = Double.valueOf(lineParts[3].trim());
                AltitudeCorr = Double.valueOf(lineParts[4].trim());
                FixType = Integer.parseInt(lineParts[5]);
                Hdop = Double.valueOf(lineParts[6].trim());
                hRMS = Double.valueOf(lineParts[7].trim());
                vRMS = Double.valueOf(lineParts[8].trim());
                nSatsInView = Integer.parseInt(lineParts[9]);
                nSatsInUse = Integer.parseInt(lineParts[10]);
                Speed = Double.valueOf(lineParts[11].trim());
                Direction = Double.valueOf(lineParts[12].trim());
                BattVol = Double.valueOf(lineParts[13].trim());
                BattPower = Integer.parseInt(lineParts[14]);
                CorsSta = Integer.parseInt(lineParts[15]);
                CorsRevDatSize = Integer.parseInt(lineParts[16]);
                if (lineParts.length > 17) {
                    if (lineParts[17] != null && !lineParts[17].isEmpty()) {
                        CorsAge = Double.valueOf(lineParts[17].trim());
                    }
                }
                if (lineParts.length > 18) {
                    if (lineParts[18] != null && !lineParts[18].isEmpty()) {
                        time1ms = Long.parseLong(lineParts[18]);
                        // A device time more than 86400000 ms (one day) behind the phone clock,
                        // such as 0, is replaced with the phone's current time.
                        if(time1ms < System.currentTimeMillis() - 86400000) {
                            time1ms = System.currentTimeMillis();
                        }
                    }
                    else
                    {
                        time1ms = System.currentTimeMillis();
                    }
                }
                else
                {
                    time1ms = System.currentTimeMillis();
                }
                time = time1ms / 1000;
                if (lineParts.length > 19) {
                    if (lineParts[19] != null && !lineParts[19].isEmpty()) {
                        XZAng = Double.valueOf(lineParts[19].trim());
                    }
                }
                if (lineParts.length > 20) {
                    if (lineParts[20] != null && !lineParts[20].isEmpty()) {
                        GnssSys = Integer.parseInt(lineParts[20]);
                        // For example, a mask of 47 (0x2F) turns all five flags on, and a mask of
                        // 3 leaves only GPS and BDS on.
                        isSupportGps = (GnssSys & 1) != 0;
                        isSupportBds = (GnssSys & 2) != 0;
                        isSupportGal = (GnssSys & 4) != 0;
                        isSupportGlo = (GnssSys & 8) != 0;
                        isSupportQzss = (GnssSys & 0x20) != 0;
                    }
                }

                if (lineParts.length > 21) {
                    if (lineParts[21] != null && !lineParts[21].isEmpty()) {
                        csq = Integer.parseInt(lineParts[21]);
                    }
                }

                if (lineParts.length > 22) {
                    if (lineParts[22] != null && !lineParts[22].isEmpty()) {
                        temperature = Double.valueOf(lineParts[22].trim());
                    }
                }

                Elevation = Altitude + AltitudeCorr;
                parsed = true;

                Logger.d("ParseGNPOS123","[POS]Latitude:" + Latitude + ",Longitude:" + Longitude + ",Altitude:" + Altitude);
                Logger.d("ParseGNPOS123","[POS]Elevation:" + Elevation + ",AltitudeCorr:" + AltitudeCorr + ",Altitude:" + Altitude);
                Logger.d("ParseGNPOS","FixType:" + FixType + ",Hdop:" + Hdop + ",hRMS:" + hRMS);
                Logger.d("ParseGNPOS","vRMS:" + vRMS + ",nSatsInView:" + nSatsInView + ",nSatsInUse:" + nSatsInUse);
                Logger.d("ParseGNPOS","Speed:" + Speed + ",Direction:" + Direction + ",BattVol:" + BattVol);
                Logger.d("ParseGNPOS","BattPower:" + BattPower + ",CorsSta:" + CorsSta + ",CorsRevDatSize:" + CorsRevDatSize);
                Logger.d("ParseGNPOS","CorsAge:" + CorsAge);
                Logger.d("ParseGNPOS","time1ms:" + time1ms);
                Logger.d("ParseGNPOS","GnssSys:" + GnssSys + ",isSupportGps:" + isSupportGps + ",isSupportBds:" + isSupportBds + ",isSupportGal:" + isSupportGal + ",isSupportGlo:" + isSupportGlo + ",isSupportQzss:" + isSupportQzss);
                Logger.d("ParseGNPOS","csq:" + csq + ",temperature:" + temperature);
                Logger.d("POS_UP_POS","Latitude:" + Latitude + ",Longitude:" + Longitude);
            }
        } catch (Exception e) {
            Logger.e(TAG, "ParseGNPOS error: " + e.getMessage());
        }
        return parsed;
    }

    /**
     * Copies the device identity strings from fields 1 to 7 and 9 to 11 as received. Numeric
     * fields 8, 12, 13 and 14 are parsed only when non-empty. At least 5 fields are needed, so a
     * record that reaches the IMEI is required.
     */
    public static Boolean ParseGNDEV(String strLineData) {
        Boolean parsed = false;
        if (strLineData == null || strLineData.isEmpty()) {
            return parsed;
        }
        try {
            String[] lineParts = strLineData.split(",");
            parsed = false;
            Logger.d("ParseGNDEV","Len:" + lineParts.length + ":" + strLineData);
            if (lineParts.length < 5) {
                return parsed;
            }
            if (lineParts.length > 1 && lineParts[1] != null) {
                UniqueSN = lineParts[1];
            }
            if (lineParts.length > 2 && lineParts[2] != null) {
                HardVer = lineParts[2];
            }
            if (lineParts.length > 3 && lineParts[3] != null) {
                SoftVer = lineParts[3];
            }
            if (lineParts.length > 4 && lineParts[4] != null) {
                Imei = lineParts[4];
            }
            if (lineParts.length > 5 && lineParts[5] != null) {
                Imsi = lineParts[5];
            }
            if (lineParts.length > 6 && lineParts[6] != null) {
                Iccid = lineParts[6];
            }
            if (lineParts.length > 7 && lineParts[7] != null) {
                Dsk = lineParts[7];
            }
            if (lineParts.length > 8 && lineParts[8] != null) {
                if (!lineParts[8].isEmpty()) {
                    PosFreq = Integer.parseInt(lineParts[8]);
                }
            }
            if (lineParts.length > 9 && lineParts[9] != null) {
                DotDt = lineParts[9];
            }
            if (lineParts.length > 10 && lineParts[10] != null) {
                DotDsk = lineParts[10];
            }
            if (lineParts.length > 11 && lineParts[11] != null) {
                DotDss = lineParts[11];
            }

            if (lineParts.length > 12 && lineParts[12] != null) {
                if (!lineParts[12].isEmpty()) {
                    DotMemInt = Integer.parseInt(lineParts[12]);
                }
            }

            if (lineParts.length > 13 && lineParts[13] != null) {
                if (!lineParts[13].isEmpty()) {
                    // Parsed as an int and then widened. A value outside the int range throws, and
                    // the method returns false with the earlier fields already stored.
                    DotMemLong = Integer.parseInt(lineParts[13]);
                }
            }

            if (lineParts.length > 14 && lineParts[14] != null) {
                if (!lineParts[14].isEmpty()) {
                    qxSdkCoordSys = Integer.parseInt(lineParts[14]);
                }
            }

            parsed = true;

            Logger.d("ParseGNDEV","UniqueSN:" + UniqueSN + ",HardVer:" + HardVer + ",SoftVer:" + SoftVer);
            Logger.d("ParseGNDEV","Imei:" + Imei + ",Imsi:" + Imsi + ",Iccid:" + Iccid + ",PosFreq:" + PosFreq );
            Logger.d("ParseGNDEV","SN:" + UniqueSN + ",DotDt:" + DotDt + ",DotDsk:" + DotDsk + ",DotDss:" + DotDss);
            Logger.d("ParseGNDEV","DotMemInt:" + DotMemInt + ",DotMemLong:" + DotMemLong + ",qxSdkCoordSys:" + qxSdkCoordSys);
        } catch (Exception e) {
            Logger.e(TAG, "ParseGNDEV error: " + e.getMessage());
        }
        return parsed;
    }

    /**
     * Merges one GSV satellite into the list, keyed by constellation and PRN. A new key gets a
     * fresh entry from the constructor. A known key keeps its elevation and azimuth and only has
     * the SNR placed into L1, L2 or L5, chosen by sigID per constellation. For example, GPS PRN 12
     * seen first with sigID 1 and later with sigID 8 ends up as one entry with L5 set by the
     * second sentence.
     */
    private static void AddSatelliteToList(List<SatelliteInfo> list, int satSys, int prnType, int sigID, int prn, int elevation, int azimuth, int snr) {
        String ConstellationStr = "OTHER";

        if (satSys == 1) {
            ConstellationStr = "GPS";
        } else if (satSys == 2) {
            ConstellationStr = "GLONASS";
        } else if (satSys == 3) {
            ConstellationStr = "Galileo";
        } else if (satSys == 4) {
            ConstellationStr = "BDS";
        } else if (satSys == 6) {
            ConstellationStr = "QZSS";
        }

        Logger.d(TAG,ConstellationStr + "，频点:" + sigID + "，编号:" + prn + "，高度角:" + elevation + "°，方位角:" + azimuth + "°，信噪比:" + snr + "dB");

        // Every entry matching the key is updated. A new entry is added only when none matched, so
        // a key appears once as long as the list is filled only here.
        int matches = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).satType == satSys) {
                if (list.get(i).prn == prn) {
                    SatelliteInfo sat = list.get(i);
                    matches++;
                    if (1 == satSys) {
                        // For GPS, sigID 1 to 3 goes to L1, 4 to 6 to L2, and 7 to 8 to L5. Any
                        // other ID, including 0 when the sentence had none, leaves the entry
                        // unchanged.
                        if (sigID > 0 && sigID <= 3) {
                            sat.L1 = snr;
                        } else if (sigID > 3 && sigID <= 6) {
                            sat.L2 = snr;
                        } else if (sigID > 6 && sigID <= 8) {
                            sat.L5 = snr;
                        }
                    }
                    if (2 == satSys) {
                        if (sigID > 0 && sigID <= 1) {
                            sat.L1 = snr;
                        } else {
                            sat.L2 = snr;
                        }
                    }
                    if (3 == satSys) {
                        if (sigID > 0 && sigID <= 2) {
                            sat.L5 = snr;
                        } else {
                            sat.L1 = snr;
                        }
                    }
                    // For BDS, only sigIDs 1 and 9 count as L1. Every other value, including 0,
                    // goes to L2.
                    if (4 == satSys) {
                        if (sigID != 1 && sigID != 9) {
                            sat.L2 = snr;
                        } else {
                            sat.L1 = snr;
                        }
                    }
                    if (6 == satSys) {
                        sat.L5 = snr;
                    }

                    list.set(i, sat);
                }
            }
        }
        if (matches == 0) {
            SatelliteInfo sat = new SatelliteInfo(satSys, 1, sigID, prn, elevation, azimuth, snr);
            list.add(sat);
        }
    }

    /**
     * The NMEA checksum is the XOR of every character between '$' and '*', returned as upper-case
     * hex padded to two digits. For example, "AB" gives 0x41 ^ 0x42 = 3, returned as "03".
     */
    private static String CalculateChecksum(String data) {
        int checksum = 0;
        for (int i = 0; i < data.length(); i++) {
            checksum ^= data.charAt(i);
        }
        String hexChecksum = Integer.toHexString(checksum).toUpperCase(Locale.ENGLISH);
        while (hexChecksum.length() < 2) {
            hexChecksum = "0" + hexChecksum;
        }
        return hexChecksum;
    }

    /**
     * Works only while isGetAccount is set. It searches the previous chunk plus this one for the
     * GET echo and then "OK", and splits the text between them on commas: 1 type, 2 host, 3 port,
     * 4 mount point, 5 user, 6 password. After a success it clears the flag. Until both markers
     * are seen it returns false and keeps waiting.
     */
    public static boolean ParseGetCorsParm(String newdata) {
        if (newdata == null || newdata.isEmpty() || !isGetAccount) {
            return false;
        }
        try {
            String reply = lastGetReplyChunk + newdata;
            // Only the newest chunk is kept, so a reply spread over more than two reads is not
            // joined.
            lastGetReplyChunk = newdata;
            int sIndex = reply.indexOf("AT+ROVER_PARM=GET");
            if (sIndex >= 0) {
                reply = reply.substring(sIndex);
                sIndex = reply.indexOf("OK");
                if (sIndex < 0) {
                    return false;
                }
                reply = reply.substring(0, sIndex);
                String[] fields = reply.split(",");
                if (fields.length >= 2) {
                    CorsType = Integer.parseInt(fields[1]);
                }
                // A reported type of 255 is stored as 2.
                if (CorsType == 255) {
                    CorsType = 2;
                }
                if (fields.length >= 3) {
                    CorsIP = fields[2];
                }
                if (fields.length >= 4) {
                    CorsPort = fields[3];
                }
                if (fields.length >= 5) {
                    CorsSource = fields[4];
                }
                if (fields.length >= 6) {
                    CorsUser = fields[5];
                }
                if (fields.length >= 7) {
                    // The password is the last field before "OK", so the line break before "OK" is
                    // removed from it. For example, "p\r\n" becomes "p".
                    CorsPassword = fields[6].replaceAll("[\r\n]+", "");
                }

                if (callbackConfig != null) {
                    // The listener's argument order differs from the field order: host, port,
                    // user, password, then mount point.
                    callbackConfig.onGetCorsParaSuccess(CorsIP, CorsPort, CorsUser, CorsPassword, CorsSource);
                }
                isGetAccount = false;
                return true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "ParseGetCorsParm error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Works only while isSetAccount is set. Once the SET echo appears in the two-chunk window, it
     * reports 1 if "OK" follows and 0 if "ERROR" follows. If neither is present yet, no ack is
     * sent, but the flag is still cleared and true is returned.
     */
    public static boolean ParseSetCorsParmAck(String newdata) {
        if (newdata == null || newdata.isEmpty() || !isSetAccount) {
            return false;
        }
        try {
            String reply = lastSetReplyChunk + newdata;
            lastSetReplyChunk = newdata;
            int sIndex = reply.indexOf("AT+ROVER_PARM=SET");
            if (sIndex >= 0) {
                reply = reply.substring(sIndex);
                sIndex = reply.indexOf("OK");
                int sIndexErr = reply.indexOf("ERROR");
                if (callbackConfig != null) {
                    if (sIndex >= 0) {
                        callbackConfig.onSetCorsParaAck(1);
                    } else if (sIndexErr >= 0) {
                        callbackConfig.onSetCorsParaAck(0);
                    }
                }
                isSetAccount = false;
                return true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "ParseSetCorsParmAck error: " + e.getMessage());
        }
        return false;
    }

    private static boolean isSetDot = false;


    public handevice() {
        Logger.d(TAG, "handevice>>>enter init");
    }

    /**
     * 建立蓝牙连接
     */
    public static void connect(String addr) {
        // The address string is passed through unchanged to the BluetoothService singleton, which
        // handles the link.
        BluetoothService.getInstance().connect(addr);
    }

    /**
     * 断开蓝牙连接
     */
    public static void disconnect() {
        BluetoothService.getInstance().stop();
    }

    /**
     * 获取当前连接状态
     */
    public static int getConnectState() {
        return BluetoothService.getInstance().getState();
    }

    /**
     * 配置定位信息监听接口
     */
    public static void setLocationListener(LocationListener callbackLoc) {
        handevice.callbackLoc = callbackLoc;
    }

    /**
     * 配置设备参数监听接口
     */
    public static void setConfigListener(ConfigDeviceInfoListener callbackConfig) {
        handevice.callbackConfig = callbackConfig;
    }

    /**
     * 设置固件升级监听接口
     */
    public static void setOtaListener(otaUpgradeListener callbackOta) {
        handevice.callbackOta = callbackOta;
    }

    /**
     * 获取账号接口
     */
    public static void getAccount() {
        BluetoothService.getInstance().write(CMD_STR_GET_NTRIP.getBytes());
        // A chunk kept from an earlier reply must not be matched again.
        lastGetReplyChunk = "";
        // Lets ParseGetCorsParm accept data until it parses one complete reply.
        isGetAccount = true;
    }

    /**
     * 设置账号接口
     */
    public static void setAccount(String mountDomain, String port, String username, String password, String mountPoint) {
        // Field order is type 0, host, port, mount point, user, password, the same order
        // ParseGetCorsParm reads back. A value containing a comma would shift every later field.
        String strMsg = "AT+ROVER_PARM=SET," + "0," + mountDomain + "," + port + "," + mountPoint
                + "," + username + "," + password + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
        // Clears any old chunk before the flag lets ParseSetCorsParmAck look for a new echo.
        lastSetReplyChunk = "";
        isSetAccount = true;
    }

    /**
     * 设置账号接口
     * 使用手机流量下载流差分数据
     */
    public static void setPhoneAccount(String mountDomain, String port, String username, String password, String mountPoint) {
        // Hands the NTRIP session to ntripService on the phone and sends nothing to the device.
        // The parameter order here differs from the order of start's arguments.
        ntripService.getInstance().start(mountDomain, port, username, password, mountPoint);
    }

    /**
     * 设置打点参数
     */
    public static void setDotParm(String dt, String dsk, String dss, String flag) {
        // The four values are joined with commas as given. No reply parser for this command is
        // shown.
        String strMsg = "AT+DOT=SET," + dt + "," + dsk + "," + dss + "," + flag + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
        isSetDot = true;
    }

    /**
     * 注入RTCM数据
     */
    public static void injectRtcmData(byte[] buf) {
        // The bytes are written to the device as they are, without framing or a line ending.
        BluetoothService.getInstance().write(buf);
    }

    /**
     * 设置蓝牙射频功率
     */
    public static void setBtRfLevel(int powerLevel) {
        String strMsg = "AT+BTPOWER=SET," + powerLevel + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
    }

    /**
     * 获取设备的电池电量（百分比）
     */
    public static int getBattPower() {
        return BattPower;
    }

    /**
     * 获取设备的电池电压（单位：V）
     */
    public static double getBattVol() {
        return BattVol;
    }

    /**
     * 获取定位状态
     */
    public static int getFixStatus() {
        return FixType;
    }

    /**
     * 获取纬度
     */
    public static double getLatitude() {
        return Latitude;
    }

    /**
     * 获取经度
     */
    public static double getLongitude() {
        return Longitude;
    }

    /**
     * 获取海拔高程
     */
    public static double getAltitude() {
        return Altitude;
    }

    /**
     * 获取大地高修正值
     */
    public static double getAltitudeCorr() {
        return AltitudeCorr;
    }

    /**
     * 获取可见卫星数
     */
    public static int getnSatsInView() {
        return nSatsInView;
    }

    /**
     * 获取使用卫星数
     */
    public static int getnSatsInUse() {
        return nSatsInUse;
    }

    /**
     * 获取运动速度
     */
    public static double getSpeed() {
        return Speed;
    }

    /**
     * 获取物体运动方向
     */
    public static double getDirection() {
        return Direction;
    }

    /**
     * 获取水平方向的定位标准差
     */
    public static double gethRMS() {
        return hRMS;
    }

    /**
     * 获取垂直方向的定位标准差
     */
    public static double getvRms() {
        return vRMS;
    }

    /**
     * 获取三维位置精度因子
     */
    public static double getPdop() {
        return Pdop;
    }

    /**
     * 获取水平方向位置精度因子
     */
    public static double getHdop() {
        return Hdop;
    }

    /**
     * 获取垂直方向位置精度因子
     */
    public static double getVdop() {
        return Vdop;
    }

    /**
     * 获取时间精度因子
     */
    public static double getTdop() {
        return Tdop;
    }

    /**
     * 获取差分延时
     */
    public static double getAge() {
        return CorsAge;
    }

    /**
     * 获取差分数据接收量
     */
    public static int getCorsRevDatSize() {
        return CorsRevDatSize;
    }

    /**
     * 获取设备序列号
     */
    public static String getUniqueSN() {
        return UniqueSN;
    }


    /**
     * 获取设备硬件版本
     */
    public static String getHardVer() {
        return HardVer;
    }

    /**
     * 获取设备软件固件版本
     */
    public static String getSoftVer() {
        return SoftVer;
    }

    /**
     * 获取Sdk版本号
     */
    public static String getSdkVersion() {
        // A fixed string, separate from the build details returned by getSdkVersionInfo.
        return "1.0.7";
    }

    /**
     * 获取Sdk构建信息
     */
    public static String getSdkVersionInfo() {
        return RtkVersion.getVersionInfo();
    }

    /**
     * 获取设备模块的IMEI号（唯一标识）
     */
    public static String getImei() {
        return Imei;
    }

    /**
     * 获取设备模块的IMSI号
     */
    public static String getImsi() {
        return Imsi;
    }

    /**
     * 获取设备模块的ICCID号
     */
    public static String getIccid() {
        return Iccid;
    }

    /**
     * 获取设备模块的Dsk号
     */
    public static String getDsk() {
        return Dsk;
    }

    /**
     * 获取自定义坐标系类型
     */
    public static int getQxSdkCoordSys() {
        return qxSdkCoordSys;
    }

    /**
     * 获取DOT打点时间周期
     */
    public static String getDotDt() {
        return DotDt;
    }

    /**
     * 获取DOT打点u盘检测周期
     */
    public static String getDotDsk() {
        return DotDsk;
    }

    /**
     * 获取DOT打点u盘保存周期
     */
    public static String getDotDss() {
        return DotDss;
    }

    /**
     * 获取极短滤波时间参数
     */
    public static int getDotMemInt() {
        return DotMemInt;
    }

    /**
     * 获取极长滤波时间参数
     */
    public static long getDotMemLong() {
        return DotMemLong;
    }

    /**
     * 获取时间（毫秒）
     */
    public static Long getTime1ms() {
        // time1ms is boxed into a Long. It is 0 until a GNPOS record arrives.
        return time1ms;
    }

    /**
     * 获取时间（秒）
     */
    public static Long getTime() {
        return time;
    }

    /**
     * 获取空间定位频率（Hz）
     */
    public static int getPosFreq() {
        return PosFreq;
    }

    /**
     * 获取X-Z轴夹角
     */
    public static double getXZAng() {
        return XZAng;
    }

    /**
     * 获取是否支持gps
     */
    public static boolean isSupportGps() {
        return isSupportGps;
    }

    /**
     * 获取是否支持北斗
     */
    public static boolean isSupportBds() {
        return isSupportBds;
    }

    /**
     * 获取是否支持伽利略
     * 注：欧盟Galileo星座
     */
    public static boolean isSupportGal() {
        return isSupportGal;
    }

    /**
     * 获取是否支持格罗纳斯
     * 注：俄罗斯GLONASS星座
     */
    public static boolean isSupportGlo() {
        return isSupportGlo;
    }

    /**
     * 获取是否支持QZSS
     * 注：日本准天顶系统QZSS星座
     */
    public static boolean isSupportQzss() {
        return isSupportQzss;
    }

    /**
     * 信号强度
     */
    public static int getcsq() {
        return csq;
    }

    /**
     * 设备温度
     */
    public static double gettemperature() {
        return temperature;
    }

    /**
     * 配置GPS系统使用
     */
    public static void setSupportGps(boolean isSupport) {
        // Starts from the last mask reported by GNPOS. For example, with a mask of 47, disabling
        // GPS sends 47 & 0xfe = 46. The support flags change only when the next GNPOS reports the
        // new mask, and the 0xfe form also clears any bits above bit 7.
        int newGnssSys = isSupport ? GnssSys | 0x01 : GnssSys & 0xfe;
        String strMsg = "AT+GNSS_SYS=SET," + newGnssSys + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
    }

    /**
     * 配置BDS系统使用
     */
    public static void setSupportBds(boolean isSupport) {
        int newGnssSys = isSupport ? GnssSys | 0x02 : GnssSys & 0xfd;
        String strMsg = "AT+GNSS_SYS=SET," + newGnssSys + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
    }

    /**
     * 配置GAL(伽利略)系统使用
     * 注：欧盟Galileo星座
     */
    public static void setSupportGal(boolean isSupport) {
        int newGnssSys = isSupport ? GnssSys | 0x04 : GnssSys & 0xfb;
        String strMsg = "AT+GNSS_SYS=SET," + newGnssSys + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
    }

    /**
     * 配置GLO(格罗纳斯)系统使用
     * * 注：俄罗斯GLONASS星座
     */
    public static void setSupportGlo(boolean isSupport) {
        int newGnssSys = isSupport ? GnssSys | 0x08 : GnssSys & 0xf7;
        String strMsg = "AT+GNSS_SYS=SET," + newGnssSys + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
    }

    /**
     * 配置qzss系统使用
     * 注：日本准天顶系统QZSS星座
     */
    public static void setSupportQzss(boolean isSupport) {
        // QZSS is bit 5 (0x20), so clearing it uses 0xdf.
        int newGnssSys = isSupport ? GnssSys | 0x20 : GnssSys & 0xdf;
        String strMsg = "AT+GNSS_SYS=SET," + newGnssSys + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
    }

    /**
     * 配置支持所有卫星系统
     */
    public static void setSupportAllGnss() {
        // 47 is 0x2F, meaning bits 0 to 3 and bit 5, the five constellation bits that ParseGNPOS
        // decodes.
        String strMsg = "AT+GNSS_SYS=SET," + "47" + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
    }

    /**
     * 配置定位频率
     */
    public static boolean setPosFreq(int setPosFreq) {
        String strMsg;
        int freqParam;

        // Maps a rate in Hz to the device's index: 1→0, 2→1, 5→2, 10→3, 20→4. Any other rate
        // returns false and sends nothing.
        switch (setPosFreq) {
            case 1:
                freqParam = 0;
                break;
            case 2:
                freqParam = 1;
                break;
            case 5:
                freqParam = 2;
                break;
            case 10:
                freqParam = 3;
                break;
            case 20:
                freqParam = 4;
                break;
            default:
                return false;
        }

        // Only the GGA output rate is set. PosFreq is updated only when the device next reports it
        // in GNDEV.
        strMsg = "AT+NEMATIME=SET,GGA," + freqParam + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
        return true;
    }

    /**
     * 设置自定义坐标系
     */
    public static void setQxSdkCoordSys(int coordSys) {
        String strMsg = "AT+QXSDK_COORDSYS=SET," + coordSys + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
    }

    /**
     * 设置极短滤波时间
     */
    public static void setDotMemInt(int dotMemInt) {
        String strMsg = "AT+DOT_INT=SET," + dotMemInt + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
    }

    /**
     * 设置极长滤波时间
     */
    public static void setDotMemLong(long dotMemLong) {
        String strMsg = "AT+DOT_LONG=SET," + dotMemLong + "\r\n";
        BluetoothService.getInstance().write(strMsg.getBytes());
    }

    /**
     * 获取蓝牙信号强度（RSSI）
     */
    public static int getRssi() {
        return BluetoothService.getInstance().getRssi();
    }

    /**
     * 根据RSSI估算设备距离
     */
    public static double getDistance() {
        // The sign of the RSSI is dropped, then 10^((|rssi| − 15) / 25) is returned. For example,
        // −40 gives 10^1 = 10 and −65 gives 10^2 = 100. The divisor 10 * 2.5 is a double, so the
        // division keeps fractions.
        int rssi = Math.abs(getRssi());
        double power = (rssi - 15) / (10 * 2.5);
        return Math.pow(10, power);
    }

    /**
     * 开始进行设备固件升级
     * 传输的内容为基于传输协议打包的固件包数据
     */
    public static void otaUpgradeStart(byte[] firmware) {
        // The firmware bytes go straight to DeviceOtaUpgrade, and progress is reported through
        // callbackOta, set by setOtaListener.
        DeviceOtaUpgrade.start(firmware);
    }

    /**
     * 重启设备
     */
    public static void reboot() {
        // Unlike the other commands, this one is sent as a fixed literal.
        BluetoothService.getInstance().write("AT+DEVICE=SW_RESET\r\n".getBytes());
    }

}
