package com.valdador.plugin.wrapper;

import com.talrarex.directorymonitor.document.DocumentUploadListenerRegistry;

import java.beans.ConstructorProperties;

/**
 * Holds the registry given at construction; no setter exists, so it never changes.
 */
public class DirectoryMonitorPluginContext {

	private DocumentUploadListenerRegistry documentUploadListenerRegistry;

	public DocumentUploadListenerRegistry getDocumentUploadListenerRegistry() {
		return documentUploadListenerRegistry;
	}

	/**
	 * ConstructorProperties names the constructor parameter so bean tools and serializers can map
	 * the "documentUploadListenerRegistry" property onto this constructor.
	 */
	@ConstructorProperties({ "documentUploadListenerRegistry" })
	public DirectoryMonitorPluginContext(DocumentUploadListenerRegistry documentUploadListenerRegistry) {
		this.documentUploadListenerRegistry = documentUploadListenerRegistry;
	}

	
}
