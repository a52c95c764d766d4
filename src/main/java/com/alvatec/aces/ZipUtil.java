/*
 * Copies each regular file directly inside a folder into one new zip archive, with entries named
 * by file name only, after creating the destination folder.
 */
package com.alvatec.aces;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the files of a folder into a zip file.
 */
class ZipUtil {

	static void zipDir(String dir, String destDir, String zipName) throws IOException {
		File[] files = new File(dir).listFiles();
		// listFiles gives null when the path is not a readable directory, so that case fails here.
		if (files == null)
			throw new IOException("Can't read " + dir);
		new File(destDir).mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(destDir, zipName)));
		try {
			byte[] buffer = new byte[MatchMGR.buffersize];
			for (File file : files) {
				if (!file.isFile())
					continue;
				zip.putNextEntry(new ZipEntry(file.getName()));
				FileInputStream in = new FileInputStream(file);
				for (int read; (read = in.read(buffer)) > 0;)
					zip.write(buffer, 0, read);
				in.close();
				zip.closeEntry();
			}
		} finally {
			// Closing in finally ends the archive even when a copy throws.
			zip.close();
		}
	}
}
