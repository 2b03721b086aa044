/*
 * Checks a remote catalog for a newer signed release of this app, downloads and verifies the
 * package, and hands it to the system installer through LoaderUpdateFiles. start() takes each
 * request: "check" runs check() on a background thread and stores any newer release in available.
 * A later "install" for the same build runs install(), which switches to the UI thread for
 * openInstaller() on success. Callers poll status(), a JSON string that complete() replaces with
 * done plus either value or error. The running and installing flags refuse overlapping requests,
 * and installerFinished() releases the handed-over file and its read grant.
 */
package de.brirobex.dsploganalyzer;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.json.JSONObject;

final class LoaderUpdates
{
	static final int INSTALL_REQUEST = 401;
	private static final int LIMIT = 100 * 1024 * 1024;
	/**
	 * Like every URL that request() opens, this address must pass trusted().
	 */
	private static final String CATALOG = "https://dsp.example/?rest_route=%2F"
		+ "example-dsp%2Fv1%2Fanalyzer&platform=android";

	private final Activity activity;
	private final PackageInfo installed;
	/**
	 * closed aborts a download and the installer hand-off. running marks a check or download in
	 * flight. installing stays set from an accepted install until the download fails or
	 * installerFinished runs.
	 */
	private volatile boolean closed, running, installing;
	/**
	 * An empty JSON object means no result yet; complete() writes the final form.
	 */
	private volatile String status = "{}";
	/**
	 * Set by a check that found a newer release, and read by an install request, which must name
	 * the same build.
	 */
	private volatile Release available;
	private File installerFile;

	LoaderUpdates(Activity activity)
	{
		this.activity = activity;
		try
		{
			// This versionCode is the floor that a release build must exceed.
			installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException error)
		{
			throw new IllegalStateException(error);
		}
		// Drop downloaded packages older than one day
		File[] files = LoaderUpdateFiles.directory(activity).listFiles();
		// listFiles returns null when the directory does not exist yet.
		if (files != null)
		{
			for (File file : files)
			{
				if (file.getName().matches("[a-f0-9]{32}\\.apk") &&
					file.lastModified() < System.currentTimeMillis() - 86400000L)
					file.delete();
			}
		}
	}

	String info()
	{
		try
		{
			// Produces, for example, {"version":"1.2.3","build":42}, and falls back to the JSON
			// literal null.
			return new JSONObject()
				.put("version", installed.versionName)
				.put("build", installed.versionCode)
				.toString();
		}
		catch (Exception error)
		{
			return "null";
		}
	}

	String status()
	{
		return status;
	}

	boolean isInstalling()
	{
		return installing;
	}

	void close()
	{
		closed = true;
	}

	/**
	 * Returns an empty string when work started or a check is already running, otherwise a
	 * user-facing message. Being synchronized keeps each flag test and update atomic with
	 * complete().
	 */
	synchronized String start(String action, int build, boolean activeFlash)
	{
		if (closed || installing)
			return "Der Analyzer wird bereits aktualisiert.";
		if ("check".equals(action))
		{
			// A check requested while another runs is not an error; the caller keeps polling the
			// existing status.
			if (running)
				return "";
			running = true;
			status = "{}";
			new Thread(() ->
			{
				// A failed check and a missing newer release both end with value null, so a check
				// never reports an error field.
				Object value = JSONObject.NULL;
				try
				{
					Release release = check();
					if (release != null)
					{
						value = release.summary();
						// available is set before complete(), so an install sent as soon as status
						// shows done finds this release.
						available = release;
					}
				}
				catch (Exception ignored)
				{
				}
				synchronized (LoaderUpdates.this)
				{
					complete(value, null);
				}
			}, "DSP-Analyzer-Update-Check").start();
			return "";
		}
		if (!"install".equals(action))
			return "Unbekannte Analyzer-Update-Anfrage.";
		if (running)
			return "Der Analyzer wird bereits aktualisiert.";
		if (activeFlash)
			return "Analyzer-Update erst nach dem Flashvorgang möglich.";
		Release release = available;
		// For example, if the check found build 42 but the request names 41, the install is
		// refused.
		if (release == null || release.build != build)
			return "Analyzer für eine neue Update-Prüfung neu starten.";
		// From API 26 the per-app permission to install unknown apps is required. The settings
		// screen is opened on the UI thread, and the user has to tap again afterwards.
		if (Build.VERSION.SDK_INT >= 26 &&
			!activity.getPackageManager().canRequestPackageInstalls())
		{
			activity.runOnUiThread(() ->
			{
				try
				{
					activity.startActivity(new Intent(
						Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + activity.getPackageName())));
				}
				catch (RuntimeException ignored)
				{
				}
			});
			return "Installation aus dieser Quelle erlauben und anschließend " +
				"erneut auf „Jetzt aktualisieren“ tippen.";
		}
		// complete() clears running. installing is cleared only by a failed download or by
		// installerFinished(), so further installs are refused until the installer is done.
		running = true;
		installing = true;
		status = "{}";
		new Thread(() -> install(release), "DSP-Analyzer-Update-Download").start();
		return "";
	}

	/**
	 * status carries either error or value, never both. If building the JSON fails, a fixed error
	 * string is used instead. Clearing running lets new requests through.
	 */
	private synchronized void complete(Object value, String error)
	{
		try
		{
			JSONObject response = new JSONObject().put("done", true);
			if (error != null)
				response.put("error", error);
			else
				response.put("value", value);
			status = response.toString();
		}
		catch (Exception ignored)
		{
			status = "{\"done\":true,\"error\":\"Analyzer-Update fehlgeschlagen.\"}";
		}
		running = false;
	}

	private static String message(Exception error)
	{
		// Exceptions without a message get the generic failure text.
		return error.getMessage() == null ? "Analyzer-Update fehlgeschlagen." :
			error.getMessage();
	}

	private static boolean trusted(URL url)
	{
		return "https".equals(url.getProtocol()) &&
			("dsp.example".equalsIgnoreCase(url.getHost()) ||
				"www.dsp.example".equalsIgnoreCase(url.getHost())) &&
			url.getPort() == -1 &&
			url.getUserInfo() == null &&
			url.getRef() == null;
	}

	// Follows at most two redirects, and only those that keep the same path and query
	private static HttpURLConnection request(LoaderNetworks.Lease network, URL url, int timeout)
		throws IOException
	{
		// Each round opens one connection, so the first request plus at most two redirects are
		// followed; a redirect answered in the third round falls through to the exception.
		for (int round = 0; round < 3; round++)
		{
			if (!trusted(url))
				throw new IOException("Ungültige Updateadresse.");
			HttpURLConnection connection = network.open(url);
			// Redirects are followed by hand so that each target goes through trusted() and the
			// path check.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			int status;
			try
			{
				status = connection.getResponseCode();
			}
			catch (IOException error)
			{
				// The caller never receives this connection, so it is closed before the exception
				// is rethrown.
				connection.disconnect();
				throw error;
			}
			if (status != 301 && status != 302 && status != 303 && status != 307 && status != 308)
				return connection;
			String location = connection.getHeaderField("Location");
			connection.disconnect();
			if (location == null)
				break;
			// A relative Location resolves against the current URL. getFile() is path plus query,
			// so a redirect can change only scheme, host or port, and trusted() checks those next
			// round.
			URL redirect = new URL(url, location);
			if (!url.getFile().equals(redirect.getFile()))
				break;
			url = redirect;
		}
		throw new IOException("Ungültige Weiterleitung des Analyzer-Updates.");
	}

	private Release check() throws Exception
	{
		// The lease stays open for the whole request and read, and is closed after the finally
		// block disconnects.
		try (LoaderNetworks.Lease network = LoaderNetworks.acquire(activity, false))
		{
			HttpURLConnection connection = request(network, new URL(CATALOG), 7000);
			try
			{
				// A 404 is treated as no update rather than as an error.
				if (connection.getResponseCode() == 404)
					return null;
				if (connection.getResponseCode() != 200)
					throw new IOException("Analyzer-Updates konnten nicht geprüft werden.");
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				try (InputStream input = connection.getInputStream())
				{
					byte[] temp = new byte[4096];
					// Limits the body to 96,000 bytes and 15 seconds. The size check runs before
					// each write, so a chunk that would pass the limit aborts the check.
					long deadline = SystemClock.elapsedRealtime() + 15000L;
					for (int count; (count = input.read(temp)) != -1;)
					{
						if (buffer.size() + count > 96_000 ||
							SystemClock.elapsedRealtime() > deadline)
							throw new IOException("Ungültiges Analyzer-Update.");
						buffer.write(temp, 0, count);
					}
				}
				JSONObject response = new JSONObject(new String(buffer.toByteArray(),
					StandardCharsets.UTF_8));
				JSONObject file = response.optJSONObject("release");
				if (file == null)
					return null;
				// signature covers the bytes of signed; the url and notes fields of the outer
				// object are outside it.
				byte[] signed = Base64.decode(file.getString("signed"), Base64.NO_WRAP);
				byte[] signature = Base64.decode(file.getString("signature"), Base64.NO_WRAP);
				// These size caps bound the decoding and verification work.
				if (signed.length > 2048 || signature.length > 768)
					throw new IOException("Ungültiges Analyzer-Update.");
				Signature verifier = Signature.getInstance("SHA256withRSA");
				verifier.initVerify(KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(
					Base64.decode(LoaderUpdateKey.KEY, Base64.NO_WRAP))));
				verifier.update(signed);
				if (!verifier.verify(signature))
					throw new IOException("Signatur des Analyzer-Updates ist ungültig.");
				// Build, size, version and sha256 come from the signed bytes, while url and notes
				// come from the unsigned object, so Release ties the URL path to the signed hash.
				Release release = new Release(new JSONObject(new String(signed,
					StandardCharsets.UTF_8)), file);
				// An equal or lower build counts as no update.
				return release.build > installed.versionCode ? release : null;
			}
			finally
			{
				connection.disconnect();
			}
		}
	}

	private void install(Release release)
	{
		File candidate = null;
		try (LoaderNetworks.Lease network = LoaderNetworks.acquire(activity, false))
		{
			File directory = LoaderUpdateFiles.directory(activity);
			if (!directory.isDirectory() && !directory.mkdirs())
				throw new IOException("Analyzer-Download konnte nicht gespeichert werden.");
			// A random UUID without dashes gives the 32-hex name that LoaderUpdateFiles serves and
			// the constructor prunes.
			candidate = new File(directory, UUID.randomUUID().toString().replace("-", "") + ".apk");
			HttpURLConnection connection = request(network, release.url, 12000);
			try
			{
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				if (connection.getResponseCode() != 200)
					throw new IOException("Analyzer-Download fehlgeschlagen.");
				int received = 0;
				try (InputStream input = connection.getInputStream();
					FileOutputStream output = new FileOutputStream(candidate))
				{
					byte[] buffer = new byte[32 * 1024];
					long deadline = SystemClock.elapsedRealtime() + 180000L;
					for (int count; (count = input.read(buffer)) != -1;)
					{
						received += count;
						// Checked before each write, so the file never grows past release.size,
						// and close() or the 180-second deadline stop the download mid-stream.
						if (received > release.size || closed ||
							SystemClock.elapsedRealtime() > deadline)
							throw new IOException("Analyzer-Download fehlgeschlagen.");
						digest.update(buffer, 0, count);
						output.write(buffer, 0, count);
					}
				}
				StringBuilder checksum = new StringBuilder(64);
				for (byte value : digest.digest())
				{
					// Writes lowercase hex to match the [a-f0-9]{64} form Release requires; for
					// example, byte 0x0A becomes "0a" and byte 0xF3 becomes "f3".
					checksum.append(Character.forDigit((value >> 4) & 0x0f, 16));
					checksum.append(Character.forDigit(value & 0x0f, 16));
				}
				// A short body passes the in-loop check, so the length must also match exactly
				// here.
				if (received != release.size || !release.sha256.contentEquals(checksum))
					throw new IOException("Prüfsumme des Analyzer-Updates ist ungültig.");
				// The archive must carry this app's package name and the signed build and version,
				// so a correct hash on a different package still fails.
				PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(
					candidate.getPath(), 0);
				if (archive == null ||
					!installed.packageName.equals(archive.packageName) ||
					archive.versionCode != release.build ||
					!release.version.equals(archive.versionName))
					throw new IOException("Ungültiges Android-Analyzer-Paket.");
				File file = candidate;
				// The success path skips complete(); openInstaller reports done on the UI thread
				// and keeps the file for the installer.
				activity.runOnUiThread(() -> openInstaller(file));
				return;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception error)
		{
			// Any failure deletes the partial file and clears installing before reporting, so a
			// new install can be requested.
			if (candidate != null)
				candidate.delete();
			installing = false;
			complete(null, message(error));
		}
	}

	private void openInstaller(File file)
	{
		try
		{
			// If the activity is finishing between download and hand-off, the package is
			// abandoned.
			if (closed || activity.isFinishing())
				throw new IOException("Analyzer-Update wurde beendet.");
			// This URI names the file that LoaderUpdateFiles.file() resolves, and the read grant
			// lets the installer open it.
			Uri uri = Uri.parse("content://" + LoaderUpdateFiles.AUTHORITY + "/" + file.getName());
			Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			install.setDataAndType(uri, "application/vnd.android.package-archive");
			install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
			install.setClipData(ClipData.newRawUri("Example DSP Log Analyzer", uri));
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			installerFile = file;
			activity.startActivityForResult(install, INSTALL_REQUEST);
			// true means the installer was launched, not that the installation succeeded.
			complete(true, null);
		}
		catch (Exception error)
		{
			// installerFinished() only deletes the file once installerFile has been set, so the
			// explicit delete covers failures before that assignment.
			installerFinished();
			file.delete();
			complete(null, message(error));
		}
	}

	void installerFinished()
	{
		if (installerFile != null)
		{
			// The grant is revoked before the file is deleted, so no further reads go through the
			// provider URI.
			activity.revokeUriPermission(Uri.parse("content://" + LoaderUpdateFiles.AUTHORITY + "/" +
				installerFile.getName()), Intent.FLAG_GRANT_READ_URI_PERMISSION);
			installerFile.delete();
		}
		installerFile = null;
		installing = false;
	}

	private static final class Release
	{
		final String sha256, version, notes;
		final int build, size;
		final URL url;

		/**
		 * Missing keys throw JSONException, and out-of-range values throw IOException, which ends
		 * the check with value null. Notes are cut to 16,000 characters.
		 */
		Release(JSONObject root, JSONObject file) throws Exception
		{
			build = root.getInt("build");
			size = root.getInt("size");
			version = root.getString("version");
			sha256 = root.getString("sha256");
			url = new URL(file.getString("url"));
			String text = file.optString("notes");
			notes = text.substring(0, Math.min(text.length(), 16000));
			// The URL must pass trusted(), have no query and end with the signed hash, for example
			// /we-dsp-analyzers/ followed by 64 hex characters and .apk, which binds the unsigned
			// URL to the signed sha256.
			if (root.getInt("schema") != 1 ||
				!"analyzer".equals(root.optString("app")) ||
				!"android".equals(root.getString("platform")) ||
				build < 1 ||
				build > 2100000000 ||
				size < 1 ||
				size > LIMIT ||
				!version.matches("\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}") ||
				!sha256.matches("[a-f0-9]{64}") ||
				!LoaderUpdates.trusted(url) ||
				url.getQuery() != null ||
				!url.getPath().endsWith("/we-dsp-analyzers/" + sha256 + ".apk"))
				throw new IOException("Ungültiges Analyzer-Update.");
		}

		/**
		 * This is the value the caller sees after a check: build, version and notes, without the
		 * URL or the hash.
		 */
		JSONObject summary() throws Exception
		{
			return new JSONObject()
				.put("build", build)
				.put("version", version)
				.put("notes", notes);
		}
	}
}
