/*
 * Adapts a servlet request to the router's WrappedHttpRequest, passing header, address, parameter,
 * cookie and protocol lookups straight to it and exposing uploaded files only when Spring has
 * resolved the request as multipart.
 */
package com.company.product.direct.server.controller.interfaces;

import java.util.Map;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.WebUtils;

/**
 * Servlet-flavoured {@link WrappedHttpRequest} backed by an
 * {@link HttpServletRequest}; multipart when Spring resolved it as a
 * {@link MultipartHttpServletRequest}.
 */
public class ServletWrappedHttpRequest implements WrappedHttpRequest {

	private final HttpServletRequest request;

	public ServletWrappedHttpRequest(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public String getHeader(String headerName) {
		return request.getHeader(headerName);
	}

	@Override
	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}

	@Override
	public boolean isSecure() {
		return request.isSecure();
	}

	@Override
	public boolean isMultipart() {
		// Multipart is judged by the request's runtime type, not its content type, so a request
		// Spring did not resolve as multipart reports false and shows no files.
		return request instanceof MultipartHttpServletRequest;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return request.getParameterMap();
	}

	@Override
	public Map<String, MultipartFile> getFileMap() {
		// A non-multipart request yields Map.of(), which is empty and rejects changes.
		return isMultipart() ? ((MultipartHttpServletRequest) request).getFileMap() : Map.of();
	}

	@Override
	public MultiValueMap<String, MultipartFile> getMultiFileMap() {
		// A non-multipart request yields a new, empty and changeable map on each call.
		return isMultipart() ? ((MultipartHttpServletRequest) request).getMultiFileMap()
				: new LinkedMultiValueMap<>();
	}

	@Override
	public String getCookie(String cookieName) {
		Cookie cookie = WebUtils.getCookie(request, cookieName);
		// A missing cookie gives null rather than an empty value.
		return cookie == null ? null : cookie.getValue();
	}

	@Override
	public String getProtocol() {
		return request.getProtocol();
	}
}
