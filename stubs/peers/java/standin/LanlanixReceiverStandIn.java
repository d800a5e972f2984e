package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the receiver at the far end of com.lanlanix.device's classic Bluetooth link (the dialect
 * the native codec stand-in standin.DeviceLibrary speaks), on {@link ReceiverStandIn}'s socket: it
 * answers the protocol reset with its $PLXDEV device line, streams NMEA from {@link #nmea}, records each
 * $PLXCFG command line in {@link #lines}, answers LASER with its $PLXLSR state, NTRIP with its $PLXNTR
 * account, IMURATE with a $PLXIMU line of {@link #imu} and DEVINFO with the device line. It takes firmware blocks
 * ($PLXFW,index,count,extCode,length line, then the bytes) and answers CHECKFW with the $PLXFWM indexes it lacks;
 * indexes in {@link #dropOnce} are lost once.
 */
public class LanlanixReceiverStandIn extends ReceiverStandIn {
    public volatile String model, serial = "SN0001", firmware = "1.0.0";
    /** IMU values (acceleration x y z, angular rate x y z) sent when the phone sets the IMU rate. */
    public volatile String imu = "0.5,0.25,9.75,0.01,0.02,0.03";
    public final List<String> lines = new CopyOnWriteArrayList<>();
    public volatile int resets;
    private final StringBuilder buf = new StringBuilder();
    /** Firmware blocks received, by index (bytes as ISO-8859-1 text), and every index written, in order. */
    public final Map<Integer, String> blocks = new ConcurrentHashMap<>();
    public final List<Integer> blockWrites = new CopyOnWriteArrayList<>();
    public final Set<Integer> dropOnce = ConcurrentHashMap.newKeySet();
    public volatile int blockCount;
    public volatile String extCode;

    /** model: its seventh character picks the phone's output controller. */
    public LanlanixReceiverStandIn(String address, String name, Nmea nmea, String model) {
        super(address, name, nmea);
        this.model = model;
    }

    public String deviceInfoLine() {
        return Nmea.sentence("PLXDEV," + model + ",ID" + serial + ",RTK,Receiver," + serial + "," + firmware + ",HW1");
    }

    @Override
    protected void onWritten(byte[] b, int n) {
        super.onWritten(b, n);
        buf.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
        int nl;
        while ((nl = buf.indexOf("\n")) >= 0) {
            String line = buf.substring(0, nl).trim();
            if (line.startsWith("$PLXFW,")) {
                String[] f = line.split(",");
                int i = Integer.parseInt(f[1]), len = Integer.parseInt(f[4]);
                if (buf.length() < nl + 1 + len) break;
                blockCount = Integer.parseInt(f[2]);
                extCode = f[3];
                blockWrites.add(i);
                if (!dropOnce.remove(i)) blocks.put(i, buf.substring(nl + 1, nl + 1 + len));
                buf.delete(0, nl + 1 + len);
                continue;
            }
            buf.delete(0, nl + 1);
            String answer = answer(line);
            if (answer != null) {
                pause(replyDelayMs);
                send(answer);
            }
        }
    }

    private String answer(String line) {
        if (line.equals("WONCANPROTOCOLRESET")) {
            resets++;
            return deviceInfoLine();
        }
        if (!line.startsWith("$PLXCFG,")) return null;
        lines.add(line);
        String[] f = line.substring(8, line.lastIndexOf('*')).split(",", -1);
        switch (f[0]) {
            case "LASER":
                return Nmea.sentence("PLXLSR," + f[1]);
            case "NTRIP": // ip,port,mount point,Base64 account,mode (or CLOSE)
                return Nmea.sentence(f[1].equals("CLOSE") ? "PLXNTR,,0,,,0" : "PLXNTR," + f[1] + "," + f[2] + "," + f[4] + "," + f[3] + "," + f[5]);
            case "CHECKFW":
                StringBuilder missing = new StringBuilder("PLXFWM");
                for (int i = 0; i < blockCount; i++) if (!blocks.containsKey(i)) missing.append(',').append(i);
                return Nmea.sentence(missing.toString());
            case "IMURATE":
                return Nmea.sentence("PLXIMU," + imu);
            case "DEVINFO":
                return deviceInfoLine();
            default:
                return null;
        }
    }

    /** The firmware image as received, or null while a block is missing. */
    public byte[] image() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < blockCount; i++) {
            if (!blocks.containsKey(i)) return null;
            b.append(blocks.get(i));
        }
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
