/*
 * Pairs the events of one trace id into a row. INPUT opens a pending row with the request size,
 * and INPUT2 fills in the service. OUTPUT2 closes the row with the end date and answer size and
 * moves it to the finished list.
 */
package com.telnorio.t3platform.event;

import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3simpleserver.T3SimpleServerAbstract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records one row per served call: server, service, start and end dates, request and answer sizes.
 */
public class DefaultEventLogListener implements EventLogListenerInterface {
	private static final List<String> COLUMNS = Arrays.asList("SERVER_ID", "SERVICE_ID", "START_DATE", "END_DATE",
			"INPUT_SIZE", "OUTPUT_SIZE");
	private final Map<String, Object[]> pending = new ConcurrentHashMap<String, Object[]>();
	private final List<List<Object>> rows = new ArrayList<List<Object>>();

	@Override
	@SuppressWarnings("rawtypes")
	public void fireEventLog(T3SimpleServerAbstract server, String traceId, Date date, EventLogType type,
			String description, Object[] values) {
		Object value = values == null || values.length == 0 ? null : values[0];
		switch (type) {
		case INPUT:
			// Slots follow COLUMNS; service starts empty and end date null until later events fill
			// them.
			pending.put(traceId, new Object[] { server.getID(), "", date, null, size(value), 0 });
			break;
		case INPUT2:
			Object[] row = pending.get(traceId);
			// An INPUT2 with no earlier INPUT for the trace is ignored.
			if (row != null && value instanceof Map) {
				String service = MessageOperator.getService((Map) value);
				row[1] = service == null ? "" : service;
			}
			break;
		case OUTPUT:
			break;
		case OUTPUT2:
			// Removing ends the trace, so a repeated OUTPUT2 adds no second row; traces without
			// OUTPUT2 stay pending.
			row = pending.remove(traceId);
			if (row != null) {
				row[3] = date;
				row[5] = size(value);
				synchronized (rows) {
					rows.add(Arrays.asList(row));
				}
			}
			break;
		}
	}

	private static int size(Object value) {
		return value instanceof byte[] ? ((byte[]) value).length : 0;
	}

	@Override
	public List<String> getColumns() {
		return COLUMNS;
	}

	@Override
	public List<List<Object>> getEventLogs() {
		synchronized (rows) {
			// Copies under the lock so callers can iterate while new rows arrive.
			return new ArrayList<List<Object>>(rows);
		}
	}
}
