/*
 * Contract for opening a connection to a host and port for one message type, with a service
 * context and a handler passed through for the connection.
 */
package com.telnorio.t3platform.servicebus;

import com.telnorio.t3platform.ConnectHandlerInterface;
import com.telnorio.t3platform.message.MessageOperator;

public interface ConnectorInterface {
	void connect(String host, int port, MessageOperator.MessageType messageType, ServiceContext context, ConnectHandlerInterface handler);
}
