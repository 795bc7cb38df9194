/*
 * Defines the steps a server reports per trace id and a table view of what a listener kept;
 * DefaultEventLogListener returns rows in getColumns order.
 */
package com.telnorio.t3platform.event;

import com.telnorio.t3simpleserver.T3SimpleServerAbstract;

import java.util.Date;
import java.util.List;

/**
 * Hears each step of the calls that a server serves, and lists what it recorded.
 */
public interface EventLogListenerInterface {

	enum EventLogType {
		/** the request's bytes */
		INPUT,
		/** the request message */
		INPUT2,
		/** the answer message */
		OUTPUT,
		/** the answer's bytes */
		OUTPUT2
	}

	void fireEventLog(T3SimpleServerAbstract server, String traceId, Date date, EventLogType type, String description,
			Object[] values);

	List<String> getColumns();

	List<List<Object>> getEventLogs();
}
