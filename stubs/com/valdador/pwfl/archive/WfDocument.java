package com.valdador.pwfl.archive;

import java.io.File;

/**
 * Stand-in for a document of the archive server: the folder that holds its file and index values.
 */
public class WfDocument {

	private File fFolder;

	public WfDocument(File fFolder) {
		this.fFolder = fFolder;
	}

	public File getFolder() {
		return fFolder;
	}
}
