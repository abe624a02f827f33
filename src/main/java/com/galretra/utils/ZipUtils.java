/*
 * Extracts each entry of a zip archive under an output folder, creating folders for directory
 * entries and for each file's parent. File entries stream through FileUtils.copyFile2, which
 * leaves the shared ZipInputStream open for the next entry.
 */
package com.galretra.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压工具类
 */
public class ZipUtils {

	/**
	 * Unpacks every entry of zipFile under outDir, folders included.
	 */
	public static void unZip(String outDir, String zipFile) throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(outDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					FileUtils.copyFile2(file.getPath(), zin);
				}
			}
		} finally {
			zin.close();
		}
	}
}
