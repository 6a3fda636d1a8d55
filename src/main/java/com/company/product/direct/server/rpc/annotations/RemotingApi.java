package com.company.product.direct.server.rpc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link com.company.product.direct.server.rpc.RpcDefinition} bean as an Ext.Direct
 * action, named after its class.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface RemotingApi {
}
