/*
 * Stand-in for the logic of the native library "device" (the natives of com.lanlanix.device.JniImp and
 * AttachmentNative.stopNative), which is not to be had. The JNI shim stubs/native/device.c, loaded by
 * System.loadLibrary("device"), hands every native call on to the static method of the same name here.
 *
 * A plain text-line codec. Bytes from the device are CR LF lines: NMEA sentences go to onNMEAReceive
 * (GGA also becomes a WLocation for onLocationReceive, GSV/GSA satellite records for onSatelliteReceive),
 * and the proprietary lines $PLXDEV (model,deviceID,nameZH,nameEN,serial,firmware,hardware),
 * $PLXBAT (percent,charging), $PLXLSR (0/1), $PLXNTR (ip,port,Base64 account,mount point,mode),
 * $PLXIMU (six values), $PLXIMB (an IMU batch: for each sample its time, accelerometer x,y,z and gyroscope
 * x,y,z), $PLXFWM (missing firmware pack indexes) go to their callbacks; RTCM 3 frames in
 * the stream go to onRTCMReceive. Every command becomes a $PLXCFG line (or the raw command bytes) handed
 * to onDataReceive for the device.
 */
package standin;

import com.lanlanix.device.bean.DeviceInfo;
import com.lanlanix.device.bean.WLocation;
import com.lanlanix.device.listener.DeviceListener;
import com.lanlanix.device.listener.PackListener;
import com.lanlanix.device.util.AttachmentNative;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DeviceLibrary {
    private static DeviceListener listener;
    private static PackListener packListener;
    private static final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    // satellites of the epoch being read: key system*1000+prn -> {elev, azi, prn, snr..., signal...}
    private static final Map<Integer, List<Integer>> sats = new LinkedHashMap<>();
    private static final Map<Integer, Integer> satSystem = new LinkedHashMap<>();
    private static final Set<Integer> usedPrns = new HashSet<>();
    private static double pdop = Double.NaN, vdop = Double.NaN, horizontalErr = Double.NaN, verticalErr = Double.NaN;
    private static int satsInView;

    private DeviceLibrary() {
    }

    public static synchronized void setDeviceCallback(DeviceListener l) {
        listener = l;
    }

    public static synchronized void setPackCallback(PackListener l) {
        packListener = l;
    }

    public static synchronized void removeListener() {
        listener = null;
    }

    // ---------------------------------------------------------------- bytes from the device

    public static synchronized void injectData(byte[] data) {
        pending.write(data, 0, data.length);
        byte[] p = pending.toByteArray();
        int i = 0;
        while (i < p.length) {
            if (p[i] == (byte) 0xD3) {
                if (p.length - i < 3) break;
                int len = ((p[i + 1] & 3) << 8) | (p[i + 2] & 0xff);
                if (p.length - i < len + 6) break;
                if ((p[i + 1] & 0xFC) == 0 && crc24q(p, i, len + 3) == bits(p, (i + len + 3) * 8, 24)) {
                    byte[] frame = Arrays.copyOfRange(p, i, i + len + 6);
                    if (listener != null) listener.onRTCMReceive(frame);
                    i += len + 6;
                    continue;
                }
            }
            int nl = i;
            while (nl < p.length && p[nl] != '\n') nl++;
            if (nl == p.length) break;
            String line = new String(p, i, nl - i, StandardCharsets.ISO_8859_1).trim();
            i = nl + 1;
            if (!line.isEmpty() && listener != null) handleLine(line);
        }
        pending.reset();
        pending.write(p, i, p.length - i);
    }

    public static void injectNmea(String data, int length) {
        injectData(data.substring(0, Math.min(length, data.length())).getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void handleLine(String line) {
        String body = line;
        if (line.startsWith("$")) {
            int star = line.lastIndexOf('*');
            if (star > 0) {
                body = line.substring(1, star);
                if (!checksum(body).equalsIgnoreCase(line.substring(star + 1))) return;
            } else {
                body = line.substring(1);
            }
        } else {
            return; // echoes and replies that are not sentences
        }
        String[] f = body.split(",", -1);
        String tag = f[0];
        DeviceListener l = listener;
        if (tag.startsWith("PLX")) {
            switch (tag) {
                case "PLXDEV":
                    l.onDeviceInfoReceive(new DeviceInfo(f[1], f[2], f[3], f[4], f[5], f[6], f[7]));
                    break;
                case "PLXBAT":
                    l.onBatteryInfoReceive(Integer.parseInt(f[1]), "1".equals(f[2]));
                    break;
                case "PLXLSR":
                    l.onLaserStatusReceive("1".equals(f[1]));
                    break;
                case "PLXNTR":
                    l.onAccountReceive(f[1], Integer.parseInt(f[2]), f[3], f[4], Integer.parseInt(f[5]));
                    break;
                case "PLXIMU":
                    float[] v = new float[f.length - 1];
                    for (int k = 1; k < f.length; k++) v[k - 1] = Float.parseFloat(f[k]);
                    l.onIMUReceive(v);
                    break;
                case "PLXIMB":
                    int n = (f.length - 1) / 7;
                    int[] times = new int[n];
                    float[][] axes = new float[6][n];
                    for (int k = 0; k < n; k++) {
                        times[k] = Integer.parseInt(f[1 + 7 * k]);
                        for (int a = 0; a < 6; a++) axes[a][k] = Float.parseFloat(f[2 + 7 * k + a]);
                    }
                    l.onIMUFixedUpdateReceive(times, axes[0], axes[1], axes[2], axes[3], axes[4], axes[5]);
                    break;
                case "PLXFWM":
                    int[] packs = new int[f.length - 1];
                    for (int k = 1; k < f.length; k++) packs[k - 1] = Integer.parseInt(f[k]);
                    if (packs.length == 1 && f[1].isEmpty()) packs = new int[0];
                    if (packListener != null) packListener.onPackCallback(packs);
                    break;
                default:
                    break;
            }
            return;
        }
        if (tag.length() != 5) return;
        String type = tag.substring(2);
        if (!type.equals("GSV") && !sats.isEmpty()) flushSatellites(l);
        l.onNMEAReceive((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        switch (type) {
            case "GGA":
                usedPrns.clear();
                if (f.length > 13 && !f[2].isEmpty() && !f[4].isEmpty()) l.onLocationReceive(location(f));
                break;
            case "GSA":
                for (int k = 3; k < 15 && k < f.length; k++) if (!f[k].isEmpty()) usedPrns.add(Integer.parseInt(f[k]));
                if (f.length > 17) {
                    pdop = parse(f[15]);
                    vdop = parse(f[17]);
                }
                break;
            case "GST":
                if (f.length > 8) {
                    horizontalErr = Math.hypot(parse(f[6]), parse(f[7]));
                    verticalErr = parse(f[8]);
                }
                break;
            case "GSV":
                satellites(tag.substring(0, 2), f);
                break;
            default:
                break;
        }
    }

    private static double parse(String s) {
        return s.isEmpty() ? Double.NaN : Double.parseDouble(s);
    }

    private static double degrees(String dm, String hemisphere) {
        double v = Double.parseDouble(dm);
        int d = (int) (v / 100);
        double deg = d + (v - d * 100) / 60.0;
        return "S".equals(hemisphere) || "W".equals(hemisphere) ? -deg : deg;
    }

    private static WLocation location(String[] f) {
        WLocation loc = new WLocation("lanlanix");
        loc.setTime(System.currentTimeMillis());
        loc.setUtc(f[1]);
        loc.setLatitude(degrees(f[2], f[3]));
        loc.setLongitude(degrees(f[4], f[5]));
        loc.setFixStatus(f[6].isEmpty() ? 0 : Integer.parseInt(f[6]));
        loc.setNSatsInUse(f[7].isEmpty() ? 0 : Integer.parseInt(f[7]));
        if (!f[8].isEmpty()) loc.refreshHDOP(Double.parseDouble(f[8]));
        if (!f[9].isEmpty()) loc.setAltitude(Double.parseDouble(f[9]));
        if (!f[11].isEmpty()) loc.setAltitudeCorr(Float.parseFloat(f[11]));
        if (!f[13].isEmpty()) loc.setDiffAge(Float.parseFloat(f[13]));
        if (!Double.isNaN(pdop)) loc.refreshPDOP(pdop);
        if (!Double.isNaN(vdop)) loc.refreshVDOP(vdop);
        if (!Double.isNaN(horizontalErr)) loc.setAccuracy((float) horizontalErr);
        if (!Double.isNaN(verticalErr)) loc.setMVerticalAccuracy((float) verticalErr);
        loc.setNSatsInView(satsInView);
        return loc;
    }

    /** Talker to the record's system code: 0 GPS, 1 GLONASS, 2 Galileo, 3 QZSS, 4 BDS. */
    private static int system(String talker) {
        switch (talker) {
            case "GP": return 0;
            case "GL": return 1;
            case "GA": return 2;
            case "GQ": return 3;
            case "GB":
            case "BD": return 4;
            default: return -1;
        }
    }

    private static void satellites(String talker, String[] f) {
        int system = system(talker);
        if (system < 0) return;
        int count = (f.length - 4) / 4;
        int signal = (f.length - 4) % 4 == 1 && !f[f.length - 1].isEmpty() ? Integer.parseInt(f[f.length - 1], 16) : 1;
        for (int k = 0; k < count; k++) {
            String[] s = Arrays.copyOfRange(f, 4 + k * 4, 8 + k * 4);
            if (s[0].isEmpty()) continue;
            int prn = Integer.parseInt(s[0]);
            List<Integer> rec = sats.get(system * 1000 + prn);
            if (rec == null) {
                rec = new ArrayList<>(Arrays.asList(s[1].isEmpty() ? 0 : Integer.parseInt(s[1]),
                        s[2].isEmpty() ? 0 : Integer.parseInt(s[2]), prn));
                sats.put(system * 1000 + prn, rec);
                satSystem.put(system * 1000 + prn, system);
            }
            int n = rec.size() - 3;
            rec.add(3 + n / 2, s[3].isEmpty() ? 0 : Integer.parseInt(s[3]));
            rec.add(signal);
        }
    }

    /** Records of the epoch: [system, n, used, elevation, azimuth, prn, n signal strengths, n signal ids]. */
    private static void flushSatellites(DeviceListener l) {
        List<int[]> list = new ArrayList<>();
        for (Map.Entry<Integer, List<Integer>> e : sats.entrySet()) {
            List<Integer> rec = e.getValue();
            int n = (rec.size() - 3) / 2;
            int[] r = new int[6 + 2 * n];
            r[0] = satSystem.get(e.getKey());
            r[1] = n;
            r[2] = usedPrns.contains(rec.get(2)) ? 1 : 0;
            for (int k = 0; k < rec.size(); k++) r[3 + k] = rec.get(k);
            list.add(r);
        }
        satsInView = list.size();
        sats.clear();
        satSystem.clear();
        l.onSatelliteReceive(list);
    }

    // ---------------------------------------------------------------- commands for the device

    private static void command(Object... fields) {
        StringBuilder b = new StringBuilder("PLXCFG");
        for (Object o : fields) b.append(',').append(o);
        String body = b.toString();
        send(("$" + body + "*" + checksum(body) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void send(byte[] bytes) {
        DeviceListener l = listener;
        if (l != null) l.onDataReceive(bytes);
    }

    public static synchronized void setCommand(byte[] command) {
        send(command.clone());
    }

    public static synchronized void setNMEAEnable(String nmeaStr, boolean enable) {
        command("NMEA", nmeaStr, enable ? 1 : 0);
    }

    public static synchronized void setRate(int rate, boolean boo) {
        command("RATE", rate, boo ? 1 : 0);
    }

    public static synchronized void setMXRate(int rate) {
        command("MXRATE", rate);
    }

    public static synchronized void setSFRRate(int rate) {
        command("SFRRATE", rate);
    }

    public static synchronized void setIMURate(int rate) {
        command("IMURATE", rate);
    }

    public static synchronized void setRTCMStatus(int type, boolean isOpen) {
        command("RTCM", type, isOpen ? 1 : 0);
    }

    public static synchronized void setRTCMWhitelist(int type, boolean isOpen) {
        command("RTCMWL", type, isOpen ? 1 : 0);
    }

    public static synchronized void setNtripConfig(String ip, int port, String mountPoint, String account, int mode) {
        command("NTRIP", ip, port, mountPoint, account, mode);
    }

    public static synchronized void closeDeviceNtrip() {
        command("NTRIP", "CLOSE");
    }

    public static synchronized void setLaserStatus(boolean isOpen) {
        command("LASER", isOpen ? 1 : 0);
    }

    public static synchronized void setDeviceId(String sn, String id) {
        command("DEVID", sn, id);
    }

    public static synchronized void refreshDeviceInfo() {
        command("DEVINFO");
    }

    public static synchronized void sendCheckFW() {
        command("CHECKFW");
    }

    /** Correction bytes framed for the device: on this plain link they go as they are. */
    public static byte[] getFixData(byte[] data) {
        return data.clone();
    }

    public static List<byte[]> getFixDataList(byte[] data, int size) {
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i < data.length; i += size) out.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        return out;
    }

    public static synchronized void injectFixData(byte[] data) {
        send(getFixData(data));
    }

    public static synchronized void injectEphemeris(byte[] data, long time, double lat, double lon, double alt, String type) {
        if (data != null) send(data.clone());
    }

    /** Firmware file in blocks of 1024 bytes, each after a $PLXFW,index,count,extCode,length line. */
    public static byte[][] update(String path, String extCode) throws IOException {
        byte[] file = Files.readAllBytes(Paths.get(path));
        int count = (file.length + 1023) / 1024;
        byte[][] blocks = new byte[count][];
        for (int i = 0; i < count; i++) {
            byte[] data = Arrays.copyOfRange(file, i * 1024, Math.min(file.length, i * 1024 + 1024));
            byte[] head = String.format(Locale.US, "$PLXFW,%d,%d,%s,%d\r\n", i, count, extCode, data.length)
                    .getBytes(StandardCharsets.ISO_8859_1);
            blocks[i] = Arrays.copyOf(head, head.length + data.length);
            System.arraycopy(data, 0, blocks[i], head.length, data.length);
        }
        return blocks;
    }

    /** The phone-side correction engine is not part of this stand-in: nothing starts. */
    public static void startBDPA(String appKey, String appSecret, String deviceId, String deviceType, String rootDir,
                                 int logFlag, String logDir, String socketDir, boolean isWGS) {
    }

    // ---------------------------------------------------------------- RTCM 3

    public static int[] getRTCMType(byte[] data) {
        List<Integer> types = new ArrayList<>();
        for (int[] frame : frames(data)) types.add((int) bits(data, (frame[0] + 3) * 8, 12));
        int[] out = new int[types.size()];
        for (int i = 0; i < out.length; i++) out[i] = types.get(i);
        return out;
    }

    /** Valid frames in data as {offset, payload length}. */
    private static List<int[]> frames(byte[] b) {
        List<int[]> out = new ArrayList<>();
        int i = 0;
        while (i + 6 <= b.length) {
            int len = ((b[i + 1] & 3) << 8) | (b[i + 2] & 0xff);
            if (b[i] == (byte) 0xD3 && (b[i + 1] & 0xFC) == 0 && i + len + 6 <= b.length
                    && crc24q(b, i, len + 3) == bits(b, (i + len + 3) * 8, 24)) {
                out.add(new int[]{i, len});
                i += len + 6;
            } else {
                i++;
            }
        }
        return out;
    }

    private static int crc24q(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xff) << 16;
            for (int j = 0; j < 8; j++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        return crc & 0xFFFFFF;
    }

    private static long bits(byte[] b, int pos, int len) {
        long v = 0;
        for (int i = pos; i < pos + len; i++) v = (v << 1) | ((b[i / 8] >> (7 - i % 8)) & 1);
        return v;
    }

    private static long signedBits(byte[] b, int pos, int len) {
        long v = bits(b, pos, len);
        return (v & (1L << (len - 1))) != 0 ? v - (1L << len) : v;
    }

    private static void putBits(byte[] b, int pos, int len, long v) {
        for (int i = 0; i < len; i++) {
            if (((v >> (len - 1 - i)) & 1) != 0) b[(pos + i) / 8] |= (byte) (0x80 >> ((pos + i) % 8));
        }
    }

    private static final double A = 6378137.0, E2 = (2 - 1 / 298.257223563) / 298.257223563;

    /** Station data for a position: an RTCM 1005 frame (reference station ECEF coordinates). */
    public static byte[] setLocation(double lat, double lon, double height) {
        double p = Math.toRadians(lat), l = Math.toRadians(lon);
        double n = A / Math.sqrt(1 - E2 * Math.sin(p) * Math.sin(p));
        double x = (n + height) * Math.cos(p) * Math.cos(l), y = (n + height) * Math.cos(p) * Math.sin(l);
        double z = (n * (1 - E2) + height) * Math.sin(p);
        byte[] frame = new byte[19 + 6];
        frame[0] = (byte) 0xD3;
        frame[2] = 19;
        int pos = 24;
        putBits(frame, pos, 12, 1005);
        putBits(frame, pos + 24, 6, 0);
        putBits(frame, pos + 30, 1, 1); // GPS
        putBits(frame, pos + 34, 38, Math.round(x * 10000));
        putBits(frame, pos + 74, 38, Math.round(y * 10000));
        putBits(frame, pos + 114, 38, Math.round(z * 10000));
        putBits(frame, (19 + 3) * 8, 24, crc24q(frame, 0, 19 + 3));
        return frame;
    }

    /** {latitude, longitude, height} of the first RTCM 1005/1006 frame in data, or null. */
    public static double[] parseStationLocation(byte[] data) {
        if (data == null) return null;
        for (int[] frame : frames(data)) {
            int pos = (frame[0] + 3) * 8;
            long type = bits(data, pos, 12);
            if ((type != 1005 && type != 1006) || frame[1] < 19) continue;
            double x = signedBits(data, pos + 34, 38) / 10000.0, y = signedBits(data, pos + 74, 38) / 10000.0;
            double z = signedBits(data, pos + 114, 38) / 10000.0;
            double r = Math.hypot(x, y), lat = Math.atan2(z, r * (1 - E2)), h = 0;
            for (int i = 0; i < 6; i++) {
                double n = A / Math.sqrt(1 - E2 * Math.sin(lat) * Math.sin(lat));
                h = r / Math.cos(lat) - n;
                lat = Math.atan2(z, r * (1 - E2 * n / (n + h)));
            }
            return new double[]{Math.toDegrees(lat), Math.toDegrees(Math.atan2(y, x)), h};
        }
        return null;
    }

    static String checksum(String body) {
        int c = 0;
        for (int i = 0; i < body.length(); i++) c ^= body.charAt(i);
        return String.format(Locale.US, "%02X", c);
    }

    // ---------------------------------------------------------------- attachment detector

    /** Ends the detector; nothing calls AttachmentNative.start, so no detector runs and there is nothing to stop. */
    public static void stopNative(AttachmentNative self) {
    }
}
