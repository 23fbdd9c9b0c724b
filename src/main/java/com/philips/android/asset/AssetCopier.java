package com.philips.android.asset;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a tree of bundled assets into a storage directory, keeping the asset folder layout; files
 * with the same name are overwritten.
 */
public class AssetCopier {

	/**
	 * Copy list of assets to external storage and return the external storage path that the assets were copied to. Future uses of external storage
	 * assets can be performed from the normal file paths.
	 * 
	 * @param context
	 * @param path
	 *            the asset file path to copy
	 * @param subDir
	 *            lowest relative path to store assets in
	 * @return the external storage full path that the assets were copied to
	 * @throws IOException
	 */
	public String copyToExternalStorage(Context context, String path, String subDir) throws IOException {
		String extDir;
		// The path is built and the directory created when missing; for package "com.example.app" and subDir "icons" it ends in
		// "/Android/data/com.example.app/files/icons".
		extDir = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files/" + subDir;
		new File(extDir).mkdirs();
		copyAssetItems(context, path, extDir);
		return extDir;
	}

	/**
	 * Copy list of assets to internal storage and return the internal storage path that the assets were copied to. Future uses of internal storage
	 * assets can be performed from the normal file paths.
	 * 
	 * @param context
	 * @param path
	 *            the asset file path to copy
	 * @param subDir
	 *            lowest relative path to store assets in
	 * @return the internal storage full path that the assets were copied to
	 * @throws IOException
	 */
	public String copyToInternalStorage(Context context, String path, String subDir) throws IOException {
		File intDir;
		// getDir creates the directory when missing and returns it either way.
		intDir = context.getDir(subDir, Context.MODE_PRIVATE);
		copyAssetItems(context, path, intDir.getAbsolutePath());
		return intDir.getAbsolutePath();
	}

	/**
	 * Recursively copy list of assets files to storage.
	 * 
	 * @param context
	 * @param asPath
	 *            the path of assets files to copy
	 * @param stPath
	 *            lowest relative path to store assets in
	 * @throws IOException
	 */
	public void copyAssetItems(Context context, String asPath, String stPath) throws IOException {
		String[] lists;
		String asNext;
		String stNext;

		// For each asset check it is a file or directory
		lists = context.getAssets().list(asPath);
		for (String path : lists) {
			asNext = asPath + "/" + path;
			// Any asset that cannot be opened, not only a directory, is treated as a directory and
			// recursed into.
			if (isAssetFile(context, asNext)) {
				stNext = stPath + "/" + path;
				copyAssetFile(context, asNext, stNext);
			} else {
				File fDir = new File(stPath, path);
				// Created before recursing so the files copied below have a parent directory.
				fDir.mkdirs();
				copyAssetItems(context, asNext, fDir.getAbsolutePath());
			}
		}
	}

	/**
	 * Check if asset path is a file or directory. Only a file can be opened for load; a directory cannot.
	 * 
	 * @param asPath
	 * @return true when the asset path is a file
	 */
	private boolean isAssetFile(Context context, String asPath) {
		InputStream is;
		try {
			is = context.getAssets().open(asPath);
		} catch (IOException e) {
			return false;
		}
		try {
			is.close();
		} catch (IOException e) {
		}
		return true;
	}

	/**
	 * Copy asset to storage.
	 * 
	 * @param context
	 * @param asPath
	 *            asset path to copy
	 * @param stPath
	 *            full storage path
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private void copyAssetFile(Context context, String asPath, String stPath) throws IOException, FileNotFoundException {
		File stFile;
		OutputStream stOut;
		InputStream asIn;
		byte[] asBuf;
		int len;

		stFile = new File(stPath);
		// The output file is created and truncated before the asset is opened; if that open fails
		// an empty file remains, and the outer finally still closes the stream.
		stOut = new FileOutputStream(stFile);
		try {
			asIn = context.getAssets().open(asPath, AssetManager.ACCESS_BUFFER);
			try {
				// Copies in chunks of 30 * 1024 = 30720 bytes; read returns -1 only at the end of
				// the asset.
				asBuf = new byte[30 * 1024];
				for (;;) {
					len = asIn.read(asBuf);
					if (len == -1)
						break;
					stOut.write(asBuf, 0, len);
				}
			} finally {
				asIn.close();
			}
		} finally {
			stOut.close();
		}
	}
}
