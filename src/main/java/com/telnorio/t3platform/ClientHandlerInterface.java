/*
 * Callback interface; PlatformAdaptorAbstract wraps each queued job's handler in one of these.
 */
package com.telnorio.t3platform;

import java.util.Map;

/**
 * Receives the answer of a service that a client asked for.
 */
public interface ClientHandlerInterface {
	void handle(Map<String, Object> message);

	boolean handled();
}
