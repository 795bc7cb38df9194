// Stand-in for the maker's server framework: what a server shares with its workers, by key.
package com.telnorio.t3simpleserver.worker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingleInformationContainer {
	private final Map<String, Object> informations = new ConcurrentHashMap<String, Object>();

	public void addInformation(String key, Object value) {
		informations.put(key, value);
	}

	public Object getInformation(String key) {
		return key == null ? null : informations.get(key);
	}
}
