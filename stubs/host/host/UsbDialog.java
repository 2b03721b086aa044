/*
 * Stand-in for the system's USB permission dialog, which Robolectric's UsbManager lacks: a
 * request waits for the user's answer, given by the start's !allow or !deny. It also remembers
 * the device last opened, the one !unplug takes away.
 */
package host;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbDialog extends ShadowUsbManager {
    static UsbDevice asked, opened;
    private static PendingIntent answer;

    @Implementation protected void requestPermission(UsbDevice device, PendingIntent reply) {
        asked = device;
        answer = reply;
        System.out.println("USB permission asked for " + device.getProductName() + " " + device.getDeviceId());
    }

    @Implementation @Override protected UsbDeviceConnection openDevice(UsbDevice device) {
        opened = device;
        return super.openDevice(device);
    }

    /** The user's answer; the app hears it through its own PendingIntent. */
    static String answer(UsbManager usb, boolean allow) throws Exception {
        if (answer == null) return "no USB permission dialog open";
        if (allow) usb.grantPermission(asked);
        PendingIntent reply = answer;
        answer = null;
        reply.send();
        return (allow ? "allowed " : "denied ") + asked.getDeviceId();
    }

    /** The start begins with no adapter state left from an earlier run in the same process. */
    static void forget() {
        asked = opened = null;
        answer = null;
    }
}
