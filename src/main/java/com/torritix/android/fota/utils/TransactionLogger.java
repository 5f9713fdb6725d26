/*
 * Writes timestamped text logs to the app's external Downloads files directory, one new file per
 * open(), and mirrors d/e/w messages to logcat. log() only writes between open() and close();
 * outside that window it drops messages, and close() removes a file that stayed empty. Static
 * helpers gather the ten newest files with the generic prefix, plus an optional dump of device
 * info, mount and logcat output, and pack them into app_log.zip.
 */
package com.torritix.android.fota.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.torritix.android.fota.UpgradoApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TransactionLogger {

	public static final String GENERIC= "generic_log_";
	/**
	 * UTC time with underscores instead of colons, used both in file names and at the start of
	 * each line; this single instance is shared by every logger and every static helper.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ss_SSS'Z'", Locale.US);

	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The default prefix is GENERIC, which is the prefix getZipLog collects.
	 */
	public TransactionLogger() {
		this(GENERIC);
	}


	/**
	 * Starts each log file name; getLastLogs matches files by this prefix.
	 */
	private final String prefix;

	public TransactionLogger(String tag) {
		prefix = tag;
	}

	public static TransactionLogger newInstance(String tag) {
		return new TransactionLogger(tag);
	}

	/**
	 * Null while closed or when storage was not mounted at open().
	 */
	private File logFile;

	/**
	 * Returns null unless external storage is mounted. The name is the prefix plus the current UTC
	 * time plus ".txt", so each open() targets a new file. Nothing is created on disk here; the
	 * first write creates the file.
	 */
	private File getLogFile() {
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}

		String datetime = DATE_FORMAT.format(new Date());
		String fileName = String.format(Locale.US, "%s%s.txt", prefix, datetime);

		File dir = UpgradoApplication.getInstance().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		Log.v(TransactionLogger.class.getSimpleName(), "Scrivo log su file "+ dir.getAbsolutePath() + "/" + fileName);
		return new File(dir, fileName);
	}

	private String formatMessage(String message) {
		String datetime = DATE_FORMAT.format(new Date());
		// Each entry becomes "[timestamp] message" followed by a newline.
		return String.format("[%s] %s\n", datetime, message);
	}

	public void open() {
		logFile = getLogFile();
	}

	public void log(String text) {
		// A silent no-op before open(), after close(), or when storage was unavailable.
		if(logFile == null)
			return;
		write(formatMessage(text));
	}

	/**
	 * d, e and w log to logcat at their level with the tag; the file receives only the text.
	 */
	public void d(String tag, String text) {
		Log.d(tag, text);
		log(text);
	}

	public void e(String tag, String text) {
		Log.e(tag, text);
		log(text);
	}

	public void w(String tag, String text) {
		Log.w(tag, text);
		log(text);
	}

	/**
	 * Opens the file in append mode and closes it for every message, so each line is on disk once
	 * the call returns. Any failure is printed and that message is lost.
	 */
	private void write(String text) {
		Writer out = null;
		try {
			out = new BufferedWriter(new FileWriter(logFile, true));
			out.append(text);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException e) { }
			}
		}
	}

	public void close() {
		// Deletes only a file of length 0, which also covers one never written. Resetting logFile
		// makes later log() calls no-ops.
		if (logFile != null && logFile.length() == 0 && !logFile.delete()) {
			Log.v(TransactionLogger.class.getSimpleName(), "Unable to delete log file");
		}
		logFile = null;
	}

	/**
	 * Lists files in Downloads whose names start with tag, sorts them newest first by modification
	 * time, and keeps at most max of them. Returns an empty list if listFiles gives null.
	 */
	private static List<File> getLastLogs(final int max, final String tag) {
		List<File> result = new ArrayList<>();
		UpgradoApplication app = UpgradoApplication.getInstance();
		Context context = app.getApplicationContext();
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(tag);
			}
		});
		if (files != null) {
			// dal più recente al più vecchio
			Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File l, File r) {
						return Long.compare(r.lastModified(), l.lastModified());
					}
			});
			for (int i = 0; i < files.length; i++) {
				if (result.size() < max) {
					result.add(files[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Stores each input as an entry named after its file, copying in 64 KiB chunks. A file that
	 * cannot be opened is skipped without affecting the result; a read error sets the result to
	 * false but the loop goes on. Returns false if the zip itself cannot be created.
	 */
	private static boolean writeToZip(File zip, File... input) {
		FileOutputStream os = null;
		boolean ok = true;

		try {
			os = new FileOutputStream(zip);
		}
		catch (IOException exc) {
			Log.e("TransactionLogger", "Error opening the zip file");
			ok = false;
		}

		if (ok) {
			ZipOutputStream zios = new ZipOutputStream(new BufferedOutputStream(os));
			for (File file : input) {
				InputStream is = null;
				try {
					is = new FileInputStream(file);
				}
				catch (IOException exc) {
					Log.e("TransactionLogger", "Error opening the log file");
					continue;
				}

				try {
					final byte[] buf = new byte[65536];
					ZipEntry zipEntry;
					int count;

					// The first read comes before putNextEntry, so an empty file still gets an
					// entry with no data.
					count = is.read(buf);

					zipEntry = new ZipEntry(file.getName());
					zios.putNextEntry(zipEntry);

					while (count > 0) {
						zios.write(buf, 0, count);
						count = is.read(buf);
					}

					zios.closeEntry();
				}
				catch (IOException exc) {
					Log.e("TransactionLogger", "Error reading the log file");
					ok = false;
				}
				finally {
					try {
						is.close();
					} catch (Exception e) {}
				}
			}

			try {
				zios.close();
			}
			catch (Exception e) {}
		}

		return ok;
	}


	/**
	 * Overwrites app_log.zip on every call. Returns null when there is nothing to pack or when
	 * writeToZip reports a failure.
	 */
	public static File getZipLog(boolean includeMountAndLogcat) {
		List<File> files = getLastLogs(10, GENERIC);
		if (includeMountAndLogcat) {
			File dump = getMountAndLogcatDump();
			if(dump != null) {
				// The dump file stays in the directory under an upgrado_log_ prefix, so a later
				// getLastLogs(GENERIC) does not pick it up.
				files.add(dump);
			}
		}

		if (files.isEmpty()) {
			return null;
		}
		UpgradoApplication app = UpgradoApplication.getInstance();
		Context context = app.getApplicationContext();
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File zip = new File(dir, "app_log.zip");
		if (writeToZip(zip, files.toArray(new File[files.size()]))) {
			return zip;
		} else {
			return null;
		}
	}

	/**
	 * "logcat -d" prints the current buffer and exits. On IOException the partial text is
	 * discarded, so the result is empty.
	 */
	public static String getLogcatOutput() {
		StringBuilder output = new StringBuilder();
		BufferedReader br = null;
		try {
			String line;
			Process logcat = Runtime.getRuntime().exec("logcat -d");
			br = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
			while ((line = br.readLine()) != null) {
				output.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			output.setLength(0);
		} finally {
			try {
				if (br != null) br.close();
			} catch (Exception e) {}
		}
		return output.toString();
	}

	/**
	 * Writes device info, then mount output, then logcat output into a new timestamped file.
	 * Returns null only when storage is not mounted. If a step throws, the file is still returned,
	 * holding only the sections written before the error.
	 */
	private static File getMountAndLogcatDump() {
		String state = Environment.getExternalStorageState();

		File file = null;
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String datetime = DATE_FORMAT.format(new Date());
			String fileName = String.format(Locale.US, "upgrado_log_%s.txt", datetime);
			File dir = UpgradoApplication.getInstance().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			Log.v(TransactionLogger.class.getSimpleName(), "Scrivo log globale su file "+ dir.getAbsolutePath() + "/" + fileName);
			file = new File(dir, fileName);

		}

		if(file == null) return null;

		FileWriter out = null;
		try {
			out = new FileWriter(file);
			StringBuilder builder = new StringBuilder();
			builder.append("*** INFO ***\n");
			builder.append("OS version: ").append(System.getProperty("os.version")).append("\n");
			builder.append("API Level: ").append(Build.VERSION.SDK_INT).append("\n");
			builder.append("Device: ").append(Build.DEVICE).append("\n");
			builder.append("Model: ").append(Build.MODEL).append("\n");
			builder.append("Product: ").append(Build.PRODUCT).append("\n");

			builder.append("\n*** MOUNT ***\n");
			// redirectErrorStream merges the command's stderr into the stream read below.
			Process mount = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
			BufferedReader br = null;
			try {
				String line;
				br = new BufferedReader(new InputStreamReader(mount.getInputStream()));
				while ((line = br.readLine()) != null) {
					builder.append(line).append("\n");
				}
				// Waits for mount to exit only once its output is read, so a long listing cannot
				// block it on a full pipe.
				mount.waitFor();
				// Each section is written and the builder cleared, so only one section is held in
				// memory at a time.
				out.write(builder.toString());
				builder.setLength(0);
			} finally {
				try {
					br.close();
				} catch (Exception e) {}
			}

			builder.append("\n*** LOGCAT ***\n");
			try {
				String line;
				Process logcat = Runtime.getRuntime().exec("logcat -d");
				br = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
				while ((line = br.readLine()) != null) {
					builder.append(line).append("\n");
				}
				out.write(builder.toString());
				builder.setLength(0);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (Exception e) { }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) { }
			}
		}
		return file;
	}
}
