/*
 * Builds a fresh Axis client ServiceFactory per call and creates a JAX-RPC Service from a WSDL URL
 * and qualified service name while holding the class-wide lock.
 */
package com.talrarex.directorymonitor;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.ServiceFactory;

/**
 * Synchronization helper that serializes creation of axis client services.
 */
public abstract class SyncUtils {

    private static final Object monitor = new Object();

    //for axis
    public static Service createService(URL wsdlURL,QName serviceQN) throws ServiceException
    {
        ServiceFactory serviceFactory = new org.apache.axis.client.ServiceFactory();
        Service service;
        // Only createService is locked, so factory construction can run in parallel; a
        // ServiceException propagates once the lock is released.
        synchronized (monitor){
            service = serviceFactory.createService(wsdlURL, serviceQN);
        }
        return service;
    }
}
