/*
 * Factory contract that creates a connector whose kind is chosen by the isIP flag.
 */
package com.telnorio.t3platform.servicebus;

public interface ConnectorFactoryInterface {
	ConnectorInterface create(boolean isIP);
}
