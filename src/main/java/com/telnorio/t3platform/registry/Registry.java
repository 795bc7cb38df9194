/*
 * Maps server ids to immutable host and port entries in a concurrent map, so registrations and
 * lookups may run on different threads.
 */
package com.telnorio.t3platform.registry;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The servers of other hosts that the bus can reach, by server id.
 */
public class Registry {

	public static final class Entry {
		public final String id;
		public final String identity;
		public final String host;
		public final int port;

		Entry(String id, String identity, String host, int port) {
			this.id = id;
			this.identity = identity;
			this.host = host;
			this.port = port;
		}
	}

	private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

	public void register(String id, String identity, String host, int port) {
		// Registering an existing id replaces its entry.
		entries.put(id, new Entry(id, identity, host, port));
	}

	public Entry get(String id) {
		// A null id returns null, since ConcurrentHashMap.get throws on null.
		return id == null ? null : entries.get(id);
	}

	public Set<String> getIds() {
		// A live view of the keys, not a copy.
		return entries.keySet();
	}
}
