package com.talrarex.services;

import com.talrarex.ini.INIFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.configuration.XMLStringProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.log4j.Logger;

/**
 * Stand-in for the archive server's SOAP web service (the server is a host we don't have), served by
 * Axis's SimpleAxisServer at http://localhost:PORT/axis/services/ReleaseService. Users and classes come
 * from stubs/archive.ini; documents are filed through the stand-in DocumentService.
 * Start: main(port).
 */
public class ReleaseService {

	private static Logger log = Logger.getLogger(ReleaseService.class);

	private static String sWSDD = "<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\" xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\">"
			+ "<transport name=\"http\"><requestFlow><handler type=\"java:org.apache.axis.handlers.http.URLMapper\"/></requestFlow></transport>"
			+ "<service name=\"ReleaseService\" provider=\"java:RPC\">"
			+ "<parameter name=\"className\" value=\"" + ReleaseService.class.getName() + "\"/>"
			+ "<parameter name=\"allowedMethods\" value=\"LoginInSystem GetArchiveDocClass GetArchiveDocClassIndecies SaveDocumentInArchive SaveIndeciesInArchive1\"/>"
			+ "<parameter name=\"wsdlTargetNamespace\" value=\"http://services.talrarex.com\"/>"
			+ "<parameter name=\"wsdlServiceElement\" value=\"ReleaseService\"/>"
			+ "</service></deployment>";

	private static Map<Integer, Object[]> mUploads = new HashMap<Integer, Object[]>();
	private static int nLastId;

	public static void main(String[] args) throws Exception {
		SimpleAxisServer oServer = new SimpleAxisServer();
		oServer.setMyConfig(new XMLStringProvider(sWSDD));
		oServer.setServerSocket(new ServerSocket(Integer.parseInt(args[0])));
		oServer.start(false);
		log.info("ReleaseService: http://localhost:" + args[0] + "/axis/services/ReleaseService");
	}

	public String LoginInSystem(String sUser, String sPassword) throws IOException {
		return String.valueOf(sPassword != null && sPassword.equals(ServiceFactory.getSettings().getStringProperty("users", sUser)));
	}

	public String[] GetArchiveDocClass(String sUser) throws IOException {
		return GetValues(ServiceFactory.getSettings(), "classes");
	}

	public String[] GetArchiveDocClassIndecies(String sUser, String sClass) throws IOException {
		INIFile oSettings = ServiceFactory.getSettings();
		return GetValues(oSettings, GetClassId(oSettings, sClass));
	}

	public String SaveDocumentInArchive(String sUser, String sClass, String sFile, String sSize, String s1, String s2, String s3, byte[] aContent) {
		synchronized (mUploads) {
			mUploads.put(++nLastId, new Object[] { sFile, aContent });
			log.info("Upload " + nLastId + ": " + sFile + " (" + aContent.length + " bytes)");
			return String.valueOf(nLastId);
		}
	}

	public String SaveIndeciesInArchive1(String sUser, String sClass, String sId, String[] asIndexes, String sNewVersion) throws IOException {
		Object[] aoUpload;
		synchronized (mUploads) {
			aoUpload = mUploads.remove(Integer.valueOf(sId));
		}
		if (aoUpload == null)
			return "-1";
		Map<Long, Object> mIndexes = new HashMap<Long, Object>();
		for (String sIndex : asIndexes)
			mIndexes.put(Long.valueOf(sIndex.substring(0, sIndex.indexOf(';'))), sIndex.substring(sIndex.indexOf(';') + 1));
		DocumentDefinition oDefinition = new DocumentDefinition();
		oDefinition.setDocumentClassId(Long.parseLong(GetClassId(ServiceFactory.getSettings(), sClass)));
		oDefinition.setFileName((String) aoUpload[0]);
		oDefinition.setUserName(sUser);
		oDefinition.setIndexes(mIndexes);
		oDefinition.setInputStream(new ByteArrayInputStream((byte[]) aoUpload[1]));
		oDefinition.setSaveAsNewVersion(Boolean.valueOf(sNewVersion));
		return ServiceFactory.getDocumentService().addDocumentWithMetaResult(oDefinition).getDocument() == null ? "-1" : "0";
	}

	private static String[] GetValues(INIFile oSettings, String sSection) {
		String[] asValues = oSettings.getPropertyNames(sSection);
		for (int i = 0; i < asValues.length; i++)
			asValues[i] = oSettings.getStringProperty(sSection, asValues[i]);
		return asValues;
	}

	private static String GetClassId(INIFile oSettings, String sClass) {
		for (String sId : oSettings.getPropertyNames("classes"))
			if (oSettings.getStringProperty("classes", sId).equals(sClass))
				return sId;
		return sClass;
	}
}
