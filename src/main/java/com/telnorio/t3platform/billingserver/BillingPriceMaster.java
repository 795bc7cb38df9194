/*
 * getCost picks one price element through find and adds up the per-call, per-second and
 * per-kilobyte charges from it.
 */
package com.telnorio.t3platform.billingserver;

import com.telnorio.t3series.framework.configuration.Configuration;

/**
 * Prices from the billing server's configuration: {@code <price server=".." service=".." perCall=".." perSecond=".."
 * perKilobyte=".."/>}, in KRW; {@code *} stands for any server or service, and the most specific price applies.
 */
public class BillingPriceMaster {
	public static boolean priceFlag;
	private final Configuration[] prices;

	public BillingPriceMaster(Configuration configuration) {
		this.prices = configuration.getChildren("price");
	}

	public double getCost(String serverId, String serviceId, Number duration, Number inputSize, Number outputSize,
			Number count) {
		// There is no lookup of the * server with a named service.
		Configuration price = find(serverId, serviceId);
		if (price == null) {
			price = find(serverId, "*");
		}
		if (price == null) {
			price = find("*", "*");
		}
		if (price == null) {
			return 0;
		}
		// Duration is divided by 1000 and sizes by 1024, so they are milliseconds and bytes;
		// perCall 10, perSecond 2, count 1 and 1500 ms give 10 + 2 * 1.5 = 13.
		return rate(price, "perCall") * count.doubleValue() + rate(price, "perSecond") * duration.doubleValue() / 1000.0
				+ rate(price, "perKilobyte") * (inputSize.doubleValue() + outputSize.doubleValue()) / 1024.0;
	}

	private Configuration find(String serverId, String serviceId) {
		for (Configuration price : prices) {
			if (serverId.equals(price.getAttribute("server")) && serviceId.equals(price.getAttribute("service"))) {
				return price;
			}
		}
		return null;
	}

	private static double rate(Configuration price, String name) {
		// A missing attribute counts as 0; a non-numeric one makes parseDouble throw
		// NumberFormatException.
		return Double.parseDouble(price.getAttribute(name, "0"));
	}
}
