/*
 * Checks the USB serial bridge against the loopback adapter, which echoes every written byte and
 * records line coding and control lines. Plugging, discovery and the permission answer must come
 * before open. The tests cover discovery results, baud rates, DTR/RTS handling, unplugging, and a
 * link that is written to but never read.
 */
package de.brirobex.dsploganalyzer;

import static org.junit.Assert.assertEquals;

import host.CdcDevice;
import host.Start;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    private final Start app = new Start();

    private String call(String line) throws Exception {
        return AppTest.run(app, line);
    }

    /**
     * Polls every 10 ms, at most milliseconds / 10 times, until read returns something other than
     * "". "null" counts as an answer and ends the wait.
     */
    private String readWithin(int milliseconds) throws Exception {
        String data = "";
        for (int wait = 0; wait < milliseconds / 10 && "".equals(data); wait++) {
            Thread.sleep(10);
            data = call("read");
        }
        return data;
    }

    private void openFirst() throws Exception {
        call("!plug");
        call("discover");
        call("!allow");
        // The port id joins the device id 1003 (bus 1 × 1000 + device 3, taken from the device
        // path) with ":0".
        assertEquals("", call("open \"1003:0\" 115200"));
    }

    @Test public void serialLinkLoopsDataUntilUnplugged() throws Exception {
        call("!plug");
        call("discover");
        // Discovery stays pending until the permission request is answered.
        assertEquals("{\"pending\":true}", call("discovered"));
        call("!allow");
        // vid 11914 and pid 10 are the adapter's 0x2e8a and 0x000a in decimal.
        assertEquals("{\"ports\":[{\"id\":\"1003:0\",\"vid\":11914,\"pid\":10,\"name\":\"CdcAcm USB (1003:0)\",\"adapter\":\"11914:10:0:CDC3\"}]}", call("discovered"));
        assertEquals("", call("open \"1003:0\" 115200"));
        assertEquals("", call("signals 1 0"));
        assertEquals("115200 8N1 DTR 1 RTS 0", CdcDevice.line());
        assertEquals("", call("write \"aGVsbG8=\""));
        // The loopback sends the written bytes back, so read returns the same base64.
        assertEquals("aGVsbG8=", readWithin(2000));
        call("!unplug");
        // After unplugging, read gives "null" instead of "": the link is gone.
        assertEquals("null", call("read"));
    }

    @Test public void permissionWalk() throws Exception {
        call("discover");
        // With nothing plugged in, discovery reports noPorts.
        assertEquals("{\"errorCode\":\"noPorts\"}", call("discovered"));
        call("!plug");
        call("!plug");
        call("discover");
        // The harness replies "allowed <id>" or "denied <id>", and the id is cut out of that
        // reply.
        String allowed = call("!allow").substring("allowed ".length());
        String denied = call("!deny").substring("denied ".length());
        JSONArray ports = new JSONObject(call("discovered")).getJSONArray("ports");
        assertEquals(1, ports.length());
        assertEquals(allowed + ":0", ports.getJSONObject(0).getString("id"));
        // Only the allowed adapter is listed. Opening the denied one fails for missing permission.
        assertEquals("USB permission missing.", call("open \"" + denied + ":0\" 115200"));
    }

    @Test public void deniedAloneReportsDenied() throws Exception {
        call("!plug");
        call("discover");
        call("!deny");
        assertEquals("{\"errorCode\":\"denied\"}", call("discovered"));
        assertEquals("USB permission missing.", call("open \"1003:0\" 115200"));
    }

    @Test public void bauds() throws Exception {
        openFirst();
        assertEquals("", call("setBaud 256000"));
        assertEquals("256000 8N1 DTR 0 RTS 0", CdcDevice.line());
        // 9600 is refused both as a change on an open link and at open. The failed open leaves no
        // link, so read gives "null".
        assertEquals("USB baud rate could not be changed.", call("setBaud 9600"));
        assertEquals("USB port could not be opened: Unsupported baud rate.", call("open \"1003:0\" 9600"));
        assertEquals("null", call("read"));
    }

    @Test public void negativeSignalLeavesLine() throws Exception {
        openFirst();
        call("signals 1 0");
        // -1 leaves that line as it was: DTR stays 1 after the first call, and RTS stays 1 after
        // the second.
        call("signals -1 1");
        assertEquals("115200 8N1 DTR 1 RTS 1", CdcDevice.line());
        call("signals 0 -1");
        assertEquals("115200 8N1 DTR 0 RTS 1", CdcDevice.line());
    }

    @Test public void otherDetachKeepsLinkAndFullQueueFails() throws Exception {
        openFirst();
        call("!plug");
        // Unplugging another device (1004) leaves the open link running, and read gives "" because
        // no data has arrived yet.
        assertEquals("unplugged 1004", call("!unplug 1004"));
        assertEquals("", call("read"));
        // 65 echoed chunks are written and never read. After the pause read gives "null", meaning
        // the link has ended.
        for (int chunk = 0; chunk < 65; chunk++) {
            call("write \"eA==\"");
            Thread.sleep(15);
        }
        Thread.sleep(100);
        assertEquals("null", call("read"));
    }
}
