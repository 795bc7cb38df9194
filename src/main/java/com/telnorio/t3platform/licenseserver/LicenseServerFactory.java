/*
 * Makes the base internal server factory produce a LicenseServer, passing service name, bus,
 * address, port and configuration straight to its constructor.
 */
package com.telnorio.t3platform.licenseserver;

import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServerFactory;
import com.telnorio.t3series.framework.configuration.Configuration;

public class LicenseServerFactory 
		extends T3SimpleInternalServerFactory {

	public LicenseServerFactory() {
		super();
	}

	@Override
	protected T3SimpleInternalServer makeServer(String serviceName, ServiceBus serviceBus,
			String address, String port, Configuration conf) {
		
		return new LicenseServer(serviceName, serviceBus, 
				address, port, conf);
	}

}
