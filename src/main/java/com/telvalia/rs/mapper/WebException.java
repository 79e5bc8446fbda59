/*
 * Carries an HTTP status together with its message.
 */
package com.telvalia.rs.mapper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * 带HTTP状态的异常，经REST返回时状态和信息原样给出
 */
public class WebException extends WebApplicationException {

    public WebException(int status, String message) {
        // The same message is both the exception message and the plain UTF-8 response body, so the
        // caller sees exactly the text that was thrown.
        super(message, Response.status(status).entity(message).type("text/plain;charset=utf-8").build());
    }
}
