package com.valdador.plugin.wrapper;

import com.talrarex.directorymonitor.DirectoryMonitor;
import com.talrarex.directorymonitor.document.DocumentUploadListenerRegistry;

import org.apache.log4j.Logger;

/**
 * Example of the archive server's part (the server is a host we don't have) when it loads the monitor
 * as a plug-in: it registers a DocumentUploadListener that logs each document and starts the monitor
 * in API mode with the settings file beside this one.
 */
public class PluginHost {

	private static Logger log = Logger.getLogger(PluginHost.class);

	public static void main(String[] args) throws Exception {
		DocumentUploadListenerRegistry oRegistry = new DocumentUploadListenerRegistry();
		oRegistry.registerDocumentUploadListener(oDefinition -> log.info("Document: " + oDefinition.getFileName() + " Indexes: " + oDefinition.getIndexes()));
		new DirectoryMonitor(args.length > 0 ? args[0] : "stubs/com/valdador/plugin/wrapper/DirectoryMonitorPlugin.ini", new DirectoryMonitorPluginContext(oRegistry)).start();
	}
}
