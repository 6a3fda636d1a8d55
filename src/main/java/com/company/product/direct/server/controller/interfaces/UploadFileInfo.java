package com.company.product.direct.server.controller.interfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Library-neutral view of a single uploaded file part.
 */
public interface UploadFileInfo {

	/**
	 * May be null or path-like; callers pass it through sanitiseUploadFilename before using it on
	 * disk.
	 */
	String getOriginalFilename();

	InputStream getStream() throws IOException;

	/**
	 * Writes the part's content to the given file; the default moveTo forwards here.
	 */
	void transferTo(File targetFile) throws IOException;

	/**
	 * Move the uploaded file part to the given destination. By default this
	 * forwards to {@link #transferTo(File)}; kept as a distinct entry point so
	 * call sites can express intent (move vs. transfer).
	 *
	 * @param targetFile destination
	 * @throws IOException if the move fails
	 */
	default void moveTo(File targetFile) throws IOException {
		transferTo(targetFile);
	}

	/**
	 * Name of the HTML form field the file was uploaded under.
	 */
	String getFileUploadFieldName();

	/**
	 * Declared size (bytes) of the uploaded file part, or {@code -1} if the
	 * size is not known up-front.
	 *
	 * @return declared size in bytes (≥ 0) or {@code -1} when unknown.
	 */
	default long getSize() {
		// The -1 default makes size caps skip implementations that do not override this method.
		return -1L;
	}
}
