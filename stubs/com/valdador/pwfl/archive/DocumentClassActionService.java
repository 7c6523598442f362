package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;

import org.apache.log4j.Logger;

/**
 * Stand-in for the archive server's document class actions: it has none to run and logs the event.
 */
public class DocumentClassActionService {

	private static Logger log = Logger.getLogger(DocumentClassActionService.class);

	public void executeArchiveActions(WfDocument oDocument, DocumentEventTypes eEvent, Boolean bNewVersion) {
		log.info("Archive actions: " + eEvent + " Document: " + oDocument.getFolder().getName() + " NewVersion: " + bNewVersion);
	}
}
