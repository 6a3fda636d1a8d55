package com.company.product.direct.server.rpc;

/**
 * Marks a Spring bean whose {@link com.company.product.direct.server.rpc.annotations.RemotingApiMethod}
 * methods are offered as an Ext.Direct action; the bean also carries
 * {@link com.company.product.direct.server.rpc.annotations.RemotingApi}.
 */
public interface RpcDefinition {
}
