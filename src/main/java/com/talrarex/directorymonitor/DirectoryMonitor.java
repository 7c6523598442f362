/*
 * Polls a directory on a background thread and files each matching document into an archive
 * through ArchiveTools, either over the web service or with the plug-in context. The constructor
 * reads one INI file. Its DirectoryMonitor section holds the run settings, and every other section
 * becomes an Index, in file order; each Index fills the same position of the value array sent with
 * the file. Each scan logs in, walks the sorted directory and computes every index for a file and
 * its same-named .xml companion. A file is archived and deleted only when no index rejects it;
 * rejected or unfiled files stay and are tried again on the next scan.
 */
package com.talrarex.directorymonitor;

import com.talrarex.ini.INIFile;
import com.valdador.plugin.wrapper.DirectoryMonitorPluginContext;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DirectoryMonitor extends Thread {

	private static Logger log = Logger.getLogger(DirectoryMonitor.class);

	private static String sSECTION = "DirectoryMonitor";

	private String sDirectory;
	private String sFileMask;
	private String sClass;
	private String sSaveAsNewVersion;
	private boolean bAccessWithWebService;
	private String sUser;
	private String sPassword;
	private int nInterval;
	/**
	 * Built once in the constructor and reused for every file, so each Index's match flag is reset
	 * at the start of its evaluation in Scan.
	 */
	private Vector<Index> vIndexes = new Vector<Index>();
	private ArchiveTools oArchiveTools;

	public DirectoryMonitor(String sINIFile, DirectoryMonitorPluginContext oPluginContext) throws IOException {
		super("DirectoryMonitor");
		log.info("Ustawienia: " + sINIFile);
		INIFile oINIFile = new INIFile(sINIFile);
		sDirectory = oINIFile.getStringProperty(sSECTION, "Directory");
		sFileMask = oINIFile.getStringProperty(sSECTION, "FileMask");
		sClass = oINIFile.getStringProperty(sSECTION, "Class");
		sSaveAsNewVersion = oINIFile.getStringProperty(sSECTION, "SaveAsNewVersion");
		bAccessWithWebService = Boolean.parseBoolean(oINIFile.getStringProperty(sSECTION, "AccessWithWebService"));
		sUser = oINIFile.getStringProperty(sSECTION, "User");
		sPassword = oINIFile.getStringProperty(sSECTION, "Password");
		// WsdlURL and WsdlURL2 go into static ArchiveTools fields shared by every instance; when a
		// key is missing, the value already there is kept.
		if (oINIFile.getStringProperty(sSECTION, "WsdlURL") != null)
			ArchiveTools.wsdlURL = oINIFile.getStringProperty(sSECTION, "WsdlURL");
		if (oINIFile.getStringProperty(sSECTION, "WsdlURL2") != null)
			ArchiveTools.wsdlURL2 = oINIFile.getStringProperty(sSECTION, "WsdlURL2");
		// A missing Interval gives 0, so run starts the next scan straight away.
		nInterval = GetInt(oINIFile, sSECTION, "Interval");
		// Sections come back in file order, so the index built from the i-th non-main section
		// fills position i of the values array in Scan.
		for (String sIndex : oINIFile.getAllSectionNames()) {
			if (sIndex.equals(sSECTION))
				continue;
			// The arguments are positional and must follow the Index constructor's order; a
			// boolean key that is missing or not "true" parses as false.
			vIndexes.add(new Index(oINIFile.getStringProperty(sIndex, "Id"), oINIFile.getStringProperty(sIndex, "Name"),
					oINIFile.getStringProperty(sIndex, "Type"), Boolean.parseBoolean(oINIFile.getStringProperty(sIndex, "AllowEmpty")),
					GetInt(oINIFile, sIndex, "PathSegment"), GetInt(oINIFile, sIndex, "FileSegment"),
					oINIFile.getStringProperty(sIndex, "Separator"), oINIFile.getStringProperty(sIndex, "String"),
					oINIFile.getStringProperty(sIndex, "RegExp"), oINIFile.getStringProperty(sIndex, "Mask"),
					oINIFile.getStringProperty(sIndex, "SQLName"), oINIFile.getStringProperty(sIndex, "SQLScheme"),
					oINIFile.getStringProperty(sIndex, "XML_Path"), oINIFile.getStringProperty(sIndex, "Barcode_Nr"),
					oINIFile.getStringProperty(sIndex, "XML_BackupPath"), oINIFile.getStringProperty(sIndex, "XML_FileBackup"),
					oINIFile.getStringProperty(sIndex, "XML_FileDelete"), oINIFile.getStringProperty(sIndex, "XMLValueTag"),
					oINIFile.getStringProperty(sIndex, "XMLValueAttribute"), oINIFile.getStringProperty(sIndex, "XMLValueIgnoreNamespaces"),
					oINIFile.getStringProperty(sIndex, "INISection"), oINIFile.getStringProperty(sIndex, "INIParameter"),
					Boolean.parseBoolean(oINIFile.getStringProperty(sIndex, "MultiValue")), oINIFile.getStringProperty(sIndex, "Encoding"),
					oINIFile.getStringProperty(sIndex, "Decoding"), oINIFile.getStringProperty(sIndex, "MustBeEqual")));
		}
		oArchiveTools = new ArchiveTools(oPluginContext);
	}

	/**
	 * A missing key gives 0; a value Integer.parseInt cannot read, such as 5s, throws
	 * NumberFormatException out of the constructor.
	 */
	private static int GetInt(INIFile oINIFile, String sSection, String sKey) {
		String sValue = oINIFile.getStringProperty(sSection, sKey);
		return sValue == null ? 0 : Integer.parseInt(sValue);
	}

	public static void main(String[] args) {
		try {
			// The settings path is the first argument, or DirectoryMonitor.ini in the working
			// directory, and no plugin context is passed.
			new DirectoryMonitor(args.length > 0 ? args[0] : "DirectoryMonitor.ini", null).start();
		} catch (IOException e) {
			log.error("Nie mozna odczytac ustawien: " + e.getLocalizedMessage(), e);
		}
	}

	public void run() {
		while (true) {
			Scan();
			try {
				// Sleeps nInterval seconds between scans; the long factor keeps a large interval
				// from overflowing int, and an interrupt during the sleep ends the thread.
				Thread.sleep(nInterval * 1000L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void Scan() {
		// Login runs at the start of every scan; on failure the whole scan is skipped and every
		// file waits for the next one.
		if (!oArchiveTools.LoginToArchive(sUser, sPassword, bAccessWithWebService)) {
			log.error("Nieudane logowanie do archiwum: " + sUser + ", czekam na nastepne skanowanie");
			return;
		}
		// listFiles returns null when the path is missing, is not a directory or cannot be read.
		File[] afFiles = new File(sDirectory).listFiles();
		if (afFiles == null) {
			log.error("Nie mozna odczytac katalogu: " + sDirectory);
			return;
		}
		// Sorting by path fixes the filing order, e.g. INV_5.pdf before INV_6.pdf.
		Arrays.sort(afFiles);
		for (File fFile : afFiles) {
			// FileMask is a regular expression that must match the whole name, e.g. .*\.pdf; with
			// no mask every regular file is taken.
			if (!fFile.isFile() || (sFileMask != null && !fFile.getName().matches(sFileMask)))
				continue;
			log.info("Plik: " + fFile.getAbsolutePath());
			String sName = fFile.getName();
			// The companion is the name up to its last dot plus .xml, so INV_1.pdf gives
			// INV_1.xml, a.b.pdf gives a.b.xml and SCAN7 gives SCAN7.xml.
			File fXMLFile = new File(fFile.getParentFile(), (sName.lastIndexOf('.') < 0 ? sName : sName.substring(0, sName.lastIndexOf('.'))) + ".xml");
			String[] asValues = new String[vIndexes.size()];
			boolean bSkip = false;
			// Stops at the first index that rejects the file, so later indexes, including their
			// SQL queries, are not evaluated for it.
			for (int i = 0; i < vIndexes.size() && !bSkip; i++) {
				Index oIndex = vIndexes.get(i);
				oIndex.resetIndexEqual();
				// An SQL index gets the query result in sIndexValue2 before GetIndexValue runs;
				// every other type starts from an empty string.
				oIndex.sIndexValue2 = Index.sSQL.equalsIgnoreCase(oIndex.sType) ? QuerySQL(oIndex) : "";
				asValues[i] = oIndex.GetIndexValue(fFile, fXMLFile);
				// A file is rejected on a MustBeEqual mismatch, or when sIndexValue2 is empty
				// after GetIndexValue and AllowEmpty is false.
				bSkip = !oIndex.getIndexEqual() || (!oIndex.bAllowEmpty && oIndex.sIndexValue2.isEmpty());
				if (bSkip)
					log.info("Indeks: " + oIndex.sName + " pusty lub niezgodny. Plik pomijany: " + sName);
			}
			if (bSkip)
				continue;
			// A negative result means filing failed, and the file is left for the next scan.
			if (oArchiveTools.AddFileToArchive(sClass, asValues, fFile, sSaveAsNewVersion, bAccessWithWebService) < 0) {
				log.error("Nie udalo sie dodac pliku do archiwum: " + fFile.getName());
			} else if (!fFile.delete()) {
				log.error("Nie mozna usunac pliku: " + fFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Opens a new connection on each call, with SQLScheme as the JDBC URL and SQLName as the query
	 * text.
	 */
	private static String QuerySQL(Index oIndex) {
		try (Connection oConnection = DriverManager.getConnection(oIndex.sSQLScheme);
				Statement oStatement = oConnection.createStatement();
				ResultSet oResult = oStatement.executeQuery(oIndex.sSQLName)) {
			// Only column 1 of the first row is used; no rows or an SQL NULL gives an empty
			// string.
			return oResult.next() && oResult.getString(1) != null ? oResult.getString(1) : "";
		} catch (Exception e) {
			// Every failure, such as a bad URL or query, is logged and becomes an empty string,
			// which Scan then treats as an empty index.
			log.error(e.getLocalizedMessage(), e);
			return "";
		}
	}
}
