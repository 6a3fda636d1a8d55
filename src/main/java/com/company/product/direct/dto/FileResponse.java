package com.company.product.direct.dto;

import java.io.File;

/**
 * A file returned by a remoting method that wants to learn how sending it ended.
 */
public abstract class FileResponse extends File {

    /**
     * @param pathname The path of the file to send.
     */
    public FileResponse(String pathname) {
        // As with any File, the path is not checked here, so the file need not exist yet.
        super(pathname);
    }

    /**
     * Called by the router once sending has ended.
     *
     * @param success Whether the file was sent completely.
     * @param deleted Whether the file was deleted (or marked for deletion) afterwards.
     */
    public abstract void complete(boolean success, boolean deleted);
}
