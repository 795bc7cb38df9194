// Stand-in for the maker's server framework: reads the entity a worker works on.
package com.telnorio.t3simpleserver.worker;

import java.util.Map;

public class WorkerParameterUtil {
	public static final String CONTENTS = "contents";

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMessageContentsToMap(Map<String, Object> entity) {
		return (Map<String, Object>) entity.get(CONTENTS);
	}
}
