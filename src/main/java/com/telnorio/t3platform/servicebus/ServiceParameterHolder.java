/*
 * Pairs a raw service parameter byte array with a string-keyed map of derived values.
 * ServiceParameterHolderOperator uses the map as a cache so that each field is parsed from the
 * bytes once.
 */
package com.telnorio.t3platform.servicebus;

import java.util.HashMap;
import java.util.Map;

public class ServiceParameterHolder {

	public ServiceParameterHolder(byte[] serviceParameter) {
		information = new HashMap<String, Object>();
		this.serviceParameter = serviceParameter;
	}
	
	public Object getInformation(String key) {
		return information.get(key);
	}
	
	public void setInformation(String key, Object value) {
		information.put(key, value);
	}
	
	public byte[] getServiceParameter() {
		return serviceParameter;
	}

	/**
	 * Kept as given, and getServiceParameter returns this same array reference.
	 */
	private final byte[] serviceParameter;
	/**
	 * Starts empty; a key stored with null reads back exactly like an absent key.
	 */
	private Map<String, Object> information;
}
