"use strict";
// Drives the AnalyzerNative bridge: one handler per job, results shown in #result.
const bridge = window.AnalyzerNative;
const $ = (id) => document.getElementById(id);
const show = (label, value) => { $("result").textContent = label + ": " + (typeof value === "string" ? value : JSON.stringify(value)); };
const base64 = (bytes) => { let text = ""; for (const b of bytes) text += String.fromCharCode(b); return btoa(text); };
const fromBase64 = (text) => Uint8Array.from(atob(text), (c) => c.charCodeAt(0));
const encode = (text) => base64(new TextEncoder().encode(text));

// Calls read() until it answers done (or anything not pending), then hands the value on.
function poll(read, done, then) {
  const value = read();
  if (done(value)) then(value); else setTimeout(() => poll(read, done, then), 200);
}
const finished = (text) => JSON.parse(text).done === true;

let dtr = false, rts = false, reading = false;
function readLoop() {
  const data = bridge.read();
  if (data === null || data === undefined) { reading = false; show("usb", "link closed"); return; }
  if (data) show("usb read", new TextDecoder().decode(fromBase64(data)));
  setTimeout(readLoop, 100);
}

function http() {
  const body = new TextEncoder().encode($("httpBody").value);
  const method = $("httpMethod").value;
  let error = bridge.httpPrepare($("httpUrl").value, method, $("httpHeaders").value, 24576, method === "POST" ? body.length : 0);
  for (let offset = 0; !error && method === "POST" && offset < body.length; offset += 2048) error = bridge.httpWrite(base64(body.subarray(offset, offset + 2048)));
  if (!error) error = bridge.httpStart();
  if (error) { show("http", error); return; }
  poll(() => bridge.httpStatus(), finished, (text) => {
    const status = JSON.parse(text);
    const payload = status.length ? new TextDecoder().decode(fromBase64(bridge.httpRead(0, status.length))) : "";
    bridge.httpClose();
    show("http", JSON.stringify(status) + "\n" + payload);
  });
}

const jobs = {
  library: () => show("library", bridge.library($("libraryRequest").value)),
  export: () => {
    const error = bridge.exportFile($("exportName").value, encode($("exportText").value));
    if (error) show("export", error); else poll(() => bridge.exportStatus(), finished, (text) => show("export", text));
  },
  updateInfo: () => show("update", bridge.loaderUpdateInfo()),
  updateCheck: () => {
    const error = bridge.loaderUpdateStart("check", 0);
    if (error) show("update", error); else poll(() => bridge.loaderUpdateStatus(), finished, (text) => show("update", text));
  },
  updateInstall: () => {
    const error = bridge.loaderUpdateStart("install", Number($("updateBuild").value));
    if (error) show("update", error); else poll(() => bridge.loaderUpdateStatus(), finished, (text) => show("update", text));
  },
  http: http,
  discover: () => {
    bridge.discover();
    poll(() => bridge.discovered(), (text) => !JSON.parse(text).pending, (text) => {
      const found = JSON.parse(text);
      $("usbPort").replaceChildren(...(found.ports || []).map((port) => new Option(port.name, port.id)));
      show("usb", found);
    });
  },
  open: () => {
    const error = bridge.open($("usbPort").value, Number($("usbBaud").value));
    show("usb open", error || "ok");
    if (!error && !reading) { reading = true; readLoop(); }
  },
  baud: () => show("usb baud", bridge.setBaud(Number($("usbBaud").value)) || "ok"),
  dtr: () => { dtr = !dtr; show("usb DTR " + dtr, bridge.signals(dtr ? 1 : 0, -1) || "ok"); },
  rts: () => { rts = !rts; show("usb RTS " + rts, bridge.signals(-1, rts ? 1 : 0) || "ok"); },
  close: () => { bridge.close(); show("usb", "closed"); },
  write: () => show("usb write", bridge.write(encode($("usbText").value)) || "ok"),
};

document.querySelectorAll("button[data-job]").forEach((button) => button.addEventListener("click", () => jobs[button.dataset.job]()));
$("transfer").addEventListener("change", (event) => {
  const error = bridge.setTransferActive(event.target.checked);
  if (error) { event.target.checked = !event.target.checked; show("transfer", error); }
});
$("files").addEventListener("change", async (event) => {
  const lines = [];
  for (const file of event.target.files) {
    bridge.digestStart($("sha256").checked);
    const bytes = new Uint8Array(await file.arrayBuffer());
    for (let offset = 0; offset < bytes.length; offset += 49152) bridge.digestChunk(base64(bytes.subarray(offset, offset + 49152)));
    lines.push(file.name + " " + bridge.digestEnd());
  }
  show("checksum", lines.join("\n"));
});
