/*
 * Lifecycle contract for a service bus server, which is started and later stopped.
 */
package com.telnorio.t3platform.servicebus;

public interface ServiceBusServerInterface {
	
	void serverStart();
	
	void serverStop();
}
