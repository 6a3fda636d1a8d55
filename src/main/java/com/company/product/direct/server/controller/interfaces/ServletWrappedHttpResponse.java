/*
 * Adapts a servlet response to the router's WrappedHttpResponse, passing each header, content,
 * stream and flush call straight to it.
 */
package com.company.product.direct.server.controller.interfaces;

import java.io.IOException;
import java.io.OutputStream;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Servlet-flavoured {@link WrappedHttpResponse} backed by an
 * {@link HttpServletResponse}.
 */
public class ServletWrappedHttpResponse implements WrappedHttpResponse {

	private final HttpServletResponse response;

	public ServletWrappedHttpResponse(HttpServletResponse response) {
		this.response = response;
	}

	@Override
	public void addHeader(String name, String value) {
		response.addHeader(name, value);
	}

	@Override
	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	@Override
	public void reset() {
		// A servlet reset throws IllegalStateException once the response is committed, so it must
		// come before the body is flushed.
		response.reset();
	}

	@Override
	public void setContentType(String contentType) {
		response.setContentType(contentType);
	}

	@Override
	public void setContentLength(long contentLength) {
		// The long setter keeps lengths above Integer.MAX_VALUE intact, which the int setter could
		// not carry.
		response.setContentLengthLong(contentLength);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return response.getOutputStream();
	}

	@Override
	public void flushBuffer() throws IOException {
		response.flushBuffer();
	}
}
