/*
 * Stands in for the receiver at the far end of com.lanlanix.device's classic Bluetooth link (the dialect
 * the native codec stand-in standin.DeviceLibrary speaks), on {@link ReceiverStandIn}'s socket: it
 * answers the protocol reset with its $PLXDEV device line, streams NMEA from {@link #nmea}, records each
 * $PLXCFG command line in {@link #lines}, answers LASER with its $PLXLSR state, NTRIP with its $PLXNTR
 * account, IMURATE with a $PLXIMU line of {@link #imu}, DEVINFO with the device line and CHECKFW from the
 * firmware blocks its {@link #loader} took.
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LanlanixReceiverStandIn extends ReceiverStandIn {
    public volatile String model, serial = "SN0001", firmware = "1.0.0";
    /** IMU values (acceleration x y z, angular rate x y z) sent when the phone sets the IMU rate. */
    public volatile String imu = "0.5,0.25,9.75,0.01,0.02,0.03";
    public final List<String> lines = new CopyOnWriteArrayList<>();
    public volatile int resets;
    private final StringBuilder buf = new StringBuilder();
    public final FirmwareLoader loader = new FirmwareLoader();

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
        for (int i = 0; i < n; i++) if (!loader.take(b[i])) buf.append((char) (b[i] & 0xFF));
        int nl;
        while ((nl = buf.indexOf("\n")) >= 0) {
            String line = buf.substring(0, nl).trim();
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
                return loader.missing();
            case "IMURATE":
                return Nmea.sentence("PLXIMU," + imu);
            case "DEVINFO":
                return deviceInfoLine();
            default:
                return null;
        }
    }
}
