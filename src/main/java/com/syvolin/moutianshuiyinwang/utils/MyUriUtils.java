package com.syvolin.moutianshuiyinwang.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File paths of the uris that pickers and other apps hand over.
 */
public class MyUriUtils {
	/**
	 * The path of the file behind the uri, or null when there is none or the file is gone.
	 */
	public static String getSYWPath(Context context, Uri uri) {
		String path = getPathBellowKITKAT_FromUri(context, uri, null);
		return path.length() > 0 && new File(path).exists() ? path : null;
	}

	/**
	 * A file:// uri gives its path; a content:// uri the "_data" column of its row. A content uri
	 * without that column (a document, another app's file) is copied into the cache folder under
	 * its display name, and that copy's path is returned. "" when there is no path.
	 */
	public static String getPathBellowKITKAT_FromUri(Context context, Uri uri, Intent intent) {
		if (uri == null) {
			return "";
		}
		if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			String path = null;
			String name = null;
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (dataColumn >= 0) {
						path = cursor.getString(dataColumn);
					}
					int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (nameColumn >= 0) {
						name = cursor.getString(nameColumn);
					}
				}
				cursor.close();
			}
			if (path != null) {
				return path;
			}
			if (name != null) {
				return copyToCache(context, uri, new File(name).getName());
			}
		}
		return "";
	}

	private static String copyToCache(Context context, Uri uri, String name) {
		File file = new File(context.getCacheDir(), name);
		try (InputStream in = context.getContentResolver().openInputStream(uri);
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
