/*
 * Remoting methods that only the tests call, each exercising one router feature: injected
 * CallMetadata and uploaded files, batching refusal, multipart and skipped responses, file
 * responses with a completion callback, and a Celsius type read and written through a
 * RuntimeTypeAdaptor bean. COMPLETED gathers completion outcomes across calls, so a test clears it
 * before it reads it.
 */
package com.company.product;

import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.RpcDefinition;
import com.company.product.direct.server.rpc.annotations.RemotingApi;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The tests' own remoting methods, beside ExampleAction.
 */
@Component
@RemotingApi
public class TestAction implements RpcDefinition {

    /** The outcomes that FileResponse.complete received. */
    static final List<String> COMPLETED = new ArrayList<>();

    record Celsius(double degrees) {
    }

    /**
     * Gson skips the transient attachment, so data holds only the title, while the multipart test
     * finds the attachment's name and contents in the file part.
     */
    static class Report {
        final String title;
        final transient File attachment;

        Report(String title, File attachment) {
            this.title = title;
            this.attachment = attachment;
        }
    }

    /** Reads and writes Celsius as "21.5C". */
    @Component
    static class CelsiusAdaptor implements RuntimeTypeAdaptor {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // A null return tells Gson this factory does not handle the type; the cast holds
            // because T is Celsius whenever the adapter is returned.
            return type.getRawType() != Celsius.class ? null : (TypeAdapter<T>) new TypeAdapter<Celsius>() {
                @Override
                public void write(JsonWriter out, Celsius value) throws IOException {
                    // 21.0 degrees is written as "21.0C".
                    out.value(value.degrees() + "C");
                }

                @Override
                public Celsius read(JsonReader in) throws IOException {
                    // Strips every "C" and parses the rest, so "20C" becomes 20.0.
                    return new Celsius(Double.parseDouble(in.nextString().replace("C", "")));
                }
            };
        }
    }

    @RemotingApiMethod
    public int add(int a, int b) {
        return a + b;
    }

    @RemotingApiMethod
    public String fail(String message) {
        throw new IllegalStateException(message);
    }

    @RemotingApiMethod(disableBatching = true)
    public String alone() {
        return "alone";
    }

    @RemotingApiMethod
    public String address(CallMetadata callMetadata) {
        // Identity shows that the injected metadata is the same object CallContext holds during
        // the call.
        return CallContext.getCallMetadata() == callMetadata ? callMetadata.getAddress() : "not in the call";
    }

    @RemotingApiMethod
    public List<String> files(String note, File one, File[] rest, CallMetadata callMetadata) throws IOException {
        // List.of rejects nulls, so a missing note or a file without a parent fails here.
        List<String> seen = new ArrayList<>(List.of(note, one.getParent()));
        // The call needs at least one rest part, or rest[0] fails.
        for (File file : List.of(one, rest[0])) {
            seen.add(callMetadata.getOriginalFileName(file) + "=" + Files.readString(file.toPath()));
        }
        return seen;
    }

    @RemotingApiMethod(useMultipartResponse = true, killFile = true)
    public Report report(String title) throws IOException {
        // killFile is set on this method, so the router can delete the temporary attachment once
        // it is sent.
        File attachment = File.createTempFile("report", ".txt");
        Files.writeString(attachment.toPath(), "attached bytes");
        return new Report(title, attachment);
    }

    @RemotingApiMethod(skipResponseWrite = true)
    public Object nothing() {
        return null;
    }

    @RemotingApiMethod(killFile = true)
    public File tracked() throws IOException {
        File file = File.createTempFile("tracked", ".txt");
        Files.writeString(file.toPath(), "tracked");
        // Returned as a File; overriding complete records the success and deleted flags in
        // COMPLETED.
        return new FileResponse(file.getPath()) {
            @Override
            public void complete(boolean success, boolean deleted) {
                COMPLETED.add(success + "," + deleted);
            }
        };
    }

    @RemotingApiMethod
    public Celsius warmer(Celsius temperature) {
        // Works on degrees only; CelsiusAdaptor handles the string form at both ends.
        return new Celsius(temperature.degrees() + 1);
    }
}
