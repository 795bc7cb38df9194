/*
 * Two-outcome callback: handle receives service parameter bytes, fail receives the error instead.
 */
package com.telnorio.t3platform;

/**
 * Receives the outcome of a request that a connector sent to another host.
 */
public interface ConnectHandlerInterface {
	void handle(byte[] serviceParameter);

	void fail(Throwable cause);
}
