/*
 * Copies a raw resource, chosen by name at run time, into the app's files directory and returns
 * the path of the copy.
 */
package com.syrirex.android.config;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ConfigData {

	/**
	 * 把名为 name 的 raw 资源拷到应用的 files 目录 (name.ext), 返回其路径; 没有该资源或拷贝失败时返回 null
	 */
	public static String copyRawFileToDest(Context context, String name, String ext) {
		// getIdentifier returns 0 when no raw resource has that name, which leads to the null
		// result.
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (id == 0) {
			return null;
		}
		// An existing file with the same name is overwritten.
		File dest = new File(context.getFilesDir(), name + "." + ext);
		try (InputStream in = context.getResources().openRawResource(id);
				OutputStream out = new FileOutputStream(dest)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return dest.getAbsolutePath();
	}
}
