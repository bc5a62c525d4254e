package ie.valroto.util;

import java.io.File;

public class FileUtils {
	/**
	 * Returns the part of the file's name after its last '.', as written, or null when the name
	 * has no '.'.
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : name.substring(dot + 1);
	}
}
