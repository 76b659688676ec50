/*
 * Writes each message to the console and, once setFile has run, also appends it with a timestamp
 * to a UTF-8 file. setFile opens the file in append mode and creates the date format that d and
 * both e methods use. Until setFile runs, _out is null, so messages reach only standard out or
 * standard error. Each file write is flushed right away.
 */
package com.belrarix.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

	private static File _file;
	private static BufferedWriter _out;
	private static SimpleDateFormat _df;
	
	public static File getFile() {
		return _file;
	}
	
	/**
	 * Set the log file ... true if existing, false if not
	 * @param file File
	 * @return boolean
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 */
	public static boolean setFile(File file) throws UnsupportedEncodingException, FileNotFoundException {
		// Existence is checked before opening, because FileOutputStream creates a missing file and
		// the check would then always be true.
		boolean gotFile = file.exists();
		_file = file;
		_out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
		// Timestamps read day/month/year, then 24-hour time to the second.
		_df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return gotFile;
	}


	/**
	 * Debug message
	 * @param message Object
	 */
	public static void d(Object message) {
		System.out.println(message);
		try {
			if (_out != null) {
				_out.write(_df.format(new Date()) + " - DEBUG - " + message + "\n");
				_out.flush();
			}
		} catch (IOException ex) {
			// A failed file write is reported on standard error and swallowed, so logging never
			// passes an IOException to the caller.
			System.err.println("Error logging!");
		}
	}
	
	/**
	 * Error message
	 * @param message Object
	 */
	public static void e(Object message) {
		System.err.println(message);
		try {
			if (_out != null) {
				_out.write(_df.format(new Date()) + " - ERROR - " + message + "\n");
				_out.flush();
			}
		} catch (IOException ex) {
			System.err.println("Error logging!");
		}
	}
	
	/**
	 * Log throwable with message
	 * @param message Object
	 * @param ex Throwable
	 */
	public static void e(Object message, Throwable ex) {
		System.err.println(message);
		System.err.println(ex.getMessage());
		ex.printStackTrace(System.err);
		try {
			if (_out != null) {
				// The message and the exception message each take one line, followed by one line
				// per stack frame. A throwable without a message writes "null".
				_out.write(_df.format(new Date()) + " - ERROR - " + message + "\n" + ex.getMessage() + "\n");
				if (ex.getStackTrace() != null)
				for (StackTraceElement element : ex.getStackTrace()) {
					_out.write(element + "\n");
				}
				_out.flush();
			}
		} catch (IOException ioex) {
			System.err.println("Error logging!");
		}
	}
	
}
