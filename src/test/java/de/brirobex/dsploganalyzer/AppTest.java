/*
 * Drives the app through the Start harness under Robolectric and checks what a user of the page
 * would notice. The tests cover which resources the web view is served, the recording library's
 * put/list/get/delete rules, the export flow, the transfer flag that holds back the back key, the
 * chunked digest, and the file chooser plus teardown. Each bridge call goes through run, which
 * drains the main looper afterwards so work posted by the call has finished before any assert.
 */
package de.brirobex.dsploganalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import host.Start;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit makes a new instance for every test method, so each test starts from its own freshly
     * built app.
     */
    private final Start app = new Start();

    private String call(String line) throws Exception {
        return run(app, line);
    }

    /** Runs a start line as typed, then the main looper, and gives a returned string unquoted. */
    static String run(Start app, String line) throws Exception {
        // A leading "!" marks a harness action: the rest is split on single spaces and handed to
        // act, so such an argument cannot itself contain a space. For example "!release /tmp/r.apk
        // 2 1.0.1" becomes act(["release", "/tmp/r.apk", "2", "1.0.1"]). Any other line goes whole
        // to call as a bridge call.
        String result = line.startsWith("!") ? app.act(line.substring(1).split(" ")) : app.call(line);
        // Without idling, callbacks the call posted to the main thread would not have run yet when
        // the test inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
        // A result that starts with a quote is a JSON string literal. Wrapping it as the value of
        // a one-key object lets JSONObject unescape it, so "\"busy\"" comes back as busy. Objects,
        // "null" and "" are returned as they are.
        return result.startsWith("\"") ? new JSONObject("{\"v\":" + result + "}").getString("v") : result;
    }

    /**
     * Builds a base64 recording of size bytes: the 8-byte header text, zero padding, and a
     * trailing SHA-256 over everything before the last 32 bytes. size must be at least 32.
     */
    private static String blob(int size) throws Exception {
        byte[] bytes = Arrays.copyOf("WELOG001".getBytes(), size);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // For blob(96) this hashes bytes 0 to 63: the 8 header bytes and 56 zeros.
        digest.update(bytes, 0, size - 32);
        System.arraycopy(digest.digest(), 0, bytes, size - 32, 32);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * The web view must have loaded the start page. Each of the four resources must come back as
     * 200 with its MIME type, a CSP allowing scripts only from self, and a non-empty body.
     */
    @Test public void startsAndServesOnlyItsPage() throws Exception {
        assertEquals("https://dsp-log-analyzer.invalid/index.html", shadowOf(app.view).getLastLoadedUrl());
        for (String name : new String[] {"index.html:text/html", "style.css:text/css", "analyzer.js:text/javascript", "logo.png:image/png"}) {
            WebResourceResponse page = app.request("GET", "https://dsp-log-analyzer.invalid/" + name.split(":")[0]);
            assertEquals(200, page.getStatusCode());
            assertEquals(name.split(":")[1], page.getMimeType());
            assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
            assertTrue(page.getData().readAllBytes().length > 0);
        }
        // Each URL differs from a served one in exactly one part: path, host, explicit port, or
        // user info. Each must give an empty 404.
        for (String url : new String[] {"https://dsp-log-analyzer.invalid/other.html", "https://example.invalid/index.html",
                "https://dsp-log-analyzer.invalid:8443/index.html", "https://user@dsp-log-analyzer.invalid/index.html"}) {
            WebResourceResponse missing = app.request("GET", url);
            assertEquals(404, missing.getStatusCode());
            assertEquals(0, missing.getData().readAllBytes().length);
        }
        // The served page requested with POST instead of GET is refused as well.
        assertEquals(404, app.request("POST", "https://dsp-log-analyzer.invalid/index.html").getStatusCode());
    }

    @Test public void libraryStoresListsAndDeletes() throws Exception {
        // This is the JSON tail that follows the bytes value, starting with the comma; it also
        // supplies the object's closing brace.
        String entry = ",\"slot\":1,\"name\":\"Run\",\"serial\":\"S1\",\"variant\":\"A\",\"duration\":3,\"filename\":\"run.welog\"}";
        String first = new JSONObject(call("library {\"action\":\"put\",\"bytes\":\"" + blob(96) + "\"" + entry)).getJSONObject("value").getString("id");
        // The pause keeps the two puts apart in time. The list below gives the second entry first.
        Thread.sleep(5);
        // A recording of 131,168 bytes is accepted like the 96-byte one.
        String second = new JSONObject(call("library {\"action\":\"put\",\"bytes\":\"" + blob(131_168) + "\"" + entry)).getJSONObject("value").getString("id");
        // The text is org.json's message for a missing key, passed through as the error.
        assertEquals("{\"error\":\"No value for serial\"}", call("library {\"action\":\"put\",\"bytes\":\"" + blob(96) + "\"" + entry.replace("\"serial\":\"S1\",", "")));
        // An empty file with a well-formed 32-character name is counted under unreadable instead
        // of breaking the listing.
        new File(app.activity.getFilesDir(), "recordings/" + "0".repeat(32) + ".json").createNewFile();
        JSONObject list = new JSONObject(call("library {\"action\":\"list\"}")).getJSONObject("value");
        assertEquals(second, list.getJSONArray("entries").getJSONObject(0).getString("id"));
        assertEquals(first, list.getJSONArray("entries").getJSONObject(1).getString("id"));
        assertEquals(1, list.getInt("unreadable"));
        assertEquals("Run", new JSONObject(call("library {\"action\":\"get\",\"id\":\"" + first + "\"}")).getJSONObject("value").getString("name"));
        assertEquals("{\"value\":null}", call("library {\"action\":\"delete\",\"id\":\"" + first + "\"}"));
        assertTrue(new JSONObject(call("library {\"action\":\"get\",\"id\":\"" + first + "\"}")).has("error"));
        // Deleting an id that is already gone is reported as invalidEntry, not as success.
        assertEquals("{\"error\":\"invalidEntry\"}", call("library {\"action\":\"delete\",\"id\":\"" + first + "\"}"));
        // An id holding a path component is refused before any file is touched.
        assertEquals("{\"error\":\"invalidEntry\"}", call("library {\"action\":\"get\",\"id\":\"../x\"}"));
        // Base64 characters 20 to 23 encode payload bytes 15 to 17. In blob(96) those are zero
        // padding ("AAAA"); replacing them with "BBBB" makes them non-zero, so the trailing
        // SHA-256 no longer matches.
        String broken = blob(96).substring(0, 20) + "BBBB" + blob(96).substring(24);
        assertEquals("{\"error\":\"invalidEntry\"}", call("library {\"action\":\"put\",\"bytes\":\"" + broken + "\"" + entry));
        // The entry is otherwise valid, so the refusal comes from slot 5 alone.
        assertEquals("{\"error\":\"invalidEntry\"}", call("library {\"action\":\"put\",\"bytes\":\"" + blob(96) + "\"" + entry.replace("\"slot\":1", "\"slot\":5")));
        assertEquals("{\"error\":\"invalidRequest\"}", call("library {\"action\":\"rename\"}"));
        assertEquals("{\"value\":null}", call("library {\"action\":\"preferences\",\"value\":{\"theme\":\"dark\"}}"));
        assertEquals("dark", new JSONObject(call("library {\"action\":\"preferences\"}")).getJSONObject("value").getString("theme"));
    }

    @Test public void exportWritesThePickedDocument() throws Exception {
        File target = File.createTempFile("export", ".csv");
        // "" means the export was started. A second export while the first waits for a target gets
        // busy.
        assertEquals("", call("exportFile \"log.csv\" \"YSxi\""));
        assertEquals("busy", call("exportFile \"other.csv\" \"YSxi\""));
        // Picking the document by hand passes the temp file's path as the chosen target.
        app.act(new String[] {"save", target.getPath()});
        // Polls at most 100 times, 20 ms apart (about 2 s), until the write reports done.
        for (int wait = 0; wait < 100 && !call("exportStatus").contains("done"); wait++) Thread.sleep(20);
        assertEquals("{\"done\":true}", call("exportStatus"));
        assertEquals("a,b", Files.readString(target.toPath()));
        // Names containing a slash or a CR LF, or using another extension, are refused. A .welog
        // name is accepted.
        assertEquals("invalidRequest", call("exportFile \"a/b.csv\" \"YSxi\""));
        assertEquals("invalidRequest", call("exportFile \"a\\r\\nb.csv\" \"YSxi\""));
        assertEquals("invalidRequest", call("exportFile \"log.txt\" \"YSxi\""));
        assertEquals("", call("exportFile \"log.welog\" \"YSxi\""));
        // Cancelling the picker still ends the export as done, with cancelled set.
        app.act(new String[] {"cancel"});
        assertEquals("{\"done\":true,\"cancelled\":true}", call("exportStatus"));
    }

    @Test public void transferFlagHoldsBack() throws Exception {
        assertEquals("", call("setTransferActive true"));
        // Setting the flag when it is already set gives busy. While it is set, back leaves the
        // activity open.
        assertEquals("busy", call("setTransferActive true"));
        assertEquals("activity stays open", app.act(new String[] {"back"}));
        assertEquals("", call("setTransferActive false"));
        assertEquals("activity finishing", app.act(new String[] {"back"}));
    }

    @Test public void digestHashesChunks() throws Exception {
        // true selects a digest that gives 64 hex digits; false selects one that gives 32.
        call("digestStart true");
        // Two chunks feed one running digest, and digestEnd returns its hex value.
        call("digestChunk \"YWI=\"");
        call("digestChunk \"Yw==\"");
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("digestEnd"));
        // A second digestEnd with no chunks gives a different value, so an ended digest keeps none
        // of its data.
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", call("digestEnd"));
        call("digestStart false");
        call("digestChunk \"YWJj\"");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", call("digestEnd"));
    }

    @Test public void fileChooserAndCleanup() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream console = System.out;
        // The harness reports chooser results on standard output, so that output is captured here.
        System.setOut(new java.io.PrintStream(out, true));
        try {
            app.act(new String[] {"choose", "a", "b"});
            // choose with no names delivers null to the page.
            app.act(new String[] {"choose"});
            // Opens a chooser whose callback prints "pending". The expected output shows that
            // destroying the activity answers it with null.
            shadowOf(app.view).getWebChromeClient().onShowFileChooser(app.view, uris -> System.out.println("pending " + uris), null);
            app.controller.pause().stop().destroy();
        } finally {
            // Restoring in finally keeps standard output captured only for this test, even when a
            // step fails.
            System.setOut(console);
        }
        String a = Start.uri("a").toString(), b = Start.uri("b").toString();
        assertEquals("page received [" + a + ", " + b + "]\npage received null\npending null\n", out.toString());
        // After destroy the page's native bridge is no longer attached to the web view.
        assertNull(shadowOf(app.view).getJavascriptInterface("AnalyzerNative"));
    }
}
