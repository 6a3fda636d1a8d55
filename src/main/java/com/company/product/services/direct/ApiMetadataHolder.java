/*
 * Lazily builds the Ext Direct remoting API description from the remoting service on the first
 * call to either getter, then caches both the object and a JSON script assignment of it.
 * Double-checked locking runs initialization at most once per instance.
 */
package com.company.product.services.direct;

import com.company.product.direct.server.controller.ExtDirectApiMetadata;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.google.gson.Gson;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApiMetadataHolder {

    @Autowired
    private RemotingSupportService remotingSupportService;
    private static final Object LOCK = new Object();

    /**
     * Volatile lets the null check outside the lock see a fully published value.
     */
    private volatile String serializedMetadata;
    private volatile ExtDirectApiMetadata metadata;


    public String getSerializedMetadata() {
        ensurePresent();
        return serializedMetadata;
    }

    public ExtDirectApiMetadata getMetadata() {
        ensurePresent();
        return metadata;
    }

    private void ensurePresent() {
        if (serializedMetadata == null) {
            synchronized (LOCK) {
                if (serializedMetadata == null) {
                    initializeMetadata();
                }
            }
        }
    }

    /**
     * metadata is assigned before serializedMetadata, so once serializedMetadata is non-null,
     * metadata is already set when getMetadata skips the lock.
     */
    private void initializeMetadata() {
        metadata = new ExtDirectApiMetadata(
                "/c/router", "remoting",
                remotingSupportService.getMetadata());
        serializedMetadata = "Ext.app.REMOTING_API="+
                new Gson().toJson(metadata);
    }
}
