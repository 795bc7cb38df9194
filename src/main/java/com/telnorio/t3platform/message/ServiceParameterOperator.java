/*
 * Packs a message map into an 8-byte header followed by its Java serialization, and reads such
 * bytes back. The header holds three marker bytes, a zero byte and the body length as a big-endian
 * int; getMessage deserializes only once the whole announced body is present. Each field getter
 * deserializes the full message again, so reading several fields costs one deserialization each.
 */
package com.telnorio.t3platform.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;

/**
 * A service parameter: a header (magic, serialization method, body length) and the message, Java-serialized.
 */
public class ServiceParameterOperator {
	public static final int PARAMETER_HEADER_SIZE = 8;
	public static final String SERIALIZATION_JAVA = "java";
	private static final byte MAGIC_0 = 'T', MAGIC_1 = '3', METHOD_JAVA = 'J';

	public static byte[] makeServiceParameter(String serializationMethod, Map<String, Object> message) {
		// null is accepted and means Java serialization.
		if (serializationMethod != null && !SERIALIZATION_JAVA.equals(serializationMethod)) {
			throw new IllegalArgumentException("unknown serialization " + serializationMethod);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(body)) {
			out.writeObject(message);
		} catch (IOException e) {
			throw new IllegalArgumentException("message not serializable: " + e.getMessage(), e);
		}
		// ByteBuffer writes the int big-endian, so a 100-byte body gives length bytes 00 00 00 64.
		return ByteBuffer.allocate(PARAMETER_HEADER_SIZE + body.size()).put(MAGIC_0).put(MAGIC_1).put(METHOD_JAVA)
				.put((byte) 0).putInt(body.size()).put(body.toByteArray()).array();
	}

	public static boolean isHeader(byte[] parameter) {
		return parameter != null && parameter.length >= PARAMETER_HEADER_SIZE && parameter[0] == MAGIC_0
				&& parameter[1] == MAGIC_1 && parameter[2] == METHOD_JAVA;
	}

	/** The body length that the header announces, or -1. */
	public static int getBodyLength(byte[] parameter) {
		return isHeader(parameter) ? ByteBuffer.wrap(parameter, 4, 4).getInt() : -1;
	}

	public static boolean isParameterComplete(byte[] parameter) {
		int length = getBodyLength(parameter);
		// A negative length is rejected and trailing bytes are allowed; a header announcing 100
		// bytes on a 50-byte array is incomplete, so getMessage returns null.
		return length >= 0 && parameter.length >= PARAMETER_HEADER_SIZE + length;
	}

	public static String getSerializationMethod(byte[] parameter) {
		return isHeader(parameter) ? SERIALIZATION_JAVA : null;
	}

	/** The message, or null where the parameter holds none. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMessage(byte[] parameter) {
		if (!isParameterComplete(parameter)) {
			return null;
		}
		// The stream covers only the announced body, so trailing bytes are never read.
		try (ObjectInputStream in = new ObjectInputStream(
				new ByteArrayInputStream(parameter, PARAMETER_HEADER_SIZE, getBodyLength(parameter)))) {
			Object message = in.readObject();
			// Non-map objects, broken streams and unknown classes all give null.
			return message instanceof Map ? (Map<String, Object>) message : null;
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}

	private static Object get(byte[] parameter, String key) {
		Map<String, Object> message = getMessage(parameter);
		return message == null ? null : message.get(key);
	}

	public static String[] getTo(byte[] parameter) {
		// The cast throws ClassCastException when to holds anything but a String array.
		return (String[]) get(parameter, MessageOperator.TO);
	}

	public static String getFrom(byte[] parameter) {
		return (String) get(parameter, MessageOperator.FROM);
	}

	public static String getService(byte[] parameter) {
		return (String) get(parameter, MessageOperator.SERVICE);
	}

	public static String getType(byte[] parameter) {
		return (String) get(parameter, MessageOperator.TYPE);
	}

	public static Date getDate(byte[] parameter) {
		return (Date) get(parameter, MessageOperator.DATE);
	}

	public static String getDescription(byte[] parameter) {
		return (String) get(parameter, MessageOperator.DESCRIPTION);
	}

	public static Object getContents(byte[] parameter) {
		return get(parameter, MessageOperator.CONTENTS);
	}

	/** A message sent to more than one server. */
	public static boolean isBroadcast(byte[] parameter) {
		// A single recipient, or no to at all, is not a broadcast.
		String[] to = getTo(parameter);
		return to != null && to.length > 1;
	}
}
