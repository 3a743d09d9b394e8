/*
 * Static file helpers that treat every path as relative to a base folder string, and read, write,
 * append, move, delete or date files there. Writers create missing parent folders first. saveFile,
 * rename and appendDataToFile are synchronized on the FileUtils class, so they never interleave
 * with each other; the readers and removeFile take no lock. Failures are printed and turned into
 * fallback results instead of being thrown.
 */
package com.google.android.gms.internal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

// File helpers of the app (paths relative to a base folder, in practice AppConstants.DIRECTORY_APP).
public final class AppFiles {

	public static final class FileUtils {

		/**
		 * isFile is false for a folder, so a folder at relPath counts as missing.
		 */
		public static boolean isFileExist(String dir, String relPath) {
			return new File(dir, relPath).isFile();
		}

		/**
		 * Writes data to the file, replacing it and creating its folders.
		 */
		public static synchronized void saveFile(byte[] data, String dir, String relPath) {
			File file = new File(dir, relPath);
			// The mkdirs result is ignored; if the folders cannot be made, opening the stream
			// below throws and the catch handles it.
			file.getParentFile().mkdirs();
			// FileOutputStream truncates an existing file, so old content is replaced rather than
			// appended to.
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
			} catch (Throwable e) {
				// A failed write is only printed, so callers cannot tell success from failure.
				e.printStackTrace();
			}
		}

		/**
		 * The file's bytes, or null when it cannot be read.
		 */
		public static byte[] readFile(String dir, String relPath) {
			try {
				File file = new File(dir, relPath);
				// A missing path or a folder gives null without raising anything.
				if (file.isFile()) {
					return Files.readAllBytes(file.toPath());
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The file's text (UTF-8), or "" when it is missing.
		 */
		public static String readFileAsString(String dir, String relPath) {
			byte[] data = readFile(dir, relPath);
			// readFile gives null both for a missing file and for a read error, so both cases end
			// as an empty string.
			return data == null ? "" : new String(data, java.nio.charset.StandardCharsets.UTF_8);
		}

		public static void removeFile(String dir, String relPath) {
			new File(dir, relPath).delete();
		}

		/**
		 * Moves fromRelPath to toRelPath (both under dir), replacing the target.
		 */
		public static synchronized void rename(String dir, String fromRelPath, String toRelPath) {
			File from = new File(dir, fromRelPath);
			File to = new File(dir, toRelPath);
			// With no source file nothing happens, and the target is left as it was.
			if (from.exists()) {
				to.getParentFile().mkdirs();
				// The target is deleted first because File.renameTo may refuse to overwrite an
				// existing file.
				to.delete();
				from.renameTo(to);
			}
		}

		/**
		 * Appends the first length bytes of data to the file and returns its new length.
		 */
		public static synchronized long appendDataToFile(byte[] data, int length, String dir, String relPath) {
			File file = new File(dir, relPath);
			file.getParentFile().mkdirs();
			try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
				// Seeking to the current end turns the write into an append; "rw" mode creates the
				// file when it is missing.
				out.seek(out.length());
				out.write(data, 0, length);
				return out.length();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// On failure the size on disk is returned instead, which is 0 for a file that was
			// never created.
			return file.length();
		}

		/**
		 * When the folder (an absolute path) was created, in epoch milliseconds; now if it does not
		 * exist.
		 */
		public static long getCreatedDate(String path) {
			try {
				File file = new File(path);
				if (file.exists()) {
					// BasicFileAttributes.creationTime may fall back to another timestamp on file
					// systems that keep no creation time.
					return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Also reached when reading the attributes fails, so an error reports the current time
			// as well.
			return System.currentTimeMillis();
		}
	}

}
