/*
 * Supplies AuthServer as the concrete server for T3SimpleInternalServerFactory, passing every
 * argument through unchanged.
 */
package com.telnorio.t3platform.authserver;

import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServerFactory;
import com.telnorio.t3series.framework.configuration.Configuration;

public class AuthServerFactory extends T3SimpleInternalServerFactory {

	@Override
	protected T3SimpleInternalServer makeServer(final String serverName, final ServiceBus serviceBus,
			final String configPath, final String attributeId, final Configuration configuration) {

		// serverName becomes the server id; a null configuration is accepted and gives a session
		// limit of -1.
		return new AuthServer(serverName, serviceBus, configPath, attributeId, configuration);
	}

}
