/*
 * Hosts the analyzer's web UI in a WebView and exposes a JavaScript bridge named AnalyzerNative
 * that forwards page calls to recording storage, file export, loader updates, an HTTP helper,
 * SHA-256/MD5 hashing and a USB serial link. Page assets are served from the app's ui asset folder
 * under a fixed https host; every other request gets an empty 404. USB discovery is asynchronous:
 * discover() schedules findPorts on the UI thread, askNext asks for permission one device at a
 * time, the broadcast receiver resumes the walk after each answer, and the finished JSON is left
 * in discovery for the page to poll. At most one open serial link is held in wire, replaced by
 * open() and cleared by close(), device detach or destruction.
 */
package de.brirobex.dsploganalyzer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Insets;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final String USB_PERMISSION = "de.brirobex.dsploganalyzer.USB_PERMISSION";
  private static final String HOST = "dsp-log-analyzer.invalid";

  private UsbManager usb;
  private final Map<String, UsbSerialPort> ports = new LinkedHashMap<>();
  private final ArrayList<UsbSerialDriver> candidates = new ArrayList<>();
  /**
   * next is the index in candidates that askNext resumes from after each permission answer.
   */
  private UsbSerialDriver awaiting; private String token; private int next; // 等待授权的 USB 设备及确认令牌
  /**
   * Both are volatile because JavaScript bridge calls read them off the UI thread. discovery
   * always holds a complete JSON string, either pending, an errorCode or a ports list.
   */
  private volatile UsbWire wire; private volatile String discovery = "{}";
  private WebView view; private RecordingStore recordings; private ExportFiles exports; private LoaderUpdates loaderUpdates; private LoaderHttp network; private ValueCallback<Uri[]> filePicker;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // USB 权限响应只接受本次请求生成的令牌，避免伪造广播。
      if (USB_PERMISSION.equals(intent.getAction()) && awaiting != null && token.equals(intent.getStringExtra("token"))) { addIfAllowed(awaiting); awaiting = null; askNext(); return; }
      // A detach closes the link only when the removed device is the one the active wire uses;
      // unplugging another adapter leaves it open.
      if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE); UsbWire active = wire;
        if (device != null && active != null && active.port.getDriver().getDevice().equals(device)) closeWire();
      }
    }
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved); network = new LoaderHttp(this); loaderUpdates = new LoaderUpdates(this); recordings = new RecordingStore(this); exports = new ExportFiles(this); usb = (UsbManager) getSystemService(USB_SERVICE);
    IntentFilter filter = new IntentFilter(USB_PERMISSION); filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED); else registerReceiver(receiver, filter);
    // 保持屏幕常亮，避免设备进入休眠。
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(Color.rgb(16, 20, 23)); getWindow().setNavigationBarColor(Color.rgb(16, 20, 23));
    view = new WebView(this); view.setBackgroundColor(Color.rgb(16, 20, 23)); view.getSettings().setJavaScriptEnabled(true); view.getSettings().setDomStorageEnabled(true); view.getSettings().setAllowFileAccess(false); view.getSettings().setAllowContentAccess(true); view.addJavascriptInterface(new Bridge(), "AnalyzerNative"); view.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A chooser still pending is answered with null first, because WebView expects every
        // callback to be completed exactly once. Request code 704 is matched in onActivityResult.
        if (filePicker != null) filePicker.onReceiveValue(null); filePicker = callback; Intent chooser = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE); chooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // If no activity can handle the picker, the callback is cancelled at once so the page is
        // not left waiting.
        try { startActivityForResult(chooser, 704); } catch (RuntimeException error) { filePicker = null; callback.onReceiveValue(null); }
        return true;
      }
    });
    // Every resource load goes through asset(), and returning true from both navigation hooks
    // keeps the WebView on the loaded page.
    view.setWebViewClient(new WebViewClient() { @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { return asset(r.getUrl(), r.getMethod()); } @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; } @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return true; } });
    // From API 30 the window draws behind the system bars, so the root layout pads itself by the
    // reported insets.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.rgb(16, 20, 23));
      // 为系统栏、刘海屏和打孔屏留出安全区域。
      root.setOnApplyWindowInsetsListener((v, insets) -> { Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(bars.left, bars.top, bars.right, bars.bottom); return insets; });
      root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(root);
    } else setContentView(view);
    // The host ends in .invalid, so this URL can only be answered by asset() through request
    // interception.
    view.loadUrl("https://" + HOST + "/index.html");
  }

  private WebResourceResponse asset(Uri uri, String method) {
    // 只响应 GET 请求和固定的资源路径，其余一律返回 404。
    String path = uri.getPath(); String type = null;
    if ("GET".equals(method) && "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)) {
      if ("/index.html".equals(path)) type = "text/html";
      else if ("/style.css".equals(path)) type = "text/css";
      else if ("/analyzer.js".equals(path)) type = "text/javascript";
      else if ("/logo.png".equals(path)) type = "image/png";
    }
    // Unknown paths and asset read failures both answer with an empty 404 and no headers, so
    // nothing outside the four listed files is exposed.
    if (type == null) return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    // JavaScript 和样式严格限定为同源；禁用内联代码以缩小 XSS 影响。
    try { Map<String, String> headers = new HashMap<>(); headers.put("X-Content-Type-Options", "nosniff"); headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self'; connect-src 'self'; base-uri 'none'; frame-ancestors 'none'"); return new WebResourceResponse(type, type.startsWith("text/") ? "UTF-8" : null, 200, "OK", headers, getAssets().open("ui" + path)); }
    catch (IOException error) { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", new HashMap<>(), new ByteArrayInputStream(new byte[0])); }
  }

  /**
   * Ports are keyed "deviceId:portNumber", for example "1003:0" for the first port of device 1003;
   * the same key overwrites the earlier entry. Returns without adding anything when permission was
   * refused.
   */
  private void addIfAllowed(UsbSerialDriver driver) {
    if (!usb.hasPermission(driver.getDevice())) return;
    synchronized (ports) { for (UsbSerialPort port : driver.getPorts()) ports.put(driver.getDevice().getDeviceId() + ":" + port.getPortNumber(), port); }
  }

  /**
   * Walks candidates from next. Devices already permitted are added directly; the first
   * unpermitted one gets a fresh token and a permission request, and the method returns until the
   * receiver calls it again. The PendingIntent uses the device id as its request code.
   */
  private void askNext() {
    while (next < candidates.size()) {
      UsbSerialDriver driver = candidates.get(next++);
      if (usb.hasPermission(driver.getDevice())) { addIfAllowed(driver); continue; }
      awaiting = driver; token = UUID.randomUUID().toString(); Intent request = new Intent(USB_PERMISSION).setPackage(getPackageName()).putExtra("token", token);
      PendingIntent pending = PendingIntent.getBroadcast(this, driver.getDevice().getDeviceId(), request, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // If the request cannot be made, that device is skipped and the walk continues.
      try { usb.requestPermission(driver.getDevice(), pending); return; } catch (RuntimeException error) { awaiting = null; }
    }
    JSONArray result = new JSONArray();
    synchronized (ports) {
      for (Map.Entry<String, UsbSerialPort> entry : ports.entrySet()) {
        UsbSerialPort port = entry.getValue(); UsbDevice device = port.getDriver().getDevice();
        try {
          // The label comes from the driver class name, so CdcAcmSerialDriver on port key 1003:0
          // becomes "CdcAcm USB (1003:0)". An entry that fails to build is left out rather than
          // failing the whole list.
          String name = port.getDriver().getClass().getSimpleName().replace("SerialDriver", "") + " USB"; JSONObject info = new JSONObject().put("id", entry.getKey()).put("vid", device.getVendorId()).put("pid", device.getProductId()).put("name", name + " (" + entry.getKey() + ")");
          // 附带序列号，以便区分多个相同型号的适配器。
          try { String serial = device.getSerialNumber(); if (serial != null && !serial.isEmpty() && serial.length() <= 128) info.put("adapter", device.getVendorId() + ":" + device.getProductId() + ":" + port.getPortNumber() + ":" + serial); } catch (RuntimeException ignored) { }
          result.put(info);
        } catch (Exception ignored) { }
      }
    }
    // findPorts already reports noPorts when nothing was found, so an empty list here means no
    // device was granted permission.
    discovery = result.length() == 0 ? "{\"errorCode\":\"denied\"}" : "{\"ports\":" + result.toString() + "}";
  }

  /**
   * Runs on the UI thread. It drops every earlier port and pending request before probing, so ids
   * from a previous discovery no longer resolve in open().
   */
  private void findPorts() {
    candidates.clear(); synchronized (ports) { ports.clear(); } awaiting = null; next = 0;
    try {
      if (usb != null) candidates.addAll(UsbSerialProber.getDefaultProber().findAllDrivers(usb));
      // A probe failure is reported as a connection error instead of leaving the page polling a
      // pending state.
      if (candidates.isEmpty()) discovery = "{\"errorCode\":\"noPorts\"}"; else askNext();
    } catch (RuntimeException error) { discovery = "{\"errorCode\":\"connection\"}"; }
  }

  /**
   * Synchronized on the activity, the same lock the bridge uses for transfer state. The field is
   * cleared before the old link is closed, so current() reports the connection as lost while
   * closing runs.
   */
  private synchronized void closeWire() { UsbWire old = wire; wire = null; if (old != null) old.close(); }
  private UsbWire current() throws IOException { // 只操作仍然有效的活动连接
    // Throws when there is no link or the link has marked itself failed, which makes the bridge
    // calls below return their error text.
    UsbWire active = wire; if (active == null || active.failed) throw new IOException("USB serial connection lost."); return active;
  }
  private static void baud(UsbSerialPort port, int rate) throws IOException {
    // Only 115200 and 256000 baud are accepted; every port is set to 8 data bits, 1 stop bit and
    // no parity.
    if (rate != 115200 && rate != 256000) throw new IOException("Unsupported baud rate.");
    port.setParameters(rate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
  }

  @Override public void onBackPressed() {
    // 传输期间阻止后退操作，避免中断传输。
    if (!transferActive) super.onBackPressed();
  }
  /**
   * Request codes: 401 is the loader installer, 703 an export destination and 704 the WebView file
   * picker.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data); if (request == LoaderUpdates.INSTALL_REQUEST) loaderUpdates.installerFinished();
    if (request == ExportFiles.REQUEST) exports.result(result, data);
    // The callback is cleared before answering so it fires only once. Multiple picks arrive as
    // ClipData, a single pick through getData, and cancellation or missing data gives null.
    if (request == 704 && filePicker != null) { ValueCallback<Uri[]> callback = filePicker; filePicker = null; if (result != Activity.RESULT_OK || data == null) callback.onReceiveValue(null); else if (data.getClipData() != null) { Uri[] files = new Uri[data.getClipData().getItemCount()]; for (int file = 0; file < files.length; file++) files[file] = data.getClipData().getItemAt(file).getUri(); callback.onReceiveValue(files); } else callback.onReceiveValue(data.getData() == null ? null : new Uri[] { data.getData() }); }
  }

  @Override public void onDestroy() {
    // Order matters: the pending chooser is answered, helpers are closed, the receiver is removed
    // and the USB link closed before the bridge is detached and the WebView destroyed.
    if (filePicker != null) { filePicker.onReceiveValue(null); filePicker = null; }
    if (loaderUpdates != null) loaderUpdates.close(); if (network != null) network.close(); unregisterReceiver(receiver); closeWire();
    if (view != null) { view.removeJavascriptInterface("AnalyzerNative"); view.destroy(); } super.onDestroy();
  }

  /**
   * Shared by the digest bridge calls; digestStart must run before digestChunk or digestEnd, and
   * calling digestStart again replaces any hash in progress.
   */
  private MessageDigest digest;
  // 网页报告的长时间传输状态；传输期间忽略后退键。
  private volatile boolean transferActive;
  /**
   * Methods are called by page JavaScript on a WebView background thread. Most return an empty
   * string on success and a message or status string otherwise.
   */
  public final class Bridge {
    @JavascriptInterface public String library(String request) { return recordings.request(request); }
    @JavascriptInterface public String exportFile(String name, String contents) { return exports.save(name, contents); }
    @JavascriptInterface public String exportStatus() { return exports.status(); }
    // 标记长时间传输；已有传输或加载器升级进行中时返回 busy。
    @JavascriptInterface public String setTransferActive(boolean active) { synchronized (MainActivity.this) { if (active && (transferActive || loaderUpdates.isInstalling())) return "busy"; transferActive = active; return ""; } }
    @JavascriptInterface public String loaderUpdateInfo() { return loaderUpdates.info(); }
    // 启动加载器升级时传入当前传输状态。
    @JavascriptInterface public String loaderUpdateStart(String action, int build) { synchronized (MainActivity.this) { return loaderUpdates.start(action, build, transferActive); } }
    @JavascriptInterface public String loaderUpdateStatus() { return loaderUpdates.status(); }
    @JavascriptInterface public String httpPrepare(String url, String method, String headers, int limit, int length) { return network.prepare(url, method, headers, limit, length); }
    @JavascriptInterface public String httpWrite(String base64) { return network.write(base64); }
    @JavascriptInterface public String httpStart() { return network.start(); }
    @JavascriptInterface public String httpStatus() { return network.status(); }
    @JavascriptInterface public String httpRead(int offset, int length) { return network.read(offset, length); }
    @JavascriptInterface public void httpClose() { network.close(); }
    /**
     * Returns at once; the page polls discovered() until the pending marker is replaced by a ports
     * list or an errorCode.
     */
    @JavascriptInterface public void discover() { discovery = "{\"pending\":true}"; runOnUiThread(MainActivity.this::findPorts); }
    @JavascriptInterface public String discovered() { return discovery; }
    /**
     * Any existing link is closed first, so a failed open leaves no link at all. Returns an empty
     * string on success; on failure both the port and the raw connection are closed.
     */
    @JavascriptInterface public String open(String portId, int baudRate) {
      closeWire(); UsbSerialPort selected; synchronized (ports) { selected = ports.get(portId); }
      if (selected == null || !usb.hasPermission(selected.getDriver().getDevice())) return "USB permission missing.";
      UsbDeviceConnection connection = usb.openDevice(selected.getDriver().getDevice()); if (connection == null) return "USB connection lost.";
      try { selected.open(connection); baud(selected, baudRate); wire = new UsbWire(selected); return ""; }
      catch (Exception error) { try { selected.close(); } catch (Exception ignored) { } connection.close(); return "USB port could not be opened: " + error.getMessage(); }
    }
    @JavascriptInterface public void close() { closeWire(); }
    @JavascriptInterface public String setBaud(int baudRate) { try { baud(current().port, baudRate); return ""; } catch (Exception error) { return "USB baud rate could not be changed."; } }
    /**
     * A negative value leaves that line unchanged, 0 clears it and any other value sets it, so
     * signals(-1, 1) raises only RTS.
     */
    @JavascriptInterface public String signals(int dtr, int rts) {
      try { UsbSerialPort port = current().port; if (dtr >= 0) port.setDTR(dtr != 0); if (rts >= 0) port.setRTS(rts != 0); return ""; }
      catch (Exception error) { return "USB reset signal unavailable."; }
    }
    @JavascriptInterface public String write(String base64) {
      // The limit counts base64 characters, so 350000 allows about 262500 decoded bytes. The write
      // waits up to 3000 ms.
      try { if (base64.length() > 350_000) return "USB packet too large."; current().port.write(Base64.decode(base64, Base64.DEFAULT), 3000); return ""; }
      catch (Exception error) { return "USB serial write failed."; }
    }
    @JavascriptInterface public String read() {
      // An empty string means nothing is queued yet, while null means there is no usable link,
      // letting the page tell an idle line from a lost one.
      try { byte[] data = current().received.poll(); return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP); }
      catch (Exception error) { return null; }
    }

    /**
     * true selects SHA-256, false selects MD5.
     */
    @JavascriptInterface public void digestStart(boolean sha256) throws Exception { digest = MessageDigest.getInstance(sha256 ? "SHA-256" : "MD5"); }
    @JavascriptInterface public void digestChunk(String base64) { digest.update(Base64.decode(base64, Base64.DEFAULT)); }
    /**
     * digest() also resets the hash state, so a second digestEnd without new chunks returns the
     * hash of empty input.
     */
    @JavascriptInterface public String digestEnd() {
      StringBuilder text = new StringBuilder();
      // Each byte becomes two lowercase hex digits; for 0xA7 (signed -89) the upper nibble gives
      // (-89 >> 4) & 15 = 10, which is "a", and the lower nibble gives 7, so "a7".
      for (byte value : digest.digest()) {
        text.append(Character.forDigit((value >> 4) & 15, 16));
        text.append(Character.forDigit(value & 15, 16));
      }
      return text.toString();
    }
  }
}
