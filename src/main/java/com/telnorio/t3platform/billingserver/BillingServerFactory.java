/*
 * Plugs the billing server into the generic internal-server factory. makeServer builds a
 * BillingServer from the five values it is given.
 */
package com.telnorio.t3platform.billingserver;

import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServerFactory;
import com.telnorio.t3series.framework.configuration.Configuration;

public class BillingServerFactory extends T3SimpleInternalServerFactory {

    /**
     * Passes every argument to the BillingServer constructor unchanged, in the same order.
     */
    @Override
    protected T3SimpleInternalServer makeServer(String serverName, ServiceBus serviceBus, String configPath, String attributeId, Configuration configuration) {
        return new BillingServer(serverName, serviceBus, configPath, attributeId, configuration);
    }

}
