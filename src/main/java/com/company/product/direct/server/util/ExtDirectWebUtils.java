package com.company.product.direct.server.util;

import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.direct.util.ExtDirectHttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Static web utilities: file responses, client address lookup, stream copy
 * and request parameter extraction.
 */
public class ExtDirectWebUtils {

  private static final System.Logger LOGGER = System.getLogger(
      ExtDirectWebUtils.class.getName());

  /**
   * Each copy call allocates a 16 KiB buffer (16 * 1024 = 16384 bytes) and reuses it for the whole
   * stream.
   */
  private static final int COPY_BUFFER_SIZE = 16 * 1024;
  private static final int EOF = -1;

  public static final String LOCALHOST = "127.0.0.1";
  public static final String IPV6_DEFAULT = "0:0:0:0:0:0:0:1";

  public static final String FIREFOX = "Firefox";

  /**
   * Default type for every file response that has no detected type, including its charset
   * parameter.
   */
  private static final String APPLICATION_OCTET_STREAM =
      "application/octet-stream; charset=utf-8";
  private static final String HEADER_CONNECTION = "Connection";
  private static final String HEADER_CONNECTION_CLOSE = "close";

  // Protocols that must not receive a "Connection" header
  private static final String PROTOCOL_HTTP_2 = "HTTP/2";
  /**
   * These protocols have no connection-level Connection header, so it is left out for them.
   */
  private static final String PROTOCOL_HTTP_3 = "HTTP/3";
  
  /**
   * Prepares the given servlet response stream as a file response.
   *
   * @param response       servlet response
   * @param request        servlet request
   * @param fileDisplayName file name as will be shown to the user
   */
  public static void prepareFileResponse(
      WrappedHttpResponse response,
      WrappedHttpRequest request,
      String fileDisplayName
  ) {
    // A null length leaves Content-Length unset, which suits content whose size is not known in
    // advance.
    prepareFileResponse(response, request, fileDisplayName, null, APPLICATION_OCTET_STREAM, true);
  }

  /**
   * Prepares the given servlet response stream as a file response.
   * <p>
   * Sets the content length and the contents encoding
   *
   * @param response       servlet response
   * @param request        servlet request
   * @param fileDisplayName file name as will be shown to the user
   * @param file           the file
   */
  public static void prepareFileResponse(
      WrappedHttpResponse response,
      WrappedHttpRequest request,
      String fileDisplayName,
      File file
  ) {
    // A null file gives a null length, so no Content-Length header is written.
    Long contentLength = (file == null) ? null : file.length();
    prepareFileResponse(response, request, fileDisplayName, contentLength, APPLICATION_OCTET_STREAM,
        true);
  }

  /**
   * @param response       servlet response
   * @param request        servlet request
   * @param fileDisplayName file name as will be shown to the user
   * @param contentLength  the content length which is used as HTTP Content-Length
   *                       header.
   */
  public static void prepareFileResponse(
      WrappedHttpResponse response,
      WrappedHttpRequest request,
      String fileDisplayName,
      long contentLength
  ) {
    prepareFileResponse(response, request, fileDisplayName, Long.valueOf(contentLength),
        APPLICATION_OCTET_STREAM, true);
  }

  private static void prepareFileResponse(
      WrappedHttpResponse response,
      WrappedHttpRequest request,
      String fileDisplayName,
      Long contentLength,
      String mimeContentType,
      boolean sendAsAttachment
  ) {
    // Reset clears any headers or buffered body already written, so it must come before every
    // header below.
    response.reset();
    response.setContentType(mimeContentType);

    // A fixed past Expires date marks the response as already expired, so it is not cached.
    response.setHeader("Expires", "Thu, 25 Nov 1981 08:52:00 GMT");
    response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0");
    // Pragma is omitted only for IE 6-8 over a secure connection
    if(!request.isSecure() || !isIe678(request)) {
      response.setHeader("Pragma", "no-cache");
    }

    if (sendAsAttachment) {
      try {
        String encoded =
          URLEncoder.encode(fileDisplayName, StandardCharsets.UTF_8);
        // URLEncoder turns spaces into "+"; putting back a space keeps a name like "a b.txt"
        // readable instead of "a+b.txt".
        encoded = encoded.replace("+", " ");
        response.setHeader("Content-Disposition", "attachment; filename=" + encoded);
      } catch (Exception e) {
        LOGGER.log(System.Logger.Level.WARNING,
            "Could not URL-encode file display name " + fileDisplayName +
                "; falling back to raw filename.", e);
        // The fallback wraps the unencoded display name in quotes.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileDisplayName + "\"");
      }
    }

    if (contentLength != null) {
      response.setContentLength(contentLength);
    }

    // Connection: close is sent unless the request protocol is HTTP/2 or HTTP/3; a missing
    // protocol still gets the header.
    if (mayReceiveConnectionHeader(request)) {
      response.setHeader(HEADER_CONNECTION, HEADER_CONNECTION_CLOSE);
    }
  }

  /**
   * Send a file to the client
   *
   * @param response           servlet response
   * @param request            servlet request
   * @param file               the file to be sent to the client
   * @param autodetectMimeType flag to autodetect the mime-type
   * @param sendAsAttachment   flag to indicate, that the file should be sent with
   *                           a <code>Content-Disposition: attachment</code>
   *                           response header, otherwise no such header is set
   */
  public static void sendFile(WrappedHttpResponse response, WrappedHttpRequest request, File file,
                              boolean autodetectMimeType, boolean sendAsAttachment) throws IOException {
    String mimeContentType = null;
    
    if(autodetectMimeType) {
      // Guessing reads the start of the file, which must exist at this point; a null guess drops
      // to octet-stream.
      mimeContentType = detectContentType(file.toPath());
    }
    if (mimeContentType == null) {
      mimeContentType = APPLICATION_OCTET_STREAM;
    }

    sendFile(response, request, file.getName(), file, mimeContentType, sendAsAttachment);
  }

  /**
   * Send a file to the client.
   * <p>
   * The file name will be client-originated information. It might contain unverified data!
   *
   * @param response       servlet response
   * @param request        servlet request
   * @param fileDisplayName file name which the user sees and which is intended to be
   *                       presented to the client.
   *                       This method uses this name as Content-Disposition attached file name
   * @param file           the file to be sent to the client
   */
  public static void sendFile(WrappedHttpResponse response, WrappedHttpRequest request,
      String fileDisplayName, File file)
      throws IOException {
    sendFile(response, request, fileDisplayName, file, APPLICATION_OCTET_STREAM, true);
  }

 /**
  * Send a file to the client
  *
  * @param response servlet response
  * @param request servlet request
  * @param fileDisplayName name of the file which the user sees and which is intended to be presented
  *             to the client.
  *             The fileDisplayName will be the name of the file if it is sent as attachment (see attachment
  *             parameter)
  * @param file file to sent to the client
  * @param mimeContentType mime type of the file
  * @param sendAsAttachment flag to indicate, that the file should be sent with
  *             a <code>Content-Disposition: attachment</code> response header,
  *             otherwise no such header is set
  * @throws IOException I/O Exception
  */
  private static void sendFile(
      WrappedHttpResponse response,
      WrappedHttpRequest request,
      String fileDisplayName,
      File file,
      String mimeContentType,
      boolean sendAsAttachment
  ) throws IOException {
    if(file==null) {
      throw new IOException("no file to send");
    }
    
    // Headers are prepared first, before the output stream is opened and any body bytes are
    // written.
    prepareFileResponse(response, request, fileDisplayName, Long.valueOf(file.length()),
        mimeContentType, sendAsAttachment);

    try (FileInputStream inputStream = new FileInputStream(file);
        OutputStream outputStream = response.getOutputStream()) {
      // The length is read again before copying; if the file changes size in the meantime the
      // mismatch check raises an IOException.
      long size = file.length();
      long transferred = copy(inputStream, outputStream);
      // A short or long copy fails the request instead of ending silently with a body that
      // disagrees with Content-Length.
      if(size!=transferred) {
        throw new IOException("transferred size (" + transferred + ") is not equal file size (" + size +")");
      }

      // flush before the output stream gets closed
      response.flushBuffer();
    }
  }

  private static boolean isIe678(WrappedHttpRequest request) {
    String agent = request.getHeader("user-agent");
    // Only the substrings for MSIE 6, 7 and 8 match; other versions and a missing header return
    // false.
    return agent != null && (
      agent.contains("MSIE 8.") ||
      agent.contains("MSIE 7.") ||
      agent.contains("MSIE 6.")
    );
  }

  private static boolean mayReceiveConnectionHeader(WrappedHttpRequest request) {
    // A null request or an empty protocol counts as allowing the header.
    String protocol = request == null ? null : request.getProtocol();
    if (protocol == null || protocol.isEmpty()) {
      return true;
    }
    return !isProtocolVersion(protocol, PROTOCOL_HTTP_2)
        && !isProtocolVersion(protocol, PROTOCOL_HTTP_3);
  }

  /**
   * Matches the {@code base} protocol exactly or followed by a {@code "."}
   * minor version (e.g. {@code "HTTP/2.0"}).
   */
  private static boolean isProtocolVersion(String protocol, String base) {
    // Matches "HTTP/2" and "HTTP/2.0" but not "HTTP/20"; the "." suffix prevents that prefix
    // collision.
    return protocol.equals(base) || protocol.startsWith(base + ".");
  }
  
  /**
   * 
   * @param request The http servlet wrapped request
   * @return Address as String
   */
  public static String getAddressFromRequest(WrappedHttpRequest request) {
    
    String forwardedFor = request.getHeader("X-Forwarded-For");
    if(forwardedFor!=null) {
      //ipv6 support
      forwardedFor = ExtDirectHttpUtils.findNonPrivateIpAddress(forwardedFor);
      if(forwardedFor!=null && !forwardedFor.isEmpty()) {
        return forwardedFor;
      }
    }
    
    String ua = request.getHeader("user-agent");
    // Maps Firefox on the IPv4 loopback to the IPv6 loopback; this needs getRemoteAddr to be
    // non-null.
    if(ua!=null && ua.contains(FIREFOX) && request.getRemoteAddr().equals(LOCALHOST)) {
      return IPV6_DEFAULT;
    }
    
    return request.getRemoteAddr();
  }
  
  /**
   * Copies all bytes from the source to the target stream without closing any
   * of the two streams.
   *
   * @param source      input stream
   * @param destination output stream
   * @return number of bytes copied
   * @throws IOException if an I/O error occurs
   */
  public static long copy(InputStream source, OutputStream destination)
      throws IOException {

    byte[] buffer = new byte[COPY_BUFFER_SIZE];
    int n;
    long count = 0;
    // Stops only at end of stream; a read returning 0 just loops again.
    while (EOF != (n = source.read(buffer))) {
      destination.write(buffer, 0, n);
      count += n;
    }
    return count;
  }

    /**
     * use inside of the library
     */
  public static TemporaryUtilDto getTemporaryDto(Object data) {
    
    boolean isJsonObjectInput = data instanceof JsonObject;
    boolean isJsonArrayInput = data instanceof JsonArray;
    // Only a String array is kept; any other type, including null, gives null.
    String[] arrayStr = (data instanceof String[]) ? 
                          ((String[]) data) : 
                          null;
    
    int parameterCount = 0;
    if(isJsonArrayInput) {
      parameterCount = ((JsonArray) data).size(); 
    } else if (arrayStr != null) {
      parameterCount = arrayStr.length; 
    } else if(isJsonObjectInput) {
      // A single JSON object counts as one parameter; any other input counts as zero.
      parameterCount = 1;
    }

    return new TemporaryUtilDto(isJsonObjectInput, isJsonArrayInput, arrayStr, parameterCount);
  }
  
  /**
   * use inside of the library
   */
  public static Object extractJsonInput(boolean isJsonArrayInput, 
                                        int parameterCount, 
                                         int inputReadPoint, 
                                         Object data, 
                                        Class signature, 
                                         Gson gson) {
                                           
    JsonElement element = null;
    if (isJsonArrayInput) {
      // An index past the end of the array yields a null element instead of an exception.
      if (inputReadPoint >= ((JsonArray) data).size()) {
        element = null;
      } else {
        element = ((JsonArray) data).get(inputReadPoint);
      }
    } else if (inputReadPoint < parameterCount) {
      // Non-array input is the same element for every read point below parameterCount.
      element = (JsonElement) data;
    }

    if (element != null && element instanceof JsonObject) {
      /* For parameter types outside the "com." packages, the value is taken
       * out of the expected single entry object. */
      if (!signature.getCanonicalName().startsWith("com.")) {
        // "entrySet()" has to be a one entry set to use next()
        element = ((JsonObject) element).entrySet().iterator().next().getValue();
      }
    }

    Object paramValue = null;
    // A raw List parameter is always read as a list of strings, whatever the method's generic
    // type.
    if (List.class.equals(signature)) {
      paramValue = gson.fromJson(element, (new TypeToken<ArrayList<String>>() {
      }).getType());
    } else {
      paramValue = gson.fromJson(element, signature);
    }
    
    return paramValue;
  }

   /**
     * use inside of the library
     */
  public static Object extractStringInput(String[] arrayStr, 
                                          int inputReadPoint,
                                          Class signature, 
                                           Gson gson){
                                           
    
     // No bounds check here; an index past the end throws ArrayIndexOutOfBoundsException.
     String value = (arrayStr)[inputReadPoint];
     
     Object paramValue = null;
     if(signature.equals(String.class)) {
         paramValue = value;
     } else if(signature.equals(Long.class)) {
         // Non-numeric text throws NumberFormatException, while Boolean.valueOf maps anything but
         // "true" (ignoring case) to false.
         paramValue = Long.valueOf(value);
     } else if(signature.equals(Integer.class)) {
         paramValue = Integer.valueOf(value);
     } else if(signature.equals(Boolean.class)) {
         paramValue = Boolean.valueOf(value);
     } else if (List.class.equals(signature)) {
      paramValue = gson.fromJson(value, (new TypeToken<ArrayList<String>>() {
      }).getType());
     } else {
      paramValue = gson.fromJson(value, signature);
     }
     
     return paramValue;
  }
  
  private static String detectContentType(Path path) throws IOException {
    try (
        InputStream stream = new BufferedInputStream(new FileInputStream(path.toFile()));) {
      // The buffered stream gives the mark and reset support that the sniffing needs; it returns
      // null when the type is unknown.
      return URLConnection.guessContentTypeFromStream(stream);
    }
  }
  
}
