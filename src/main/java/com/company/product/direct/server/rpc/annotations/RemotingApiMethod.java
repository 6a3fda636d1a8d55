package com.company.product.direct.server.rpc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mark a method of a {@link RemotingApi} annotated
 * {@link com.company.product.direct.server.rpc.RpcDefinition} with Ext.Direct call
 * properties to provision the Ext.Direct ExtJS Api.
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface RemotingApiMethod {
	
	/**
	 * Mark if a method returns a file to be downloaded.
	 */
	boolean killFile() default false;
	
	/**
	 * Set this flag to use a multipart response.
	 */
	boolean useMultipartResponse() default false;
	
	/**
	 * Set this flag to skip writing the response.
	 */
	boolean skipResponseWrite() default false;

	/**
	 * Opt-out of response buffering for methods that emit large or streaming
	 * responses. Defaults to {@code false} (buffered).
	 *
	 * @return {@code true} to disable response buffering for this method.
	 */
	boolean disableBuffering() default false;

	/**
	 * Flag to disable batching for this method. Defaults to {@code false}.
	 *
	 * @return {@code true} to disable batching for this method.
	 */
	boolean disableBatching() default false;

	/**
	 *  Specifies whether it can be called from master tenant context. Can be
	 *  called from master tenant context only if
	 *  {@link #isTenantAllowedInMasterContext()} returns {@code true}
	 */
	boolean isMasterTenantAllowed() default false;

	/**
	 * Specifies whether tenants can access this method
	 */
	boolean isTenantAllowed() default true;

	/**
	 *  Specifies whether tenants can access this method even if master tenant
	 *  was not specified.
	 *
	 *  Can be used to implement tenant specific API methods.
	 *  For example: Access current tenant details as an admin user of the tenant.
	 *
	 *  Caution! Be careful when this is set to {@code true}, please ensure
	 *  this does not allow tenants to disclose information about other tenants.
	 */
	boolean isTenantAllowedInMasterContext() default false;

}
