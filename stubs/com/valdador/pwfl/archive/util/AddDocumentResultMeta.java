package com.valdador.pwfl.archive.util;

import com.valdador.pwfl.archive.WfDocument;

/**
 * Stand-in for the archive server's result of adding a document.
 */
public class AddDocumentResultMeta {

	private WfDocument oDocument;
	private Boolean bSavedAsNewVersion;

	public AddDocumentResultMeta(WfDocument oDocument, Boolean bSavedAsNewVersion) {
		this.oDocument = oDocument;
		this.bSavedAsNewVersion = bSavedAsNewVersion;
	}

	public WfDocument getDocument() {
		return oDocument;
	}

	public Boolean getSavedAsNewVersion() {
		return bSavedAsNewVersion;
	}
}
