/*
 * Tests the app's network side. This covers the HTTP helper bridge (prepare, write body chunks,
 * start, poll, read, close) and its allow-list of endpoints. It also covers how a network is
 * chosen for the device or for the internet. Last come the loader self-update flow and the content
 * provider that hands staged update packages to the system installer.
 */
package de.brirobex.dsploganalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import host.NetworkLink;
import host.Start;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    /**
     * This is the one vendor URL the allow-list accepts, and only for GET. Its route is
     * percent-encoded in the query.
     */
    private static final String ACCESS = "https://vendor.example/?rest_route=%2Fvendor-dsp%2Fv1%2Fanalyzer-access";
    private final Start app = new Start();

    private String call(String line) throws Exception {
        return AppTest.run(app, line);
    }

    /**
     * Polls at most 200 times, 25 ms apart (about 5 s), until the status holds "done":true, then
     * fetches it once more and parses it. If the wait runs out, the last unfinished status is
     * returned.
     */
    private JSONObject finished(String poll) throws Exception {
        for (int wait = 0; wait < 200 && !call(poll).contains("\"done\":true"); wait++) Thread.sleep(25);
        return new JSONObject(call(poll));
    }

    /** Prepares, writes the chunks, starts and waits; gives the status and the body read back. */
    private String http(String url, String method, String headers, int limit, String... chunks) throws Exception {
        int length = 0;
        // The body length that httpPrepare needs is the sum of the decoded chunk sizes, so the
        // writes must match it exactly.
        for (String chunk : chunks) length += Base64.decode(chunk, Base64.DEFAULT).length;
        // The arguments are URL, method, headers as a quoted JSON string (JSONObject.quote escapes
        // the object), response size limit, and body length.
        assertEquals("", call("httpPrepare \"" + url + "\" \"" + method + "\" " + JSONObject.quote(headers) + " " + limit + " " + length));
        for (String chunk : chunks) assertEquals("", call("httpWrite \"" + chunk + "\""));
        assertEquals("", call("httpStart"));
        JSONObject status = finished("httpStatus");
        // A status without length (an error) has no body. Otherwise the whole body is read from
        // offset 0 and decoded from base64.
        String body = status.has("length") ? new String(Base64.decode(call("httpRead 0 " + status.getInt("length")), Base64.DEFAULT)) : "";
        call("httpClose");
        // Status JSON and body are joined with nothing between, so one string comparison checks
        // both.
        return status.toString() + body;
    }

    @Test public void httpHelperReachesVendorAndMiniDisplay() throws Exception {
        // The vendor refuses with 403. The length 20 is the body {"code":"forbidden"}: 1 + 6 + 1 +
        // 11 + 1 characters.
        assertEquals("{\"status\":403,\"length\":20,\"ota\":\"Kein Zugang für dieses Gerät.\",\"done\":true}{\"code\":\"forbidden\"}", http(ACCESS, "GET", "{}", 24576));
        // Four of these headers are the ones the device later reports; X-Other is added to show
        // that unlisted headers are dropped.
        String headers = "{\"Content-Type\":\"application/octet-stream\",\"X-OTA-Token\":\"t\",\"X-Dtc-Commit\":\"c\",\"X-WE-Developer\":\"d\",\"X-Other\":\"o\"}";
        // The device's count of 5 equals the summed chunk sizes from http. The length 14 is
        // {"received":5}.
        assertEquals("{\"status\":200,\"length\":14,\"done\":true}{\"received\":5}", http("http://127.0.0.1/api/eol", "POST", headers, 24576, "YWI=", "Y2Rl"));
        String info = http("http://127.0.0.1/api/info", "GET", "{}", 24576);
        // The body starts after the first closing brace, which works because the status object has
        // no nested objects.
        JSONObject device = new JSONObject(info.substring(info.indexOf("}") + 1));
        assertEquals(5, device.getInt("eolBytes"));
        assertEquals("36bbe50ed96841d10443bcb670d6554f0a34b761be67ec9c4a8ad2c0c44ca42c", device.getString("eolSha256"));
        JSONObject seen = device.getJSONObject("eolHeaders");
        // The device sees header names in lower case, and only the listed ones arrive.
        assertEquals("t", seen.getString("x-ota-token"));
        assertEquals("c", seen.getString("x-dtc-commit"));
        assertEquals("d", seen.getString("x-we-developer"));
        assertEquals("application/octet-stream", seen.getString("content-type"));
        assertFalse(seen.has("x-other"));
    }

    @Test public void httpHelperRules() throws Exception {
        // Each refusal here comes back as a plain message: a host outside the allow-list, a limit
        // of 0, a body on a GET, and a 9001-byte body with limit 100.
        assertEquals("Ungültige Update-Anfrage.", call("httpPrepare \"https://example.com/\" \"GET\" \"{}\" 100 0"));
        assertEquals("Ungültige Update-Anfrage.", call("httpPrepare \"" + ACCESS + "\" \"GET\" \"{}\" 0 0"));
        assertEquals("Ungültige Update-Anfrage.", call("httpPrepare \"" + ACCESS + "\" \"GET\" \"{}\" 100 4"));
        assertEquals("Ungültige Update-Anfrage.", call("httpPrepare \"http://127.0.0.1/api/eol\" \"POST\" \"{}\" 100 9001"));
        assertEquals("", call("httpPrepare \"http://127.0.0.1/api/eol\" \"POST\" \"{}\" 100 4"));
        // Starting before all 4 declared bytes are written is refused. So is a further write that
        // would pass them.
        assertEquals("Upload nicht vollständig.", call("httpStart"));
        assertEquals("", call("httpWrite \"YWI=\""));
        assertEquals("Upload ist größer als erwartet.", call("httpWrite \"YWJj\""));
        call("httpClose");
        // After httpClose nothing is prepared, so a write is rejected as an invalid block.
        assertEquals("Ungültiger Upload-Block.", call("httpWrite \"YWI=\""));
        // A response larger than the 10-byte limit ends as done with an error and no length, so
        // http reads no body.
        assertEquals("{\"error\":\"Datei größer als erwartet.\",\"done\":true}", http("http://127.0.0.1/api/info", "GET", "{}", 10));
        assertTrue(http(ACCESS.replace("://", "://www."), "GET", "{}", 24576).startsWith("{\"status\":403"));
    }

    @Test public void allowedEndpoints() throws Exception {
        assertTrue(LoaderHttp.allowed(new URL(ACCESS), "GET"));
        assertTrue(LoaderHttp.allowed(new URL(ACCESS.replace("://", "://www.")), "GET"));
        assertTrue(LoaderHttp.allowed(new URL("http://127.0.0.1/api/eol"), "POST"));
        // Each refused case changes one thing from an allowed request: scheme, explicit port,
        // fragment, route, user info, method, path, or device address.
        String[][] refused = {{ACCESS.replace("https", "http"), "GET"}, {ACCESS.replace(".example/", ".example:443/"), "GET"}, {ACCESS + "#x", "GET"},
            {ACCESS.replace("access", "other"), "GET"}, {ACCESS.replace("://", "://u@"), "GET"}, {ACCESS, "POST"}, {"http://127.0.0.1/api/info", "POST"},
            {"http://127.0.0.1/api/eol", "GET"}, {"https://127.0.0.1/api/eol", "POST"}, {"http://192.168.4.1/api/eol", "POST"}};
        // The URL is the failure message, so a broken case names itself.
        for (String[] request : refused) assertFalse(request[0], LoaderHttp.allowed(new URL(request[0]), request[1]));
    }

    @Test public void networkChoice() throws Exception {
        ConnectivityManager manager = app.activity.getSystemService(ConnectivityManager.class);
        // Asked for the device, acquire picks the Wi-Fi network; asked for the internet, it picks
        // the validated mobile one.
        assertEquals(ConnectivityManager.TYPE_WIFI, shadowOf(LoaderNetworks.acquire(manager, true, 100).network).getNetId());
        assertEquals(ConnectivityManager.TYPE_MOBILE, shadowOf(LoaderNetworks.acquire(manager, false, 100).network).getNetId());
        // New handles with the same net ids stand for the networks the manager already knows.
        Network wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), mobile = ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE);
        LinkProperties router = new LinkProperties();
        router.addLinkAddress(new LinkAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 4, 1}), 24));
        shadowOf(manager).setLinkProperties(wifi, router);
        try { LoaderNetworks.acquire(manager, true, 100); fail(); } catch (IOException expected) { assertEquals("Mit WE-Mini-Display verbinden.", expected.getMessage()); }
        // Mobile now lacks VALIDATED while Wi-Fi has it, so Wi-Fi is chosen for the internet.
        shadowOf(manager).setNetworkCapabilities(mobile, NetworkLink.capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_INTERNET));
        shadowOf(manager).setNetworkCapabilities(wifi, NetworkLink.capabilities(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        assertEquals(ConnectivityManager.TYPE_WIFI, shadowOf(LoaderNetworks.acquire(manager, false, 100).network).getNetId());
        // With neither network validated, acquiring for the internet fails.
        shadowOf(manager).setNetworkCapabilities(wifi, NetworkLink.capabilities(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET));
        try { LoaderNetworks.acquire(manager, false, 200); fail(); } catch (IOException expected) { assertTrue(expected.getMessage().startsWith("Kein Internetzugang.")); }
        // The failed wait leaves no network callback registered.
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
        Network vpn = ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN);
        NetworkInfo vpnInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).addNetwork(vpn, vpnInfo);
        shadowOf(manager).setActiveNetworkInfo(vpnInfo);
        // A VPN that is the active network and has only the VPN transport is still chosen for the
        // internet.
        shadowOf(manager).setNetworkCapabilities(vpn, NetworkLink.capabilities(NetworkCapabilities.TRANSPORT_VPN));
        assertEquals(ConnectivityManager.TYPE_VPN, shadowOf(LoaderNetworks.acquire(manager, false, 100).network).getNetId());
    }

    @Test public void loaderUpdatesRefuseWhatTheKeyDidNotSign() throws Exception {
        assertEquals("{\"version\":\"1.0.0\",\"build\":1}", call("loaderUpdateInfo"));
        // With no release published, a check finishes with value null.
        assertEquals("", call("loaderUpdateStart \"check\" 0"));
        assertEquals("{\"done\":true,\"value\":null}", finished("loaderUpdateStatus").toString());
        File apk = File.createTempFile("release", ".apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // Publishes a 3-byte file as build 2. The check still offers nothing.
        call("!release " + apk + " 2 1.0.1");
        assertEquals("", call("loaderUpdateStart \"check\" 0"));
        assertEquals("{\"done\":true,\"value\":null}", finished("loaderUpdateStatus").toString());
        // Installing build 2 without a check that offered it asks for a restart.
        assertEquals("Analyzer für eine neue Update-Prüfung neu starten.", call("loaderUpdateStart \"install\" 2"));
        assertEquals("Unbekannte Analyzer-Update-Anfrage.", call("loaderUpdateStart \"remove\" 2"));
        call("setTransferActive true");
        // While a transfer is active, installing is refused before anything else.
        assertEquals("Analyzer-Update erst nach dem Flashvorgang möglich.", call("loaderUpdateStart \"install\" 2"));
    }

    @Test public void loaderUpdateInstallBehindTheSignatureCheck() throws Exception {
        Robolectric.setupContentProvider(LoaderUpdateFiles.class, LoaderUpdateFiles.AUTHORITY);
        File apk = File.createTempFile("release", ".apk");
        // An existing package file from the project tree is used as the release, so the installer
        // gets real archive bytes.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        byte[] released = Files.readAllBytes(apk.toPath());
        call("!release " + apk + " 1 1.0.0");
        // The test alone stands in for a check() that accepted the release, which no key here can sign.
        JSONObject file = new JSONObject(new String(new URL("https://dsp.example/").openStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("release");
        // Builds the private Release from the decoded signed payload and the release object, and
        // sets it as the activity's available update. install then has an offer to act on.
        Constructor<?> release = Class.forName(LoaderUpdates.class.getName() + "$Release").getDeclaredConstructor(JSONObject.class, JSONObject.class);
        release.setAccessible(true);
        Field updates = MainActivity.class.getDeclaredField("loaderUpdates"), available = LoaderUpdates.class.getDeclaredField("available");
        updates.setAccessible(true);
        available.setAccessible(true);
        available.set(updates.get(app.activity), release.newInstance(new JSONObject(new String(Base64.decode(file.getString("signed"), Base64.NO_WRAP), StandardCharsets.UTF_8)), file));
        // Without permission to install packages, the call returns a message and opens the
        // unknown-sources settings for this package.
        assertTrue(call("loaderUpdateStart \"install\" 1").startsWith("Installation aus dieser Quelle erlauben"));
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:de.brirobex.dsploganalyzer", settings.getDataString());
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("", call("loaderUpdateStart \"install\" 1"));
        // Once installs are allowed, the install finishes with value true and hands the package to
        // the installer.
        assertEquals("{\"done\":true,\"value\":true}", finished("loaderUpdateStatus").toString());
        ShadowActivity.IntentForResult installer = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(LoaderUpdates.INSTALL_REQUEST, installer.requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
        // The package is served under a 32-hex-digit name, with read permission granted and the
        // package-archive MIME type, and its bytes equal the release.
        assertTrue(installer.intent.getDataString().matches("content://de\\.brirobex\\.dsploganalyzer\\.analyzerupdates/[a-f0-9]{32}\\.apk"));
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());
        assertTrue((installer.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(released, app.activity.getContentResolver().openInputStream(installer.intent.getData()).readAllBytes());
        // While the installer is pending, the transfer flag cannot be set.
        assertEquals("busy", call("setTransferActive true"));
        shadowOf(app.activity).receiveResult(installer.intent, Activity.RESULT_OK, null);
        // The installer's result removes every staged file.
        assertEquals(0, LoaderUpdateFiles.directory(app.activity).list().length);
        assertEquals("", call("setTransferActive false"));
        // Flipping one bit in the middle makes the package fail its checksum. The failed install
        // leaves nothing staged.
        released[released.length / 2] ^= 1;
        Files.write(apk.toPath(), released);
        assertEquals("", call("loaderUpdateStart \"install\" 1"));
        assertEquals("{\"done\":true,\"error\":\"Prüfsumme des Analyzer-Updates ist ungültig.\"}", finished("loaderUpdateStatus").toString());
        assertEquals(0, LoaderUpdateFiles.directory(app.activity).list().length);
    }

    /**
     * The provider serves only a lowercase 32-hex-digit name ending in .apk, directly in its
     * directory. query gives display name and size (3 bytes here), and writes are refused.
     */
    @Test public void updateFilesServeOnlyPackageNames() throws Exception {
        Robolectric.setupContentProvider(LoaderUpdateFiles.class, LoaderUpdateFiles.AUTHORITY);
        File directory = LoaderUpdateFiles.directory(app.activity);
        directory.mkdirs();
        String name = "0123456789abcdef0123456789abcdef.apk";
        Files.write(new File(directory, name).toPath(), new byte[] {7, 7, 7});
        ContentResolver resolver = app.activity.getContentResolver();
        Uri good = Uri.parse("content://" + LoaderUpdateFiles.AUTHORITY + "/" + name);
        try (Cursor cursor = resolver.query(good, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Example-DSP-Log-Analyzer.apk", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        assertEquals(3, resolver.openInputStream(good).readAllBytes().length);
        // Parent path, upper case, subdirectory and another extension each give a null query and
        // no stream.
        for (String bad : new String[] {"../" + name, name.toUpperCase(), "x/" + name, name.replace(".apk", ".zip")}) {
            Uri uri = Uri.parse("content://" + LoaderUpdateFiles.AUTHORITY + "/" + bad);
            assertNull(bad, resolver.query(uri, null, null, null, null));
            try { resolver.openInputStream(uri); fail(bad); } catch (FileNotFoundException expected) { }
        }
        try { resolver.openOutputStream(good); fail(); } catch (FileNotFoundException expected) { }
    }
}
