/*
 * Factory contract that builds a server tied to a service bus and a port number.
 */
package com.telnorio.t3platform.servicebus;

public interface ServiceBusServerFactoryInterface {
	ServiceBusServerInterface create(ServiceBus servicebus, int port);
}
