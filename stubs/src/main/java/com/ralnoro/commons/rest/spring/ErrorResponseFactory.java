// Stand-in for the platform's REST error response builder.
package com.ralnoro.commons.rest.spring;

import com.ralnoro.commons.rest.links.Links;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Builds error responses whose body names the status, error code, message key, details,
 * default message, remediation text and links.
 */
public final class ErrorResponseFactory {

    private ErrorResponseFactory() {
    }

    public static ResponseEntity<?> newResponseEntity(HttpStatus httpStatus, int errorCode, String message,
            List<String> details, String defaultMessage, String remediation, Links links) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("httpStatusCode", httpStatus.value());
        body.put("errorCode", errorCode);
        body.put("message", message);
        body.put("details", details);
        body.put("defaultMessage", defaultMessage);
        body.put("remediation", remediation);
        body.put("links", links);
        return new ResponseEntity<Map<String, Object>>(body, httpStatus);
    }
}
