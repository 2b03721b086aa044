/*
 * The start, the host's part and not the app's: runs the app's real MainActivity under Robolectric
 * (the app's Android here) with the real manifest, resources and assets, and plays the page's
 * script, the user and the system from lines on standard input, since no JavaScript runs here.
 * "name arg..." calls that method of the AnalyzerNative bridge with JSON arguments and prints what
 * it returned; lines starting with "!" answer dialogs, plug and unplug the stand-in USB adapter
 * (CdcDevice), give the update catalog a release, press Back or wait. The stand-in servers and
 * networks (Servers, NetworkLink) start with it.
 */
package host;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import de.brirobex.dsploganalyzer.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String PAGE = "https://dsp-log-analyzer.invalid/";
    /** Bridge calls come from one thread of their own, as from the WebView's JavaScript thread. */
    private static final ExecutorService javascript = Executors.newSingleThreadExecutor();

    public static void main(String[] args) {
        System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    { CdcDevice.forget(); UsbDialog.forget(); }
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final WebView view = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    public final Object bridge = shadowOf(view).getJavascriptInterface("AnalyzerNative");
    final UsbManager usb = activity.getSystemService(UsbManager.class);
    final List<UsbDevice> plugged = new ArrayList<>();
    { try { Servers.start(); NetworkLink.connect(activity.getSystemService(ConnectivityManager.class)); } catch (Exception error) { throw new IllegalStateException(error); } }

    @Test public void run() throws Exception {
        System.out.println("page loaded: " + shadowOf(view).getLastLoadedUrl());
        for (String name : new String[] {"index.html", "style.css", "analyzer.js", "logo.png"}) {
            WebResourceResponse response = request("GET", PAGE + name);
            System.out.println(name + ": " + response.getStatusCode() + " " + response.getMimeType() + " " + response.getData().readAllBytes().length + " bytes");
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isBlank()) System.out.println(line.startsWith("!") ? act(line.substring(1).trim().split("\\s+")) : call(line.trim()));
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause().stop().destroy();
        System.out.println("ended");
    }

    /** What the app's request interception answers for a page load of url. */
    public WebResourceResponse request(String method, String url) {
        // The request built here has fixed answers: isForMainFrame is false even for a top-level
        // page such as index.html, for which a WebView reports true, and it carries no headers,
        // while a WebView passes along the headers of the request it made.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /** Calls a bridge method as the page would, from "name arg arg ..." with JSON arguments. */
    public String call(String line) throws Exception {
        String name = line.split("\\s+")[0];
        JSONTokener tokens = new JSONTokener(line.substring(name.length()).trim());
        List<Object> values = new ArrayList<>();
        while (tokens.more()) values.add(tokens.nextValue());
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != values.size()) continue;
            Object[] arguments = new Object[values.size()];
            for (int index = 0; index < arguments.length; index++) {
                Object value = values.get(index); Class<?> type = method.getParameterTypes()[index];
                arguments[index] = type == int.class ? ((Number) value).intValue() : type == boolean.class ? value : value == JSONObject.NULL ? null : value.toString();
            }
            try {
                Object result = javascript.submit(() -> method.invoke(bridge, arguments)).get();
                return method.getReturnType() == void.class ? "undefined" : result == null ? "null" : JSONObject.quote(result.toString());
            } catch (java.util.concurrent.ExecutionException error) {
                Throwable cause = error.getCause() instanceof InvocationTargetException ? error.getCause().getCause() : error.getCause();
                return "error: " + cause;
            }
        }
        return "no bridge method " + name + " taking " + values.size() + " arguments";
    }

    /** The user's and the system's part. */
    public String act(String[] words) throws Exception {
        List<String> files = Arrays.asList(words).subList(1, words.length);
        switch (words[0]) {
            case "save":
            case "cancel": {
                ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
                if (dialog == null || dialog.requestCode != 703) return "no create-document dialog open";
                String title = dialog.intent.getStringExtra(Intent.EXTRA_TITLE);
                if (files.isEmpty()) { shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null); return "dialog for " + title + " cancelled"; }
                Uri document = uri(files.get(0));
                shadowOf(activity.getContentResolver()).registerOutputStream(document, new FileOutputStream(files.get(0)));
                shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().setData(document));
                return "dialog for " + title + " saved to " + document;
            }
            case "choose": {
                shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> System.out.println("page received " + Arrays.toString(uris)), null);
                ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
                Intent picked = files.isEmpty() ? null : new Intent().setData(uri(files.get(0)));
                if (files.size() > 1) {
                    ClipData clip = ClipData.newRawUri("", uri(files.get(0)));
                    for (String file : files.subList(1, files.size())) clip.addItem(new ClipData.Item(uri(file)));
                    picked = new Intent();
                    picked.setClipData(clip);
                }
                shadowOf(activity).receiveResult(chooser.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
                return "chooser answered with " + files.size() + " files";
            }
            case "plug": {
                UsbDevice device = CdcDevice.create(3 + plugged.size());
                plugged.add(device);
                shadowOf(usb).addOrUpdateUsbDevice(device, false);
                return "plugged " + device.getProductName() + " " + device.getDeviceId();
            }
            case "unplug": {
                UsbDevice device = UsbDialog.opened;
                for (UsbDevice other : plugged) if (files.contains(String.valueOf(other.getDeviceId()))) device = other;
                if (device == null) return "no device in use";
                shadowOf(usb).removeUsbDevice(device);
                activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
                return "unplugged " + device.getDeviceId();
            }
            case "allow":
            case "deny":
                return UsbDialog.answer(usb, words[0].equals("allow"));
            case "line":
                return CdcDevice.line();
            case "release":
                return Servers.release(new File(files.get(0)), Integer.parseInt(files.get(1)), files.get(2));
            case "back":
                activity.onBackPressed();
                return activity.isFinishing() ? "activity finishing" : "activity stays open";
            case "wait":
                Thread.sleep(Long.parseLong(files.get(0)));
                return "waited " + files.get(0) + " ms";
            default:
                return "unknown command !" + words[0];
        }
    }

    public static Uri uri(String file) {
        return Uri.fromFile(new File(file).getAbsoluteFile());
    }
}
