package com.company.product.direct.server.controller;

import com.company.product.direct.server.rpc.model.RemotingMethod;

import java.util.List;
import java.util.Map;

/**
 * The Ext.Direct remoting API descriptor: the router's URL, the API type and the methods
 * of each action.
 */
public class ExtDirectApiMetadata {

    /**
     * There are no getters. Gson writes these fields by name into the descriptor, so renaming one
     * changes the JSON the client reads.
     */
    private final String url;
    private final String type;
    private final Map<String, List<RemotingMethod>> actions;

    /**
     * @param url The URL of the router.
     * @param type The type of the API, {@code remoting}.
     * @param actions The methods of each action, by action name.
     */
    public ExtDirectApiMetadata(String url, String type, Map<String, List<RemotingMethod>> actions) {
        this.url = url;
        this.type = type;
        this.actions = actions;
    }
}
