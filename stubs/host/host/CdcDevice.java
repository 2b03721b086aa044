/*
 * Stand-in for a real CDC ACM USB serial adapter, attached to Robolectric's UsbManager: a
 * communication interface and a data interface with one bulk IN and one bulk OUT endpoint. As the
 * shadow of its UsbDeviceConnection it answers like a loopback adapter, sending back by bulk IN
 * every byte the app writes by bulk OUT, and it records the line coding and control-line state it was last sent.
 */
package host;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class CdcDevice extends ShadowUsbDeviceConnection {
    /** The last SET_LINE_CODING bytes and SET_CONTROL_LINE_STATE value any adapter received. */
    public static volatile byte[] coding = new byte[7];
    public static volatile int lines;

    /** Adapter number n is device /dev/bus/usb/001/n, so its device id is 1000 + n. */
    public static UsbDevice create(int number) {
        UsbInterface control = new UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        return new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", number), 0x2e8a, 0x000a, UsbConstants.USB_CLASS_MISC, 2, 1, "Stand-in", "CDC serial adapter", "1.00",
                new UsbConfiguration[] {configuration}, "CDC" + number, false, false, false, false, false).build(new IUsbSerialReader.Default() {
                    @Override public String getSerial(String packageName) { return "CDC" + number; }
                });
    }

    /** The start begins with no adapter state left from an earlier run in the same process. */
    static void forget() {
        coding = new byte[7];
        lines = 0;
    }

    /** The system's device id, bus * 1000 + device number, worked out from the device's path. */
    @Implements(UsbDevice.class)
    public static class Id {
        @Implementation protected static int native_get_device_id(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
        }
    }

    /** "115200 8N1 DTR 1 RTS 0" */
    public static String line() {
        int baud = (coding[0] & 255) | (coding[1] & 255) << 8 | (coding[2] & 255) << 16 | (coding[3] & 255) << 24;
        return baud + " " + coding[6] + "NOEMS".charAt(coding[5]) + (coding[4] == 0 ? "1" : coding[4] == 1 ? "1.5" : "2") + " DTR " + (lines & 1) + " RTS " + (lines >> 1 & 1);
    }

    @Implementation @Override protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request == 0x20) coding = Arrays.copyOf(buffer, length);
        if (request == 0x22) lines = value;
        return length;
    }

    /** Bytes the app wrote by bulk OUT, waiting to be read back by bulk IN. */
    private final ByteArrayOutputStream looped = new ByteArrayOutputStream();
    private boolean closed;

    @Implementation @Override protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** As on a real adapter, a timeout of 0 waits for data without end, and a closed link answers -1. */
    @Implementation @Override protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && !closed) {
            looped.write(buffer, offset, length);
            notifyAll();
            return length;
        }
        long deadline = System.currentTimeMillis() + timeout;
        try {
            while (looped.size() == 0 && !closed) {
                if (timeout != 0 && deadline <= System.currentTimeMillis()) return -1;
                wait(timeout == 0 ? 0 : Math.max(1, deadline - System.currentTimeMillis()));
            }
        } catch (InterruptedException interrupted) {
            return -1;
        }
        if (closed) return -1;
        byte[] data = looped.toByteArray();
        int count = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, offset, count);
        looped.reset();
        looped.write(data, count, data.length - count);
        return count;
    }

    @Implementation protected synchronized void close() {
        closed = true;
        notifyAll();
    }
}
