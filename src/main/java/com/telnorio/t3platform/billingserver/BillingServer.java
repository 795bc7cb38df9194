/*
 * Adds billing setup to the internal server lifecycle. It reads billing-services.xml as local
 * configuration and keeps it in configureOther; initializeOther then shares the bus and a price
 * master and loads the exchange rates.
 */
package com.telnorio.t3platform.billingserver;

import com.telnorio.t3platform.billingserver.worker.BillingWorkerUtil;
import com.telnorio.t3platform.servicebus.ServiceBus;
import com.telnorio.t3platform.servicebus.internalserver.T3SimpleInternalServer;
import com.telnorio.t3series.framework.configuration.Configuration;
import com.telnorio.t3simpleserver.worker.ConfigParameterUtil;
import com.telnorio.t3simpleserver.worker.SingleInformationContainer;

import java.util.Map;

/**
 * The billing server: bills the calls that the other servers' event logs record.
 */
public class BillingServer extends T3SimpleInternalServer {
	public static final String BILLING_PRICE_MASTER = "billingPriceMaster";
	private Configuration configuration;

	public BillingServer(String id, ServiceBus bus, String configPath, String attributeId, Configuration config) {
		super(id, bus, configPath, attributeId, config);
	}

	@Override
	protected Configuration getConfiguration() {
		return super.getLocalConfiguration(super.getConfiguration(), BillingServer.class, "billing-services.xml");
	}

	@Override
	protected void configureOther(Configuration configuration) {
		super.configureOther(configuration);
		// Kept for initializeOther, which builds the price master and rates from it, so
		// configureOther must run first.
		this.configuration = configuration;
	}

	@Override
	protected void initializeOther(Map<String, Object> params, Map<String, Object> infos) {
		super.initializeOther(params, infos);
		SingleInformationContainer container = ConfigParameterUtil.getInformationContainer(params);
		container.addInformation(ServiceBus.SERVICE_BUS, getServicebus());
		// Stored under BILLING_PRICE_MASTER so anything holding the same params can look it up by
		// that key.
		container.addInformation(BILLING_PRICE_MASTER, new BillingPriceMaster(configuration));
		// The rates go into BillingWorkerUtil's static table, shared by everything in the process.
		BillingWorkerUtil.setExchangeRates(configuration);
	}
}
