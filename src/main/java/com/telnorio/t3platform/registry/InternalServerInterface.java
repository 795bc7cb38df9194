/*
 * Contract: serve turns parameter bytes into answer bytes; needAuthCheck is asked per service
 * name.
 */
package com.telnorio.t3platform.registry;

/**
 * A server that lives in the bus's process and serves service parameters.
 */
public interface InternalServerInterface {
	byte[] serve(byte[] serviceParameter);

	boolean needAuthCheck(String serviceName);

	void stop();
}
