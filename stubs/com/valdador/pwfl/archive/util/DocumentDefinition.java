package com.valdador.pwfl.archive.util;

import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the archive server's description of a document to add.
 */
public class DocumentDefinition {

	private long nDocumentClassId;
	private String sFileName;
	private String sUserName;
	private Map<Long, Object> mIndexes;
	private InputStream oInputStream;
	private Boolean bSaveAsNewVersion;
	private boolean bExactIndexesCheck;

	public long getDocumentClassId() {
		return nDocumentClassId;
	}

	public void setDocumentClassId(long nDocumentClassId) {
		this.nDocumentClassId = nDocumentClassId;
	}

	public String getFileName() {
		return sFileName;
	}

	public void setFileName(String sFileName) {
		this.sFileName = sFileName;
	}

	public void setUserName(String sUserName) {
		this.sUserName = sUserName;
	}

	public Map<Long, Object> getIndexes() {
		return mIndexes;
	}

	public void setIndexes(Map<Long, Object> mIndexes) {
		this.mIndexes = mIndexes;
	}

	public InputStream getInputStream() {
		return oInputStream;
	}

	public void setInputStream(InputStream oInputStream) {
		this.oInputStream = oInputStream;
	}

	public void setSaveAsNewVersion(Boolean bSaveAsNewVersion) {
		this.bSaveAsNewVersion = bSaveAsNewVersion;
	}

	public void setExactIndexesCheck(boolean bExactIndexesCheck) {
		this.bExactIndexesCheck = bExactIndexesCheck;
	}
}
