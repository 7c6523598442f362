/*
 * Callback that receives the DocumentDefinition of a document before it is stored.
 */
package com.talrarex.directorymonitor.document;

import com.valdador.pwfl.archive.util.DocumentDefinition;

public interface DocumentUploadListener {

	void onDocumentUpload(DocumentDefinition oDocumentDefinition);
}
