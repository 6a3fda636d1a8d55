package com.company.product.services.direct;

import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.RpcDefinition;
import com.company.product.direct.server.rpc.annotations.RemotingApi;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * An example action: an echo, an upload and a download.
 */
@Component
@RemotingApi
public class ExampleAction implements RpcDefinition {

    /**
     * @param text Any text.
     * @return The same text.
     */
    @RemotingApiMethod
    public String echo(String text) {
        return text;
    }

    /**
     * @param file The uploaded file, staged.
     * @param callMetadata The call's metadata.
     * @return The file's original name and size.
     */
    @RemotingApiMethod
    public Map<String, Object> upload(File file, CallMetadata callMetadata) {
        return Map.of("name", callMetadata.getOriginalFileName(file), "size", file.length());
    }

    /**
     * @param text The text the file holds.
     * @param callMetadata The call's metadata.
     * @return A temporary file, sent as {@code example.txt} and deleted afterwards.
     * @throws IOException When the file cannot be written.
     */
    @RemotingApiMethod(killFile = true)
    public File download(String text, CallMetadata callMetadata) throws IOException {
        // killFile = true makes the router delete this temp file after sending it, so it must not
        // be reused or returned twice.
        File file = File.createTempFile("example", ".txt");
        Files.writeString(file.toPath(), text);
        // Replaces the random temp name in the attachment header; the test expects "attachment;
        // filename=example.txt".
        callMetadata.setResponseCustomFileName("example.txt");
        return file;
    }
}
