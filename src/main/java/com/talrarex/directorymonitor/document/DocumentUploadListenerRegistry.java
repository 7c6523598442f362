/*
 * Holds at most one upload listener: registering again replaces it, registering null clears it,
 * and the getter returns an empty Optional when none is set.
 */
package com.talrarex.directorymonitor.document;

import java.util.Optional;

public class DocumentUploadListenerRegistry {

	private DocumentUploadListener oDocumentUploadListener;

	public void registerDocumentUploadListener(DocumentUploadListener oDocumentUploadListener) {
		this.oDocumentUploadListener = oDocumentUploadListener;
	}

	public Optional<DocumentUploadListener> getDocumentUploadListener() {
		return Optional.ofNullable(oDocumentUploadListener);
	}
}
