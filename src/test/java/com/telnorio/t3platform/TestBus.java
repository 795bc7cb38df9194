/*
 * Gives tests one shared bus, started lazily from the shipped servicebus.xml, and a client that
 * sends one request per socket and decodes the single answer. start rewrites every port element to
 * 0, so each bus binds a free port, which getPort then reports to send. The remaining helpers
 * build content maps and read an answer's nested contents and serviceResult.
 */
package com.telnorio.t3platform;

import com.telnorio.t3platform.common.ApplicationConstants;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceParameterOperator;
import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3series.framework.configuration.ConfigurationBuilder;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The bus of the tests: the shipped conf/ (copied under target/t3home), on a free port; requests over TCP.
 */
public final class TestBus {
	private static ServiceBus bus;

	/**
	 * Synchronized so that tests running at once start only one bus.
	 */
	public static synchronized ServiceBus bus() throws Exception {
		if (bus == null) {
			bus = start(new String(Files.readAllBytes(Paths.get(ApplicationConstants.getConfigPath(), "servicebus.xml"))));
		}
		return bus;
	}

	/** A bus of the given servicebus.xml text, on a free port. */
	public static ServiceBus start(String servicebusXml) throws Exception {
		// Any digits inside a port element become 0; a config without a port element is left as it
		// is.
		ServiceBus started = new ServiceBus(new ConfigurationBuilder().buildXml(servicebusXml.replaceAll("<port>\\d+</port>", "<port>0</port>")));
		started.start();
		return started;
	}

	public static Map<String, Object> send(String to, String service, String sessionId, Map<String, ?> contents) throws Exception {
		return send(bus().getPort(), to, service, sessionId, contents);
	}

	public static Map<String, Object> send(int port, String to, String service, String sessionId, Map<String, ?> contents)
			throws Exception {
		Map<String, Object> message = MessageOperator.makeMessage(MessageOperator.MessageType.request.toString(), "test", to,
				service, "", contents);
		// The session id travels in the identity field, which the core hands to the auth server
		// for TCP callers; login and the license call pass null.
		message.put(MessageOperator.IDENTITY, sessionId);
		try (Socket socket = new Socket("localhost", port)) {
			socket.getOutputStream().write(ServiceParameterOperator.makeServiceParameter("java", message));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[ServiceParameterOperator.PARAMETER_HEADER_SIZE];
			in.readFully(header);
			// Uses the same framing as TcpServiceBusServer.readParameter: the header gives the
			// body length, and header and body are rejoined before decoding.
			byte[] answer = new byte[header.length + ServiceParameterOperator.getBodyLength(header)];
			System.arraycopy(header, 0, answer, 0, header.length);
			in.readFully(answer, header.length, answer.length - header.length);
			return ServiceParameterOperator.getMessage(answer);
		}
	}

	/** The session id of a login as the first user. */
	@SuppressWarnings("unchecked")
	public static String login() throws Exception {
		// Relies on an admin user with the password admin in the shipped auth data.
		Map<String, Object> answer = send("AuthServer", "Login", null, map("userId", "admin", "password", "admin"));
		if (!success(answer)) {
			throw new AssertionError(result(answer));
		}
		return (String) ((Map<String, Object>) contents(answer).get("loginResult")).get("sessionId");
	}

	/** The rows of a server's event log for one service. */
	@SuppressWarnings("unchecked")
	public static List<List<Object>> eventRows(String server, String service, String sessionId) throws Exception {
		List<List<Object>> rows = (List<List<Object>>) contents(send(server, "GetEventLog", sessionId, map())).get("data");
		// Column 1 of a log row holds the service name.
		return rows.stream().filter(row -> service.equals(row.get(1))).collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> contents(Map<String, Object> answer) {
		return (Map<String, Object>) answer.get(MessageOperator.CONTENTS);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> result(Map<String, Object> answer) {
		return (Map<String, Object>) contents(answer).get("serviceResult");
	}

	public static boolean success(Map<String, Object> answer) {
		return Boolean.TRUE.equals(result(answer).get("success"));
	}

	/**
	 * Takes pairs of key and value: map("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
	 */
	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
