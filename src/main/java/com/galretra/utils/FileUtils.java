package com.galretra.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类
 */
public class FileUtils {

	public static boolean existes(String path) {
		return new File(path).exists();
	}

	/**
	 * Writes everything the stream gives into target, replacing the file; the stream stays open.
	 */
	public static void copyFile2(String target, InputStream in) throws IOException {
		// Opening the stream truncates an existing file. It opens before the try, so a failed open
		// leaves nothing to close.
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
		}
	}

	public static boolean rmFile(String path) {
		return new File(path).delete();
	}
}
