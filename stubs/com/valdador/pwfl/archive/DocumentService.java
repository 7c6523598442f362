package com.valdador.pwfl.archive;

import com.talrarex.ini.INIFile;
import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Stand-in for the archive server's document service: each document goes into its own numbered
 * folder in the archive folder of stubs/archive.ini, its file beside indexes.properties (index name =
 * value). It keeps no versions: every document is added as a new one.
 */
public class DocumentService {

	private static Logger log = Logger.getLogger(DocumentService.class);

	public AddDocumentResultMeta addDocumentWithMetaResult(DocumentDefinition oDefinition) throws IOException {
		INIFile oSettings = ServiceFactory.getSettings();
		String sClass = String.valueOf(oDefinition.getDocumentClassId());
		if (oSettings.getStringProperty("classes", sClass) == null) {
			log.error("Unknown class: " + sClass);
			return new AddDocumentResultMeta(null, false);
		}
		Properties oIndexes = new Properties();
		for (Map.Entry<Long, Object> oIndex : oDefinition.getIndexes().entrySet()) {
			String sIndexName = oSettings.getStringProperty(sClass, String.valueOf(oIndex.getKey()));
			if (sIndexName == null) {
				log.error("Unknown index: " + oIndex.getKey() + " Class: " + sClass);
				return new AddDocumentResultMeta(null, false);
			}
			oIndexes.setProperty(sIndexName, String.valueOf(oIndex.getValue()));
		}
		File fArchive = new File(oSettings.getStringProperty("archive", "folder"));
		File fDocument;
		synchronized (DocumentService.class) {
			int nId = 1;
			while (new File(fArchive, String.valueOf(nId)).exists())
				nId++;
			fDocument = new File(fArchive, String.valueOf(nId));
			fDocument.mkdirs();
		}
		Files.copy(oDefinition.getInputStream(), new File(fDocument, oDefinition.getFileName()).toPath());
		try (OutputStream oOut = new FileOutputStream(new File(fDocument, "indexes.properties"))) {
			oIndexes.store(oOut, null);
		}
		log.info("Document " + fDocument.getName() + ": " + oDefinition.getFileName() + " Class: " + sClass + " Indexes: " + oIndexes);
		return new AddDocumentResultMeta(new WfDocument(fDocument), false);
	}

	public void deleteDocument(WfDocument oDocument) {
		for (File fFile : oDocument.getFolder().listFiles())
			fFile.delete();
		oDocument.getFolder().delete();
		log.info("Document deleted: " + oDocument.getFolder().getName());
	}
}
