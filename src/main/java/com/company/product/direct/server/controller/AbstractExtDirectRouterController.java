package com.company.product.direct.server.controller;

import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.interfaces.ServletUploadFileInfo;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvalidParameterValueException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.direct.server.util.web.AddHeaderAware;
import com.company.product.direct.server.util.web.HttpHeaderUtils;
import com.company.product.direct.util.ExtDirectUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.ui.Model;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

/**
 * The main controller used by all ExtDirect implementations.
 */
public abstract class AbstractExtDirectRouterController extends AbstractExtDirectController {
    private static final System.Logger LOGGER = System.getLogger(AbstractExtDirectRouterController.class.getName());

    /**
     * 100 MiB = 104,857,600 bytes per uploaded file unless changed through
     * setMaxUploadPerFileBytes.
     */
    private static final long DEFAULT_MAX_UPLOAD_PER_FILE_BYTES = 100L * 1024 * 1024;
    /**
     * 256 MiB = 268,435,456 bytes summed over all files of one request unless changed through
     * setMaxUploadTotalBytes.
     */
    private static final long DEFAULT_MAX_UPLOAD_TOTAL_BYTES = 256L * 1024 * 1024;

    /**
     * Static, so the MD5 SID warning is logged at most once per JVM, across all controller
     * instances and threads.
     */
    private static final AtomicBoolean LEGACY_SID_WARNED = new AtomicBoolean(false);

    /**
     * The instance of {@link RemotingSupportService}.
     */
    @Autowired
    protected RemotingSupportService remotingSupportService;

    private static final String DATA_SECTION = "data";

    /**
     * SID checking is off until setEnforceSid(true) is called; while it is off, validateRequest
     * does not read the sid field at all.
     */
    private boolean enforceSid = false;

    private long maxUploadPerFileBytes = DEFAULT_MAX_UPLOAD_PER_FILE_BYTES;
    private long maxUploadTotalBytes = DEFAULT_MAX_UPLOAD_TOTAL_BYTES;
    private Path uploadStagingDir = null;

    /**
     * The set is synchronized itself, but callers also lock on it so that the
     * isEmpty-then-contains sequence in validateRequest sees one consistent state.
     */
    private final Set<String> disallowedClients = Collections.synchronizedSet(new HashSet<>(4));
    /**
     * Static and volatile: setDebugMode changes logging for every controller in the JVM, and
     * request threads see the new value without further locking.
     */
    private static volatile boolean debugMode = false;
    private static volatile boolean logApiRequestsInDebugMode = false;

    /**
     * The {@link Gson} instance.
     */
    protected Gson gson;

    /**
     * Initializes on application start.
     */
    @SuppressWarnings({"unused"})
    @PostConstruct
    private void init() {
        // Runs after injection, so remotingSupportService is set here; every routing method uses
        // gson and cannot be called before this runs.
        this.gson = ExtDirectUtils.createGson(remotingSupportService.getTypeAdaptors());
    }

    @Override
    protected void addSecurityHeaders(AddHeaderAware response) {
        HttpHeaderUtils.addStrictContentSecurityPolicyHeader(response);
        HttpHeaderUtils.addStrictTransportSecurityHeader(response);
        HttpHeaderUtils.addXssProtectionHeaders(response);
    }

    /**
     * Main ExtDirect router. All communication routes through here.
     *
     * @param request The http servlet request object.
     * @param response The http servlet response object.
     * @param model The Model object.
     * @param body The request body.
     * @return View name.
     */
    protected String route(WrappedHttpRequest request, WrappedHttpResponse response,
            Model model, String body) {
        // Adds mandatory headers
        addSecurityHeaders(response::addHeader);

        String responseText;
        CallMetadata callMetadata = new CallMetadata(request, response,
                ExtDirectWebUtils.getAddressFromRequest(request));

        // Field names of the multipart parts are dropped and all files go into one flat list in
        // map iteration order; files are later bound to File parameters by position only.
        if (request.isMultipart()) {
            MultiValueMap<String, MultipartFile> rawFiles = request.getMultiFileMap();
            List<UploadFileInfo> files = new ArrayList<>();

            for (Map.Entry<String, List<MultipartFile>> entry : rawFiles.entrySet()) {
                for (MultipartFile multipartFile : entry.getValue()) {
                    files.add(new ServletUploadFileInfo(multipartFile));
                }
            }

            // Kept on the metadata so that logRequest receives the uploads in their original form.
            callMetadata.setOriginalFiles(files);
            responseText = routeMultipart(request.getParameterMap(), files, callMetadata);
        } else {
            responseText = routePlain(body, callMetadata);
        }

        // Null means the output was already written as a file or multipart stream, or the method
        // asked to skip writing; then no view is rendered.
        if (responseText == null) {
            return null;
        }

        model.addAttribute("response", responseText);
        // The "stub" view is expected to print the "response" model attribute as the body.
        return "stub";
    }

    /**
     * Method for routing a plain ExtDirect request.
     *
     * @param body              The body of the request.
     * @param callMetadata The metadata for the call.
     * @return The JSON representation of the response.
     */
    protected String routePlain(String body, CallMetadata callMetadata) {
        // A null body is a hard failure that leaves this method as an exception, while an empty
        // body still gets a JSON error response.
        if (body == null) {
            throw new RuntimeException("null HTTP request body is not supported");
        }

        if (body.isEmpty()) {
            return gson.toJson(handleException(new IllegalArgumentException(
                    "empty HTTP request body")));
        }

        ExtDirectApiRequest[] requests;
        String stringResponse;

        long processingStart = System.currentTimeMillis();

        // Only the first character decides batch versus single; a body such as " [..." with
        // leading whitespace takes the single-object path.
        if (body.charAt(0) == '[') {
            try {
                requests = gson.fromJson(body, ExtDirectApiRequest[].class);
            } catch (Throwable t) {
                // A failed batch parse answers with a one-element array, so a client that sent an
                // array still receives an array.
                return gson.toJson(new ExtDirectApiResponse[] { handleException(t) });
            }

            ExtDirectApiResponse[] responses = new ExtDirectApiResponse[requests.length];
            long[] requestDuration = new long[requests.length];
            // The body is parsed a second time as a tree so that each "data" section stays raw
            // JSON and is converted later against the target method's parameter types.
            JsonArray allDataSections = JsonParser.parseString(body).getAsJsonArray();

            if (debugMode && logApiRequestsInDebugMode) {
                logRequest(callMetadata.getOriginalFiles(), requests);
            }

            // A one-element array counts as a single request, so the per-method batching rule
            // applies only to two or more requests.
            boolean isBatchRequest = requests.length > 1;
            onNewRequestBatch(requests);

            // Requests run one after another in array order; responses[i] always answers
            // requests[i].
            for (int i = 0; i < requests.length; i++) {
                long requestStart = System.currentTimeMillis();

                responses[i] = processRequest(requests[i], allDataSections.get(i).getAsJsonObject().
                        get(DATA_SECTION), null, callMetadata, isBatchRequest);

                // The batch path never goes through processResponse, so a file result cannot be
                // streamed; this exception leaves route and aborts the whole batch instead of
                // producing JSON.
                if (responses[i].getData() instanceof FileResponse ||
                        responses[i].getData() instanceof File) {
                    throw new RuntimeException("file responses are not supported");
                }

                // Time for this request alone, excluding parsing and serialization.
                requestDuration[i] = System.currentTimeMillis() - requestStart;
                logRequestDuration(requestDuration[i], requests[i]);
            }

            // The total starts before parsing, so it also includes deserializing the body.
            logRequestsDuration(System.currentTimeMillis() - processingStart, requestDuration, requests);

            if (debugMode && logApiRequestsInDebugMode) {
                logResponse(responses);
            }

            // In a batch, skipResponseWrite and multipart settings are never consulted; all
            // results are serialized as one JSON array.
            stringResponse = gson.toJson(responses);
        } else {
            ExtDirectApiRequest extRequest;

            try {
                extRequest = gson.fromJson(body, ExtDirectApiRequest.class);
            } catch (Throwable t) {
                return gson.toJson(handleException(t));
            }

            // Runs before the data section is read and before validation, so the hook also sees
            // requests that will be rejected.
            onNewRequest(extRequest);

            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            // Null when the body has no "data" key; processRequest receives it as is.
            JsonElement dataSection = obj.get(DATA_SECTION);

            if (debugMode && logApiRequestsInDebugMode) {
                logRequest(callMetadata.getOriginalFiles(), extRequest);
            }

            ExtDirectApiResponse response = processRequest(extRequest, dataSection, null,
                    callMetadata, false);
            stringResponse = processResponse(callMetadata, extRequest, response);

            // In the single path the measured time includes parsing and writing the response,
            // unlike the per-request times of a batch.
            logRequestDuration(System.currentTimeMillis() - processingStart, extRequest);

            if (debugMode && logApiRequestsInDebugMode) {
                logResponse(response);
            }
        }

        return stringResponse;
    }

    /**
     * For multipart requests this method can be used to route them.
     *
     * @param parameters   A map of the parameters present in the request.
     * @param files        A list of the files uploaded.
     * @param callMetadata The metadata for the call.
     * @return A String representation of the response in JSON format.
     */
    protected String routeMultipart(Map<String, String[]> parameters, List<UploadFileInfo> files,
            CallMetadata callMetadata) {
        // A missing or repeated action, method, tid or type throws here, before any JSON error
        // response can be built.
        ExtDirectApiRequest extRequest = extractRequest(parameters);
        JsonArray array = null;

        String[] data = parameters.get(DATA_SECTION);

        // An absent or empty "data" parameter leaves array null; a non-empty value must be a JSON
        // array or parsing throws out of this method.
        if (data != null && data.length > 0 && !(data[0].isEmpty())) {
            array = JsonParser.parseString(data[0]).getAsJsonArray();
        }

        if (debugMode && logApiRequestsInDebugMode) {
            logRequest(files, extRequest);
        }

        // Multipart requests are never treated as part of a batch.
        ExtDirectApiResponse response = processRequest(extRequest, array, files, callMetadata, false);
        String stringResponse = processResponse(callMetadata, extRequest, response);

        if (debugMode && logApiRequestsInDebugMode) {
            logResponse(response);
        }

        return stringResponse;
    }

    /**
     * Extracts and fills an {@link ExtDirectApiRequest} with the parameters present in the request.
     *
     * @param parameters   The parameters present in the request.
     * @return A {@link ExtDirectApiRequest} object.
     */
    private ExtDirectApiRequest extractRequest(Map<String, String[]> parameters) {
        String[] actionParameter = parameters.get("action");
        String[] methodParameter = parameters.get("method");
        String[] transactionIdParameter = parameters.get("tid");
        String[] typeParameter = parameters.get("type");

        // Each required parameter must occur exactly once; a repeated parameter is rejected with
        // the same "not present" message as a missing one.
        if (actionParameter == null || actionParameter.length != 1) {
            throw new RuntimeException("'action' is not present in request");
        } else if (methodParameter == null || methodParameter.length != 1) {
            throw new RuntimeException("'method' is not present in request");
        } else if (transactionIdParameter == null || transactionIdParameter.length != 1) {
            throw new RuntimeException("'tid' is not present in request");
        } else if (typeParameter == null || typeParameter.length != 1) {
            throw new RuntimeException("'type' is not present in request");
        }

        ExtDirectApiRequest extRequest = new ExtDirectApiRequest()
                .setAction(actionParameter[0]).setMethod(methodParameter[0])
                .setTid(transactionIdParameter[0]).setType(typeParameter[0]);

        // sid and client are optional; when either is sent more than once it is ignored rather
        // than rejected.
        String[] sid = parameters.get("sid");
        if (sid != null && sid.length == 1) {
            extRequest.setSid(sid[0]);
        }

        String[] client = parameters.get("client");
        if (client != null && client.length == 1) {
            extRequest.setClient(client[0]);
        }

        return extRequest;
    }

    private String processResponse(CallMetadata callMetadata,
            ExtDirectApiRequest request, ExtDirectApiResponse response) {
        RemotingMethod method;

        try {
            // Metadata is read after the method has already run; a lookup failure replaces the
            // result with an error response.
            method = remotingSupportService.getMetadata(request.getAction(), request.getMethod());
        } catch (Throwable t) {
            return gson.toJson(handleException(request, response, t));
        }

        // Null data without skipResponseWrite falls through to ordinary JSON serialization.
        if (response.getData() == null) {
            if (method.getSkipResponseWrite()) {
                return null;
            }
        } else if (response.getData() instanceof File) {
            try {
                File file = (File) response.getData();
                sendFile(file, method.isDeleteFile(), callMetadata);
                return null;
            } catch (Throwable t) {
                return gson.toJson(handleException(request, response, t));
            }
        } else if (method.isUseMultipartResponse()) {
            try {
                sendMultipartResponse(response, method.isDeleteFile(), callMetadata);
                return null;
            } catch (Throwable t) {
                return gson.toJson(handleException(request, response, t));
            }
        }

        return gson.toJson(response);
    }

    /**
     * Processes the given parameter information and executes the requested
     * ExtDirect method.
     *
     * @param request The {@link ExtDirectApiRequest} object.
     * @param data The data received as present in the request.
     * @param files The files which were uploaded.
     * @param cm The metadata of the call.
     * @param requestIsPartOfBatch Whether the current request is a part of a batch.
     * @return A {@link ExtDirectApiResponse} instance.
     */
    protected ExtDirectApiResponse processRequest(ExtDirectApiRequest request, Object data,
            List<UploadFileInfo> files, CallMetadata cm, boolean requestIsPartOfBatch) {
        // Validation runs before CallContext is set, so a rejected request leaves nothing to clean
        // up.
        ExtDirectApiResponse errorResponse = validateRequest(request, requestIsPartOfBatch);

        if (errorResponse != null) {
            return errorResponse;
        }

        ExtDirectApiResponse response = new ExtDirectApiResponse(request);
        List<File> uploadedFiles = null;
        Object serviceResponse;

        try {
            CallContext.setCallMetadata(cm);

            TemporaryUtilDto temporaryDto = ExtDirectWebUtils.getTemporaryDto(data);
            int parameterCount = temporaryDto.getParameterCount();
            String[] arrayStr = temporaryDto.getArrayStr();

            Method method = remotingSupportService.getMethod(request.getAction(), request.getMethod());
            Class[] signature = method.getParameterTypes();

            // Both counts are lower bounds only; extra input values are not rejected here.
            int expectedJson = UploadValidationUtils.countRequiredJsonValues(signature, files);
            int expectedString = signature.length - UploadValidationUtils.countImplicitSlots(signature, files);

            // Only JSON-array input is counted against expectedJson; JSON-object input is not
            // checked at this point.
            if (temporaryDto.isJsonArrayInput() && parameterCount < expectedJson) {
                throw new ExtDirectSupportInvalidParameterValueException(
                        "Parameter count mismatch: expected at least " + expectedJson
                                + " value(s), got " + parameterCount);
            }

            if (arrayStr != null && arrayStr.length < expectedString) {
                throw new ExtDirectSupportInvalidParameterValueException(
                        "Parameter count mismatch: expected at least " + expectedString
                                + " string value(s), got " + arrayStr.length);
            }

            Object[] parameters = new Object[signature.length];
            Object paramValue = null;
            Iterator<UploadFileInfo> filesIterator = null;

            // filesIterator and uploadedFiles are non-null exactly when files is, and both file
            // branches test files first. Without files, File parameters fall through to the JSON
            // or string branches.
            if (files != null) {
                filesIterator = files.iterator();
                uploadedFiles = new ArrayList<>(files.size());
            }

            // Advances only when a value is taken from input; File and CallMetadata slots do not
            // consume one. For (String, CallMetadata, Integer) the inputs read are 0 and 1.
            int inputReadPoint = 0;
            long aggregateUploadBytes = 0L;

            for (int i = 0; i < parameters.length; i++) {
                paramValue = null;

                // The File[] test comes before the single File test; a File[] slot takes every
                // remaining upload, so a later File parameter stays null.
                if (files != null && File[].class.equals(signature[i])) {
                    // An array of files expected.
                    List<File> targetFiles = new ArrayList<>();

                    while (filesIterator.hasNext()) {
                        UploadFileInfo file = filesIterator.next();
                        // The size limits are checked before any temp file exists, so an oversized
                        // upload leaves no file behind; the returned value is the new running
                        // total.
                        aggregateUploadBytes = UploadValidationUtils.enforceUploadSize(
                                file, aggregateUploadBytes,
                                maxUploadPerFileBytes, maxUploadTotalBytes);
                        File targetFile = createTempFile("upload", ".tmp");
                        // Registered before transferTo so that a copy that fails halfway is still
                        // deleted by the catch block.
                        uploadedFiles.add(targetFile);
                        file.transferTo(targetFile);

                        targetFiles.add(targetFile);
                        cm.addOriginalFileName(targetFile,
                                UploadValidationUtils.sanitiseUploadFilename(file.getOriginalFilename()));
                    }

                    paramValue = targetFiles.toArray(new File[targetFiles.size()]);
                } else if (files != null && File.class.equals(signature[i])) {
                    // A single file is expected.
                    if (filesIterator.hasNext()) {
                        UploadFileInfo file = filesIterator.next();
                        aggregateUploadBytes = UploadValidationUtils.enforceUploadSize(
                                file, aggregateUploadBytes,
                                maxUploadPerFileBytes, maxUploadTotalBytes);
                        File targetFile = createTempFile("upload", ".tmp");
                        paramValue = targetFile;
                        uploadedFiles.add(targetFile);
                        file.transferTo(targetFile);
                        cm.addOriginalFileName(targetFile,
                                UploadValidationUtils.sanitiseUploadFilename(file.getOriginalFilename()));
                    }
                } else if (signature[i].equals(CallMetadata.class)) {
                    // CallMetadata
                    paramValue = cm;
                } else if (temporaryDto.isJsonArrayInput() || temporaryDto.isJsonObjectInput()) {
                    // Array or object received as input. All parameters expected to be JSON.
                    try {
                        paramValue = ExtDirectWebUtils.extractJsonInput(temporaryDto.isJsonArrayInput(),
                                parameterCount, inputReadPoint, data, signature[i], gson);
                        inputReadPoint++;
                    } catch (Throwable t) {
                        // Details are only logged; the client always sees the generic message.
                        logException(wrapException(request, t));
                        throw new ExtDirectSupportInvalidParameterValueException(
                                "The parameter value is invalid. Please contact support.");
                    }
                } else if (temporaryDto.getArrayStr() != null) {
                    // Failures here propagate unchanged to the outer catch, without the generic
                    // message of the JSON branch.
                    paramValue = ExtDirectWebUtils.extractStringInput(arrayStr, inputReadPoint,
                            signature[i], gson);
                    inputReadPoint++;
                }

                // A parameter type that matches no branch is passed as null.
                parameters[i] = paramValue;
            }

            // Method invocation
            serviceResponse = dispatchMethod(request.getAction(), method, parameters);
        } catch (Throwable t) {
            // Temp uploads are removed only on failure; after a successful call they are kept and
            // nothing here deletes them.
            if (uploadedFiles != null) {
                for (File f : uploadedFiles) {
                    if (f.exists() && !f.delete()) {
                        // If immediate deletion fails, deletion is retried at JVM exit.
                        f.deleteOnExit();
                    }
                }
            }

            // The error is written into the response built from the request, so tid, action and
            // method are still echoed.
            return handleException(request, response, t);
        } finally {
            // Cleared on every exit path, including failures, so the metadata never outlives this
            // call.
            CallContext.setCallMetadata(null);
        }

        return response.setData(serviceResponse);
    }

    /**
     * Dispatches a request call. This method can be overridden for the cases such as
     * when a class that actually contains the method needs to be retrieved - for example
     * when Spring context is need to be picked.
     *
     * @param action The action part of the request.
     * @param method The method part of the request.
     * @param parameters The parameters to pass to the method.
     * @return The result of the ExtDirect request.
     * @throws com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException
     * @throws com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException
     */
    protected Object dispatchMethod(String action, Method method, Object parameters)
            throws ExtDirectSupportInvocationException, ExtDirectSupportNoSuchSignatureException {
        return remotingSupportService.dispatch(action, method, parameters);
    }

    private static final String TEXT_INVALID_LICENSE = "The API access is not licensed. Please contact support.";
    private static final String TEXT_NO_METHOD = "No such action or method exist.";
    private static final String TEXT_INVALID_CLIENT = "The application your are using is not licensed. Please contact support.";
    private static final String TEXT_BATCHING_NOT_ALLOWED = "Batching is not allowed.";
    private static final String TEXT_INTERNAL_ERROR = "Internal error.";

    /**
     * Checks run in this order: SID, disallowed client, method existence, batching. Null means the
     * request may proceed.
     */
    private ExtDirectApiResponse validateRequest(ExtDirectApiRequest request, boolean requestIsPartOfBatch) {
        // Checking for license key presence (if enforced).
        if (enforceSid) {
            String sid = request.getSid();

            // A null or empty SID is rejected the same way as a wrong one.
            if (StringUtils.isEmpty(sid)) {
                return new ExtDirectApiResponse(request).makeException().setMessage(TEXT_INVALID_LICENSE);
            }

            try {
                // Compare against SHA-256 first. Legacy MD5 SIDs are still accepted; a warning is
                // logged the first time one matches.
                String payload = request.getAction() + request.getMethod() + request.getTid();
                // The payload is action, method and tid joined with no separator; action "User",
                // method "load", tid "7" give "Userload7".
                String sha256 = ExtDirectUtils.sha256(payload);

                if (!sid.equals(sha256)) {
                    String legacyMd5 = ExtDirectUtils.md5(payload);

                    if (!sid.equals(legacyMd5)) {
                        return new ExtDirectApiResponse(request).makeException().setMessage(TEXT_INVALID_LICENSE);
                    }
                    // compareAndSet lets exactly one thread log, even when several match an MD5
                    // SID at the same time.
                    if (LEGACY_SID_WARNED.compareAndSet(false, true)) {
                        LOGGER.log(System.Logger.Level.WARNING,
                                "Accepting legacy MD5 SID from action={0}; clients should migrate to SHA-256. Legacy MD5 acceptance will be removed in the next release.",
                                sanitiseForLog(request.getAction()));
                    }
                }

                // License key is correct.
            } catch (Exception e) {
                // Any failure during hashing is reported as a licence error, not as an internal
                // error.
                logException(wrapException(request, e));
                return new ExtDirectApiResponse(request).makeException().setMessage(TEXT_INVALID_LICENSE);
            }
        }

        // Checking if the API using client is allowed.
        if (!disallowedClients.isEmpty()) {
            synchronized (disallowedClients) {
                // A request without a client value is never rejected by this check.
                if (!disallowedClients.isEmpty() && !StringUtils.isEmpty(request.getClient())) {
                    if (disallowedClients.contains(request.getClient())) {
                        return new ExtDirectApiResponse(request).makeException().setMessage(TEXT_INVALID_CLIENT);
                    }
                }
            }
        }

        if (!remotingSupportService.exists(request.getAction(), request.getMethod())) {
            // Unknown calls answer with "not_found" for action and method instead of echoing the
            // requested names.
            return new ExtDirectApiResponse(request).makeException().setAction("not_found").
                    setMethod("not_found").setMessage(TEXT_NO_METHOD);
        }

        try {
            // isBatchingAllowed can still fail after exists() returned true; that case is reported
            // as an internal error.
            if (requestIsPartOfBatch && !remotingSupportService.isBatchingAllowed(request.getAction(), request.getMethod())) {
                return new ExtDirectApiResponse(request).makeException().setAction("not_found").
                        setMethod("not_found").setMessage(TEXT_BATCHING_NOT_ALLOWED);
            }
        } catch (ExtDirectSupportNoSuchSignatureException e) {
            logException(wrapException(request, e));
            return new ExtDirectApiResponse(request).makeException().setAction("not_found").
                    setMethod("not_found").setMessage(TEXT_INTERNAL_ERROR);
        }

        return null;
    }

    /**
     * Creates an {@link ExtDirectException} object with some basic information available.
     *
     * @param t The exception thrown.
     * @return An {@link ExtDirectException} object.
     */
    private Throwable wrapException(Throwable t) {
        // Used where no request is available, for example when the body cannot be parsed.
        return new ExtDirectException("Bad request", t);
    }

    /**
     * Creates an {@link ExtDirectException} object with the information from the {@link ExtDirectApiRequest}.
     *
     * @param request The {@link ExtDirectApiRequest} object.
     * @param t The exception thrown.
     * @return An {@link ExtDirectException} object.
     */
    private ExtDirectException wrapException(ExtDirectApiRequest request, Throwable t) {
        // Example message: "At Remoting.User.load".
        return new ExtDirectException(
                MessageFormat.format("At Remoting.{0}.{1}", request.getAction(), request.getMethod()), t);
    }

    /**
     * Handles a {@link Throwable} and wraps the result in a {@link ExtDirectApiResponse} object.
     *
     * @param t The error thrown.
     * @return A {@link ExtDirectApiResponse} object representing the error.
     */
    private ExtDirectApiResponse handleException(Throwable t) {
        Throwable rootCause = ExceptionUtils.getRootCause(t);

        if (rootCause == null) {
            // Keeps rootCause non-null whichever way getRootCause treats a throwable with no
            // cause.
            rootCause = t;
        }

        // Access-denied and missing-credentials errors are not logged, but they are still returned
        // to the client.
        if (!(rootCause instanceof AccessDeniedException) &&
                !(rootCause instanceof AuthenticationCredentialsNotFoundException)) {
            logException(wrapException(t));
        }

        String description = getErrorDescription(rootCause, t);
        // Built without a request, so no tid, action or method is echoed. The cause is always the
        // simple class name of the root cause; a null description falls back to the same name.
        return new ExtDirectApiResponse().makeException().
                setMessage(description == null ? rootCause.getClass().getSimpleName() : description).
                setCause(rootCause.getClass().getSimpleName()).setWhere("");
    }

    /**
     * Handles a {@link Throwable} and wraps the result in a {@link ExtDirectApiResponse} object.
     *
     * @param request The {@link ExtDirectApiRequest} that caused the error.
     * @param response The {@link ExtDirectApiResponse} that has the error.
     * @param t The error thrown.
     * @return A {@link ExtDirectApiResponse} object representing the error.
     */
    private ExtDirectApiResponse handleException(ExtDirectApiRequest request,
            ExtDirectApiResponse response, Throwable t) {
        Throwable rootCause = ExceptionUtils.getRootCause(t);

        if (rootCause == null) {
            rootCause = t;
        }

        if (!(rootCause instanceof AccessDeniedException) &&
                !(rootCause instanceof AuthenticationCredentialsNotFoundException)) {
            logException(wrapException(request, t));
        }

        String description = getErrorDescription(rootCause, t);
        // Writes the error into the caller's response object and returns that same object.
        return response.makeException().
                setMessage(description == null ? rootCause.getClass().getSimpleName() : description).
                setCause(rootCause.getClass().getSimpleName()).setWhere("");
    }

    /**
     * Replaces CR/LF/TAB/FF characters in a request-derived value with {@code _}.
     * Used when echoing user-controllable strings (e.g. {@code ExtDirectApiRequest.action})
     * into log output to prevent log forging.
     *
     * @param value the request-derived value; may be null
     * @return the sanitised value, or {@code "<null>"} when {@code value} is null
     */
    private static String sanitiseForLog(String value) {
        if (value == null) {
            return "<null>";
        }

        // Each CR, LF, TAB and FF is replaced on its own; "a\r\nb" becomes "a__b".
        return value.replaceAll("[\\r\\n\\t\\f]", "_");
    }

    /**
     * Can be overriden in order to customize error description provided when there is a problem during a method call.
     *
     * @param rootCause The root cause of the error.
     * @param exception The original exception occurred.
     * @return The error description.
     */
    protected String getErrorDescription(Throwable rootCause, Throwable exception) {
        return ExtDirectUtils.getDescription(rootCause);
    }

    /**
     * Can be used in order to log a finished request duration.
     *
     * @param duration The duration of the call using {@link System#currentTimeMillis()}.
     * @param request  The {@link ExtDirectApiRequest} object of the request that was made.
     */
    protected abstract void logRequestDuration(long duration, ExtDirectApiRequest request);

    /**
     * Can be used in order to log the complete duration of an API batch.
     *
     * @param duration The duration of the call using {@link System#currentTimeMillis()}.
     * @param durations The duration of separate requests in the batch.
     * @param requests The requests were processed in the batch.
     */
    protected abstract void logRequestsDuration(long duration, long[] durations, ExtDirectApiRequest... requests);

    /**
     * Can be used to log a new request/request batch in order to reference back to it in the log.
     *
     * @param originalFiles A list of {@link UploadFileInfo} objects of the uploaded files.
     * @param requests The {@link ExtDirectApiRequest} objects which represents the request.
     */
    protected abstract void logRequest(List<UploadFileInfo> originalFiles, ExtDirectApiRequest... requests);

    /**
     * Can be used in order to log the response to a request. This is called only in debug mode.
     *
     * @param responses The {@link ExtDirectApiResponse} objects which represent the response.
     */
    protected abstract void logResponse(ExtDirectApiResponse... responses);

    /**
     * Logs uncaught exception.
     *
     * @param t The uncaught exception.
     */
    protected abstract void logException(Throwable t);

    /**
     * The method is called on each new single request before any processing is done and runs immediately until it's
     * finished.
     *
     * @param request The {@link ExtDirectApiRequest} to process.
     */
    protected void onNewRequest(ExtDirectApiRequest request) {}

    /**
     * The method is called on each new single request batch before any processing is done and runs immediately
     * until it's finished.
     *
     * @param requests The {@link ExtDirectApiRequest} objects to process.
     */
    protected void onNewRequestBatch(ExtDirectApiRequest[] requests) {}

    /**
     * Sets the debug mode in order to turn on or off critical logging messages such as
     * the requests in batch and the duration time of requests.
     *
     * @param debug Whether debug mode should be turned on or off.
     * @param logApiRequestsInDebugMode Whether API must log the requests and its responses
     *                                  if debug mode turned on.
     */
    public static void setDebugMode(boolean debug, boolean logApiRequestsInDebugMode) {
        // Static, so both flags apply to all instances; request and response logging needs both of
        // them to be true.
        debugMode = debug;
        AbstractExtDirectRouterController.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }

    /**
     * Sets whether API server should enforce SID checking.
     *
     * @param enforce Whether SID checking is enforced.
     */
    public void setEnforceSid(boolean enforce) {
        // Not volatile; each request reads the value current in its own thread.
        enforceSid = enforce;
    }

    protected boolean getEnforceSid() {
        return enforceSid;
    }

    /**
     * Adds a client to the list of disallowed clients.
     *
     * @param clientName The name of the client.
     */
    public void addToDisallowedClients(String clientName) {
        // Locks the same monitor as validateRequest, so a change never interleaves with its check.
        synchronized (disallowedClients) {
            disallowedClients.add(clientName);
        }
    }

    /**
     * Removes a client from the list of disallowed clients.
     *
     * @param clientName The name of the client.
     */
    public void removeFromDisallowedClients(String clientName) {
        synchronized (disallowedClients) {
            disallowedClients.remove(clientName);
        }
    }

    /**
     * Prepares and send a multipart response for a file and/or other fields in an object.
     *
     * @param response The {@link ExtDirectApiResponse} object.
     * @param deleteAfterwards Whether to delete files afterwards (must be used when temporary
     *                         files are expected).
     * @param callMetadata The {@link CallMetadata} object with the necessary metadata for
     *                     the response.
     * @throws IOException
     */
    private void sendMultipartResponse(ExtDirectApiResponse response, boolean deleteAfterwards,
            CallMetadata callMetadata) throws IOException {
        // Collected while the parts are built, so the finally block can delete them even if
        // writing fails.
        List<File> filesToDelete = new ArrayList<>();

        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(StandardCharsets.UTF_8);
            ContentType contentType = ContentType.APPLICATION_JSON;

            // First, pre-populate the standard ExtDirect fields
            builder.addTextBody("action",
                    ObjectUtils.firstNonNull(response.getAction(), ""), contentType);
            builder.addTextBody("method",
                    ObjectUtils.firstNonNull(response.getMethod(), ""), contentType);
            builder.addTextBody("type",
                    ObjectUtils.firstNonNull(response.getType(), ""), contentType);
            builder.addTextBody("tid",
                    ObjectUtils.firstNonNull(response.getTid(), ""), contentType);
            builder.addTextBody("message",
                    ObjectUtils.firstNonNull(response.getMessage(), ""), contentType);
            builder.addTextBody("where",
                    ObjectUtils.firstNonNull(response.getWhere(), ""), contentType);
            builder.addTextBody("cause",
                    ObjectUtils.firstNonNull(response.getCause(), ""), contentType);

            Object data = response.getData();

            if (data == null) {
                // Unlike the other fields, an empty data part has the default content type.
                builder.addTextBody(DATA_SECTION, "");
            } else {
                // Only fields declared directly on the data's class are scanned; File fields from
                // superclasses are not sent. Every file goes under the same part name "file".
                for (Field field : data.getClass().getDeclaredFields()) {
                    if (File.class.equals(field.getType())) {
                        // File present. Set it to be sent.
                        field.setAccessible(true);
                        File file = (File) field.get(data);
                        filesToDelete.add(file);
                        builder.addBinaryBody("file", file,
                                ContentType.APPLICATION_OCTET_STREAM, file.getName());
                    }
                }

                // The whole data object, including its File fields, is also sent as JSON.
                builder.addTextBody(DATA_SECTION, gson.toJson(data), contentType);
            }

            HttpEntity entity = builder.build();
            WrappedHttpResponse httpResponse = callMetadata.getResponse();
            // Set from the built entity so the header carries the generated boundary; this must
            // happen before the output stream is opened.
            httpResponse.setContentType(entity.getContentType().getValue());

            try (OutputStream outputStream = httpResponse.getOutputStream()) {
                entity.writeTo(outputStream);
            }
        } catch (Throwable t) {
            // Every failure becomes an IOException, which processResponse turns into a JSON error.
            throw new IOException(t);
        } finally {
            if (deleteAfterwards) {
                for (File file : filesToDelete) {
                    if (!file.delete()) {
                        file.deleteOnExit();

                        System.err.println("Can't delete the '" + file.getName() + "' file after sending, " +
                                "setting delete - on - exit.");
                    }
                }
            }
        }
    }

    /**
     * Sends a file as a response to a request.
     *
     * @param file The file to send.
     * @param deleteAfterwards Whether the file needs to be deleted after sending.
     * @param callMetadata The metadata of the call.
     * @throws IOException
     */
    protected void sendFile(File file, boolean deleteAfterwards, CallMetadata callMetadata) throws IOException {
        boolean success = false;
        boolean deleted = false;

        try {
            // A custom file name from the call metadata takes priority over the file's own name.
            ExtDirectWebUtils.sendFile(callMetadata.getResponse(),
                    callMetadata.getRequest(),
                    (callMetadata.getResponseCustomFileName() != null) ? callMetadata.getResponseCustomFileName() : file.getName(),
                    file);

            // Set only when sending finished without throwing.
            success = true;
        } finally {
            try {
                if (deleteAfterwards) {
                    deleted = file.delete();

                    if (!deleted) {
                        file.deleteOnExit();
                        // True here means deletion happened or is scheduled for exit; without
                        // deleteAfterwards it stays false.
                        deleted = true;

                        System.err.println("Can't delete the '" + file.getName() + "' file after sending, " +
                                "setting delete - on - exit.");
                    }
                }
            } finally {
                // In an inner finally so the completion callback runs even if deletion throws, and
                // an exception from sending still propagates afterwards.
                if (file instanceof FileResponse) {
                    ((FileResponse) file).complete(success, deleted);
                }
            }
        }
    }

    /**
     * Creates a temporary-use file.
     *
     * <p>If {@link #setUploadStagingDir(Path)} has been called, the file is created
     * under that directory via {@link Files#createTempFile(Path, String, String, java.nio.file.attribute.FileAttribute[])}.
     * Otherwise the legacy behaviour of {@link File#createTempFile(String, String)} is used
     * (delegates to the system temporary directory).
     * </p>
     *
     * @param prefix The prefix of the file.
     * @param suffix The suffix of the file.
     * @return The newly created {@link File} object.
     * @throws IOException
     */
    protected File createTempFile(String prefix, String suffix) throws IOException {
        if (uploadStagingDir != null) {
            // The staging directory must already exist; nothing here creates it.
            return Files.createTempFile(uploadStagingDir, prefix, suffix).toFile();
        }

        return File.createTempFile(prefix, suffix);
    }

    /**
     * Configures the directory under which {@link #createTempFile(String, String)} stages
     * user-uploaded files. When {@code null} (the default) the system temporary directory
     * is used.
     *
     * @param uploadStagingDir the directory to stage uploads in, or {@code null}
     */
    public void setUploadStagingDir(Path uploadStagingDir) {
        // Not validated here; null restores the system temporary directory.
        this.uploadStagingDir = uploadStagingDir;
    }

    /**
     * Configures the per-file maximum accepted upload size in bytes. Defaults to {@code 100 * 1024 * 1024}.
     *
     * @param maxUploadPerFileBytes the maximum accepted size for a single uploaded file; must be positive
     */
    public void setMaxUploadPerFileBytes(long maxUploadPerFileBytes) {
        // Zero and negative values are rejected. Nothing checks per-file against the total, so a
        // per-file limit above the total is bounded by the total.
        if (maxUploadPerFileBytes <= 0) {
            throw new IllegalArgumentException(
                    "maxUploadPerFileBytes must be positive: " + maxUploadPerFileBytes);
        }
        this.maxUploadPerFileBytes = maxUploadPerFileBytes;
    }

    /**
     * Configures the per-request maximum aggregate upload size in bytes. Defaults to {@code 256 * 1024 * 1024}.
     *
     * @param maxUploadTotalBytes the maximum aggregate size across all uploads in a request; must be positive
     */
    public void setMaxUploadTotalBytes(long maxUploadTotalBytes) {
        if (maxUploadTotalBytes <= 0) {
            throw new IllegalArgumentException(
                    "maxUploadTotalBytes must be positive: " + maxUploadTotalBytes);
        }
        this.maxUploadTotalBytes = maxUploadTotalBytes;
    }

}
