package com.company.product.direct.server.util.web;

/**
 * Anything a response header can be added to.
 */
@FunctionalInterface
public interface AddHeaderAware {

    /**
     * @param name The header's name.
     * @param value The header's value.
     */
    void addHeader(String name, String value);
}
