package com.company.product.direct.server.controller;

import com.company.product.direct.server.util.web.AddHeaderAware;

/**
 * Base of the Ext.Direct controllers.
 */
public abstract class AbstractExtDirectController {

    /**
     * Adds the security headers every response of the controller carries.
     *
     * @param response Where the headers are added.
     */
    protected abstract void addSecurityHeaders(AddHeaderAware response);
}
