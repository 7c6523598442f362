/*
 * Carries one document upload listener registry, set only at construction and read back through a
 * getter.
 */
package com.valdador.plugin.wrapper;

import com.talrarex.directorymonitor.document.DocumentUploadListenerRegistry;

import java.beans.ConstructorProperties;

public class DirectoryMonitorPluginContext {

	private DocumentUploadListenerRegistry documentUploadListenerRegistry;

	public DocumentUploadListenerRegistry getDocumentUploadListenerRegistry() {
		return documentUploadListenerRegistry;
	}

	/**
	 * Ties the constructor argument to the property name, so java.beans tools can rebuild this
	 * object through this constructor.
	 */
	@ConstructorProperties({ "documentUploadListenerRegistry" })
	public DirectoryMonitorPluginContext(DocumentUploadListenerRegistry documentUploadListenerRegistry) {
		this.documentUploadListenerRegistry = documentUploadListenerRegistry;
	}

	
}
