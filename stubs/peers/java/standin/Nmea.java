/*
 * Stands in for a GNSS receiver's NMEA 0183 output: builds the sentences a receiver sends for the
 * position, accuracy and satellites held in its fields (GGA, GSA, GST, GSV, VTG, RMC and the
 * proprietary GNPOS line), each with its checksum and CR LF.
 */
package standin;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Nmea {
    public double lat, lon, alt, sep;          // degrees (south / west negative), metres
    public int fix = 1, satsUsed = 12;
    public double pdop = 1.8, hdop = 0.9, vdop = 1.5;
    public double latErr = 0.03, lonErr = 0.04, altErr = 0.05;
    public double speedKmh, course, age = -1;  // age < 0: no differential age field
    public long utcMillis = System.currentTimeMillis();
    /** Satellites, each {system 1 GPS 2 GLONASS 3 Galileo 4 BDS, prn, elevation, azimuth, snr, signal id}. */
    public final List<int[]> sats = new ArrayList<>();
    // device status carried in GNPOS
    public double battVol = 7.4;
    public int battPower = 80, corsSta, corsBytes, gnssSys = 47, csq = 20;
    public double xzAng, temperature = 36.5;

    public Nmea(double lat, double lon, double alt, double sep) {
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.sep = sep;
    }

    public static String checksum(String body) {
        int c = 0;
        for (int i = 0; i < body.length(); i++) c ^= body.charAt(i);
        return String.format(Locale.US, "%02X", c);
    }

    /** "$" + body + "*" + checksum + CR LF. */
    public static String sentence(String body) {
        return "$" + body + "*" + checksum(body) + "\r\n";
    }

    private static String format(String fmt, Object... args) {
        return String.format(Locale.US, fmt, args);
    }

    private static String degreesMinutes(double v, int degDigits, char pos, char neg) {
        double a = Math.abs(v);
        int d = (int) a;
        return format("%0" + degDigits + "d%010.7f,%c", d, (a - d) * 60, v < 0 ? neg : pos);
    }

    private String time(String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(utcMillis));
    }

    public String gga() {
        return sentence(format("GNGGA,%s,%s,%s,%d,%02d,%.1f,%.3f,M,%.3f,M,%s,", time("HHmmss.SS"), degreesMinutes(lat, 2, 'N', 'S'),
                degreesMinutes(lon, 3, 'E', 'W'), fix, satsUsed, hdop, alt, sep, age < 0 ? "" : format("%.1f", age)));
    }

    public String gsa() {
        StringBuilder b = new StringBuilder("GNGSA,A,3");
        for (int i = 0; i < 12; i++) b.append(',').append(i < sats.size() ? String.valueOf(sats.get(i)[1]) : "");
        return sentence(b + format(",%.1f,%.1f,%.1f,1", pdop, hdop, vdop));
    }

    public String gst() {
        return sentence(format("GNGST,%s,1.0,0.05,0.04,0.0,%.3f,%.3f,%.3f", time("HHmmss.SS"), latErr, lonErr, altErr));
    }

    public String vtg() {
        return sentence(format("GPVTG,%.1f,T,,M,%.3f,N,%.3f,K,D", course, speedKmh / 1.852, speedKmh));
    }

    public String rmc() {
        return sentence(format("GNRMC,%s,A,%s,%s,%.3f,%.1f,%s,,,D", time("HHmmss.SS"), degreesMinutes(lat, 2, 'N', 'S'),
                degreesMinutes(lon, 3, 'E', 'W'), speedKmh / 1.852, course, time("ddMMyy")));
    }

    /** GSV sentences: one group per system and signal id, four satellites per sentence. */
    public String gsv() {
        StringBuilder out = new StringBuilder();
        List<String> seen = new ArrayList<>();
        for (int[] s : sats) {
            String key = s[0] + "/" + s[5];
            if (seen.contains(key)) continue;
            seen.add(key);
            List<int[]> group = new ArrayList<>();
            for (int[] t : sats) if (t[0] == s[0] && t[5] == s[5]) group.add(t);
            String talker = new String[]{"GN", "GP", "GL", "GA", "BD", "GN", "GQ"}[s[0]];
            int total = (group.size() + 3) / 4;
            for (int n = 0; n < total; n++) {
                StringBuilder b = new StringBuilder(format("%sGSV,%d,%d,%02d", talker, total, n + 1, group.size()));
                for (int[] t : group.subList(n * 4, Math.min(group.size(), n * 4 + 4)))
                    b.append(format(",%02d,%02d,%03d,%02d", t[1], t[2], t[3], t[4]));
                out.append(sentence(b + (s[5] > 0 ? "," + s[5] : "")));
            }
        }
        return out.toString();
    }

    /** Proprietary position/status line, fields 1 to 22 (decimal degrees, no ddmm). */
    public String gnpos() {
        return sentence(format("GNPOS,%.9f,%.9f,%.3f,%.3f,%d,%.1f,%.3f,%.3f,%d,%d,%.3f,%.1f,%.2f,%d,%d,%d,%s,%d,%.1f,%d,%d,%.1f",
                lat, lon, alt, sep, fix, hdop, Math.hypot(latErr, lonErr), altErr, sats.size(), satsUsed, speedKmh,
                course, battVol, battPower, corsSta, corsBytes, age < 0 ? "" : format("%.1f", age), utcMillis, xzAng,
                gnssSys, csq, temperature));
    }

    /** One epoch as a receiver streams it. */
    public String epoch() {
        return gga() + gsa() + gst() + gsv() + vtg() + rmc() + gnpos();
    }
}
