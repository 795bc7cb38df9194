/*
 * Names the message keys and builds request and response maps; a response goes back to the
 * request's sender and keeps its service.
 */
package com.telnorio.t3platform.message;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds and reads messages: maps of type, from, to, service, description, date, identity and contents.
 */
public class MessageOperator {
	public static final String TYPE = "type";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String SERVICE = "service";
	public static final String DESCRIPTION = "description";
	public static final String DATE = "date";
	public static final String IDENTITY = "identity";
	public static final String CONTENTS = "contents";

	public enum MessageType {
		request, response
	}

	@SuppressWarnings("rawtypes")
	public static Map<String, Object> makeMessage(String type, String from, String to, String service,
			String description, Map contents) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put(TYPE, type);
		message.put(FROM, from);
		// to is always a one-element String array here, the form that
		// ServiceParameterOperator.getTo casts to and isBroadcast counts.
		message.put(TO, new String[] { to });
		message.put(SERVICE, service);
		message.put(DESCRIPTION, description);
		message.put(DATE, new Date());
		// Contents are copied, so later changes to the caller's map do not reach the message; null
		// becomes an empty map.
		message.put(CONTENTS, contents == null ? new HashMap<String, Object>() : new HashMap<Object, Object>(contents));
		return message;
	}

	@SuppressWarnings("rawtypes")
	public static Map<String, Object> makeResponseMessage(String serverId, Map request, Map contents) {
		// A null request gives a response with to {null} and no service.
		String from = request == null ? null : (String) request.get(FROM);
		return makeMessage(MessageType.response.toString(), serverId, from, getService(request), "", contents);
	}

	/** A served answer must be a message; its date is filled where missing. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map validateMessage(Map message) {
		if (message == null || !message.containsKey(CONTENTS)) {
			throw new IllegalStateException("the service gave no answer");
		}
		// The given map is changed in place and returned, not copied.
		message.putIfAbsent(DATE, new Date());
		return message;
	}

	@SuppressWarnings("rawtypes")
	public static String getService(Map message) {
		return message == null ? null : (String) message.get(SERVICE);
	}
}
