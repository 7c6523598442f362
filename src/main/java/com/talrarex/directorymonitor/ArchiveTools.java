/*
 * Uploads files into a document archive and queries its document classes and indexes, either
 * through a SOAP service reached by dynamic JAX-RPC calls or through the in-process ServiceFactory
 * API. LoginToArchive has to succeed first, because it stores the user name that each later call
 * sends or puts on the document definition. A failed login clears that user to null. Each
 * web-service call runs inside doInPluginContextClassLoader so the RPC runtime resolves classes
 * through this class's loader. Errors are logged and returned as null or -1 instead of being
 * thrown.
 */
package com.talrarex.directorymonitor;

import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.plugin.wrapper.DirectoryMonitorPluginContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.Service;

import org.apache.log4j.Logger;

public class ArchiveTools {

    private static Logger log = Logger.getLogger(ArchiveTools.class);

    /**
     * User name stored by a successful LoginToArchive and reused by every query and upload; it
     * stays null before any login and after a failed one.
     */
    private String sUser;

    //Parameters for running web service
    public static String wsdlURL  = "http://localhost:8080/PlusWorkflow/services/ReleaseService?wsdl";
    /**
     * The calls are sent to this endpoint, while wsdlURL is only used to build the Service. Both
     * are public statics, so changing them affects every instance.
     */
    public static String wsdlURL2 = "http://localhost:8080/PlusWorkflow/services/ReleaseService";
    public static String namespace = "http://services.talrarex.com";
    public static String serviceName = "ReleaseService";

    //Names of methods running with web services
    private String sLoginInSystem = "LoginInSystem";
    private String sGetArchiveDocClass = "GetArchiveDocClass";
    private String sGetArchiveDocClassIndecies = "GetArchiveDocClassIndecies";
    /**
     * The operation names must match the remote service exactly, including the trailing 1 on the
     * index-saving operation.
     */
    private String sSaveIndeciesInArchive = "SaveIndeciesInArchive1";
    private String sSaveDocumentInArchive = "SaveDocumentInArchive";

    /**
     * May be null; in that case the upload listener step in AddFileToArchiveApi is skipped.
     */
    private final DirectoryMonitorPluginContext nullablePluginContext;

    public ArchiveTools(DirectoryMonitorPluginContext nullablePluginContext) {
        this.nullablePluginContext = nullablePluginContext;
    }
    

    /**
     * Asks the service for the class names available to the logged-in user, sending only sUser. It
     * returns null if the call or the cast to String[] fails.
     */
    public String[] GetClasses(){
        try {
            return doInPluginContextClassLoader(() -> {
                QName serviceQN = new QName(namespace, serviceName);
                Service service = SyncUtils.createService(new URL(wsdlURL), serviceQN);
                Call call = service.createCall();

                call.setOperationName(new QName(sGetArchiveDocClass));
                call.setTargetEndpointAddress(wsdlURL2);

                String params[] = new String[]{sUser};
                return (String[]) call.invoke(params);
            });
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Works like GetClasses but also sends the class, so the reply lists that class's index names;
     * null on failure.
     */
    public String[] GetIndexes(String sClass){
        try {
          return doInPluginContextClassLoader(() -> {
              QName serviceQN = new QName(namespace, serviceName);
              Service service = SyncUtils.createService(new URL(wsdlURL), serviceQN);
              Call call = service.createCall();

              call.setOperationName(new QName(sGetArchiveDocClassIndecies));
              call.setTargetEndpointAddress(wsdlURL2);

              String params[] = new String[]{sUser,sClass};
              return (String[]) call.invoke(params);
          });
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Returns true only when the class is "Klasa 1" or "Klasa 2" (ignoring case) and the "Index 1"
     * value equals "1.tif". If the map has no "Index 1" key, this throws NullPointerException.
     */
    public boolean IfFileExist(String sClass, Map<String,String> mIndexesValue) {
        if ( sClass.compareToIgnoreCase("Klasa 1") == 0 ) {
            if ( mIndexesValue.get("Index 1").compareToIgnoreCase("1.tif") == 0 )
                return true;
        } else if ( sClass.compareToIgnoreCase("Klasa 2") == 0 ) {
            if ( mIndexesValue.get("Index 1").compareToIgnoreCase("1.tif") == 0 )
                return true;
        }
        return false;
    }

    /**
     * Either path sets sUser on success and clears it on failure, including when an exception is
     * caught. A null bAccessWithWebService fails while unboxing inside the try and so also returns
     * false.
     */
    public boolean LoginToArchive(String sUser, String sPassword, Boolean bAccessWithWebService){
        Boolean bResult = false;
        try {
          if (bAccessWithWebService) {
              //jezeli jest wlaczony dostep za pomoca web services
              log.info("LoginToArchive with webservices: " + wsdlURL + " 2: " + wsdlURL2);
              QName serviceQN = new QName(namespace, serviceName);
              String sResult = doInPluginContextClassLoader(() -> {
                  Service service = SyncUtils.createService(new URL(wsdlURL), serviceQN);
                  Call call = service.createCall();

                  call.setOperationName(new QName(sLoginInSystem));
                  call.setTargetEndpointAddress(wsdlURL2);

                  String params[] = new String[]{sUser,sPassword};
                  return (String) call.invoke(params);
              });
              // Only a reply of "true", in any case, counts as a login; a null reply throws and
              // lands in the catch.
              if (sResult.compareToIgnoreCase("true")==0)
                  bResult = true;
              else
                  bResult = false;
              //jezeli udalo sie zalogowac
              if (bResult)
                  this.sUser = sUser;
              else
                  this.sUser = null;
              return bResult;
          }
          else {
              //jezeli jest dostep za pomoca API
              log.info("LoginToArchive with API");
              // On the API path the login succeeds whenever a user with that name exists.
              UserService us = ServiceFactory.getUserService();
              if (us.getUser(sUser) != null){
                  this.sUser = sUser;
                  return true;
              }else{
                  this.sUser = null;
                  return false;
              }
          }
        } catch (Exception e) {
            log.error("Nieudane logowanie do systemu na użytkownika: " + sUser, e);
            this.sUser = null;
            return false;
        }
    }

    /**
     * Uploads through the in-process DocumentService and returns 0 on success or -1 on any
     * failure. The file stream stays open until addDocumentWithMetaResult has read it, and
     * try-with-resources closes it afterwards.
     */
    public int AddFileToArchiveApi(String sClass, String[] asIndexes, File fFile, String sSaveAsNewVersion){
        try{
            try (FileInputStream oFileStream = new FileInputStream(fFile)) {

                log.info("AddFileToArchiveApi");
                log.info("Klasa: " + sClass + " User: " + sUser + " SaveAsNewVersion: " + sSaveAsNewVersion + " File: " + fFile.getName());

                //Default overwrite = false
                if (sSaveAsNewVersion == null)
                  sSaveAsNewVersion = "false";
                // parseBoolean gives true only for "true" in any case, so "yes" or "1" means no
                // new version.
                Boolean bSaveAsNewVersion = Boolean.parseBoolean(sSaveAsNewVersion);

                DocumentService documentService = ServiceFactory.getDocumentService();
                // Here the class must be a numeric id; a name such as "Klasa 1" throws
                // NumberFormatException and the method returns -1.
                long nClassID = Long.parseLong(sClass);
                Map<Long,Object> idx = new HashMap<Long,Object>();
                // Each entry is split at its first semicolon, so "12;A;B" maps id 12 to "A;B" and
                // a bare "7" maps id 7 to an empty string. A repeated id keeps the value of the
                // later entry.
                for ( String sIndex : asIndexes) {
                    int separatorIndex = sIndex.indexOf(";");
                    if ( separatorIndex != -1) {
                        long nIndexId = Long.parseLong(sIndex.substring(0,separatorIndex));
                        String sIndexValue = sIndex.substring(separatorIndex + 1);
                        idx.put(nIndexId,sIndexValue);
                    } else {
                        idx.put(Long.parseLong(sIndex),"");
                    }
                }

                DocumentDefinition definition = new DocumentDefinition();
                definition.setDocumentClassId(nClassID);
                definition.setFileName(fFile.getName());
                definition.setUserName(sUser);
                definition.setIndexes(idx);
                definition.setInputStream(oFileStream);
                definition.setSaveAsNewVersion(bSaveAsNewVersion);
                definition.setExactIndexesCheck(false);

                // EXTENSION POINT -> DocumentUploadListener()
                if (nullablePluginContext != null) {
                    // The listener receives the definition before it is handed to
                    // addDocumentWithMetaResult.
                    nullablePluginContext.getDocumentUploadListenerRegistry()
                            .getDocumentUploadListener()
                            .ifPresent(documentUploadListener -> {
                                log.info("Wywoływanie modułu listenera na wysyłany dokument");
                                documentUploadListener.onDocumentUpload(definition);
                            });
                }

                log.info("Dodawanie dokumentu");
                AddDocumentResultMeta oMetaResult = documentService.addDocumentWithMetaResult(definition);
                WfDocument oWfDocument = oMetaResult.getDocument();
                // The service reports whether it really saved a new version, and that result, not
                // the requested flag, drives the log message and the archive actions.
                bSaveAsNewVersion = oMetaResult.getSavedAsNewVersion();
                if ( oWfDocument == null) {
                    log.error("Błąd przy dodawaniu dokumentu");
                    return -1;
                } else {
                    log.info("Udane dodawanie dokumentu " + (bSaveAsNewVersion ? "jako nowa wersja" : "jako nowy dokument"));
                    DocumentClassActionService documentClassActionService = ServiceFactory.getDocumentClassActionService();
                    try {
                        // If the new-document actions fail, the document just added is deleted and
                        // the exception is rethrown, so the outer catch logs it and returns -1.
                        documentClassActionService.executeArchiveActions(oWfDocument, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE, bSaveAsNewVersion);
                        return 0;
                    } catch (Exception e ) {
                        documentService.deleteDocument(oWfDocument);
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            return -1;
        }
    }

    /**
     * Chooses the web-service or API upload. A null flag throws NullPointerException here, because
     * this method has no catch.
     */
    public int AddFileToArchive(String sClass, String[] asIndexes, File fFile, String sSaveAsNewVersion, Boolean bAccessWithWebService){
      if (bAccessWithWebService){
          return AddFileToArchive(sClass, asIndexes, fFile, sSaveAsNewVersion);
      }else{
          return AddFileToArchiveApi(sClass, asIndexes, fFile, sSaveAsNewVersion);
      }
    }

    /**
     * Makes two calls. The first sends the file bytes and gets back a file id, and the second
     * saves the indexes against that id. Returns the integer from the second reply, or -1 when the
     * id is not positive or anything fails.
     */
    public int AddFileToArchive(String sClass, String[] asIndexes, File fFile, String sSaveAsNewVersion){
        Integer nResult = -1;
        try {
            String sRes = doInPluginContextClassLoader(() -> {
                QName serviceQN = new QName(namespace, serviceName);
                Service service = SyncUtils.createService(new URL(wsdlURL), serviceQN);
                Call call = service.createCall();

                // 3600000 ms is one hour.
                call.setProperty("axis.connection.timeout", new Integer(3600000));

                call.setOperationName(new QName(sSaveDocumentInArchive));
                call.setTargetEndpointAddress(wsdlURL2);

                String sFile = fFile.getName();
                // Apostrophes in the name are sent as underscores, so "a'b.tif" becomes "a_b.tif".
                sFile = sFile.replace("'", "_");

                FileInputStream inStream = new FileInputStream(fFile);
                Long nStreamSize = new Long(inStream.available());
                String sSize = nStreamSize.toString();
                byte b[] = new byte[nStreamSize.intValue()];
                for (int i = 0; i < nStreamSize; i++)
                    b[i] = (byte) inStream.read();
                inStream.close();

                log.info("Invoke SaveDocumentInArchive: User="+sUser+"; Class="+sClass+"; File="+sFile+"; sSize="+sSize+";");
                // The parameters are positional: user, class, file name, size as text, three
                // nulls, then the bytes. Their order must match the remote operation.
                Object params[] = new Object[]{sUser,sClass,sFile,sSize,null,null,null,b};
                return (String) call.invoke(params);
            });

            // The reply must be numeric text; otherwise the catch returns -1.
            Integer nFileId = new Integer(sRes);

            if (nFileId.intValue() > 0) {
                sRes = doInPluginContextClassLoader(() -> {
                    QName serviceQN = new QName(namespace, serviceName);
                    Service service = SyncUtils.createService(new URL(wsdlURL), serviceQN);
                    Call call = service.createCall();

                    call.setOperationName(new QName(sSaveIndeciesInArchive));
                    call.setTargetEndpointAddress(wsdlURL2);
                    call.setProperty("axis.connect.timeout", new Integer(3600000));

                    String saveAsNewVersion = sSaveAsNewVersion;
                    // Anything other than "true" in any case, including null, is sent as "false".
                    if (saveAsNewVersion == null || saveAsNewVersion.compareToIgnoreCase("true") != 0) saveAsNewVersion = "false";

                    log.info("******** sUser: " + sUser + " sClass: " + sClass + " FileId: "+nFileId.toString() + " NewVersion: " + saveAsNewVersion);

                    for (int i=0; i<asIndexes.length; i++)
                        log.info(asIndexes[i]);

                    // The index strings are sent as received, unlike the API path, which splits
                    // them into id and value.
                    Object params[] = new Object[]{sUser,sClass,nFileId.toString(),asIndexes, saveAsNewVersion};
                    return (String) call.invoke(params);
                });
                nResult = new Integer(sRes);
            }
            return nResult;
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            return -1;
        }
    }

    /**
     * Makes this class's loader the thread context loader for the duration of the callable and
     * restores the previous one in finally, even when the callable throws, so the caller's thread
     * is left unchanged.
     */
    private <T> T doInPluginContextClassLoader(Callable<T> supplier) throws Exception {
        ClassLoader prevContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            return supplier.call();
        } finally {
            Thread.currentThread().setContextClassLoader(prevContextClassLoader);
        }
    }
}
