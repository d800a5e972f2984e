/*
 * Stands in for the receiver's firmware loader, for the receiver stand-ins: it picks the firmware blocks out
 * of the bytes the phone writes (a $PLXFW,index,count,extCode,length line, then that many bytes), keeps them
 * by index and gives the $PLXFWM answer to CHECKFW, listing the indexes it lacks. Indexes in
 * {@link #dropOnce} are lost the first time they come.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirmwareLoader {
    public final Map<Integer, byte[]> blocks = new ConcurrentHashMap<>();
    /** Every block index written, in order. */
    public final List<Integer> writes = new CopyOnWriteArrayList<>();
    public final Set<Integer> dropOnce = ConcurrentHashMap.newKeySet();
    public volatile int count;
    public volatile String extCode;
    private final StringBuilder line = new StringBuilder();
    private ByteArrayOutputStream data;
    private int index, left;

    /** One byte from the phone; true when it is block data (head lines go on to the stand-in's own lines). */
    public synchronized boolean take(byte c) {
        if (left > 0) {
            data.write(c);
            if (--left == 0) {
                writes.add(index);
                if (!dropOnce.remove(index)) blocks.put(index, data.toByteArray());
            }
            return true;
        }
        if (c != '\n') {
            if (line.length() == 80) line.deleteCharAt(0);
            line.append((char) (c & 0xFF));
            return false;
        }
        String l = line.toString();
        line.setLength(0);
        String[] f = l.substring(Math.max(0, l.lastIndexOf("$PLXFW,"))).trim().split(",");
        if (f[0].equals("$PLXFW") && f.length == 5) {
            index = Integer.parseInt(f[1]);
            count = Integer.parseInt(f[2]);
            extCode = f[3];
            left = Integer.parseInt(f[4]);
            data = new ByteArrayOutputStream();
        }
        return false;
    }

    /** The answer to CHECKFW. */
    public String missing() {
        StringBuilder m = new StringBuilder("PLXFWM");
        for (int i = 0; i < count; i++) if (!blocks.containsKey(i)) m.append(',').append(i);
        return Nmea.sentence(m.toString());
    }

    /** The firmware image as received, or null while a block is missing. */
    public byte[] image() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            if (!blocks.containsKey(i)) return null;
            b.writeBytes(blocks.get(i));
        }
        return b.toByteArray();
    }
}
