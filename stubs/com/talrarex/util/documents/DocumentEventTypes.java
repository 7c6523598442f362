package com.talrarex.util.documents;

/**
 * Stand-in for the archive server's document event types.
 */
public enum DocumentEventTypes {
	NEW_DOCUMENT_IN_ARCHIVE
}
