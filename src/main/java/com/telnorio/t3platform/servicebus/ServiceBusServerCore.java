/*
 * Answers one request. TcpServiceBusServer makes a core per request, hands it the answer channel
 * through establish, appends the received bytes with receiveMessage and calls
 * receiveMessageComplete, which routes the request and writes the result. A server in this
 * process, found by the message's first recipient, serves it on the bus's shared executor while
 * the calling thread waits; failing that, a registry entry sends it on over TCP to that host and
 * port. Unknown targets, refused auth checks, timeouts and thrown errors become a failure answer
 * instead of an exception.
 */
package com.telnorio.t3platform.servicebus;

import com.telnorio.t3platform.ConnectHandlerInterface;
import com.telnorio.t3platform.MessageBufferInterface;
import com.telnorio.t3platform.common.ServiceConstants;
import com.telnorio.t3platform.message.MessageOperator;
import com.telnorio.t3platform.message.ServiceParameterOperator;
import com.telnorio.t3platform.registry.InternalServerInterface;
import com.telnorio.t3platform.registry.Registry;
import com.telnorio.t3platform.servicebus.internalserver.InternalConnectChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Takes one service parameter from a channel, routes it by its {@code to} and writes the answer to the channel.
 */
public class ServiceBusServerCore {
	public static final String AUTH_TARGET = "auth";
	private final Logger logger = Logger.getLogger(ServiceBusServerCore.class.getName());
	private final ServiceBus bus;
	private final ExecutorService executor;
	private final ConnectorInterface connector;
	private final MessageBufferInterface buffer;
	private ConnectChannelInterface channel;

	public ServiceBusServerCore(ServiceBus bus, ExecutorService executor, ConnectorInterface connector,
			MessageBufferInterface buffer) {
		this.bus = bus;
		this.executor = executor;
		this.connector = connector;
		this.buffer = buffer;
	}

	public void establish(ConnectChannelInterface channel) {
		this.channel = channel;
	}

	public void receiveMessage(Object message) {
		buffer.append(message);
	}

	public void receiveMessageComplete() {
		// The buffer must already hold the whole parameter, and establish must have run first, or
		// channel is null here.
		channel.writeAndFlush(route(buffer.getMessage()));
	}

	private byte[] route(byte[] request) {
		ServiceParameterHolder holder = new ServiceParameterHolder(request);
		Map<String, Object> message = ServiceParameterHolderOperator.getMessage(holder);
		// An empty map is taken as a request that did not parse, and it is answered as a failure
		// from ServiceBus.
		if (message.isEmpty()) {
			return failure(message, ServiceBus.SERVICE_BUS, "not a service parameter");
		}
		String[] to = ServiceParameterHolderOperator.getTo(request, true);
		// Only the first recipient is routed. With no recipient at all, target is null, which
		// matches no local server.
		String target = to.length > 0 ? to[0] : null;
		InternalServerInterface server = bus.getInternalServer(target);
		// The registry is asked only when no server in this process has the id, so a local server
		// wins over a registered one with the same id.
		if (server == null) {
			Registry.Entry entry = bus.getRegistryEntry(target);
			return entry == null ? failure(message, ServiceBus.SERVICE_BUS, "unknown server " + target)
					: forward(entry, request, message);
		}
		// Reached only for servers in this process; registry entries leave above without this
		// check. needAuthCheck decides per service.
		if (server.needAuthCheck(ServiceParameterHolderOperator.getService(holder)) && !authorized(message)) {
			return failure(message, target, "not authorized for " + target);
		}
		try {
			// The connection thread blocks until the task ends. An exception from serve arrives
			// wrapped in an ExecutionException, and a pool already shut down rejects the task;
			// both are answered as a failure from the target.
			return executor.submit(new ServeTask(server, request)).get();
		} catch (Exception e) {
			logger.warning(target + ": " + e);
			return failure(message, target, target + " failed: " + e.getMessage());
		}
	}

	/** Asks the auth server whether the caller may be served: a server in this process, or a valid session. */
	private boolean authorized(Map<String, Object> message) {
		// With no auth role in the targets, or with its server not in this process, authServer
		// resolves to no server and every checked service is refused.
		String authServer = bus.getTargetServerBy(AUTH_TARGET);
		InternalServerInterface auth = bus.getInternalServer(authServer);
		if (auth == null) {
			logger.warning("no auth server to check the caller");
			return false;
		}
		Map<String, Object> contents = new HashMap<String, Object>();
		// An InternalConnectChannel caller is validated by the from name of its message, and any
		// other caller by the session id in the identity field; the test bus's TCP clients take
		// the second path.
		if (channel instanceof InternalConnectChannel) {
			contents.put("serverName", message.get(MessageOperator.FROM));
		} else {
			contents.put("sessionId", message.get(MessageOperator.IDENTITY));
		}
		Map<String, Object> validate = MessageOperator.makeMessage(MessageOperator.MessageType.request.toString(),
				ServiceBus.SERVICE_BUS, authServer, ServiceConstants.AuthServerReservedService.AuthValidate.toString(), "",
				contents);
		// Called directly on this thread, not through the executor. Any answer other than success
		// denies the caller.
		byte[] answer = auth.serve(ServiceParameterOperator.makeServiceParameter(ServiceParameterOperator.SERIALIZATION_JAVA, validate));
		return ServiceConstants.ServiceResultUtil.isSuccess(ServiceParameterOperator.getMessage(answer));
	}

	/** Sends the request to the bus at the registered server's host and port. */
	private byte[] forward(Registry.Entry entry, byte[] request, Map<String, Object> message) {
		// The future carries the handler's result back. TcpConnector calls the handler before
		// connect returns, so the get then finds the future done; the timeout matters only for
		// connectors that answer later.
		final CompletableFuture<byte[]> answer = new CompletableFuture<byte[]>();
		connector.connect(entry.host, entry.port, MessageOperator.MessageType.request, new ServiceContext(request),
				new ConnectHandlerInterface() {
					public void handle(byte[] serviceParameter) {
						answer.complete(serviceParameter);
					}

					public void fail(Throwable cause) {
						answer.completeExceptionally(cause);
					}
				});
		try {
			// A failure, a wait longer than TIMEOUT_MILLIS (30 s) or an interrupt all become an
			// unreachable failure from the entry's id.
			return answer.get(TcpConnector.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			logger.warning(entry.id + " at " + entry.host + ":" + entry.port + ": " + e);
			return failure(message, entry.id, entry.id + " unreachable");
		}
	}

	/**
	 * Builds the reply to request with from as its sender and a result of success false carrying
	 * reason, serialized as a Java service parameter.
	 */
	private static byte[] failure(Map<String, Object> request, String from, String reason) {
		Map<String, Object> answer = MessageOperator.makeResponseMessage(from, request,
				ServiceConstants.ServiceResultUtil.getServiceResultTypeIInformation(false, reason));
		return ServiceParameterOperator.makeServiceParameter(ServiceParameterOperator.SERIALIZATION_JAVA, answer);
	}

	/** Serves one request on the executor. */
	private class ServeTask implements Callable<byte[]> {
		private final byte[] value;
		private final InternalServerInterface internalEngine;

		ServeTask(InternalServerInterface internalEngine, byte[] value) {
			this.internalEngine = internalEngine;
			this.value = value;
		}

		@Override
		public byte[] call() throws Exception {
			logger.info(decoded[0] + internalEngine.getClass().getSimpleName());
			// If serve throws, the second log line is skipped and the exception reaches route
			// through get.
			byte[] result = internalEngine.serve(value);
			logger.info(decoded[1] + internalEngine.getClass().getSimpleName());
			return result;
		}
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x4e;
		}
		return chars;
	}

	// Reverses the XOR string obfuscation with a five-key cycle
	private static String decode(char[] chars) {
		int length = chars.length;
		char[] result = chars;
		for (int i = 0; (length = length) > i; i++) {
			char[] work = result;
			int index = i;
			char c = work[index];
			int mask;
			switch(i % 5) {
				case 0:
					mask = 80;
					break;
				case 1:
					mask = 90;
					break;
				case 2:
					mask = 33;
					break;
				case 3:
					mask = 59;
					break;
				default:
					mask = 78;
					break;
			}
			work[index] = (char) (c ^= mask);
		}
		return new String(result).intern();
	}

	private static final String decoded[] = new String[] {
		decode(toChars("#.@I:p)DI894F\033!>z")), decode(toChars("54E\033=5(WR 7zNUn"))
	};
}
