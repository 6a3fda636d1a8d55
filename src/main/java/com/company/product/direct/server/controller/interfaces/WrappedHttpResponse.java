package com.company.product.direct.server.controller.interfaces;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Library-neutral view of the outbound HTTP response written by the
 * Ext.Direct request lifecycle.
 */
public interface WrappedHttpResponse {

	void addHeader(String name, String value);

	void setHeader(String name, String value);

	/**
	 * Clears the status, the headers and any buffered body.
	 */
	void reset();

	void setContentType(String contentType);

	void setContentLength(long contentLength);

	OutputStream getOutputStream() throws IOException;

	/**
	 * Flushing commits the response. After that, reset fails and header changes no longer take
	 * effect.
	 */
	void flushBuffer() throws IOException;
}
