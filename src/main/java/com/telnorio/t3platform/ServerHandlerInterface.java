package com.telnorio.t3platform;

/**
 * Serves the requests that reach an adaptor.
 */
public interface ServerHandlerInterface {
}
