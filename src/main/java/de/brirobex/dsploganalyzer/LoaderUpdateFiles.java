/*
 * Serves downloaded update packages from a cache subdirectory as read-only content URIs, so an
 * installer can open them without a file path. file() checks each URI before any file is touched:
 * it must use this provider's authority and have exactly one path segment of 32 lowercase hex
 * characters plus .apk. query() reports a fixed display name and the file's length, and openFile()
 * returns a read-only descriptor. Inserts, deletes and updates throw.
 */
package de.brirobex.dsploganalyzer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class LoaderUpdateFiles extends ContentProvider
{
	static final String AUTHORITY = "de.brirobex.dsploganalyzer.analyzerupdates";

	/**
	 * LoaderUpdates writes new packages into this same directory and prunes old ones from it;
	 * nothing here creates the directory.
	 */
	static File directory(Context context)
	{
		return new File(context.getCacheDir(), "analyzer-updates");
	}

	private File file(Uri uri) throws FileNotFoundException
	{
		String name = uri.getLastPathSegment();
		// A single segment matching the pattern cannot contain a separator or a dot segment, so a
		// name like ../x never resolves outside the directory. Any mismatch throws
		// FileNotFoundException, which query turns into a null cursor.
		if (!AUTHORITY.equals(uri.getAuthority()) ||
			uri.getPathSegments().size() != 1 ||
			name == null || !name.matches("[a-f0-9]{32}\\.apk"))
			throw new FileNotFoundException();
		return new File(directory(getContext()), name);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order)
	{
		try
		{
			File file = file(uri);
			// A null projection falls back to the display-name and size columns.
			if (projection == null)
				projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
			MatrixCursor cursor = new MatrixCursor(projection, 1);
			Object[] row = new Object[projection.length];
			for (int index = 0; index < projection.length; index++)
			{
				// Requested columns other than these two stay null in the row. The display name is
				// fixed rather than the hex file name.
				if (OpenableColumns.DISPLAY_NAME.equals(projection[index]))
					row[index] = "Example-DSP-Log-Analyzer.apk";
				if (OpenableColumns.SIZE.equals(projection[index]))
					row[index] = file.length();
			}
			cursor.addRow(row);
			return cursor;
		}
		catch (FileNotFoundException error)
		{
			return null;
		}
	}

	@Override
	public String getType(Uri uri)
	{
		return "application/vnd.android.package-archive";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] arguments)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] arguments)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// Any mode other than plain "r", such as "rw" or "w", fails as if the file were absent.
		if (!"r".equals(mode))
			throw new FileNotFoundException();
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
