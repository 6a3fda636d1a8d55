/*
 * Adapts a Spring MultipartFile to the library-neutral UploadFileInfo by forwarding each call to
 * the wrapped part, so upload handling never touches Spring types directly.
 */
package com.company.product.direct.server.controller.interfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/**
 * Servlet-/MVC-flavoured {@link UploadFileInfo} backed by a Spring
 * {@link MultipartFile}.
 */
public class ServletUploadFileInfo implements UploadFileInfo {

	private final MultipartFile multipartFile;

	public ServletUploadFileInfo(MultipartFile multipartFile) {
		this.multipartFile = multipartFile;
	}

	@Override
	public String getOriginalFilename() {
		return multipartFile.getOriginalFilename();
	}

	@Override
	public InputStream getStream() throws IOException {
		return multipartFile.getInputStream();
	}

	@Override
	public void transferTo(File targetFile) throws IOException {
		multipartFile.transferTo(targetFile.toPath());
	}

	@Override
	public void moveTo(File targetFile) throws IOException {
		// Calls the File overload of MultipartFile.transferTo instead of forwarding to transferTo
		// above, which uses the Path overload.
		multipartFile.transferTo(targetFile);
	}

	@Override
	public String getFileUploadFieldName() {
		return multipartFile.getName();
	}

	/**
	 * Overrides the interface default of -1, so enforceUploadSize checks this part against its
	 * caps.
	 */
	@Override
	public long getSize() {
		// Declared size of the multipart part.
		return multipartFile.getSize();
	}
}
