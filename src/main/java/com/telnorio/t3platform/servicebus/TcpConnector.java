/*
 * Sends a request over a new socket on each call and reads one answer with the bus's own framing.
 * The answer goes to the handler on the calling thread before connect returns.
 */
package com.telnorio.t3platform.servicebus;

import com.telnorio.t3platform.ConnectHandlerInterface;
import com.telnorio.t3platform.message.MessageOperator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one request to a bus at another host and port and hands its answer to the handler.
 */
public class TcpConnector implements ConnectorInterface {
	/**
	 * Bounds connecting and each read here, and also the core's wait in forward.
	 */
	static final int TIMEOUT_MILLIS = 30000;

	/** Makes the TCP connector. */
	public static class Factory implements ConnectorFactoryInterface {
		@Override
		public ConnectorInterface create(boolean isIP) {
			return new TcpConnector();
		}
	}

	@Override
	public void connect(String host, int port, MessageOperator.MessageType messageType, ServiceContext context,
			ConnectHandlerInterface handler) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			OutputStream out = socket.getOutputStream();
			out.write(context.getServiceParameter());
			out.flush();
			byte[] answer = TcpServiceBusServer.readParameter(socket.getInputStream());
			if (answer == null) {
				throw new IOException("no answer from " + host + ":" + port);
			}
			handler.handle(answer);
		} catch (IOException e) {
			// Refused connections, timeouts, an early end of stream and a bad header all reach
			// fail instead of handle.
			handler.fail(e);
		}
	}
}
