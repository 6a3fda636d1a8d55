package com.company.product.direct.server.controller.interfaces;

import java.util.Map;

import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

/**
 * Library-neutral view of the inbound HTTP request needed by the
 * Ext.Direct request lifecycle.
 */
public interface WrappedHttpRequest {

	String getHeader(String headerName);

	String getRemoteAddr();

	boolean isSecure();

	boolean isMultipart();

	/**
	 * Each name maps to all of its values, so repeated parameters keep every value.
	 */
	Map<String, String[]> getParameterMap();

	/**
	 * Holds at most one file per parameter name; use getMultiFileMap when a name can repeat.
	 */
	Map<String, MultipartFile> getFileMap();

	/**
	 * Full multipart part list keyed by parameter name. Unlike
	 * {@link #getFileMap()}, several files uploaded under the same name are
	 * all kept.
	 */
	MultiValueMap<String, MultipartFile> getMultiFileMap();

	String getCookie(String cookieName);

	String getProtocol();
}
