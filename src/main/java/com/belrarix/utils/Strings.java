package com.belrarix.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Strings {

	/**
	 * Whole seconds as minutes and seconds, e.g. 75 gives 1:15
	 * @param seconds int
	 * @return String
	 */
	public static String toTime(int seconds) {
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Seconds as minutes, seconds and hundredths, e.g. 3.5 gives 0:03.50
	 * @param seconds double
	 * @return String
	 */
	public static String toTime(double seconds) {
		return String.format("%d:%05.2f", (int) (seconds / 60), seconds % 60);
	}

	/**
	 * Write a string to a file as UTF-8, replacing what it held
	 * @param string String
	 * @param file File
	 * @throws IOException
	 */
	public static void saveString(String string, File file) throws IOException {
		Files.write(file.toPath(), string.getBytes(StandardCharsets.UTF_8));
	}

}
