/*
 * Filters a directory listing, case-insensitively, to names ending in a dot plus any extension
 * listed in the frame's FILE_EXTENSIONS_ALL.
 */
package com.belrarix.viewer;

import java.io.File;
import java.io.FilenameFilter;

// accepts files with any of the known extensions
class FileExtensionFilter implements FilenameFilter {

	private final Viewer.ViewerFrame frame;

	FileExtensionFilter(Viewer.ViewerFrame frame) {
		this.frame = frame;
	}

	@Override
	public boolean accept(File dir, String name) {
		// Only lowercase entries in the extension list can match, because the name is compared
		// after lowercasing.
		name = name.toLowerCase();
		for (String extension : Viewer.ViewerFrame.FILE_EXTENSIONS_ALL)
			if (name.endsWith("." + extension))
				return true;
		return false;
	}
}
