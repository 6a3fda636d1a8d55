package com.company.product.services.direct;

import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.server.controller.AbstractExtDirectRouterController;
import com.company.product.direct.server.controller.interfaces.ServletWrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.ServletWrappedHttpResponse;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The Ext.Direct router of the application: {@code POST /c/router} routes the calls and
 * {@code GET /c/api.js} gives the API descriptor. Its settings bind from {@code direct.*}.
 */
@Controller
@ConfigurationProperties("direct")
public class ExtDirectRouterController extends AbstractExtDirectRouterController {
    private static final System.Logger LOGGER = System.getLogger(ExtDirectRouterController.class.getName());

    @Autowired
    private ApiMetadataHolder apiMetadataHolder;

    /**
     * Routes a single, batched or multipart call.
     *
     * @param request The http servlet request object.
     * @param response The http servlet response object.
     * @param model The Model object.
     * @param body The request body; absent for an empty or multipart body.
     * @return View name, or null when the response is already written.
     */
    @PostMapping("/c/router")
    public String router(HttpServletRequest request, HttpServletResponse response, Model model,
            @RequestBody(required = false) String body) {
        // A missing body reaches route as an empty string, which answers with an "empty HTTP
        // request body" exception instead of failing on null.
        return route(new ServletWrappedHttpRequest(request), new ServletWrappedHttpResponse(response),
                model, body == null ? "" : body);
    }

    /**
     * @return The Ext.Direct API descriptor script.
     */
    @GetMapping(value = "/c/api.js", produces = "application/javascript")
    @ResponseBody
    public String api() {
        // The descriptor text comes from the holder; the test expects it to begin with
        // Ext.app.REMOTING_API= and list each method with its len.
        return apiMetadataHolder.getSerializedMetadata();
    }

    @Override
    protected void logRequestDuration(long duration, ExtDirectApiRequest request) {
        // System.Logger formats these with MessageFormat, so numbers get locale grouping: a
        // duration of 1500 prints as "1,500" in an English locale.
        LOGGER.log(System.Logger.Level.INFO, "{0}.{1} (tid {2}) took {3} ms",
                request.getAction(), request.getMethod(), request.getTid(), duration);
    }

    @Override
    protected void logRequestsDuration(long duration, long[] durations, ExtDirectApiRequest... requests) {
        // Arrays.toString gives one duration per call in batch order, e.g. "[3, 5]".
        LOGGER.log(System.Logger.Level.INFO, "Batch of {0} calls took {1} ms: {2}",
                requests.length, duration, Arrays.toString(durations));
    }

    @Override
    protected void logRequest(List<UploadFileInfo> originalFiles, ExtDirectApiRequest... requests) {
        for (ExtDirectApiRequest request : requests) {
            // Logs the whole request as JSON, call data included; the test sees these lines only
            // after setDebugMode(true, true).
            LOGGER.log(System.Logger.Level.INFO, "Request {0}", gson.toJson(request));
        }

        // The list can be null; when present, each upload is logged by its client-side name and
        // size.
        if (originalFiles != null) {
            originalFiles.forEach(file -> LOGGER.log(System.Logger.Level.INFO, "Uploaded {0} ({1} bytes)",
                    file.getOriginalFilename(), file.getSize()));
        }
    }

    @Override
    protected void logResponse(ExtDirectApiResponse... responses) {
        for (ExtDirectApiResponse response : responses) {
            LOGGER.log(System.Logger.Level.INFO, "Response {0}", gson.toJson(response));
        }
    }

    @Override
    protected void logException(Throwable t) {
        LOGGER.log(System.Logger.Level.WARNING, t.getMessage(), t);
    }
}
