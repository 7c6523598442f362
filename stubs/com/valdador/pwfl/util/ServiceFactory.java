package com.valdador.pwfl.util;

import com.talrarex.ini.INIFile;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentService;

import java.io.IOException;

/**
 * Stand-in for the archive server's Java API (the server is a host we don't have). Its users,
 * document classes and archive folder are read from stubs/archive.ini (or the file named by the
 * system property archive.settings).
 */
public class ServiceFactory {

	public static INIFile getSettings() throws IOException {
		return new INIFile(System.getProperty("archive.settings", "stubs/archive.ini"));
	}

	public static UserService getUserService() {
		return new UserService();
	}

	public static DocumentService getDocumentService() {
		return new DocumentService();
	}

	public static DocumentClassActionService getDocumentClassActionService() {
		return new DocumentClassActionService();
	}
}
