/*
 * Accepts connections on the bus's port. One accept loop runs in a cached pool and hands each
 * socket to its own pooled task. A connection task reads whole service parameters, framed by a
 * fixed header that gives the body length, makes a new ServiceBusServerCore for each and writes
 * its answer straight back, so requests on one connection are answered in order. serverStart must
 * run before getLocalPort, and serverStop closes the listening socket, which ends the accept loop.
 */
package com.telnorio.t3platform.servicebus;

import com.telnorio.t3platform.message.ServiceParameterOperator;
import com.telnorio.t3platform.servicebus.internalserver.InternalServerMessageBuffer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * Listens on the bus's port; each connection sends service parameters and gets one answer for each.
 */
public class TcpServiceBusServer implements ServiceBusServerInterface {
	private static final Logger logger = Logger.getLogger(TcpServiceBusServer.class.getName());
	private final ServiceBus bus;
	private final int port;
	private final ExecutorService connections = Executors.newCachedThreadPool();
	private ServerSocket serverSocket;

	/** Makes the TCP server of a bus. */
	public static class Factory implements ServiceBusServerFactoryInterface {
		@Override
		public ServiceBusServerInterface create(ServiceBus servicebus, int port) {
			return new TcpServiceBusServer(servicebus, port);
		}
	}

	TcpServiceBusServer(ServiceBus bus, int port) {
		this.bus = bus;
		this.port = port;
	}

	int getLocalPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void serverStart() {
		try {
			serverSocket = new ServerSocket();
			// Port 0 binds a free port, which getLocalPort then reports. A bind failure becomes an
			// IllegalStateException, so the bus's start fails.
			serverSocket.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on port " + port + ": " + e.getMessage(), e);
		}
		logger.info("listening on port " + getLocalPort());
		connections.submit(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					connections.submit(() -> serve(socket));
				} catch (IOException e) {
					// Closing the socket in serverStop makes accept throw; that case ends the loop
					// without a warning.
					if (!serverSocket.isClosed()) {
						logger.warning("accept failed: " + e.getMessage());
					}
				}
			}
		});
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			final OutputStream out = s.getOutputStream();
			byte[] request;
			// A new DataInputStream per request loses no bytes, since DataInputStream does not
			// read ahead of what readFully asks for.
			while ((request = readParameter(s.getInputStream())) != null) {
				// A fresh core per request keeps buffer and channel state from carrying over
				// between requests.
				ServiceBusServerCore core = new ServiceBusServerCore(bus, bus.getExecutor(), bus.getConnectorFactory().create(true),
						new InternalServerMessageBuffer());
				core.establish(new ConnectChannelInterface() {
					public void flush() {
						try {
							out.flush();
						} catch (IOException e) {
							logger.warning("answer not sent: " + e.getMessage());
						}
					}

					public void write(Object message) {
						try {
							// Write failures are only logged, so the loop goes on to the next
							// read, where a broken connection ends.
							out.write((byte[]) message);
						} catch (IOException e) {
							logger.warning("answer not sent: " + e.getMessage());
						}
					}

					public void writeAndFlush(Object message) {
						write(message);
						flush();
					}

					// Empty because the try-with-resources closes the socket when reading ends.
					public void close() {
					}
				});
				core.receiveMessage(request);
				core.receiveMessageComplete();
			}
		} catch (IOException e) {
			// Also reached when a header gives a negative length, which ends the connection.
			logger.fine("connection closed: " + e.getMessage());
		}
	}

	/** One whole service parameter from the stream, or null at its end; bytes that are no header close it. */
	static byte[] readParameter(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[ServiceParameterOperator.PARAMETER_HEADER_SIZE];
		try {
			// An end of stream before the header is complete, even partway through it, counts as
			// no more requests.
			data.readFully(header);
		} catch (EOFException e) {
			return null;
		}
		int length = ServiceParameterOperator.getBodyLength(header);
		if (length < 0) {
			throw new IOException("not a service parameter");
		}
		// With a header of H bytes giving a length of 10, the array holds H + 10 bytes, header
		// first.
		byte[] parameter = new byte[header.length + length];
		System.arraycopy(header, 0, parameter, 0, header.length);
		// An end of stream inside the body throws EOFException instead of returning null.
		data.readFully(parameter, header.length, length);
		return parameter;
	}

	@Override
	public void serverStop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			logger.warning(e.getMessage());
		}
		connections.shutdownNow();
	}
}
