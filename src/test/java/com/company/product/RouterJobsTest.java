/*
 * Runs the Ext.Direct router end to end through MockMvc, in a Spring Boot context whose properties
 * set a 100-byte per-file cap, a 150-byte total cap and the staging directory. Each test builds
 * request bodies with call, posts them with send, or posts multipart form calls to
 * TestAction.files with upload, then checks the JSON, headers or log output. Several tests change
 * the shared controller or its static debug mode and restore it in a finally block, so tests that
 * run later in the same context see the defaults.
 */
package com.company.product;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.company.product.direct.server.controller.AbstractExtDirectRouterController;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.util.ExtDirectHttpUtils;
import com.company.product.services.direct.ExtDirectRouterController;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.bind.BindException;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/**
 * One test a job of the router, through the application context.
 */
@SpringBootTest(properties = {"direct.max-upload-per-file-bytes=100", "direct.max-upload-total-bytes=150",
        "direct.upload-staging-dir=" + RouterJobsTest.STAGING})
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class RouterJobsTest {

    // A relative path, resolved against the working directory; the same constant feeds the staging
    // property and the assertions on where files land and how many remain.
    static final String STAGING = "target/upload-staging";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ExtDirectRouterController controller;

    // Runs once before any test; createDirectories does nothing when the directory already exists.
    @BeforeAll
    static void createStagingDir() throws Exception {
        Files.createDirectories(Path.of(STAGING));
    }

    // Inserts data unquoted, so the caller passes a JSON array for positional parameters or an
    // object for named ones; call("TestAction", "add", 3, "[1,2]") yields
    // {"action":"TestAction","method":"add","type":"rpc","tid":3,"data":[1,2]}, whose only closing
    // brace is the last character.
    private static String call(String action, String method, int tid, String data) {
        return "{\"action\":\"" + action + "\",\"method\":\"" + method + "\",\"type\":\"rpc\",\"tid\":" + tid
                + ",\"data\":" + data + "}";
    }

    private ResultActions send(String body) throws Exception {
        return mvc.perform(post("/c/router").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    // The envelope travels as form fields instead of a JSON body, always to TestAction.files with
    // tid 5 and data ["note"]; each part keeps the field name it was built with.
    private ResultActions upload(MockMultipartFile... files) throws Exception {
        MockMultipartHttpServletRequestBuilder request = multipart("/c/router");
        Stream.of(files).forEach(request::file);
        return mvc.perform(request.param("action", "TestAction").param("method", "files").param("tid", "5")
                .param("type", "rpc").param("data", "[\"note\"]"));
    }

    // Filled with size bytes of 'x', so sizes hit the caps exactly: 101 exceeds the 100-byte
    // per-file cap.
    private static MockMultipartFile file(String field, String name, int size) {
        return new MockMultipartFile(field, name, "text/plain", "x".repeat(size).getBytes());
    }

    // Overrides transferTo(Path) to throw, so staging this one-byte part fails partway through the
    // upload.
    private static MockMultipartFile aborted(String field) {
        return new MockMultipartFile(field, "cut.txt", "text/plain", new byte[1]) {
            @Override
            public void transferTo(Path dest) throws IOException {
                throw new IOException("client aborted");
            }
        };
    }

    // The headers are checked on an ordinary rpc answer, not on a file or multipart response.
    @Test
    void startAnswersWithTheSecurityHeaders() throws Exception {
        send(call("ExampleAction", "echo", 1, "[\"hi\"]"))
                .andExpect(header().string("Content-Security-Policy", "default-src 'none'"))
                .andExpect(header().string("Strict-Transport-Security", "max-age=31536000; includeSubDomains"))
                .andExpect(header().string("X-XSS-Protection", "1; mode=block"))
                .andExpect(header().string("X-Content-Type-Options", "nosniff"));
    }

    // The len values show that only parameters filled from data are counted: upload takes a File
    // and CallMetadata, so 0; files takes a note plus File, File[] and CallMetadata, so 1.
    @Test
    void apiDescriptorListsEachActionsMethodsWithTheirLen() throws Exception {
        String api = mvc.perform(get("/c/api.js"))
                .andExpect(content().contentTypeCompatibleWith("application/javascript"))
                .andReturn().getResponse().getContentAsString();
        // Pins the prefix, the router URL and the remoting type, and shows that the actions object
        // follows immediately.
        assertTrue(api.startsWith("Ext.app.REMOTING_API={\"url\":\"/c/router\",\"type\":\"remoting\",\"actions\":{"));
        for (String method : new String[] {"\"ExampleAction\":[{", "{\"name\":\"echo\",\"len\":1}",
                "{\"name\":\"upload\",\"len\":0}", "{\"name\":\"download\",\"len\":1}",
                "{\"name\":\"files\",\"len\":1}", "{\"name\":\"address\",\"len\":0}"}) {
            assertTrue(api.contains(method), method);
        }
    }

    // The first check is strict, so the answer may carry no extra fields, and the tid sent as the
    // number 1 comes back as the string "1"; the second call passes its parameter by name.
    @Test
    void singleCallAnswersAndEachErrorPathAnswersWithAnException() throws Exception {
        send(call("ExampleAction", "echo", 1, "[\"hi\"]")).andExpect(content().json(
                "{\"type\":\"rpc\",\"tid\":\"1\",\"action\":\"ExampleAction\",\"method\":\"echo\",\"data\":\"hi\"}", true));
        send(call("ExampleAction", "echo", 2, "{\"text\":\"named\"}")).andExpect(jsonPath("$.data").value("named"));
        send(call("TestAction", "add", 3, "[1,2]")).andExpect(jsonPath("$.data").value(3));

        // Keys are request bodies and values are substrings of the expected message; the empty key
        // stands for an empty body, which the controller maps from an absent one, and the last key
        // is a JSON document cut off mid-object.
        Map<String, String> errors = Map.of("", "empty HTTP request body",
                call("Nope", "echo", 4, "[]"), "Nope.echo",
                call("TestAction", "add", 5, "[1]"), "Parameter count mismatch",
                call("TestAction", "add", 6, "[\"x\",2]"), "The parameter value is invalid.",
                call("TestAction", "fail", 7, "[\"boom\"]"), "boom",
                "{\"action\":", "End of input");
        // Map.of gives no fixed iteration order, which is harmless because each body is sent and
        // checked on its own.
        for (Map.Entry<String, String> error : errors.entrySet()) {
            send(error.getKey()).andExpect(jsonPath("$.type").value("exception"))
                    .andExpect(jsonPath("$.message", containsString(error.getValue())));
        }
    }

    // Answers come back in request order; the call to alone, which sets disableBatching, fails on
    // its own while the echo beside it still answers.
    @Test
    void batchAnswersInOrderAndRefusesMethodsThatDisableBatching() throws Exception {
        send("[" + call("ExampleAction", "echo", 1, "[\"a\"]") + "," + call("TestAction", "alone", 2, "[]") + "]")
                .andExpect(jsonPath("$[0].tid").value("1")).andExpect(jsonPath("$[0].data").value("a"))
                .andExpect(jsonPath("$[1].type").value("exception"))
                .andExpect(jsonPath("$[1].message").value("Batching is not allowed."));
        // A one-element array is still accepted for a method that disables batching.
        send("[" + call("TestAction", "alone", 3, "[]") + "]").andExpect(jsonPath("$[0].data").value("alone"));
    }

    // The first part's original name "../one.txt" comes back as "upload", while "two.txt" is
    // reported unchanged.
    @Test
    void formUploadStagesFilesUnderSanitisedNamesAndEnforcesTheCaps() throws Exception {
        upload(new MockMultipartFile("one", "../one.txt", "text/plain", "first".getBytes()),
                new MockMultipartFile("rest", "two.txt", "text/plain", "second".getBytes()))
                .andExpect(jsonPath("$.data[0]").value("note"))
                .andExpect(jsonPath("$.data[2]").value("upload=first"))
                .andExpect(jsonPath("$.data[3]").value("two.txt=second"));

        // The baseline is taken after the successful upload above, so the final comparison proves
        // that none of the refused or aborted uploads below leaves a file behind.
        long staged = Files.list(Path.of(STAGING)).count();
        // 101 bytes fail the per-file check before the total is considered.
        upload(file("one", "a.txt", 101)).andExpect(jsonPath("$.type").value("exception"))
                .andExpect(jsonPath("$.message", containsString("per-file size cap of 100 bytes")));
        // Each part is 80 bytes, within the per-file cap, but together they make 160, which
        // exceeds the 150-byte total.
        upload(file("one", "a.txt", 80), file("rest", "b.txt", 80))
                .andExpect(jsonPath("$.message", containsString("exceeds the cap of 150 bytes")));
        upload(aborted("one")).andExpect(jsonPath("$.type").value("exception"));
        // The one-byte part stages before the aborted one fails, so the unchanged count also shows
        // that this earlier file is removed.
        upload(file("one", "a.txt", 1), aborted("rest")).andExpect(jsonPath("$.type").value("exception"));
        assertEquals(staged, Files.list(Path.of(STAGING)).count());

        // Without an action field the request fails before routing and reaches the caller as a
        // ServletException, not as an exception response.
        ServletException refused = assertThrows(ServletException.class, () -> mvc.perform(
                multipart("/c/router").file(file("one", "a.txt", 1)).param("method", "files")));
        assertEquals("'action' is not present in request", refused.getCause().getMessage());
    }

    @Test
    void fileDownloadSendsTheFileAsAnAttachmentAndDeletesIt() throws Exception {
        // The file name comes from setResponseCustomFileName in ExampleAction.download, not from
        // the temporary file's name.
        send(call("ExampleAction", "download", 1, "[\"file body\"]"))
                .andExpect(content().string("file body"))
                .andExpect(header().string("Content-Disposition", "attachment; filename=example.txt"))
                .andExpect(header().string("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0"))
                .andExpect(header().string("Pragma", "no-cache"))
                .andExpect(header().string("Connection", "close"));
        // Under HTTP/2.0 the same download is expected to omit the Connection header.
        mvc.perform(post("/c/router").with(request -> {
            request.setProtocol("HTTP/2.0");
            return request;
        }).content(call("ExampleAction", "download", 2, "[\"h2\"]"))).andExpect(header().doesNotExist("Connection"));

        // COMPLETED is a static list shared by all calls, so it is cleared first; "true,true"
        // means complete ran exactly once, with success and deleted both true.
        TestAction.COMPLETED.clear();
        send(call("TestAction", "tracked", 3, "[]")).andExpect(content().string("tracked"));
        assertEquals("true,true", String.join(";", TestAction.COMPLETED));

        // A file-returning method inside a batch makes the whole request fail with a
        // ServletException instead of answering per call.
        ServletException refused = assertThrows(ServletException.class, () -> send(
                "[" + call("ExampleAction", "download", 4, "[\"b\"]") + "," + call("ExampleAction", "echo", 5, "[]") + "]"));
        assertEquals("file responses are not supported", refused.getCause().getMessage());
    }

    @Test
    void multipartResponseCarriesTheFieldsAndTheFile() throws Exception {
        String body = send(call("TestAction", "report", 7, "[\"Q3\"]"))
                .andExpect(content().contentTypeCompatibleWith("multipart/form-data"))
                .andReturn().getResponse().getContentAsString();
        // The envelope, including message, where and cause, travels as separate form fields.
        for (String field : new String[] {"action", "method", "type", "tid", "message", "where", "cause", "data"}) {
            assertTrue(body.contains("name=\"" + field + "\""), field);
        }
        // Report.attachment is transient, so the data field holds only the title.
        assertTrue(body.contains("{\"title\":\"Q3\"}"));
        // The file part's name starts with the temporary file's "report" prefix and carries its
        // contents.
        assertTrue(body.contains("name=\"file\"; filename=\"report"));
        assertTrue(body.contains("attached bytes"));
    }

    @Test
    void skipResponseWriteAnswersWithNoBody() throws Exception {
        // skipResponseWrite leaves the body empty, although nothing else stops the call.
        send(call("TestAction", "nothing", 1, "[]")).andExpect(content().string(""));
    }

    @Test
    void enforcedSidRefusesCallsWithoutOrWithAWrongSid() throws Exception {
        // The controller is a singleton shared by every test, so the finally block must switch
        // enforcement off again.
        controller.setEnforceSid(true);
        try {
            // replace swaps the body's only closing brace, appending a sid field; a missing sid
            // and a wrong one get the same message.
            for (String body : new String[] {call("ExampleAction", "echo", 1, "[\"hi\"]"),
                    call("ExampleAction", "echo", 1, "[\"hi\"]").replace("}", ",\"sid\":\"wrong\"}")}) {
                send(body).andExpect(jsonPath("$.type").value("exception")).andExpect(jsonPath("$.message")
                        .value("The API access is not licensed. Please contact support."));
            }
        } finally {
            controller.setEnforceSid(false);
        }
    }

    @Test
    void disallowedClientIsRefusedUntilRemoved() throws Exception {
        String body = call("ExampleAction", "echo", 1, "[\"hi\"]").replace("}", ",\"client\":\"x\"}");
        controller.addToDisallowedClients("x");
        try {
            send(body).andExpect(jsonPath("$.message")
                    .value("The application your are using is not licensed. Please contact support."));
        } finally {
            controller.removeFromDisallowedClients("x");
        }
        // The same body answers normally once the client is removed, so the refusal came from the
        // list alone.
        send(body).andExpect(jsonPath("$.data").value("hi"));
    }

    @Test
    void callMetadataCarriesTheClientAddressDuringTheCallOnly() throws Exception {
        String body = call("TestAction", "address", 1, "[]");
        mvc.perform(post("/c/router").header("X-Forwarded-For", "10.0.0.1, 203.0.113.7").content(body))
                .andExpect(jsonPath("$.data").value("203.0.113.7"));
        send(body).andExpect(jsonPath("$.data").value("127.0.0.1"));
        // The same call with only a Firefox User-Agent header is expected to report the IPv6
        // loopback written out in full.
        mvc.perform(post("/c/router").header("User-Agent", "Mozilla/5.0 Firefox/120.0").content(body))
                .andExpect(jsonPath("$.data").value("0:0:0:0:0:0:0:1"));
        // No metadata remains bound on this thread after the calls, while TestAction.address
        // proves that it was bound during each call.
        assertNull(CallContext.getCallMetadata());
    }

    @Test
    void forwardedForSkipsPrivateAndNonLiteralAddresses() {
        // Unique-local, link-local, loopback, the three private IPv4 ranges and a host name are
        // all skipped, leaving the last entry.
        assertEquals("2001:db8::1", ExtDirectHttpUtils.findNonPrivateIpAddress(
                "fd00::1, fe80::1, ::1, 192.168.1.2, 172.16.0.1, 127.0.0.1, example.com, 2001:db8::1"));
        // When nothing qualifies the result is null, not the first entry.
        assertNull(ExtDirectHttpUtils.findNonPrivateIpAddress("10.1.2.3, unknown"));
    }

    @Test
    void debugModeLogsRequestsAndResponses(CapturedOutput output) throws Exception {
        send(call("ExampleAction", "echo", 1, "[\"quiet\"]"));
        // With debug mode off, no response body is logged.
        assertFalse(output.getOut().contains("Response {"));

        // setDebugMode is static and outlives this test, hence the reset in finally.
        AbstractExtDirectRouterController.setDebugMode(true, true);
        try {
            send(call("ExampleAction", "echo", 2, "[\"logged\"]"));
        } finally {
            AbstractExtDirectRouterController.setDebugMode(false, false);
        }
        assertTrue(output.getOut().contains("Request {\"action\":\"ExampleAction\",\"method\":\"echo\",\"tid\":\"2\""));
        assertTrue(output.getOut().contains("Response {\"type\":\"rpc\",\"tid\":\"2\""));
        // The duration line for tid 1, sent before debug mode was on, shows that timings are
        // logged without debug mode.
        assertTrue(output.getOut().contains("ExampleAction.echo (tid 1) took"));
    }

    @Test
    void typeAdaptorReadsParametersAndWritesResults() throws Exception {
        // CelsiusAdaptor reads "20C" as 20.0, warmer adds 1, and the result is written as "21.0C".
        send(call("TestAction", "warmer", 1, "[\"20C\"]")).andExpect(jsonPath("$.data").value("21.0C"));
    }

    @Test
    void uploadSettingsStageInTheConfiguredDirAndRefuseNonPositiveCaps() throws Exception {
        // data[1] is the staged file's parent directory, so staged files sit directly in the
        // configured directory.
        upload(file("one", "a.txt", 1), file("rest", "b.txt", 1)).andExpect(jsonPath("$.data[1]").value(STAGING));
        for (String setting : new String[] {"max-upload-per-file-bytes=0", "max-upload-total-bytes=-1"}) {
            String[] keyValue = setting.split("=");
            // A fresh controller is bound outside the context, so a rejected setting cannot
            // disturb the running one; a zero per-file cap and a negative total must each raise
            // BindException.
            Binder binder = new Binder(new MapConfigurationPropertySource(Map.of("direct." + keyValue[0], keyValue[1])));
            assertThrows(BindException.class,
                    () -> binder.bind("direct", Bindable.ofInstance(new ExtDirectRouterController())));
        }
    }
}
