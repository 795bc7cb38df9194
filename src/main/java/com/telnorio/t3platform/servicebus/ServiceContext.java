/*
 * Holds the service parameter of one request for a connector to send; the array is kept as given,
 * not copied.
 */
package com.telnorio.t3platform.servicebus;

/**
 * What a connector carries to another host: the service parameter of one request.
 */
public class ServiceContext {
	private final byte[] serviceParameter;

	public ServiceContext(byte[] serviceParameter) {
		this.serviceParameter = serviceParameter;
	}

	public byte[] getServiceParameter() {
		return serviceParameter;
	}
}
